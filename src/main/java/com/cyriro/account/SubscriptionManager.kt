package com.cyriro.account

import com.cyriro.billing.Tier
import com.cyriro.data.store.AccountManager
import java.util.Date

/**
 * The user's plan, from what their app metadata records of their purchases.
 */
object SubscriptionManager {

    val premiumStatus: Tier get() = currentTier()

    fun currentTier(): Tier {
        val metadata = AccountManager.appMetadata ?: return Tier.FREE
        val expiration = metadata.licenseExpirationDate
        return when {
            expiration != null -> if (expiration.after(Date())) Tier.SUBSCRIPTION else Tier.FREE
            metadata.premiumPurchaseDate != null || metadata.bridgePurchaseDate != null -> Tier.ULTIMATE
            metadata.isDidPurchaseClassic || metadata.classicPurchaseDate != null -> Tier.CLASSIC
            else -> Tier.FREE
        }
    }

    fun isPremium(): Boolean = currentTier() != Tier.FREE

    fun isUltimate(): Boolean = currentTier().let { it == Tier.ULTIMATE || it == Tier.SUBSCRIPTION }

    object PremiumManager {
        val tier: Tier get() = currentTier()

        fun get(): Tier = currentTier()

        fun getTier(): Tier = currentTier()

        fun currentTier(): Tier = SubscriptionManager.currentTier()

        fun premiumStatus(): Tier = currentTier()
    }
}
