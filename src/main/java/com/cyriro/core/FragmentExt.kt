package com.cyriro.core

import android.app.ActivityOptions
import android.content.Intent
import androidx.fragment.app.Fragment
import com.cyriro.ceh.R

/**
 * Opens an Activity with a custom fade-in transition.
 */
fun Fragment.startActivityWithFadeIn(intent: Intent) {
    // requireContext throws IllegalStateException when the fragment is not attached, so call this
    // only while attached.
    val bundle = ActivityOptions.makeCustomAnimation(requireContext(), R.anim.fade_in, R.anim.fade_out).toBundle()
    startActivity(intent, bundle)
}
