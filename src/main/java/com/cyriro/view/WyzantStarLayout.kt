/*
 * Shows a tutor's rating as a horizontal row of five square star images, each starSizeDp dp wide.
 * bind chooses a full, half or empty star for each position.
 */
package com.cyriro.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.cyriro.ceh.R
import com.cyriro.model.WyzantTutor

/** A tutor's rating as five stars, filled to the nearest half. */
open class WyzantStarLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, starSizeDp: Int = 16
) : LinearLayout(context, attrs) {

    private val stars = List(5) {
        ImageView(context).also {
            // 16 dp at a density of 2.0 gives 32 px, and toInt truncates any fraction.
            val size = (starSizeDp * resources.displayMetrics.density).toInt()
            addView(it, LayoutParams(size, size))
        }
    }

    init {
        orientation = HORIZONTAL
    }

    fun bind(tutor: WyzantTutor) {
        val rating = tutor.getRating()
        stars.forEachIndexed { i, star ->
            star.setImageResource(when {
                // A rating of 3.6 gives three full stars, a half fourth star (3.6 ≥ 3.5) and an
                // empty fifth. A rating of 3.4 gives three full stars and two empty ones.
                rating >= i + 1 -> R.drawable.ic_star
                rating >= i + 0.5 -> R.drawable.ic_star_half
                else -> R.drawable.ic_star_border
            })
        }
    }
}
