/*
 * Store-neutral purchase operations, implemented here for Amazon and for Google Play.
 */
package com.cyriro.billing

interface BillingService {
    fun restorePurchases()
    fun setListener(listener: BillingListener)
    fun purchase(sku: String)
    fun fetchProductData(skus: List<String>)
    fun notifyFulfillment(fulfilled: Boolean)
}
