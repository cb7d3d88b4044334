package com.cyriro.account

import androidx.annotation.ColorRes
import com.cyriro.ceh.R

object ScoreFormatter {
    /** The share of [correct] answers out of [total], from 0 to 1 (0 when nothing was answered). */
    fun ratio(total: Int, correct: Int): Float = if (total == 0) 0f else correct.toFloat() / total

    /** Green for a passing share of correct answers, red below it. */
    @ColorRes
    fun scoreColor(ratio: Number): Int = if (ratio.toDouble() >= PASSING_RATIO) R.color.booger else R.color.lipstick

    private const val PASSING_RATIO = 0.7
}
