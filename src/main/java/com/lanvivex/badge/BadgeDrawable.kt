/*
 * Draws one filled, anti-aliased circle near the top-right of its bounds, red by default; setColor
 * and setBadgeVisible change state and call invalidateSelf so the host redraws.
 */
package com.lanvivex.badge

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable

class BadgeDrawable : Drawable() {

    private val paint = Paint()

    private var visible: Boolean = true

    init {
        with(paint) {
            color = Color.RED
            isAntiAlias = true
            style = Paint.Style.FILL
        }
    }

    override fun draw(canvas: Canvas) {
        if (!visible) {
            return
        }

        val width = bounds.right - bounds.left
        val height = bounds.bottom - bounds.top

        // For 40 by 40 bounds: radius 40/4 + 2.5 = 12.5, centre x 40 - 12.5 + 6.2 = 33.7, y 12.5 -
        // 9.5 = 3, so the circle spills past the top and right edges.
        val radius = ((Math.min(width, height) / 4F) + 2.5F)

        val xOffset = (width - radius) + 6.2F
        val yOffset = radius - 9.5F
        canvas.drawCircle(xOffset, yOffset, radius, paint)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(cf: ColorFilter?) {}

    override fun getOpacity(): Int {
        return 0
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    fun setBadgeVisible(visible: Boolean) {
        this.visible = visible
        invalidateSelf()
    }
}
