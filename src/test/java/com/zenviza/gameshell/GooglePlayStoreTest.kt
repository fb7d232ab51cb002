/*
 * Tests the Google Play path end to end through page messages. BillingClient takes its product
 * list from a JSON file named by a system property, and each test posts iap_ commands to the host
 * and waits for the replies. It checks product listing, purchase and restore failures before and
 * after init, and how restore rewrites the stored keys. It also checks how handed-in purchases are
 * judged by signature and state, and that Security rejects bad keys.
 */
package com.zenviza.gameshell

import android.content.Context
import app.billing2.GoogleBilling
import app.billing2.Security
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GooglePlayStoreTest {
    private val fullGame = "com.zenviza.gameshell.full_game"
    /**
     * Property initializers run in order, so the catalogue file and its system property exist
     * before the host starts the store.
     */
    private val catalogue = File.createTempFile("catalogue", ".json").apply {
        writeText("""[{"productId": "$fullGame", "type": "inapp", "title": "Full game", "price": "$4.99"},
                      {"productId": "com.zenviza.gameshell.other", "type": "inapp", "title": "Other", "price": "$1.99"}]""")
        System.setProperty(BillingClient.CATALOGUE_PROPERTY, path)
    }
    private val host = ShellHost().start()

    /**
     * Runs after every test, so a later test never sees this test's catalogue property or file.
     */
    @After
    fun forgetCatalogue() {
        System.clearProperty(BillingClient.CATALOGUE_PROPERTY)
        catalogue.delete()
    }

    /**
     * Products appear asynchronously after iap_init, so this waits until the store lists some.
     */
    private fun initStore() {
        host.post("""{"type": "iap_init", "commandId": 1}""")
        host.waitUntil { host.storeManager.getProducts().isNotEmpty() }
    }

    /**
     * Waits for a reply of the given type, then returns the latest such reply; other replies may
     * arrive in between.
     */
    private fun lastReplyOf(type: String): JSONObject {
        host.waitUntil { host.replies().any { it is JSONObject && it.getString("type") == type } }
        return host.replies().last { it is JSONObject && it.getString("type") == type } as JSONObject
    }

    @Test
    fun initLoadsTheCatalogueAndProductsListsTheKeysTheStoreKnows() {
        host.post("""{"type": "iap_getProducts", "commandId": 1}""")
        // Before iap_init the product list is empty.
        assertEquals(0, host.lastReply().getJSONObject("payload").getJSONArray("products").length())
        initStore()
        host.post("""{"type": "iap_getProducts", "commandId": 2}""")
        val products = host.lastReply().getJSONObject("payload").getJSONArray("products")
        assertEquals(1, products.length())
        val product = products.getJSONObject(0)
        assertEquals("full_game", product.getString("key"))
        assertEquals("Full game", product.getString("title"))
        assertEquals(fullGame, product.getString("store_id"))
        assertEquals("$4.99", product.getString("cost"))
    }

    @Test
    fun purchaseIsAnsweredUnpaidAndNothingIsOwned() {
        initStore()
        // With this client a purchase is answered as failed, with response code 1 and no
        // errorMessage, and nothing becomes owned.
        host.post("""{"type": "iap_purchase", "commandId": 3, "payload": {"productKey": "full_game"}}""")
        val reply = lastReplyOf("iap_purchase")
        assertEquals("fail", reply.getString("status"))
        assertTrue(reply.getJSONObject("payload").isNull("errorMessage"))
        assertTrue(reply.getJSONObject("payload").getString("storeError").startsWith("Google Response Code: 1"))
        host.post("""{"type": "iap_getPurchased", "commandId": 4}""")
        assertEquals(0, host.lastReply().getJSONObject("payload").getJSONArray("purchased").length())
    }

    @Test
    fun keysTheStoreLacksFailAsNotFound() {
        initStore()
        // bonus_pack is not in the catalogue, so the purchase fails as item not found.
        host.post("""{"type": "iap_purchase", "commandId": 3, "payload": {"productKey": "bonus_pack"}}""")
        assertEquals("Unable to complete purchase request. Item not found (bonus_pack).",
            lastReplyOf("iap_purchase").getJSONObject("payload").getString("errorMessage"))
    }

    @Test
    fun purchaseAndRestoreBeforeInitCannotConnect() {
        // Without iap_init the store is not connected, so both purchase and restore fail with
        // connection messages.
        host.post("""{"type": "iap_purchase", "commandId": 3, "payload": {"productKey": "full_game"}}""")
        assertEquals("Unable to connect to the Google Play Store and complete purchase request.",
            lastReplyOf("iap_purchase").getJSONObject("payload").getString("errorMessage"))
        host.post("""{"type": "iap_restore", "commandId": 4}""")
        val restore = lastReplyOf("iap_restore")
        assertEquals("fail", restore.getString("status"))
        assertEquals("Unable to connect to the Google Play Store and complete restore request.",
            restore.getJSONObject("payload").getString("errorMessage"))
    }

    @Test
    fun userRestoreCompletesWithTheOwnedKeysAndRewritesTheRest() {
        // The key is owned before init. A restore that finds no purchases returns no keys and
        // clears it.
        host.activity.getSharedPreferences("skus", Context.MODE_PRIVATE).edit().putBoolean(fullGame, true).commit()
        initStore()
        host.post("""{"type": "iap_restore", "commandId": 5}""")
        val restore = lastReplyOf("iap_restore")
        assertEquals("complete", restore.getString("status"))
        assertEquals(0, restore.getJSONObject("payload").getJSONArray("restoredProductKeys").length())
        assertEquals(emptyList<String>(), host.storeManager.getPurchasedSkus())
    }

    @Test
    fun handedInPurchasesNeedAValidSignatureAndPendingOnesFail() {
        initStore()
        val billing: GoogleBilling = privateField(host.storeManager, "store")
        val ok = BillingResult(BillingClient.BillingResponseCode.OK, "")
        val purchased = """{"orderId": "GPA.1", "productIds": ["$fullGame"], "purchaseState": 1, "purchaseToken": "t1"}"""
        val repliesBefore = host.replies().size
        // A purchased state whose signature fails verification gives no reply and no ownership.
        billing.onPurchasesUpdated(ok, mutableListOf(Purchase(purchased, "c2lnbmF0dXJl")))
        host.idle()
        assertEquals(repliesBefore, host.replies().size)
        assertEquals(emptyList<String>(), host.storeManager.getPurchasedSkus())

        val pending = """{"orderId": "GPA.2", "productIds": ["$fullGame"], "purchaseState": 2, "purchaseToken": "t2"}"""
        // A purchaseState of 2 is answered as a failed purchase whose storeError shows that state.
        billing.onPurchasesUpdated(ok, mutableListOf(Purchase(pending, "")))
        assertEquals("GoogleBilling - Purchase incomplete or refunded: 2",
            lastReplyOf("iap_purchase").getJSONObject("payload").getString("storeError"))

        // An empty key, a base64 value that is not an X.509 RSA key, and a key that is not base64
        // all give false instead of throwing.
        assertFalse(Security.verifyPurchase(purchased, "c2lnbmF0dXJl", ""))
        assertFalse(Security.verifyPurchase(purchased, "c2lnbmF0dXJl", "bm90IGEga2V5"))
        assertFalse(Security.verifyPurchase(purchased, "c2lnbmF0dXJl", "not base64 at all!"))
    }
}
