// Stand-in for ParseFacebookUtils (parsefacebookutils-v4, not served under com.parse.facebook): the device's Facebook account signs in through the Parse server.
package com.parse.facebook

import android.app.Activity
import android.content.Intent
import bolts.Task
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser

object ParseFacebookUtils {
    private val authData = mapOf("id" to "10001", "access_token" to "EAAstandin10001")

    fun logInWithReadPermissionsInBackground(activity: Activity, permissions: Collection<String>, callback: LogInCallback) {
        ParseUser.logInWithInBackground("facebook", authData).continueWith({ task ->
            callback.done(task.result, task.error?.let { it as? ParseException ?: ParseException(it) })
        }, Task.UI_THREAD_EXECUTOR)
    }

    // No Facebook login activity is started, so there is no result to take.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
}
