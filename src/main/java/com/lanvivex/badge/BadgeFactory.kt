/*
 * Loads a LayerDrawable resource, fills its ic_icon layer with the given icon and its ic_badge
 * layer with a new BadgeDrawable, and returns both.
 */
package com.lanvivex.badge

import android.content.Context
import com.cyriro.ceh.R
import android.graphics.drawable.LayerDrawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

object BadgeFactory {
    fun createBadge(context: Context, @DrawableRes iconRes: Int): BadgeResult {
        val layer = ContextCompat.getDrawable(context, R.drawable.badge_drawable_leave_me_alone) as LayerDrawable
        val badge = BadgeDrawable()
        val icon = AppCompatResources.getDrawable(context, iconRes)

        with(layer) {
            // mutate() unshares the layer's state so these swaps leave other copies of the
            // resource untouched.
            mutate()

            setDrawableByLayerId(R.id.ic_icon, icon)
            setDrawableByLayerId(R.id.ic_badge, badge)
        }

        return BadgeResult(layer, badge)
    }
}
