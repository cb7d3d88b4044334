/*
 * Builds browser intents for the terms, privacy and subscription pages, each going through open.
 */
package com.cyriro.account

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cyriro.ceh.R

/** Opens the app's web pages in the browser. */
class UrlOpener(private val context: Context) {
    fun openTerms() = open(context.getString(R.string.url_terms))

    fun openPrivacyPolicy() = open(context.getString(R.string.url_privacy))

    fun openSubscriptionSettings() =
        open("https://play.google.com/store/account/subscriptions?package=${context.packageName}")

    /**
     * The new-task flag lets a non-activity context start the browser; with no app to view the
     * URL, startActivity throws.
     */
    fun open(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
