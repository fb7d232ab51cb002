/*
 * Starts the shell with no default Firebase app. It then checks that a purchase request still gets
 * its reply while no analytics event reaches the log.
 */
package com.zenviza.gameshell

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Alone in its class, so that its process (one a test class) never initializes Firebase.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseAnalyticsWithoutFirebaseTest {
    @Test
    fun withoutFirebaseNothingIsSentAndTheShellStillAnswers() {
        // With firebase false, the init provider never runs.
        val host = ShellHost().start(firebase = false)
        host.post("""{"type": "iap_purchase", "commandId": 1, "payload": {"productKey": "full_game"}}""")
        assertEquals("iap_purchase", host.lastReply().getString("type"))
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("FirebaseAnalytics"))
    }
}
