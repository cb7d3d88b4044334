/*
 * Builds a loading dialog whose message and logo fade in after a delay, then the logo pulses until
 * dismissal. Builder holds message and cancelable settings that onCreate applies. show makes both
 * views transparent and posts the intro 200 ms later; the intro fades them in over 500 ms, then
 * starts a pulse that grows to full scale and shrinks to 0.7, each end action queuing the next
 * step. dismiss removes the pending intro and cancels both animators before closing.
 */
package com.cyriro.dialog

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.cyriro.ceh.R
import kotlinx.android.synthetic.main.dialog_loading.*

class LoadingDialog private constructor(builder: Builder) : AppCompatDialog(builder.context) {

    private val cancelable = builder.cancelable
    private val message = builder.message
    // Kept as one instance so dismiss can remove the same callback that show posted.
    private val intro = Runnable { animateIntro() }

    /**
     * Shrinks the logo back down, then grows it again so the pulse keeps looping.
     */
    private class ShrinkRunnable(private val dialog: LoadingDialog,
                                 private val duration: Long) : Runnable {
        private class GrowRunnable(private val shrink: ShrinkRunnable) : Runnable {
            override fun run() {
                shrink.dialog.animatePulse(shrink.duration)
            }
        }

        override fun run() {
            dialog.iconLogo.animate()
                    .scaleX(0.7f)
                    .scaleY(0.7f)
                    .setDuration(duration)
                    .withEndAction(GrowRunnable(this))
        }
    }

    class Builder(val context: Context) {
        var message: String = context.getString(R.string.loading)
            private set
        var cancelable = true
            private set

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun build() = LoadingDialog(this)
    }

    private fun animateIntro() {
        iconLogo.scaleX = 0.7f
        iconLogo.scaleY = 0.7f
        iconLogo.animate()
                .alpha(1f)
                .setDuration(500)
                .withEndAction {
                    // Centers the scale pivot using the current width and height, e.g. width 120
                    // gives pivotX 60.
                    iconLogo.pivotX = (iconLogo.width / 2).toFloat()
                    iconLogo.pivotY = (iconLogo.height / 2).toFloat()
                    animatePulse(1200)
                }
        textLoading.animate()
                .alpha(1f)
                .setDuration(500)
    }

    private fun animatePulse(duration: Long) {
        iconLogo.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(duration)
                .withEndAction(ShrinkRunnable(this, duration))
    }

    override fun dismiss() {
        iconLogo.removeCallbacks(intro)
        // A cancelled animator skips its end action, so no further ShrinkRunnable or GrowRunnable
        // is queued.
        iconLogo.animate().cancel()
        textLoading.animate().cancel()
        super.dismiss()
    }

    override fun onBackPressed() {
        // When not cancelable, back presses are ignored; setCanceledOnTouchOutside mirrors the
        // same flag.
        if (cancelable) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
        textLoading.text = message
        setCanceledOnTouchOutside(cancelable)
        DrawableCompat.setTint(iconLogo.drawable, ContextCompat.getColor(context, R.color.primary))
    }

    override fun show() {
        super.show()
        // Views start transparent so the delayed intro can fade them in.
        iconLogo.alpha = 0f
        textLoading.alpha = 0f
        iconLogo.postDelayed(intro, 200)
    }

}
