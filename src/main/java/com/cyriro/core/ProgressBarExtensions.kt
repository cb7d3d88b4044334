/*
 * Animates a ProgressBar's progress property from the current value, unless a from value is given,
 * to the target, and starts it at once; the animator is returned so it can be cancelled.
 */
package com.cyriro.core

import android.animation.ObjectAnimator
import android.widget.ProgressBar

fun ProgressBar.animateProgress(to: Int, from: Int = progress): ObjectAnimator
        = ObjectAnimator.ofInt(this, "progress", from, to).apply { start() }
