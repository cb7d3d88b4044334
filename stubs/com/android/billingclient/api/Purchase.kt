// Stand-in for Google Play Billing Library 1.x (not served here): purchase and SKU data, flow and query parameters.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
}

class SkuDetails(originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val price: String get() = json.optString("price")
}

class BillingFlowParams private constructor(val sku: String?) {
    class Builder internal constructor() {
        private var sku: String? = null

        fun setSku(sku: String) = apply { this.sku = sku }

        /**
         * The type is dropped here, unlike Play Billing, which passes it into the flow.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setType(type: String) = this

        fun build() = BillingFlowParams(sku)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String?) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type: String? = null

        fun setSkusList(skusList: List<String>) = apply { skus = skusList.toList() }

        fun setType(type: String) = apply { this.type = type }

        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
