/*
 * Overwrites any existing flags so the launch starts on a cleared task.
 */
package com.cyriro.core

import android.content.Intent

fun Intent.clearTask() {
    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
}
