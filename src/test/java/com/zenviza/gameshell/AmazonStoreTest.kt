/*
 * Tests the Amazon Appstore billing path. It builds a StoreManager whose raw store_config reads as
 * Amazon, takes its billing service from the store field, and calls that service's response
 * callbacks directly with responses made by the SDK's builders. Each test then checks what reached
 * the page through the host's replies, the purchased keys read back from StoreManager, and log
 * lines. Ownership lives in the "skus" shared preferences, which own seeds before a test.
 */
package com.zenviza.gameshell

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import app.billing2.AmazonBillingService
import app.billing2.StoreManager
import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder
import com.amazon.device.iap.internal.model.ReceiptBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import concurrency.Dispatcher
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The tests act as the Appstore SDK: with no Appstore here, its own answers come only after many seconds.
 */
@RunWith(RobolectricTestRunner::class)
class AmazonStoreTest {
    /**
     * These are store ids; replies name them by key, so this one appears as full_game.
     */
    private val fullGame = "com.zenviza.gameshell.full_game"
    private val bonusPack = "com.zenviza.gameshell.bonus_pack"
    /**
     * JUnit builds a new instance for every test, so each test starts its own host and store.
     */
    private val host = ShellHost().start()

    /**
     * The app's store_config, switched to the Amazon Appstore.
     */
    private val amazonContext = object : ContextWrapper(host.activity.applicationContext) {
        // The Resources constructor used here is deprecated. Every raw resource read through this
        // wrapper is parsed as JSON and has appstore set to amazon, so only JSON raw resources can
        // be opened through it.
        @Suppress("DEPRECATION")
        private val amazonResources = object : Resources(baseContext.assets, baseContext.resources.displayMetrics, baseContext.resources.configuration) {
            override fun openRawResource(id: Int) = baseContext.resources.openRawResource(id).bufferedReader().use {
                JSONObject(it.readText()).put("appstore", "amazon").toString().byteInputStream()
            }
        }

        override fun getResources() = amazonResources
    }
    /**
     * Built with the wrapped context so StoreManager reads the Amazon config, with Dispatcher as
     * its coroutine scope.
     */
    private val storeManager = StoreManager(amazonContext, host.activity, Dispatcher)
    private val amazon: AmazonBillingService = privateField(storeManager, "store")

    /**
     * Receipt ids take the form receipt-<sku>, which the purchase log line checks. A cancelled
     * receipt gets a cancel date; any other receipt gets none.
     */
    private fun receipt(sku: String, type: ProductType = ProductType.ENTITLED, cancelled: Boolean = false): Receipt =
        ReceiptBuilder().setReceiptId("receipt-$sku").setSku(sku).setProductType(type).setPurchaseDate(Date())
            .setCancelDate(if (cancelled) Date() else null).build()

    private val user = UserDataBuilder().setUserId("player").setMarketplace("US").build()

    /**
     * Failure responses carry no receipt, hence the null default.
     */
    private fun purchaseResponse(status: PurchaseResponse.RequestStatus, receipt: Receipt? = null) =
        PurchaseResponseBuilder().setRequestId(RequestId()).setRequestStatus(status).setUserData(user).setReceipt(receipt).build()

    private fun updatesResponse(status: PurchaseUpdatesResponse.RequestStatus, vararg receipts: Receipt) =
        PurchaseUpdatesResponseBuilder().setRequestId(RequestId()).setRequestStatus(status).setUserData(user)
            .setReceipts(receipts.toList()).build()

    /**
     * commit writes synchronously, so the keys are stored before the store code reads them.
     */
    private fun own(vararg skus: String) {
        val prefs = host.activity.getSharedPreferences("skus", Context.MODE_PRIVATE).edit()
        skus.forEach { prefs.putBoolean(it, true) }
        prefs.commit()
    }

    /**
     * Runs the host's pending work first, because the store's replies to the page arrive
     * asynchronously.
     */
    private fun reply(): JSONObject {
        host.idle()
        return host.lastReply()
    }

    @Test
    fun productDataGivesTheProductsOfTheConfiguredKeys() {
        // Nothing is listed before any product data has arrived.
        assertEquals(emptyList<Any>(), storeManager.getProducts())
        val product = ProductBuilder().setSku(fullGame).setProductType(ProductType.ENTITLED).setTitle("Full game")
            .setPrice("$4.99").setDescription("").setSmallIconUrl("").build()
        // Only the SKU returned as product data is listed; the unavailable bonus pack is left out.
        amazon.onProductDataResponse(ProductDataResponseBuilder().setRequestId(RequestId())
            .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(mapOf(fullGame to product))
            .setUnavailableSkus(setOf(bonusPack)).build())
        val expected = listOf(mapOf("key" to "full_game", "title" to "Full game", "store_id" to fullGame, "cost" to "$4.99"))
        assertEquals(expected, storeManager.getProducts())
        // A failed refresh keeps the earlier product list instead of clearing it.
        amazon.onProductDataResponse(ProductDataResponseBuilder().setRequestId(RequestId())
            .setRequestStatus(ProductDataResponse.RequestStatus.FAILED).build())
        assertEquals(expected, storeManager.getProducts())
    }

    @Test
    fun successfulPurchaseReachesThePageIsOwnedFulfilledAndRecorded() {
        // purchase is called first, and then the response is fed in as the SDK's answer.
        storeManager.purchase("full_game", host.activity)
        amazon.onPurchaseResponse(purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt(fullGame)))
        val reply = reply()
        assertEquals("iap_purchase", reply.getString("type"))
        assertEquals("complete", reply.getString("status"))
        assertEquals("full_game", reply.getJSONObject("payload").getString("productKey"))
        assertEquals(listOf("full_game"), storeManager.getPurchasedSkus())
        val logs = ShadowLog.getLogs().map { it.msg }
        // The purchase must be reported fulfilled to the SDK and logged as a purchase event whose
        // text matches exactly, with the receipt id as the transaction id.
        assertTrue(logs.any { it.contains("sendNotifyFulfillment") })
        assertTrue(logs.contains("event purchase {affiliation=Amazon App Store, currency=USD, " +
                "items=[{currency=USD, item_id=$fullGame, price=4.99}], transaction_id=receipt-$fullGame, value=4.99}"))
    }

    @Test
    fun purchaseFailuresReachThePage() {
        // Each non-successful status fails, with storeError built from the status twice. No
        // purchase call comes before these responses, yet each one still gets a reply.
        for (status in listOf(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, PurchaseResponse.RequestStatus.FAILED,
                              PurchaseResponse.RequestStatus.INVALID_SKU, PurchaseResponse.RequestStatus.NOT_SUPPORTED)) {
            amazon.onPurchaseResponse(purchaseResponse(status))
            val reply = reply()
            assertEquals("fail", reply.getString("status"))
            assertEquals("$status: $status", reply.getJSONObject("payload").getString("storeError"))
        }
        // An unknown key fails at once with an item-not-found message, without any SDK response.
        storeManager.purchase("nothing", host.activity)
        assertEquals("Unable to complete purchase request. Item not found (nothing).",
            reply().getJSONObject("payload").getString("errorMessage"))
    }

    @Test
    fun restoreCompletesWithTheRestoredKeysAndRewritesTheOwnedOnes() {
        // bonus_pack is owned beforehand but is missing from the restore, so restoring replaces
        // the stored ownership with the restored keys.
        own(bonusPack)
        storeManager.restore()
        amazon.onPurchaseUpdatesResponse(updatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipt(fullGame)))
        val reply = reply()
        assertEquals("iap_restore", reply.getString("type"))
        assertEquals("complete", reply.getString("status"))
        assertEquals("[\"full_game\"]", reply.getJSONObject("payload").getJSONArray("restoredProductKeys").toString())
        assertEquals(listOf("full_game"), storeManager.getPurchasedSkus())
    }

    @Test
    fun failedOrUnsupportedRestoreFails() {
        // Both statuses fail, with storeError naming the status.
        for (status in listOf(PurchaseUpdatesResponse.RequestStatus.FAILED, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED)) {
            storeManager.restore()
            amazon.onPurchaseUpdatesResponse(updatesResponse(status))
            val reply = reply()
            assertEquals("iap_restore", reply.getString("type"))
            assertEquals("fail", reply.getString("status"))
            assertEquals("Request Status $status", reply.getJSONObject("payload").getString("storeError"))
        }
    }

    @Test
    fun cancelledReceiptsClearTheKeyAndOtherProductTypesAreIgnored() {
        // With no restore or purchase call made, an update response changes ownership silently. No
        // reply goes out, the cancelled receipt clears full_game, and the consumable is not
        // recorded.
        own(fullGame)
        val repliesBefore = host.replies().size
        amazon.onPurchaseUpdatesResponse(updatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
            receipt(fullGame, cancelled = true), receipt(bonusPack, ProductType.CONSUMABLE)))
        host.idle()
        assertEquals(repliesBefore, host.replies().size)
        assertEquals(emptyList<String>(), storeManager.getPurchasedSkus())
    }
}
