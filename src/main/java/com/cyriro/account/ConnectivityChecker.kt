/*
 * Reports whether the device's active network is connected, read from the deprecated
 * activeNetworkInfo; hasInternet and hasConnection only forward to isConnected.
 */
package com.cyriro.account

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityChecker {

    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null here, which counts as not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun hasInternet(context: Context): Boolean = isConnected(context)

    fun hasConnection(context: Context): Boolean = isConnected(context)
}
