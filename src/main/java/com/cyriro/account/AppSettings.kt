package com.cyriro.account

import com.cyriro.shared.BrandConfig

/** The brand's settings as the app uses them. */
class AppSettings(private val config: BrandConfig) {
    val qotdCount: Int get() = config.qotDLimit?.toIntOrNull() ?: 0

    fun getNumberOfQotdsAllowed(): Int = qotdCount

    fun isPartnership(): Boolean = config.isPartnership == true

    /** The brand unlocks premium for everyone ("alwaysPremiumApp" is "1"). */
    val isPremiumUnlocked: Boolean get() = config.alwaysPremiumApp == "1" || config.alwaysPremiumApp == "true"

    /** No trial is recorded anywhere in the app's data, so none is active. */
    val isTrialActive: Boolean get() = false

    /** Whether the brand keeps the system's bar colours (it has no theme colour of its own). */
    fun usesDefaultSystemBarColors(): Boolean = config.primaryThemeColor == null
}
