package com.cyriro.account

import com.cyriro.shared.BrandConfig

/** The brand's settings as the app uses them. */
class AppSettings(private val config: BrandConfig) {
    val qotdCount: Int get() = config.qotDLimit?.toIntOrNull() ?: 0

    fun getNumberOfQotdsAllowed(): Int = qotdCount

    fun isPartnership(): Boolean = config.isPartnership == true

    /** Whether the brand keeps the system's bar colours (it has no theme colour of its own). */
    fun usesDefaultSystemBarColors(): Boolean = config.primaryThemeColor == null
}
