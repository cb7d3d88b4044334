package com.cyriro.core

import java.text.DecimalFormat

/**
 * Grouping uses the default locale's separator, so 8421 may show as 8.421 in some locales.
 */
private val formatter = DecimalFormat("#,###")

/**
 * Formats an Int with commas.
 * Ex: 8421 -> 8,421
 */
fun Int.formatWithCommas(): String = formatter.format(this)
