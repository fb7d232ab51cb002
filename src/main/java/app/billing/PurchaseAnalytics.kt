/*
 * Sends Firebase Analytics events for app launch and each step of an in-app purchase, all through
 * one shared object. init must run first: it stores the Firebase instance and the store config,
 * then logs a launch event. The Firebase instance stays null when Firebase is not set up, and
 * every log method then drops its event with a warning. A pending flag pairs start and finish
 * events: a logged start sets it, a finish or a logged failure clears it, and a finish with no
 * pending start sends nothing.
 */
package app.billing

import android.os.Bundle
import android.util.Log
import app.billing2.StoreConfig
import app.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.analytics

object PurchaseAnalytics {
    private var analytics: FirebaseAnalytics? = null

    private lateinit var storeConfig: StoreConfig
    private var purchasePending: Boolean = false

    val TAG = "GameShell"

    fun init(storeConfig: StoreConfig) {
        try {
            // Reading Firebase.analytics throws IllegalStateException when no Firebase app is
            // initialized; the field then stays null and every later event is skipped.
            this.analytics = Firebase.analytics
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Firebase not initialized", e)
        }

        this.storeConfig = storeConfig
        logLaunch()
    }

    data class Product(val sku: String, val cost: Double, val currency: String)

    fun logLaunch() {
        if (analytics == null) {
            Log.w(TAG, "firebase not initialized: not firing launch event")
            return
        }

        analytics?.logEvent("launch", ParametersBuilder().bundle)
    }

    fun logStartPurchase(productKey: String) {
        if (analytics == null) {
            Log.w(TAG, "firebase not initialized: not firing start_purchase event")
            return
        }

        purchasePending = true

        // A key missing from skuMap gives null, which toString sends as the text "null" in
        // product_id.
        val sku = storeConfig.skuMap[productKey]

        analytics?.logEvent("start_purchase", ParametersBuilder().apply {
            param("product_id", sku.toString())
            param("product_key", productKey)
        }.bundle)
    }

    fun logFinishPurchase(productKey: String?) {
        // This runs before the Firebase check, so the flag is cleared even when the event is not
        // sent. A finish with no matching start, such as a purchase that arrives outside the start
        // flow, logs nothing.
        if (!purchasePending) {
            Log.w(TAG, "Finish purchase not matched with start purchase: not firing finish_purchase (could restore)")
            return
        }
        purchasePending = false

        if (analytics == null) {
            Log.w(TAG, "firebase not initialized: not firing finish_purchase event")
            return
        }

        val sku = storeConfig.skuMap[productKey]

        analytics?.logEvent("finish_purchase", ParametersBuilder().apply {
            param("product_id", sku.toString())
            param("product_key", productKey.toString())
        }.bundle)
    }

    fun logRestorePurchases() {
        if (analytics == null) {
            Log.w(TAG, "firebase not initialized: not firing restore_purchases event")
            return
        }

        analytics?.logEvent("restore_purchases", ParametersBuilder().bundle)
    }

    fun logFailedPurchase(reason: String?) {
        if (analytics == null) {
            Log.w(TAG, "firebase not initialized: not firing failed_purchase event")
            return
        }

        purchasePending = false

        analytics?.logEvent("failed_purchase", ParametersBuilder().apply {
            param("reason", reason.toString())
        }.bundle)
    }

    fun logPurchase(product: Product, referenceCost: Double, currency: String, affiliation: String, receiptId: String) {
        if (analytics == null) {
            Log.w(TAG, "firebase not initialized: not firing purchase event")
            return
        }

        // The product goes in as a single item Bundle under ITEMS. The top-level currency and
        // value come from the separate arguments, so they can differ from the product's own cost
        // and currency.
        val item = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, product.sku)
            putString(FirebaseAnalytics.Param.CURRENCY, product.currency)
            putDouble(FirebaseAnalytics.Param.PRICE, product.cost)
        }

        analytics?.logEvent("purchase", ParametersBuilder().apply {
            param(FirebaseAnalytics.Param.TRANSACTION_ID, receiptId)
            param(FirebaseAnalytics.Param.AFFILIATION, affiliation)
            param(FirebaseAnalytics.Param.CURRENCY, currency)
            param(FirebaseAnalytics.Param.VALUE, referenceCost)
            param(FirebaseAnalytics.Param.ITEMS, arrayOf(item))
        }.bundle)
    }
}
