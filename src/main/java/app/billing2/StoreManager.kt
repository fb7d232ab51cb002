/*
 * Bridges the game's product keys and a store backend's skus, picking the backend once from the
 * configured app store. With no known store, store calls are skipped and getProducts returns an
 * empty list. Backend results arrive through PurchaseCallback and record ownership per sku in the
 * "skus" shared preferences, which getPurchasedSkus reads back as keys. A completion for a sku
 * already flagged owned is not forwarded again unless restore() has set restoreInProgress, which
 * either restore result clears. Analytics are logged for purchase start, finish and failure, and
 * for restore.
 */
package app.billing2

import android.app.Activity
import android.content.Context
import android.util.Log
import app.billing.PurchaseAnalytics
import kotlinx.coroutines.CoroutineScope
import java.util.ArrayList
import java.util.LinkedList

/**
 * Provides basic communication with the different app stores.
 * Transforms the game's key based protocol to/from sku based protocol used by the store backends.
 */
class StoreManager(private val context: Context, private val listener: StoreListener, coroutineScope: CoroutineScope) : PurchaseCallback {

    /**
     * Null when the configured store is neither google nor amazon; every use goes through a null
     * check or a safe call.
     */
    private val store: BillingController?

    val config = StoreConfig(context)
    private var restoreInProgress = false

    init {
        Log.d(TAG, "StoreManager - ${config.appStore}")
        store = when (config.appStore) {
            "google" -> GoogleBilling(context, config, coroutineScope, this)
            "amazon" -> AmazonBillingService(context, config, this)
            else -> {
                Log.d(TAG, "No app store. IAP will not be supported")
                null
            }
        }
    }

    fun init() {
        Log.d("GameShell", "StoreManager - init")
        store?.loadStoreData()
    }

    fun getProducts(): List<Map<String, Any>> {
        if (store == null) {
            Log.w("GameShell", "StoreManager - getProducts for unkown app store ${config.appStore}")
            return emptyList()
        }
        Log.d(TAG, "StoreManager - getProducts")
        // Flattens each ProductDetails into a map keyed by the same four field names.
        return store.getProducts().map {
            mapOf("key" to it.key, "title" to it.title, "store_id" to it.store_id, "cost" to it.cost)
        }
    }

    /**
     * Returns product keys, not skus, for each configured sku flagged true in prefs; an empty sku
     * is skipped even if flagged.
     */
    fun getPurchasedSkus(): List<String> {
        Log.d(TAG, "StoreManager - getPurchased")
        val purchased = LinkedList<String>()
        val prefs = context.getSharedPreferences(SKUS_PREF, Context.MODE_PRIVATE)
        for (element in config.skuMap.entries) {
            val sku = element.value
            Log.d(TAG, "isPurchased ${element.key} - ${prefs.getBoolean(sku, false)}")
            if (sku.isNotEmpty() && prefs.getBoolean(sku, false)) purchased.add(element.key)
        }

        return purchased
    }

    fun purchase(productKey: String, activity: Activity) {
        Log.d(TAG, "StoreManager - purchase $productKey")
        store?.startPurchase(productKey, activity)
        // Logged even when there is no store and nothing was started.
        PurchaseAnalytics.logStartPurchase(productKey)
    }

    fun restore() {
        Log.d(TAG, "StoreManager - restore")
        // Cleared when the restore completes or fails.
        restoreInProgress = true
        store?.restorePurchases()
        PurchaseAnalytics.logRestorePurchases()
    }

    override fun onPurchaseCompleted(sku: String) {
        val prefs = context.getSharedPreferences(SKUS_PREF, Context.MODE_PRIVATE)
        // Repeat reports of an owned sku are dropped, except while a restore runs.
        if (restoreInProgress || !prefs.getBoolean(sku, false)) {
            // The flag is written before the key lookup, so a sku missing from skuMap is still
            // stored as owned.
            prefs.edit().putBoolean(sku, true).apply()
            val key = config.getKeyForSku(sku)

            if (key != null) {
                listener.onStorePurchaseComplete(true, key, null, null)
            } else {
                Log.w(StoreConfig.TAG, "Key not found for SKU $sku")
                listener.onStorePurchaseComplete(false, null, "Key not found for SKU $sku", null)
            }
            // key is null here when the lookup failed and a failure was already reported.
            PurchaseAnalytics.logFinishPurchase(key)
        } else {
            Log.d(TAG, "Already tracking purchase $sku")
        }
    }

    override fun onPurchaseFailed(error: String?, sku: String?) {
        // The sku is passed through as the listener's errorDetail.
        listener.onStorePurchaseComplete(false, null, error, sku)
        PurchaseAnalytics.logFailedPurchase(sku)
    }

    /**
     * Only clears the owned flag; the listener is not told.
     */
    override fun onPurchaseCancelled(sku: String) {
        val edit = context.getSharedPreferences(SKUS_PREF, Context.MODE_PRIVATE).edit()
        edit.remove(sku)
        edit.apply()
    }

    override fun onRestoreFailed(error: String?, errorDetail: String?) {
        Log.d(TAG, "onBillingRestoreError $error - $errorDetail")
        restoreInProgress = false
        listener.onStoreRestoreComplete(false, null, error, errorDetail)
    }

    /**
     * Rewrites the flag of every configured sku from the restored list, e.g. skuMap {a→s1, b→s2}
     * with purchases [s1] stores s1=true, s2=false and yields keys [a]. Prefs are updated either
     * way, but the listener hears of it only when newData is true.
     */
    override fun onRestoreCompleted(purchases: List<String>, newData: Boolean) {
        Log.d(TAG, "onBillingRestoreComplete: $purchases")
        restoreInProgress = false
        val editor = context.getSharedPreferences(SKUS_PREF, Context.MODE_PRIVATE).edit()
        val keys = ArrayList<String>()
        for (element in config.skuMap.entries) {
            if (purchases.contains(element.value)) {
                editor.putBoolean(element.value, true)
                keys.add(element.key)
            } else {
                editor.putBoolean(element.value, false)
            }
        }
        editor.apply()

        if (newData) {
            listener.onStoreRestoreComplete(true, keys, null, null)
        }
    }

    companion object {
        private const val TAG = "GameShell"
        private const val SKUS_PREF = "skus"
    }
}
