// Stand-in for Google Play Billing Library 1.x (not served here): answers unpaid; only a test's BillingClient.testPurchases counts as bought.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import org.json.JSONObject

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener) {
    private val main = Handler(context.mainLooper)

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(context, requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    /**
     * Always answers OK. The real client binds to the Play service, can report errors, and can
     * call onBillingServiceDisconnected, which this stub never does.
     */
    fun startConnection(listener: BillingClientStateListener) {
        main.post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    /**
     * skuType is ignored here, and every test purchase is returned.
     */
    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val purchases = testPurchases.toList()
        main.post { listener.onPurchaseHistoryResponse(BillingResponse.OK, purchases) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Prices are fixed by whether the sku contains "classic", instead of being read from Play.
        val details = params.skusList.map { sku ->
            val price = if ("classic" in sku.lowercase()) "$29.99" else "$49.99"
            SkuDetails(JSONObject().put("productId", sku).put("type", params.skuType).put("price", price).toString())
        }
        main.post { listener.onSkuDetailsResponse(BillingResponse.OK, details) }
    }

    // No payment sheet here: the flow ends USER_CANCELED unless a test put a purchase of that sku in testPurchases.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val bought = testPurchases.filter { it.sku == params.sku }
        main.post {
            if (bought.isEmpty()) listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
            else listener.onPurchasesUpdated(BillingResponse.OK, bought)
        }
        return BillingResponse.OK
    }

    companion object {
        // Test-only: the purchases the Play account holds (empty unless a test adds one).
        val testPurchases = mutableListOf<Purchase>()

        fun newBuilder(context: Context) = Builder(context)
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(responseCode: Int, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}
