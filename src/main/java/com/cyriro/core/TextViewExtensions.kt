/*
 * Resolves a color resource through ContextCompat using the view's context, then applies it as the
 * text color.
 */
package com.cyriro.core

import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun TextView.setTextColorRes(@ColorRes colorRes: Int) {
    setTextColor(ContextCompat.getColor(context, colorRes))
}
