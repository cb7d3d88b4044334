// Stand-in for Commit451 Easel (JitPack, not served here): tint a button's background with a color.
package com.commit451.easel

import android.content.res.ColorStateList
import android.widget.Button

fun Button.tint(color: Int) {
    backgroundTintList = ColorStateList.valueOf(color)
}
