/*
 * Adapts Amazon in-app purchasing to BillingService. Requests go out through PurchasingService's
 * static calls, and answers come back later to the inner AmazonPurchasingListener, which is
 * registered once at construction and turns them into BillingListener callbacks. Requests and
 * responses are paired through shared fields: purchase stores the SKU that the purchase response
 * reports, fetchProductData stores the SKU set used to filter prices, and a successful purchase
 * stores the receipt that notifyFulfillment later acknowledges. Only one purchase is tracked at a
 * time, so a second purchase before the first answer overwrites pendingSku.
 */
package com.cyriro.billing

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserDataResponse
import timber.log.Timber

class AmazonBillingService constructor(context: Context) : BillingService {

    /**
     * Set by setListener. Responses that arrive before then are dropped by the safe calls, except
     * the purchase-updates success path, which needs it set.
     */
    private var listener: BillingListener? = null
    /**
     * SKU of the purchase in flight, because the responses handled here read the SKU only from
     * this field; the ALREADY_PURCHASED branch leaves it set.
     */
    private var pendingSku: String? = null
    /**
     * Receipt of the last successful purchase; notifyFulfillment needs it to be set.
     */
    private var pendingReceipt: Receipt? = null
    /**
     * The requested SKUs, used to pick prices out of the product data response.
     */
    private var skus: Set<String>? = null
    private var purchasingListener: PurchasingListener = AmazonPurchasingListener()

    init {
        // Uses the application context, so the registration is not tied to the lifetime of the
        // passed context.
        PurchasingService.registerListener(context.applicationContext, purchasingListener)
    }

    override fun restorePurchases() {
        // True asks for the full purchase history rather than only changes since the previous
        // call; results arrive in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true)
    }

    override fun setListener(listener: BillingListener) {
        this.listener = listener
        // There is no connection step here, so readiness is reported at once, inside this call.
        listener.onBillingReady()
    }

    override fun purchase(sku: String) {
        pendingSku = sku
        PurchasingService.purchase(sku)
    }

    override fun fetchProductData(skus: List<String>) {
        // Copying into a set drops duplicates: ["a", "b", "a"] becomes {a, b}.
        this.skus = HashSet<String>(skus)
        PurchasingService.getProductData(this.skus)
    }

    override fun notifyFulfillment(fulfilled: Boolean) {
        val result = if (fulfilled) FulfillmentResult.FULFILLED else FulfillmentResult.UNAVAILABLE
        // Acknowledges the receipt of the most recent successful purchase; calling this before any
        // SUCCESSFUL purchase response throws a NullPointerException.
        PurchasingService.notifyFulfillment(pendingReceipt!!.receiptId, result)
    }

    private inner class AmazonPurchasingListener : PurchasingListener {
        override fun onProductDataResponse(productDataResponse: ProductDataResponse) {
            if (productDataResponse.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                val productData = productDataResponse.productData
                val products = HashMap<String, String>()
                // Only requested SKUs are reported: with skus {a, b} and data for a alone, the map
                // is {a: price of a}, and b is simply absent.
                for (sku in skus.orEmpty()) {
                    val product = productData[sku]
                    if (product != null) {
                        products[sku] = product.price
                    }
                }

                listener?.onPricesLoaded(products)
            } else {
                // No error object is built from this response, so null is passed.
                listener?.onProductDataFailed(null)
            }
        }

        override fun onPurchaseResponse(response: PurchaseResponse) {
            when (response.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                    // Kept for the later notifyFulfillment call.
                    pendingReceipt = response.receipt
                    listener?.apply {
                        onPurchaseSucceeded(
                            pendingSku!!,
                            response.receipt.purchaseDate
                        )
                    }
                    // Cleared after reporting so the next response cannot reuse a stale SKU.
                    pendingSku = null
                }
                PurchaseResponse.RequestStatus.FAILED, PurchaseResponse.RequestStatus.NOT_SUPPORTED -> listener?.onPurchaseFailed(
                    null
                )
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                    Timber.d("onPurchaseResponse: already purchased")
                    // An already-owned item is reported as a restore of the pending SKU rather
                    // than as a failure.
                    var skus = ArrayList<String>()
                    skus.add(pendingSku!!)
                    listener?.onPurchasesRestored(skus)
                }
                PurchaseResponse.RequestStatus.INVALID_SKU -> listener?.onPurchaseFailed(null)
            }
        }

        override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
            when (response.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    var skus = ArrayList<String>()
                    for (receipt in response.receipts) {
                        skus.add(receipt.sku)
                    }
                    // Reports the SKU of every receipt in this response; throws if setListener was
                    // never called.
                    listener!!.onPurchasesRestored(skus)
                }
                PurchaseUpdatesResponse.RequestStatus.FAILED, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED -> {
                    Timber.d("onProductDataResponse: failed, should retry request")
                    listener?.onPurchaseUpdatesFailed(null)
                }
            }
        }

        override fun onUserDataResponse(userDataResponse: UserDataResponse) {
            Timber.d("onUserDataResponse")
        }
    }
}
