/*
 * Implemented by the fragment's parent: supplies question stats and handles selection, purchase
 * and continue taps.
 */
package com.cyriro.feature.upgrade

import com.cyriro.model.PracticeStats

interface UpgradeHost {

    fun getQuestionStats(): PracticeStats?

    fun onPremiumPathSelected(premiumPath: PremiumPath)

    fun onPurchaseClicked()

    fun onUpgradeClicked()

    fun onContinueClicked()
}
