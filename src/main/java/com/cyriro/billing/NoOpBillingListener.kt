/*
 * Gives every BillingListener callback here an empty body, so an open subclass can override only
 * the events it needs and silently ignore all the rest.
 */
package com.cyriro.billing

import java.util.Date
import java.util.HashMap

open class NoOpBillingListener : BillingListener {
    override fun onBillingReady() {}

    override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {}

    override fun onBillingDisconnected() {}

    override fun onPurchaseSucceeded(sku: String, date: Date) {}

    override fun onPurchasesRestored(skus: List<String>) {}

    override fun onPurchaseUpdatesFailed(throwable: Throwable?) {}

    override fun onProductDataFailed(throwable: Throwable?) {}

    override fun onPurchaseFailed(throwable: Throwable?) {}
}
