/*
 * Launches activities with the app's fade_in/fade_out animation pair passed as ActivityOptions,
 * for plain starts and for starts that await a result.
 */
package com.cyriro.core

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import com.cyriro.ceh.R

/**
 * Opens an Activity with a custom fade-in transition.
 */
fun Activity.startActivityWithFadeIn(intent: Intent) {
    val bundle = ActivityOptions.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out).toBundle()
    startActivity(intent, bundle)
}

/**
 * The result comes back to this Activity's onActivityResult under requestCode.
 */
fun Activity.startActivityForResultWithFadeIn(intent: Intent, requestCode: Int) {
    val bundle = ActivityOptions.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out).toBundle()
    startActivityForResult(intent, requestCode, bundle)
}
