/*
 * Works out the user's plan from the cached app metadata and records new purchases in it.
 * currentTier is the single place the plan is decided, and every other accessor calls it afresh,
 * so nothing is cached. The checks run in a fixed order. A licence expiration date settles the
 * result on its own. Then a premium or bridge purchase date gives ULTIMATE, and a classic purchase
 * gives CLASSIC. updatePremium writes those fields, so a purchase recorded there changes what
 * currentTier returns next.
 */
package com.cyriro.account

import android.content.Context
import android.content.Intent
import com.cyriro.App
import com.cyriro.billing.SkuCatalog
import com.cyriro.billing.Tier
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.Receipt
import com.cyriro.data.store.ServerTime
import com.cyriro.data.store.Subscription
import com.cyriro.data.store.User
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.feature.upgrade.IAPActivity
import com.cyriro.feature.upgrade.UpgradeActivity
import com.cyriro.feature.upgrade.UpgradeMode
import java.util.Date

/**
 * The user's plan, from what their app metadata records of their purchases.
 */
object SubscriptionManager {

    val premiumStatus: Tier get() = currentTier()

    fun currentTier(): Tier {
        // Without loaded metadata the user counts as FREE.
        val metadata = AccountManager.appMetadata ?: return Tier.FREE
        val expiration = metadata.licenseExpirationDate
        return when {
            // A licence expiration date outranks a lifetime purchase. For example, with an
            // expiration of yesterday and a premiumPurchaseDate set, the result is FREE, which is
            // why updatePremium clears the date for Ultimate. Server time is the device clock
            // shifted by the offset of the last ServerTime.fetch.
            expiration != null -> if (expiration.after(ServerTime.getServerTime())) Tier.SUBSCRIPTION else Tier.FREE
            metadata.premiumPurchaseDate != null || metadata.bridgePurchaseDate != null -> Tier.ULTIMATE
            metadata.isDidPurchaseClassic || metadata.classicPurchaseDate != null -> Tier.CLASSIC
            else -> Tier.FREE
        }
    }

    fun isPremium(): Tier = currentTier()

    fun isUltimate(): Tier = currentTier()

    /**
     * The same tier decision, under the names that callers use.
     */
    object PremiumManager {
        val tier: Tier get() = currentTier()

        fun get(): Tier = currentTier()

        // The explicit SubscriptionManager prefix is needed here. Without it, currentTier() would
        // call this method itself and recurse.
        fun currentTier(): Tier = SubscriptionManager.currentTier()

        fun premiumStatus(): Tier = currentTier()

        /** The plan bought last, as the metadata records it. */
        fun currentPurchase(): Tier = currentTier()

        /** The time-limited access the metadata records, if any. */
        fun currentSubscription(): Subscription? =
            AccountManager.appMetadata?.licenseExpirationDate?.let { Subscription(it, false) }

        // True for any tier other than ULTIMATE or SUBSCRIPTION.
        fun shouldShowUpgrade(profile: UserAppMetadata): Boolean =
            currentTier().let { it != Tier.ULTIMATE && it != Tier.SUBSCRIPTION }

        fun createUpgradeIntent(context: Context, user: User): Intent =
            UpgradeActivity.createIntent(context, UpgradeMode.UPGRADE)

        // mode defaults to UPGRADE.
        fun createUpgradeIntent(context: Context, profile: UserAppMetadata, mode: UpgradeMode = UpgradeMode.UPGRADE): Intent =
            UpgradeActivity.createIntent(context, mode)

        /** The store's purchase of Ultimate, the plan above any other. */
        fun createPurchaseIntent(context: Context, profile: UserAppMetadata): Intent =
            IAPActivity.createIntent(context, UpgradeMode.UPGRADE, IAPActivity.MODE_PURCHASE, SkuCatalog.premiumSku(context))

        /**
         * Records a purchase of [sku] in the user's metadata and as a Receipt on the backend.
         */
        fun updatePremium(context: Context, profile: UserAppMetadata, sku: String, tier: Tier, newPurchase: Boolean, date: Date) {
            // The bridge SKU is checked first, whatever the tier. After that a CLASSIC tier sets
            // the classic date and flag, and any other purchase sets premiumPurchaseDate.
            when {
                sku == SkuCatalog.bridgeSku(context) -> profile.bridgePurchaseDate = date
                tier == Tier.CLASSIC -> {
                    profile.classicPurchaseDate = date
                    profile.isDidPurchaseClassic = true
                }
                else -> profile.premiumPurchaseDate = date
            }
            if (tier == Tier.ULTIMATE) {
                // Lifetime access replaces a time-limited licence
                profile.licenseExpirationDate = null
                // Mirrors the lifetime purchase on the user object, caching it locally and queuing
                // it to save once the network allows.
                AccountManager.loadCurrentUser()?.let {
                    it.didPurchasePremium = true
                    it.licenseExpirationDate = null
                    AccountManager.cacheUser(it)
                    it.saveEventually()
                }
            }
            // The metadata is cached locally and then queued with saveEventually, which retries
            // the upload after it fails offline.
            AccountManager.cacheAppMetadata(profile)
            profile.saveEventually()

            // When newPurchase is false, only the metadata is updated and no receipt is written.
            if (newPurchase) {
                val receipt = Receipt()
                receipt.sku = sku
                receipt.tier = tier.name
                receipt.purchaseDate = date
                // The appId ties the receipt to this brand's content on the backend.
                receipt.appId = App.instance.appId
                AccountManager.loadCurrentUser()?.let { receipt.user = it }
                receipt.saveEventually()
            }
        }
    }
}
