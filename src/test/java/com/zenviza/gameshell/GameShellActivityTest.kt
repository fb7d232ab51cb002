/*
 * Drives the game shell activity through the host. It checks the WebView setup at start, the
 * scripts injected and replies sent around page messages, and the delayed swap from the loading
 * view to the game. It also checks link routing and the handling of pause, resume and finish.
 * Messages arrive as JSON objects with type and commandId, or as legacy arrays, and replies are
 * read back from the host.
 */
package com.zenviza.gameshell

import android.content.Intent
import android.os.Looper
import android.view.View
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameShellActivityTest {
    private val host = ShellHost().start()
    private val privacyUrl = "https://www.gameshell.example/privacy-mobile"

    @Test
    fun startSetsUpTheWebViewAndLoadsTheGameBehindTheLoadingView() {
        val settings = host.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.allowFileAccessFromFileURLs)
        assertEquals("GameShell-Android/0.5.1", settings.userAgentString)
        // The page reaches the app through the GameShellAPI interface, which must be a
        // GameShellClient.
        assertTrue(host.page.getJavascriptInterface("GameShellAPI") is GameShellActivity.GameShellClient)
        assertEquals("file:///android_asset/html/index.html", host.page.lastLoadedUrl)
        // The game stays invisible behind the loading view until preloaderReady arrives.
        assertEquals(View.INVISIBLE, host.webView.visibility)
        assertEquals(View.VISIBLE, host.loadingView.visibility)
    }

    @Test
    fun pageLoadInjectsTheBridgeAndSendsTheHandshake() {
        // Two injected scripts mention window.ReactNativeWebView, and the first passes page data
        // on to GameShellAPI as a string.
        val bridge = host.page.scripts.filter { it.contains("window.ReactNativeWebView") }
        assertEquals(2, bridge.size)
        assertTrue(bridge[0].contains("GameShellAPI.postMessage(String(data))"))
        // The wrapper sends the page its own handshake, unasked, once the page loads.
        val handshake = host.lastReply()
        assertEquals("handshake", handshake.getString("type"))
        assertEquals("complete", handshake.getString("status"))
        assertEquals("wrapper", handshake.getString("source"))
    }

    @Test
    fun handshakeIsAnsweredWithTheProductInfo() {
        // commandId comes back as the reply's id.
        host.post("""{"type": "handshake", "commandId": 7}""")
        val reply = host.lastReply()
        assertEquals(7, reply.getInt("id"))
        assertEquals("complete", reply.getString("status"))
        val payload = reply.getJSONObject("payload")
        assertEquals("gameshell-native", payload.getString("name"))
        assertEquals("production", payload.getString("env"))
        assertTrue(payload.getJSONObject("capabilities").getBoolean("canPrintImages"))
    }

    @Test
    fun preloaderReadyShowsTheGameAfter100Milliseconds() {
        host.post("""{"type": "preloaderReady", "commandId": 2}""")
        assertEquals("complete", host.lastReply().getString("status"))
        // The swap is scheduled 100 ms after the reply. At 99 ms the loading view still shows; one
        // more millisecond shows the game and removes the loading view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99))
        assertEquals(View.VISIBLE, host.loadingView.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.VISIBLE, host.webView.visibility)
        assertEquals(View.GONE, host.loadingView.visibility)
    }

    @Test
    fun unknownTypesFailAndLegacyArraysGetTheirIdAndOutcome() {
        host.post("""{"type": "dance", "commandId": 3}""")
        assertEquals("fail", host.lastReply().getString("status"))
        assertEquals("Unrecognized command: dance", host.lastReply().getString("statusMessage"))
        // Legacy array messages are answered with an array holding 0 and whether the type was
        // known. A missing payload element is accepted.
        host.post("""["handshake", {}]""")
        assertEquals(JSONArray("[0, true]").toString(), host.replies().last().toString())
        host.post("""["dance", {}]""")
        assertEquals(JSONArray("[0, false]").toString(), host.replies().last().toString())
        host.post("""["handshake"]""")
        assertEquals(JSONArray("[0, true]").toString(), host.replies().last().toString())
    }

    @Test
    fun privacyLinkOpensOutsideTheAppAndOtherLinksStayInside() {
        // Only the privacy URL leaves the app, as a VIEW intent, and the page keeps its URL. Any
        // other link loads inside the WebView.
        host.open(privacyUrl)
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(privacyUrl, intent.dataString)
        assertEquals("file:///android_asset/html/index.html", host.page.lastLoadedUrl)
        host.open("file:///android_asset/html/other.html")
        assertNull(shadowOf(host.activity).nextStartedActivity)
        assertEquals("file:///android_asset/html/other.html", host.page.lastLoadedUrl)
    }

    @Test
    fun privacyLinkThatNothingCanOpenShowsTheErrorDialog() {
        // Makes startActivity fail when no activity resolves the intent, which leads to the error
        // dialog.
        shadowOf(host.activity.application).checkActivities(true)
        host.open(privacyUrl)
        val dialog = shadowOf(host.dialog())
        assertEquals(host.activity.getString(R.string.error_title), dialog.title)
        assertEquals(host.activity.getString(R.string.external_link_error), dialog.message)
    }

    @Test
    fun pauseAndResumeTellThePageAndFinishingBlanksIt() {
        // Pause and resume pass blur and focus on to the page, and resume also leaves the
        // immersive flags set on the container.
        host.controller.pause()
        assertEquals("window.onblur && window.onblur();", host.page.scripts.last())
        host.controller.resume()
        assertEquals("window.onfocus && window.onfocus();", host.page.scripts.last())
        @Suppress("DEPRECATION")
        val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        @Suppress("DEPRECATION")
        assertEquals(immersive, host.container.systemUiVisibility and immersive)
        assertEquals("file:///android_asset/html/index.html", host.page.lastLoadedUrl)
        // Once the activity is finishing, a pause loads about:blank.
        host.activity.finish()
        host.controller.pause()
        assertEquals("about:blank", host.page.lastLoadedUrl)
    }
}
