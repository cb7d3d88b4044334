package com.cyriro.view

import android.content.Context
import android.util.AttributeSet

/** The larger stars of a tutor's detail. */
class WyzantLargeStarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WyzantStarLayout(context, attrs, 24)
