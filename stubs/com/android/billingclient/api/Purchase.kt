/*
 * Stand-in for the Google Play Billing client's SkuDetails and Purchase (see BillingClient.kt): each reads its
 * fields from the JSON that the store signs and sends.
 */
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(private val originalJson: String) {
    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")
    val type: String get() = json.optString("type")
    val title: String get() = json.optString("title")
    val price: String get() = json.optString("price")

    override fun toString() = "SkuDetails: $originalJson"
}

/**
 * [originalJson] holds orderId, productIds (an array), purchaseState (a [PurchaseState] value), purchaseToken and
 * acknowledged; [signature] is the store's base64 signature of it.
 */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val orderId: String get() = json.optString("orderId")
    val purchaseState: Int get() = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)
    val purchaseToken: String get() = json.optString("purchaseToken")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")
    val skus: ArrayList<String>
        get() {
            // Reads only productIds; the real Purchase also accepts a lone productId when that
            // array is missing.
            val ids = json.optJSONArray("productIds")
            return ArrayList((0 until (ids?.length() ?: 0)).map { ids!!.getString(it) })
        }

    override fun toString() = "Purchase. Json: $originalJson"
}
