/*
 * A ViewPager that can ignore swipes and can size its height to its tallest child; both flags are
 * public vars that XML attributes may also set.
 */
package com.lanvivex.beeper

import android.content.Context
import com.cyriro.ceh.R
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

class BeeperViewPager : ViewPager {
    var swipeDisabled = false
    var wrapContentMode = false

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Each flag is read only when its attribute is present, so unset attributes keep the false
        // default; the TypedArray is recycled after reading.
        val array = context.obtainStyledAttributes(attrs, R.styleable.BeeperViewPager)
        if (array.hasValue(R.styleable.BeeperViewPager_swipeDisabled)) {
            swipeDisabled = array.getBoolean(R.styleable.BeeperViewPager_swipeDisabled, false)
        }
        if (array.hasValue(R.styleable.BeeperViewPager_wrapContentMode)) {
            wrapContentMode = array.getBoolean(R.styleable.BeeperViewPager_wrapContentMode, false)
        }

        array.recycle()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false from both touch hooks means the pager neither intercepts nor consumes
        // drags, so paging by finger stops while children still receive touches.
        return if (swipeDisabled) {
            false
        } else super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeDisabled) {
            false
        } else super.onTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (wrapContentMode) {
            var heightMeasureSpec = heightMeasureSpec
            // super has to be called in the beginning so the child views can be initialized.
            val mode = View.MeasureSpec.getMode(heightMeasureSpec)
            // Only UNSPECIFIED or AT_MOST heights are recomputed; an EXACTLY spec from the parent
            // is passed through unchanged.
            if (mode == View.MeasureSpec.UNSPECIFIED || mode == View.MeasureSpec.AT_MOST) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                var height = 0
                var i = 0
                while (i < childCount) {
                    val child = getChildAt(i)
                    // Each child is measured with the parent's width spec and unlimited height to
                    // find its natural height; the tallest wins, e.g. pages of 120 and 200 px give
                    // an EXACTLY 200 spec for the final measure.
                    child.measure(
                        widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    val h = child.measuredHeight
                    if (h > height) height = h
                    i++
                }
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    height,
                    View.MeasureSpec.EXACTLY
                )
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
