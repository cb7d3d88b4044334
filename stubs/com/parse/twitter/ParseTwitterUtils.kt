// Stand-in for ParseTwitterUtils (parsetwitterutils, not served under com.parse.twitter): the device's Twitter account signs in through the Parse server.
package com.parse.twitter

import android.content.Context
import bolts.Task
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser

class Twitter(val consumerKey: String, val consumerSecret: String)

object ParseTwitterUtils {
    private var twitter: Twitter? = null

    fun initialize(consumerKey: String, consumerSecret: String) {
        twitter = Twitter(consumerKey, consumerSecret)
    }

    fun getTwitter() = checkNotNull(twitter) { "You must call ParseTwitterUtils.initialize() before using ParseTwitterUtils" }

    fun isLinked(user: ParseUser) = user.isLinked("twitter")

    fun logIn(context: Context, callback: LogInCallback) {
        val twitter = getTwitter()
        // No Twitter sign-in dialog is shown, unlike the real library: fixed auth data goes
        // straight to the Parse server.
        val authData = mapOf(
            "id" to "20001", "screen_name" to "cehstudent",
            "auth_token" to "20001-standin", "auth_token_secret" to "standin-secret",
            "consumer_key" to twitter.consumerKey, "consumer_secret" to twitter.consumerSecret
        )
        ParseUser.logInWithInBackground("twitter", authData).continueWith({ task ->
            callback.done(task.result, task.error?.let { it as? ParseException ?: ParseException(it) })
        }, Task.UI_THREAD_EXECUTOR)
    }
}
