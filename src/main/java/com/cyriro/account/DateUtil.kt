/*
 * Holds one shared formatter for zero-padded month/day/year text in the US locale.
 */
package com.cyriro.account

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

object DateUtil {
    val DATE_FORMAT_SIMPLE: DateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
}
