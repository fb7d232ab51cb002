/*
 * Implements BillingController on the Amazon Appstore purchasing API and reports results to a
 * PurchaseCallback. The constructor registers this object as the PurchasingListener, so each
 * PurchasingService request is answered later, asynchronously, in one of the listener methods.
 * Fields carry state between those two halves: products caches the catalogue from the product-data
 * answer, and pendingPurchase holds the analytics record from the start of a purchase until its
 * response. restoredSkus is non-null only while a restore runs, and it turns receipts into a
 * collected list instead of single callbacks. processReceipt is the common path that reports and
 * fulfils entitled receipts from both purchase and update responses.
 */
package app.billing2

import android.app.Activity
import android.content.Context
import android.util.Log
import app.billing.PurchaseAnalytics
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserDataResponse
import java.util.LinkedList

class AmazonBillingService(context: Context, private val config: StoreConfig, private val listener: PurchaseCallback) : BillingController, PurchasingListener {
    /**
     * This stays null until a successful product-data response, and getProducts returns an empty
     * list until then.
     */
    private var products: List<Product>? = null
    /**
     * A non-null value marks a restore in progress. restorePurchases sets it, and every
     * purchase-updates response resets it to null.
     */
    private var restoredSkus: MutableList<String>? = null
    private var pendingPurchase: PurchaseAnalytics.Product? = null

    init {
        PurchasingService.registerListener(context, this)
    }

    override fun loadStoreData() {
        // The SKUs are collected in a set, so product keys that share one SKU are requested only
        // once.
        val skus = HashSet<String>()
        skus.addAll(config.skuMap.values)

        Log.d(LOG_TAG, "AmazonBilling - getProductData - $skus")
        PurchasingService.getProductData(skus)
        // Unless a restore is running, receipts from this call reach the listener one at a time
        // through onPurchaseCompleted.
        PurchasingService.getPurchaseUpdates(false)
    }

    override fun restorePurchases() {
        Log.d(LOG_TAG, "AmazonBilling - restore")
        restoredSkus = mutableListOf<String>()
        // Passing true asks for the full receipt history, not only the changes since the last
        // call.
        PurchasingService.getPurchaseUpdates(true)
    }

    override fun getProducts(): List<ProductDetails> {
        if (products == null) {
            Log.e(LOG_TAG, "AmazonBilling - Failed to retrieve products. Store not initialized.")
            return emptyList()
        }

        val details = LinkedList<ProductDetails>()
        // The output follows skuMap order. Keys whose SKU the store did not return are skipped
        // with a warning, so the list can be shorter than skuMap.
        for (entry in config.skuMap.entries) {
            val product = products?.firstOrNull { it.sku == entry.value }
            if (product != null) {
                details.add(ProductDetails(entry.key, product.title, product.sku, product.price))
            } else {
                Log.w(LOG_TAG, "No SKU found for product key ${entry.key}")
            }
        }

        return details
    }

    override fun startPurchase(productKey: String, activity: Activity) {
        val sku = config.skuMap[productKey]
        if (sku == null) {
            Log.e(LOG_TAG, "AmazonBilling - SKU not found for product key $productKey")
            this.listener.onPurchaseFailed("Unable to complete purchase request. Item not found (${productKey}).", null)
            return
        }

        Log.d(LOG_TAG, "AmazonBilling - starting purchase flow $sku")
        // The analytics record uses a fixed 4.99 USD, not the price held in products.
        pendingPurchase = PurchaseAnalytics.Product(sku, 4.99, "USD")
        PurchasingService.purchase(sku)
    }

    override fun onProductDataResponse(response: ProductDataResponse?) {
        Log.d(LOG_TAG, "AmazonBilling - onProductDataResponse ${response?.requestStatus} - ${response?.unavailableSkus}")
        if (response?.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            products = response.productData.values.toList()
        } else {
            Log.w(LOG_TAG, "AmazonBilling - product request failed.")
        }
    }

    override fun onPurchaseResponse(response: PurchaseResponse?) {
        when (response?.requestStatus) {
            PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                val receipt = response.receipt
                // The receipt is reported and fulfilled before the analytics event. recordPurchase
                // still finds pendingPurchase because it is cleared only after this when block.
                processReceipt(receipt)
                recordPurchase(response)
            }
            PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                Log.w(LOG_TAG, "AmazonBilling - Item has already been purchased.")
                this.listener.onPurchaseFailed(null, "ALREADY_PURCHASED: ${response.requestStatus}")
            }
            PurchaseResponse.RequestStatus.FAILED -> {
                Log.w(LOG_TAG, "AmazonBilling - Purchase failed")
                this.listener.onPurchaseFailed(null, "FAILED: ${response.requestStatus}")
            }
            PurchaseResponse.RequestStatus.INVALID_SKU -> {
                Log.e(LOG_TAG, "AmazonBilling - SKU not found")
                this.listener.onPurchaseFailed(null, "INVALID_SKU: ${response.requestStatus}")
            }
            PurchaseResponse.RequestStatus.NOT_SUPPORTED -> {
                Log.e(LOG_TAG, "AmazonBilling - purchase request not supported")
                this.listener.onPurchaseFailed(
                    "Unable to complete purchase request. Make sure the Amazon App Store is properly configured try again.",
                    "NOT_SUPPORTED: ${response.requestStatus}"
                )
            }
            else -> {
                Log.w(LOG_TAG, "AmazonBilling - unhandled purchase response ${response?.requestStatus}")
            }
        }

        // This is cleared after every response, handled or not, so the next purchase starts
        // without an old record.
        pendingPurchase = null
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse?) {
        Log.d(LOG_TAG, "AmazonBilling - onPurchaseUpdatesResponse - ${response?.requestStatus}")

        when (response?.requestStatus) {
            PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                response.receipts.forEach {
                    processReceipt(it)
                }

                // The mutable field is copied to a local so the null check holds when it is passed
                // to the listener.
                val s = restoredSkus
                if (s != null) {
                    listener.onRestoreCompleted(s, true)
                }
            }
            PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED -> {
                Log.e(LOG_TAG, "AmazonBilling - purchase update request not supported")
                // The failure is reported to the listener only during a restore. A failed
                // background update from loadStoreData is only logged.
                if (restoredSkus != null) {
                    listener.onRestoreFailed("Unable to restore purchases. Make sure the Amazon App Store is properly configured try again.", "Request Status ${response.requestStatus}")
                }
            }
            PurchaseUpdatesResponse.RequestStatus.FAILED -> {
                Log.w(LOG_TAG, "AmazonBilling - unhandled purchase update response ${response?.requestStatus}")
                if (restoredSkus != null) {
                    listener.onRestoreFailed("Unable to restore purchases. Make sure the Amazon App Store is properly configured try again.", "Request Status ${response.requestStatus}")
                }
            }
            else -> {
                Log.e(LOG_TAG, "AmazonBilling - unrecognized purchase status ${response?.requestStatus}")
            }
        }

        // A restore ends with this response whatever its status. A null response falls into the
        // else branch and also ends it.
        restoredSkus = null
    }

    override fun onUserDataResponse(response: UserDataResponse?) {
        Log.d(LOG_TAG, "AmazonBilling - onUserDataResponse")
    }

    fun processReceipt(receipt: Receipt) {
        // Only entitlement receipts are handled; other product types are logged and get no
        // fulfillment notice.
        if (receipt.productType != ProductType.ENTITLED) {
            Log.w(LOG_TAG, "AmazonBilling - reciept product type not yet handled ${receipt.productType}")
            return
        }

        Log.d(LOG_TAG, "AmazonBilling - process receipt ${receipt.sku}")
        if (receipt.isCanceled) {
            Log.d(LOG_TAG, "AmazonBilling - cancelled purchase ${receipt.sku}")
            listener.onPurchaseCancelled(receipt.sku)
        } else {
            // Outside a restore, each receipt is reported on its own. During a restore, only its
            // SKU is added to the list that onRestoreCompleted receives.
            if (restoredSkus == null) {
                listener.onPurchaseCompleted(receipt.sku)
            } else {
                restoredSkus?.add(receipt.sku)
            }

            // Every non-cancelled entitled receipt is marked fulfilled with Amazon, whether it
            // came from a purchase or a restore.
            PurchasingService.notifyFulfillment(receipt.receiptId, FulfillmentResult.FULFILLED)
        }
    }

    private fun recordPurchase(response: PurchaseResponse) {
        // An event is logged only when startPurchase on this instance left a record; its price and
        // currency are fixed values.
        if (pendingPurchase != null) {
            PurchaseAnalytics.logPurchase(
                pendingPurchase!!,
                4.99,
                "USD",
                "Amazon App Store",
                response.receipt.receiptId
            )
        }
    }

    companion object {
        private const val LOG_TAG = "GameShell"
    }
}
