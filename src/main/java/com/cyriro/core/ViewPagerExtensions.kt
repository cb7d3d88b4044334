/*
 * Lets callers listen only for page selection by wrapping a lambda in a full page change listener.
 */
package com.cyriro.core

import androidx.viewpager.widget.ViewPager

fun ViewPager.addOnPageSelectedListener(onPageSelectedListener: (Int) -> Unit) {
    // Each call adds another listener and none is removed, so calling twice makes both lambdas run
    // on every selection.
    addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            onPageSelectedListener.invoke(position)
        }

        override fun onPageScrollStateChanged(state: Int) {}
    })
}
