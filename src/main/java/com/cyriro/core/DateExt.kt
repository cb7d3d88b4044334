package com.cyriro.core

import com.cyriro.account.DateUtil
import java.util.Date

/**
 * Formats a [Date] with the simple date format.
 */
fun Date.simpleFormat(): String = DateUtil.DATE_FORMAT_SIMPLE.format(this)
