/*
 * Wraps the Play Billing client for one-time in-app products. loadStoreData opens the connection,
 * and after a successful setup one coroutine first loads product details for every configured SKU,
 * then queries purchases the user already owns. Purchases from a new buy or from that query both
 * pass through handlePurchase, which checks the signature, tells the PurchaseCallback, records
 * owned SKUs and acknowledges the purchase if needed. skuDetails acts as the ready flag:
 * getProducts, startPurchase and the public restorePurchases refuse to run while it is null.
 */
package app.billing2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import java.util.ArrayList
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The client is built with this object as its listener, so purchase results come back to
 * onPurchasesUpdated and connection events to onBillingSetupFinished.
 */
class GoogleBilling(context: Context, private val config: StoreConfig, private val coroutineScope: CoroutineScope, private val billingListener: PurchaseCallback) : BillingController, PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Holds SKUs from purchases that are PURCHASED and pass the signature check. Only a successful
     * purchase query clears it; new purchases are appended.
     */
    private val ownedSkus = ArrayList<String>()
    /**
     * Stays null until querySkuDetails stores a result. It also stays null if that query returned
     * no list.
     */
    private var skuDetails: List<SkuDetails>? = null
    private val billingClient: BillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

    @SuppressLint("TimberTaggedLogs")
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d("GameShell", "GoogleBilling - onPurchaseUpdated")
        // Any other response code, including a user cancel, is reported as a failure, with the
        // code placed in the second argument.
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for(purchase in purchases) {
                handlePurchase(purchase, true)
            }
        } else {
            Log.e("GameShell", "Google Billing purchase result: ${billingResult.responseCode} : ${billingResult.debugMessage}")
            billingListener.onPurchaseFailed(null, "Google Response Code: ${billingResult.responseCode} : ${billingResult.debugMessage}")
        }
    }

    override fun loadStoreData() {
        // The outcome arrives asynchronously in onBillingSetupFinished.
        billingClient.startConnection(this)
    }

    @SuppressLint("TimberTaggedLogs")
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("GameShell", "GoogleBilling Service Connected")
            // The two calls run one after the other in one coroutine, so products are loaded
            // before owned purchases are reported. The automatic restore passes userInitiated
            // false, so each purchase it finds is also reported one by one.
            coroutineScope.launch {
                querySkuDetails()
                restorePurchases(userInitiated = false)
            }
        }  else {
            Log.e("GameShell", "Error setting up billing connection (${billingResult.responseCode}): ${billingResult.debugMessage}")
        }
    }

    @SuppressLint("TimberTaggedLogs")
    override fun onBillingServiceDisconnected() {
        // Only logs. Nothing here reconnects; a new connection starts only when loadStoreData is
        // called again.
        Log.d("GameShell", "GoogleBilling Service Disconnected")
    }

    override fun restorePurchases() {
       // When restoring purchases we refresh the existing billing data
        if(skuDetails == null) {
            Log.e("GameShell", "GoogleBilling - restore request failed. Store not initialized.")
            billingListener.onRestoreFailed("Unable to connect to the Google Play Store and complete restore request.", null)
        } else {
            coroutineScope.launch {
                restorePurchases(userInitiated = true)
            }
        }
    }

    override fun getProducts(): List<ProductDetails> {
        if(skuDetails == null) {
            Log.w("GameShell", "GoogleBilling - Failed to retrieve products. Store not initialized.")
            return emptyList()
        }
        val productDetails = LinkedList<ProductDetails>()
        // skuMap maps a product key to a store SKU id. For example, the entry "gems" to "sku_gems"
        // becomes a ProductDetails only if "sku_gems" is among the loaded details. Keys with no
        // match are skipped, so the list can be shorter than the map.
        for (key in config.skuMap) {
            val sku = skuDetails?.firstOrNull {
                 it.sku == key.value
            }

            if(sku != null) {
                productDetails.add(ProductDetails(key.key, sku.title, sku.sku, sku.price))
            } else {
                Log.w("GameShell", "No SKU found for product key ${key.key}")
            }
        }
        return productDetails
    }

    override fun startPurchase(productKey: String, activity: Activity) {
        if(skuDetails == null) {
            Log.e("GameShell", "GoogleBilling - purchase request failed. Store not initialized.")
            billingListener.onPurchaseFailed("Unable to connect to the Google Play Store and complete purchase request.", null)
        } else {
            // An unknown key gives null here, which matches no details and leads to the failure
            // branch below.
            val sku = config.skuMap[productKey]
            val details = skuDetails?.firstOrNull {
                it.sku == sku
            }

            if(details == null) {
                Log.e("GameShell", "Purchase failed - product not found for key: $productKey")
                billingListener.onPurchaseFailed("Unable to complete purchase request. Item not found ($productKey).", null)
            } else {
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build()

                val result = billingClient.launchBillingFlow(activity, flowParams)

                // Only a failed launch is logged here. The real purchase outcome arrives later
                // through onPurchasesUpdated.
                if(result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.w("GameShell", "GoogleBilling - failed ot launch billing flow ${result.responseCode} - ${result.debugMessage}")
                }
            }
        }
    }

    private suspend fun acknowledgePurchase(purchaseToken: String) {
        // Runs the suspending acknowledge call on the IO dispatcher and logs the BillingResult it
        // returns.
        val result = withContext(Dispatchers.IO) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build())
        }
        Log.d("GameShell", "GoogleBilling - Purchase acknowledged: $result")
    }

    @SuppressLint("TimberTaggedLogs")
    private fun handlePurchase(purchase: Purchase, notifyListener: Boolean) {
        Log.d("GameShell", "GoogleBilling - handlePurchase ${purchase.skus}: ${purchase.purchaseState} (${purchase.orderId})")

        val purchaseState = purchase.purchaseState

        // PENDING and every other non-PURCHASED state take the else branch.
        if(purchaseState == Purchase.PurchaseState.PURCHASED) {
            if(isValidSignature(purchase)) {
                // When handlePurchase is called from a user-started restore, the listener is not
                // told about each purchase. The user learns of them only through the
                // onRestoreCompleted list.
                if(notifyListener) {
                    for (p in purchase.skus) {
                        billingListener.onPurchaseCompleted(p)
                    }
                }
                // SKUs are recorded only after the signature check passes. An invalid purchase is
                // neither reported nor recorded nor acknowledged.
                ownedSkus.addAll(purchase.skus)

                // Acknowledge purchase
                if(!purchase.isAcknowledged) {
                    // Acknowledgement runs in its own coroutine, so handlePurchase returns without
                    // waiting for it.
                    coroutineScope.launch(Dispatchers.IO) {
                        acknowledgePurchase(purchase.purchaseToken)
                    }
                }
            } else {
                Log.e("GameShell", "GoogleBilling - Invalid Signature on purchase receipt")
            }
        } else {
            Log.d("GameShell", "GoogleBilling - Purchase incomplete or refunded: ${purchase.purchaseState}")
            if(notifyListener) {
                billingListener.onPurchaseFailed(null, "GoogleBilling - Purchase incomplete or refunded: ${purchase.purchaseState}")
            }
        }
    }

    private fun isValidSignature(purchase: Purchase): Boolean {
        // Checks the purchase's original JSON against its signature using the public key from
        // StoreConfig.
        return Security.verifyPurchase(purchase.originalJson, purchase.signature, config.publicKey)
    }

    private suspend fun querySkuDetails() {
        Log.d("GameShell", "GoogleBilling - querySkuDetails")

        // Only the SKU ids are sent, all as INAPP type. The product keys are used later, in
        // getProducts and startPurchase.
        val skuList = config.skuMap.values.toList()

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }

        // This assignment is what unblocks the public entry points.
        this.skuDetails = skuDetailsResult.skuDetailsList

        Log.d("GameShell", "GoogleBilling - products initialized ${ skuDetails?.size }")
    }

    @SuppressLint("TimberTaggedLogs")
    private suspend fun restorePurchases(userInitiated: Boolean) {
        Log.d("GameShell", "GoogleBilling - queryPurchases")
        val result = withContext(Dispatchers.IO) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP)
        }

        val responseCode = result.billingResult.responseCode

        if(responseCode == BillingClient.BillingResponseCode.OK) {
            // The list is cleared before it is rebuilt, so it reflects only this query's results
            // plus any purchase that arrives while the loop runs.
            ownedSkus.clear()
            for(purchase in result.purchasesList) {
                handlePurchase(purchase, !userInitiated)
            }

            // Passes the same mutable list object that later purchases append to.
            billingListener.onRestoreCompleted(ownedSkus, userInitiated)
        } else {
            Log.w("GameShell", "GoogleBilling - error queryPurchases (${result.billingResult.responseCode}): ${result.billingResult.debugMessage}")

            // A failed automatic restore is only logged. Only a user-started restore reports the
            // failure to the listener.
            if(userInitiated) {
                billingListener.onRestoreFailed("Unable to restore purchases.", "queryPurchases error: (${result.billingResult.responseCode}): ${result.billingResult.debugMessage}")
            }
        }
    }

    companion object
}
