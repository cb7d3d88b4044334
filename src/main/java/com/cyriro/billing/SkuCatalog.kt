/*
 * Builds store-specific product ids and billing services from the store StoreResolver reports for
 * a context. Amazon ids carry the package name as a prefix, other stores use the bare id, and
 * tierOf maps those ids back to a Tier.
 */
package com.cyriro.billing

import android.content.Context
import com.cyriro.account.StoreResolver
import com.cyriro.feature.upgrade.PremiumPath

object SkuCatalog {
    fun premiumSku(context: Context): String = skuForStore(context, "premium")
    fun premiumOfferSku(context: Context): String = skuForStore(context, "premium_offer")
    fun classicSku(context: Context): String = skuForStore(context, "classic")
    fun bridgeSku(context: Context): String = skuForStore(context, "bridge")

    /**
     * Example: with package a.b on Amazon, "premium" becomes "a.b.premium"; on any other store it
     * stays "premium".
     */
    private fun skuForStore(context: Context, sku: String): String = when (StoreResolver.resolve(context)) {
        StoreResolver.Store.AMAZON -> "${context.packageName}.$sku"
        else -> sku
    }

    /**
     * Stores other than Amazon and Google get null, so billingService can return null and callers
     * must handle that.
     */
    private fun createBilling(context: Context, store: StoreResolver.Store): BillingService? = when (store) {
        StoreResolver.Store.AMAZON -> AmazonBillingService(context)
        StoreResolver.Store.GOOGLE -> GoogleBillingService(context)
        else -> null
    }

    /**
     * Only the Ultimate and Classic paths have an id; any other path throws.
     */
    fun skuForPremiumPath(context: Context, premiumPath: PremiumPath): String = when (premiumPath) {
        PremiumPath.Ultimate -> premiumSku(context)
        PremiumPath.Classic -> classicSku(context)
        else -> throw RuntimeException("No sku for premium path $premiumPath")
    }

    /**
     * Compares against ids built for the current store, so an id in another store's format reaches
     * error and throws IllegalStateException; the offer, premium and bridge ids all map to
     * ULTIMATE.
     */
    fun tierOf(context: Context, sku: String): Tier = when (sku) {
        classicSku(context) -> Tier.CLASSIC
        premiumOfferSku(context), premiumSku(context), bridgeSku(context) -> Tier.ULTIMATE
        else -> error("Sku unknown")
    }

    fun billingService(context: Context): BillingService? = createBilling(context, StoreResolver.resolve(context))
}
