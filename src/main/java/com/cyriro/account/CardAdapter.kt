package com.cyriro.account

import androidx.cardview.widget.CardView

/** A pager adapter of cards, for the page transformer that raises the current card. */
interface CardAdapter {
    fun getBaseElevation(): Float

    fun getCardViewAt(position: Int): CardView?

    fun getCount(): Int

    companion object {
        const val MAX_ELEVATION_FACTOR = 8
    }
}
