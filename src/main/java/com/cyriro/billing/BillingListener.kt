/*
 * Callbacks through which either billing service reports readiness, prices, purchases and
 * restores; the services shown always pass null for the Throwable arguments.
 */
package com.cyriro.billing

import java.util.Date

interface BillingListener {
    fun onBillingDisconnected()
    fun onPricesLoaded(items: HashMap<String, String>)
    fun onProductDataFailed(throwable: Throwable?)
    fun onPurchaseSucceeded(sku: String, purchaseDate: Date)
    fun onPurchaseFailed(throwable: Throwable?)
    fun onPurchasesRestored(skus: List<String>)
    fun onPurchaseUpdatesFailed(throwable: Throwable?)
    fun onBillingReady()
}
