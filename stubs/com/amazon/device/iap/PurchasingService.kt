// Stand-in for the Amazon Appstore In-App Purchasing API (no Appstore on this host): answers unpaid on the main thread;
// only a test's PurchasingService.testPurchases counts as bought.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserDataResponse

interface PurchasingListener {
    fun onProductDataResponse(productDataResponse: ProductDataResponse)

    fun onPurchaseResponse(response: PurchaseResponse)

    fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse)

    fun onUserDataResponse(userDataResponse: UserDataResponse)
}

object PurchasingService {
    // Test-only: the purchases the Amazon account holds (empty unless a test adds one).
    val testPurchases = mutableListOf<Receipt>()

    private lateinit var main: Handler
    private lateinit var listener: PurchasingListener

    fun registerListener(context: Context, listener: PurchasingListener) {
        main = Handler(context.mainLooper)
        this.listener = listener
    }

    fun getProductData(skus: Set<String>?) {
        val products = skus.orEmpty().associateWith { sku -> Product(if ("classic" in sku.lowercase()) "$29.99" else "$49.99") }
        answer { onProductDataResponse(ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products)) }
    }

    // No payment sheet here: the purchase ends FAILED unless a test put a purchase of that sku in testPurchases.
    fun purchase(sku: String) {
        val receipt = testPurchases.firstOrNull { it.sku == sku }
        val status = if (receipt == null) PurchaseResponse.RequestStatus.FAILED else PurchaseResponse.RequestStatus.SUCCESSFUL
        answer { onPurchaseResponse(PurchaseResponse(status, receipt)) }
    }

    @Suppress("UNUSED_PARAMETER")
    fun getPurchaseUpdates(reset: Boolean) {
        val receipts = testPurchases.toList()
        answer { onPurchaseUpdatesResponse(PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts)) }
    }

    // Nothing to deliver to: the fulfilment of a receipt is only reported to the Appstore.
    @Suppress("UNUSED_PARAMETER")
    fun notifyFulfillment(receiptId: String, result: FulfillmentResult) {}

    // The Appstore takes a request in one turn of the main thread and its answer comes back in a later one.
    private fun answer(response: PurchasingListener.() -> Unit) {
        main.post { main.post { listener.response() } }
    }
}
