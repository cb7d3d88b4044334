// Stand-in for Commit451 Gimbal (JitPack, not served here): lock an activity to its current orientation, and unlock it.
package com.commit451.gimbal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface

class Gimbal(private val activity: Activity) {
    fun lock() {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val portrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val reverse = rotation == Surface.ROTATION_180 || rotation == (if (portrait) Surface.ROTATION_90 else Surface.ROTATION_270)
        activity.requestedOrientation = when {
            portrait && reverse -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            reverse -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    fun unlock() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
