/*
 * Checks which analytics events the store actions send. The events are read back, in the order
 * sent, from the log lines that the analytics stub writes under its tag.
 */
package com.zenviza.gameshell

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PurchaseAnalyticsTest {
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun storeActionsSendTheirEvents() {
        val host = ShellHost().start()
        host.post("""{"type": "iap_purchase", "commandId": 1, "payload": {"productKey": "full_game"}}""")
        // Completions go straight to the store manager. The expected list holds only the full_game
        // one, so the bonus_pack completion sends nothing.
        host.storeManager.onPurchaseCompleted("com.zenviza.gameshell.full_game")
        host.storeManager.onPurchaseCompleted("com.zenviza.gameshell.bonus_pack")
        host.post("""{"type": "iap_restore", "commandId": 2}""")
        // Parameters appear with their keys sorted, as the stub writes them.
        assertEquals(listOf(
            "event launch {}",
            "event failed_purchase {reason=null}",
            "event start_purchase {product_id=com.zenviza.gameshell.full_game, product_key=full_game}",
            "event finish_purchase {product_id=com.zenviza.gameshell.full_game, product_key=full_game}",
            "event restore_purchases {}"), events())
    }
}
