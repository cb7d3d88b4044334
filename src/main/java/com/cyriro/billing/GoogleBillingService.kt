/*
 * Adapts the Google Play Billing client to BillingService. The constructor reads a public key from
 * a string resource and builds a BillingClient whose update listener turns purchase results into
 * BillingListener callbacks. setListener then starts the connection, and onBillingReady signals
 * when purchase, restorePurchases and fetchProductData can be used. Purchases and history entries
 * are passed on only when hasValidSignature accepts them, so with an empty key every purchase is
 * reported as failed and every restore as empty. purchase needs the constructor's context to be an
 * Activity.
 */
package com.cyriro.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import android.util.Base64
import com.cyriro.ceh.R
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import timber.log.Timber

class GoogleBillingService(context: Context) : BillingService {
    private lateinit var billingClient: BillingClient
    private var listener: BillingListener? = null
    /**
     * Kept because launching the billing flow needs an Activity; purchase casts it back.
     */
    private var context: Context? = null
    private var base64Key: String? = null

    init {
        this.context = context
        val base64Key = context.getString(R.string.signature)
        this.base64Key = base64Key

        // An empty key is only logged here; verification then rejects every purchase.
        if (base64Key != null && base64Key.isEmpty()) {
            Timber.d("Billing public key is missing, purchases cannot be verified")
        }

        billingClient = BillingClient
            .newBuilder(this.context!!)
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
                    Timber.d("onPurchasesUpdated. Response code $responseCode")

                    when (responseCode) {
                        BillingClient.BillingResponse.OK -> {
                            // Only the first purchase in the list is examined.
                            val purchase = purchases?.first()
                            if (purchase != null && hasValidSignature(purchase)) {
                                // The run {} fallback does nothing, so no callback fires when no
                                // listener is set.
                                listener?.onPurchaseSucceeded(purchase.sku, Date(purchase.purchaseTime)) ?: run {}
                            } else {
                                listener?.onPurchaseFailed(null) ?: run {}
                            }
                        }
                        // An owned item triggers a history query, so the result arrives through
                        // onPurchasesRestored rather than onPurchaseSucceeded.
                        BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> restorePurchases()
                        else -> {
                            listener?.onPurchaseFailed(null) ?: run {}
                        }
                    }
                }
            })
            .build()
    }

    override fun restorePurchases() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, object : PurchaseHistoryResponseListener {
            override fun onPurchaseHistoryResponse(responseCode: Int, purchases: List<out Purchase>?) {
                Timber.d("onPurchaseHistoryResponse")
                // Entries that fail the signature check are dropped, and a null list yields an
                // empty restore; responseCode is not inspected.
                val skus = purchases?.filter { hasValidSignature(it) }?.map { it.sku } ?: listOf()
                listener?.onPurchasesRestored(skus)
            }

        })
    }

    override fun setListener(listener: BillingListener) {
        this.listener = listener
        // Readiness and disconnection go to the listener passed to this call.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                listener.onBillingDisconnected()
            }

            override fun onBillingSetupFinished(responseCode: Int) {
                Timber.d("onBillingSetupFinished $responseCode")

                // A setup that is not OK produces no callback, so onBillingReady is never sent in
                // that case.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    listener.onBillingReady()
                }
            }
        })
    }

    override fun purchase(sku: String) {
        // Throws IllegalStateException when the service was built with a non-Activity context,
        // such as the application context.
        val activity: Activity = context as? Activity ?: throw IllegalStateException("You cannot make a purchase with the passed context. It needs to be an activity")

        val flowParams = BillingFlowParams.newBuilder()
            .setSku(sku)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

    override fun fetchProductData(skus: List<String>) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skus)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?) {
                val items = HashMap<String, String>()

                // Maps each returned SKU to its price string; a null list, whatever the
                // responseCode, produces an empty map.
                skuDetailsList?.forEach { items[it.sku] = it.price }
                listener?.onPricesLoaded(items)

            }
        })
    }

    override fun notifyFulfillment(fulfilled: Boolean) {
        // Nothing to do for Google Play purchases
    }

    /**
     * Verifies the store signature over the purchase JSON. The key is a Base64 X.509 RSA public
     * key, and the signature is Base64 SHA1withRSA over the UTF-8 bytes of originalJson. Returns
     * false when no key is set or when decoding, key parsing or verification throws.
     */
    private fun hasValidSignature(purchase: Purchase): Boolean {
        val key = base64Key
        if (key == null || key.isEmpty()) {
            return false
        }
        return try {
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(publicKey)
            verifier.update(purchase.originalJson.toByteArray(Charsets.UTF_8))
            verifier.verify(Base64.decode(purchase.signature, Base64.DEFAULT))
        } catch (e: Exception) {
            Timber.d("Purchase signature could not be verified")
            false
        }
    }
}
