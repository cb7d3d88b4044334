package f.visibility

import android.view.View
import android.view.ViewPropertyAnimator

/**
 * Animates a [View]'s alpha to 1.0 with fade in animation.
 */
fun View.fadeIn(
    resetAlpha: Boolean = true
): ViewPropertyAnimator {
    if (resetAlpha) {
        // Starting from 0 gives a full fade; false continues from the current alpha.
        alpha = 0F
    }
    if (visibility != View.VISIBLE) {
        // The view must be visible before animating or no fade would show.
        visibility = View.VISIBLE
    }
    return animate().alpha(1F)
}

/**
 * Animates a [View]'s alpha to 0.0 with fade out animation and updates the [View]'s
 * visibility to [visibilityWhenComplete] when the animation completes.
 */
fun View.fadeOut(
    resetAlpha: Boolean = true,
    visibilityWhenComplete: Int = View.GONE
): ViewPropertyAnimator {
    if (resetAlpha) {
        alpha = 1F
    }
    // Visibility changes only if the animation ends normally; a cancelled fade leaves it as is.
    return animate().alpha(0F).withEndAction(FadeOutRunnable(this, visibilityWhenComplete))
}
