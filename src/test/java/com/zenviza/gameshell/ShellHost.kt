/*
 * Drives the real GameShellActivity under Robolectric in place of a device. start plays the
 * process start and a page load, and post and open act as the page; the main looper is idled after
 * each, so posted work runs before the caller looks. RecordingWebView keeps every script the shell
 * evaluates, and replies parses the messages sent back out of them. Print jobs go to the static
 * list of RecordingPrintManager, which start clears. start must come before any other call, since
 * the views and the shadow exist only once the activity is set up.
 */
package com.zenviza.gameshell

import android.app.AlertDialog
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.billing2.StoreManager
import app.firebase.FirebaseInitProvider
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part around the real GameShellActivity, for the tests and the start: Android's process start (the
 * manifest's init provider), the web view's page callbacks and the page's bridge calls. No JavaScript runs.
 */
class ShellHost {
    /**
     * Built along with the host, but the activity is only created when start calls setup.
     */
    val controller = Robolectric.buildActivity(GameShellActivity::class.java)
    val activity: GameShellActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById<WebView>(R.id.webView)!!
    val loadingView: View get() = activity.findViewById<View>(R.id.loadingView)!!
    val container: View get() = activity.findViewById<View>(R.id.container)!!
    val page: RecordingWebView get() = Shadow.extract(webView)
    /**
     * Read by reflection, so renaming the activity's storeMgr field makes this throw.
     */
    val storeManager: StoreManager get() = privateField(activity, "storeMgr")

    /**
     * Starts the process and the activity, then loads the page.
     */
    fun start(firebase: Boolean = true): ShellHost {
        // The list is static and outlives earlier hosts in the process. It is cleared here so that
        // counts such as PrintTest's zero hold.
        RecordingPrintManager.jobs.clear()
        // The provider has to run before setup, so that the activity finds a default Firebase app
        // when it starts, as it would after a process start.
        if (firebase) Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        controller.setup()
        val url = page.lastLoadedUrl
        // No page really loads, so the client's start and finish callbacks are played by hand, in
        // that order, for the URL the activity asked for.
        page.webViewClient.onPageStarted(webView, url, null)
        page.webViewClient.onPageFinished(webView, url)
        idle()
        return this
    }

    /**
     * The page posts [json] through window.ReactNativeWebView.postMessage.
     */
    fun post(json: String) {
        (page.getJavascriptInterface("GameShellAPI") as GameShellActivity.GameShellClient).postMessage(json)
        // The bridge is called directly. Idling lets the replies the shell posts to the main
        // thread be evaluated before the caller reads them.
        idle()
    }

    /**
     * The page navigates to [url]: the shell may take it over, else the web view loads it.
     */
    fun open(url: String) {
        // The web view loads the URL only when the client declines the navigation; the URL then
        // shows as lastLoadedUrl.
        if (!page.webViewClient.shouldOverrideUrlLoading(webView, Navigation(Uri.parse(url)))) webView.loadUrl(url)
        idle()
    }

    /**
     * Lets delayed and background work run for [ms] milliseconds.
     */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Each round advances the looper clock by 10 ms and sleeps 10 ms of wall time, so
        // background threads get real time. runFor(100) makes about ten rounds, and a value of
        // zero or less still runs one round.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Runs delayed and background work until [done] holds, for five seconds at most.
     */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Gives no sign when the five seconds run out, so callers must check done again
        // themselves.
        while (!done() && System.currentTimeMillis() < end) runFor(10)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The data of each message event the shell has dispatched in the page.
     */
    fun replies(): List<Any> = page.scripts.filter { it.startsWith(DISPATCH) }
        .map { JSONObject(it.removePrefix(DISPATCH).removeSuffix("));")).get("data") }

    /**
     * Throws if nothing has been dispatched yet, or if the last data is not an object.
     */
    fun lastReply() = replies().last() as JSONObject

    /**
     * This may be a dialog shown at an earlier step, not one opened since the last call.
     */
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * A top-level GET made with a user gesture, which is what the client receives when the page
     * navigates.
     */
    private class Navigation(private val url: Uri) : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    companion object {
        /**
         * replies keeps the scripts that begin with this prefix, strips it and the closing "));",
         * and parses the rest as a JSON object whose data field is the reply. For example,
         * {"data": {"status": "complete"}} gives a reply whose status is complete. A dispatched
         * script that does not parse makes replies throw.
         */
        const val DISPATCH = "window.dispatchEvent(new MessageEvent(\"message\", "
    }
}

/**
 * Reads a private field, for the parts that the app joins out of the tests' reach.
 */
@Suppress("UNCHECKED_CAST")
fun <T> privateField(owner: Any, name: String): T =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

/**
 * Keeps every script evaluated in the page, and calls each script's callback once it has "run"; with no JavaScript
 * engine it has no value.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Every evaluated script, in order; the list is never cleared. replies and StartShell both
     * read it.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The base shadow still handles the call before the script is recorded here.
        super.evaluateJavascript(script, callback)
        scripts += script
        // Posted rather than called, so the callback runs only at the next idle of the main
        // looper.
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(null) }
    }
}

/**
 * The print system: keeps each job handed to it. There is no print service, so no PrintJob comes back.
 */
@Implements(PrintManager::class)
class RecordingPrintManager {
    class Job(val name: String, val adapter: PrintDocumentAdapter, val attributes: PrintAttributes) {
        /**
         * Lays the document out as the print system would before printing.
         */
        fun layout(): PrintDocumentInfo {
            var info: PrintDocumentInfo? = null
            // The old attributes, the cancellation signal and the extras are all null. The
            // callback stores a result only if the adapter finishes within this call; otherwise
            // the !! below throws.
            adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(laidOut: PrintDocumentInfo, changed: Boolean) {
                    info = laidOut
                }
            }, null)
            return info!!
        }
    }

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes): PrintJob? {
        jobs += Job(printJobName, documentAdapter, attributes)
        // With no print service there is no PrintJob, so the shell gets null.
        return null
    }

    companion object {
        /**
         * Shared by every manager in the process; start clears it.
         */
        val jobs = mutableListOf<Job>()
    }
}
