package com.cyriro.feature.upgrade

import com.cyriro.model.PracticeStats

interface UpgradeHost {

    fun getPrices(): PracticeStats?

    fun onPremiumPathSelected(premiumPath: PremiumPath)

    fun onPurchaseClicked()

    fun onUpgradeClicked()

    fun onContinueClicked()
}
