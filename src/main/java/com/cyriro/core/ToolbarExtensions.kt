/*
 * Sets toolbar elevation from the premium tier.
 */
package com.cyriro.core

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.billing.Tier
import com.cyriro.ceh.R

fun Toolbar.elevateBasedOnPremium() {
    ViewCompat.setElevation(this, when (PremiumManager.get()) {
        // FREE users get a flat toolbar; every other tier gets the elevation_toolbar dimension.
        Tier.FREE -> 0f
        else -> resources.getDimensionPixelSize(R.dimen.elevation_toolbar).toFloat()
    })
}
