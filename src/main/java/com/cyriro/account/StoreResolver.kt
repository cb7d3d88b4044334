package com.cyriro.account

import android.content.Context

/** Which app store installed the app, and so which billing it uses. */
object StoreResolver {
    enum class Store { AMAZON, GOOGLE }

    @Suppress("DEPRECATION")
    fun resolve(context: Context): Store =
        if (context.packageManager.getInstallerPackageName(context.packageName) == "com.amazon.venezia") Store.AMAZON
        else Store.GOOGLE
}
