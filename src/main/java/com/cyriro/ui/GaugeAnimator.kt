package com.cyriro.ui

import android.animation.ValueAnimator
import android.view.View

object GaugeAnimator {
    /** Grows (or shrinks) the width of the gauge [view] to [width] pixels over [duration] ms. */
    fun animate(view: View, width: Int, duration: Long = 500) {
        val animator = ValueAnimator.ofInt(view.width, width)
        animator.duration = duration
        animator.addUpdateListener {
            view.layoutParams = view.layoutParams.apply { this.width = it.animatedValue as Int }
        }
        animator.start()
    }
}
