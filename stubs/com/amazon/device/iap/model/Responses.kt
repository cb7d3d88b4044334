// Stand-in for the Amazon Appstore In-App Purchasing API (no Appstore on this host): its responses, receipts and products.
package com.amazon.device.iap.model

import java.util.Date

class Product(val price: String)

class Receipt(val receiptId: String, val sku: String, val purchaseDate: Date)

enum class FulfillmentResult { FULFILLED, UNAVAILABLE }

class ProductDataResponse(val requestStatus: RequestStatus, val productData: Map<String, Product>) {
    enum class RequestStatus { SUCCESSFUL }
}

class PurchaseResponse(val requestStatus: RequestStatus, private val purchased: Receipt?) {
    val receipt: Receipt get() = purchased!!

    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED, ALREADY_PURCHASED, INVALID_SKU }
}

class PurchaseUpdatesResponse(val requestStatus: RequestStatus, val receipts: List<Receipt>) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

class UserDataResponse
