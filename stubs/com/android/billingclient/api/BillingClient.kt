/*
 * Stand-in for the Google Play Billing client (com.android.billingclient:billing and billing-ktx), which is not
 * served here. It holds only the members GoogleBilling calls. The store it fronts:
 * - connects at once;
 * - knows the products of a catalogue file, a JSON array of SKU details such as
 *   {"productId": "...", "type": "inapp", "title": "...", "price": "..."}, whose path the system property
 *   "billing.catalogue" names (no property: no products);
 * - answers unpaid: a launched purchase flow ends in USER_CANCELED with no purchases, and nothing is owned.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONArray

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val mainHandler = Handler(Looper.getMainLooper())

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Ignored here; the real build throws unless pending purchases were enabled.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    fun startConnection(listener: BillingClientStateListener) {
        // The real client binds to the Play service first and can report a disconnection; this one
        // never calls onBillingServiceDisconnected.
        mainHandler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        mainHandler.post {
            // Unlike the real flow, no purchase screen opens and the activity is ignored.
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Purchase of ${params.skuDetails.sku} not paid"), null)
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    internal fun catalogue(): List<SkuDetails> {
        val path = System.getProperty(CATALOGUE_PROPERTY) ?: return emptyList()
        val entries = JSONArray(File(path).readText())
        return (0 until entries.length()).map { SkuDetails(entries.getJSONObject(it).toString()) }
    }

    companion object {
        const val CATALOGUE_PROPERTY = "billing.catalogue"

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

class BillingResult(val responseCode: Int, val debugMessage: String) {
    override fun toString() = "Response Code: $responseCode, Debug Message: $debugMessage"
}

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    val details = catalogue().filter { it.type == params.skuType && it.sku in params.skusList }
    return SkuDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK, ""), details)
}

suspend fun BillingClient.queryPurchasesAsync(skuType: String): PurchasesResult =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK, ""), emptyList())

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    BillingResult(BillingClient.BillingResponseCode.OK, "")
