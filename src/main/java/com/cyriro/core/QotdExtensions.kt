/*
 * Tells whether a non-premium user has used up the allowed question-of-the-day answers.
 */
package com.cyriro.core

import com.cyriro.account.AppSettings
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.billing.Tier

fun UserAppMetadata.hasDoneAllTheQotds(brandConfigHelper: AppSettings): Boolean {
    val tier = PremiumManager.get()
    // Only ULTIMATE and SUBSCRIPTION count as premium, and premium users are never limited.
    val isPremium = tier == Tier.ULTIMATE ||
            tier == Tier.SUBSCRIPTION

    // With 3 allowed, a free user who has attempted 3 gets true and one who has attempted 2 gets
    // false.
    return !isPremium && attemptedQotDAnswers >= brandConfigHelper.getNumberOfQotdsAllowed()
}
