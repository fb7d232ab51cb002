/*
 * Hosts a web game in a full-screen WebView and links it to native store and printing features.
 * onCreate configures the WebView and loads the bundled page. It also installs one GameShellClient
 * as both the WebViewClient and the JavaScript object named GameShellAPI. The injected script
 * routes page calls to window.ReactNativeWebView.postMessage into postMessage, which wraps the
 * text in a BridgeMessage and dispatches on its type. Replies and StoreListener callbacks go back
 * through sendToWeb, which raises a message event in the page on the main thread. binding,
 * gameShellClient and storeMgr are lateinit and set in onCreate, so the handlers and callbacks
 * depend on onCreate having run.
 */
package com.zenviza.gameshell

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import activity.BaseActivity
import app.billing.PurchaseAnalytics
import app.billing2.StoreListener
import app.billing2.StoreManager
import app.bridge.BridgeMessage

import concurrency.Dispatcher

import databinding.GameShellBinding

import printing.ImagePrinter

import res.Strings

class GameShellActivity : BaseActivity(), StoreListener {
    companion object {
        private val TAG = "GameShell"
        private val wrapperVersion = "0.5.1"
        /**
         * Runs in each page to publish the wrapper version and define window.ReactNativeWebView,
         * so page code that posts a message reaches GameShellAPI.postMessage as a string; the
         * trailing true gives evaluateJavascript a plain result value.
         */
        private val injectedScript = """
                window.zenvizaWrapperVersion = "$wrapperVersion";
                window.ReactNativeWebView = {
                  postMessage: function (data) {
                    GameShellAPI.postMessage(String(data));
                  }
                };
                true
            """.trimIndent()

        /**
         * Capabilities the page receives both in the handshake pushed after each page load and in
         * the reply to a handshake request.
         */
        private val productInfo = mapOf(
            "name" to "gameshell-native",
            "env" to "production",
            "capabilities" to mapOf(
                "canPrintImages" to true,
                "canSaveImages" to false,
                "canTrackMotion" to false
            )
        )
        /**
         * Whole URL strings that shouldOverrideUrlLoading hands to an external viewer; matching is
         * exact, so the same address with an added query or fragment loads in the WebView instead.
         */
        private val externalUrls = listOf(
            "https://www.gameshell.example/privacy-mobile"
        )
    }
    /**
     * Passed to StoreManager when it is built in onCreate.
     */
    private val dispatcher = Dispatcher
    private lateinit var binding: GameShellBinding
    private lateinit var storeMgr: StoreManager
    private lateinit var gameShellClient: GameShellClient


    /**
     * Bridge interface JS functions can invoke to send messages to Android
     */
    @SuppressLint("SetJavaScriptEnabled")
    inner class GameShellClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // Injects the bridge as soon as loading starts so early page scripts can find
            // ReactNativeWebView; onPageFinished injects it again.
            binding.webView.evaluateJavascript(injectedScript, null)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d(TAG, "onPageFinished: $url")
            val handshake = BridgeMessage("""{"type": "handshake"}""")
            // After the script is reinjected, sends an unrequested handshake carrying productInfo
            // so the page learns the capabilities without asking.
            binding.webView.evaluateJavascript(injectedScript) {
                sendToWeb(handshake.completeWithPayload(productInfo))
            }
        }

        /**
         * Handles call from gameshell's JavaScript (via bridge API) to post a message TO Android
         */
        @JavascriptInterface
        fun postMessage(jsonStr: String) {
            // The WebView calls JavascriptInterface methods on its own background thread, not the
            // UI thread, which is why sendToWeb posts its work to the main looper.
            val message = BridgeMessage(jsonStr)

            // print and printImage share one handler; iap_init, iap_purchase and iap_restore send
            // no reply here, and purchase and restore results arrive later through
            // onStorePurchaseComplete and onStoreRestoreComplete.
            when (message.type) {
                "handshake" -> handleHandshake(message)

                "iap_init" -> initStore()

                "iap_getProducts" -> handleGetProducts(message)

                "iap_getPurchased" -> handleGetPurchased(message)

                "iap_purchase" -> handlePurchase(message)

                "iap_restore" -> restorePurchases()

                "print" -> handlePrint(message)

                "printImage" -> handlePrint(message)

                "preloaderReady" -> handlePreloaderReady(message)

                else -> {
                    Log.w(TAG, "Unrecognized command: ${message.type}")
                    // An unknown type still gets a failure reply, so the page is not left waiting
                    // for an answer.
                    sendToWeb(message.failWithMessage("Unrecognized command: ${message.type}"))
                }
            }
        }

        fun initStore() {
            storeMgr.init()
        }

        fun handleHandshake(message: BridgeMessage) {
            sendToWeb(message.completeWithPayload(productInfo))
        }

        fun handlePrint(message: BridgeMessage) {
            val bitmap: Bitmap
            try {
                val data = message.payload.optString("data")
                if (data.isEmpty()) {
                    Log.w(TAG, "Missing payload data for print command: ${message.type}")
                    sendToWeb(message.failWithMessage("Missing payload"))
                    return
                }

                // Drops everything up to and including the first comma, so
                // "data:image/png;base64,iVBOR" leaves "iVBOR"; with no comma, indexOf gives -1,
                // substring(0) keeps the whole string, and bare base64 also works.
                val base64Img = data.substring(data.indexOf(",") + 1)
                // Bad base64 makes decode throw IllegalArgumentException, and bytes that are not
                // an image make decodeByteArray return null; both end in the catch below with a
                // failure reply.
                val decodedData = Base64.decode(base64Img.toByteArray(), Base64.DEFAULT)

                bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.size)
                        ?: throw IllegalArgumentException("Payload is not an image")
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Exception parsing message payload", e)
                sendToWeb(message.failWithMessage("Unable to parse payload"))
                return
            }


            // The success reply is sent straight after printBitmap is called and does not wait for
            // any result from ImagePrinter.
            val printHelper = ImagePrinter(this@GameShellActivity)
            printHelper.setScaleMode(ImagePrinter.SCALE_MODE_FIT)
            printHelper.printBitmap("GameShell Print Job", bitmap)
            sendToWeb(message.completeWithPayload())
        }

        fun handlePreloaderReady(message: BridgeMessage) {
            // Show the web view and hide the loading view after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                binding.webView.visibility = View.VISIBLE
                binding.loadingView.visibility = View.GONE
            }, 100)

            // The reply goes out at once, before the delayed swap from the loading view to the web
            // view.
            sendToWeb(message.completeWithPayload())
        }

        fun handlePurchase(message: BridgeMessage) {
            // Sends no reply here; the outcome reaches the page through onStorePurchaseComplete.
            val productKey = message.payload.optString("productKey")
            storeMgr.purchase(productKey, this@GameShellActivity)
        }

        fun handleGetProducts(message: BridgeMessage) {
            // Products and purchased SKUs are read from storeMgr synchronously and wrapped under
            // the keys products and purchased.
            sendToWeb(message.completeWithPayload(mapOf("products" to storeMgr.getProducts())))
        }

        fun handleGetPurchased(message: BridgeMessage) {
            sendToWeb(message.completeWithPayload(mapOf("purchased" to storeMgr.getPurchasedSkus())))
        }

        /**
         * Sends an event back into the JS event bus
         */
        fun sendToWeb(payload: String) {
            // The payload is pasted in raw as the MessageEvent init argument, so it must be text
            // that evaluates to an object literal such as the JSON that BridgeMessage produces.
            val js = """window.dispatchEvent(new MessageEvent("message", $payload));"""

            // Evaluate on the main thread
            Handler(Looper.getMainLooper()).post {
                // WebView methods must run on the UI thread, while callers here include the
                // JavaScript bridge thread.
                binding.webView.evaluateJavascript(js, null)
            }
        }

        fun restorePurchases() {
            storeMgr.restore()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request or URL gives null, which is not in externalUrls, so it falls through
            // to the default handling.
            when (request?.url?.toString()) {
                in externalUrls -> {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, request?.url)
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to open external link ${request?.url}", e)
                        showErrorDialog(Strings.externalLinkError)
                    }
                    // Returning true keeps the WebView from loading the URL, even when starting
                    // the external activity failed.
                    return true
                }
                else -> return super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    /**
     * message is a string resource id, passed straight to setMessage.
     */
    fun showErrorDialog(message: Int) {
        AlertDialog.Builder(this)
                .setTitle(Strings.errorTitle)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }



    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = GameShellBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.allowFileAccessFromFileURLs = true
        // Replaces the whole default user agent rather than appending to it.
        binding.webView.settings.userAgentString = "GameShell-Android/$wrapperVersion"
        gameShellClient = GameShellClient()
        binding.webView.webViewClient = gameShellClient
        // One instance serves as both the page client and the JavaScript object, so page events
        // and bridge calls act on the same activity state.
        binding.webView.addJavascriptInterface(gameShellClient, "GameShellAPI")
        binding.webView.loadUrl("file:///android_asset/html/index.html")

        // The activity passes itself as the StoreListener, so store results come back through the
        // two callbacks at the end of this class.
        storeMgr = StoreManager(applicationContext, this, dispatcher)
        PurchaseAnalytics.init(storeMgr.config)
    }

    override fun onPause() {
        super.onPause()
        // Calls the page's onblur handler only if one is defined; onResume does the same for
        // onfocus.
        binding.webView.evaluateJavascript("window.onblur && window.onblur();", null);
        if (this.isFinishing){
            // When the activity is finishing, loading about:blank unloads the game page and stops
            // its scripts.
            binding.webView.loadUrl("about:blank")
        }
    }

    override fun onResume() {
        super.onResume()
        binding.webView.evaluateJavascript("window.onfocus && window.onfocus();", null);
        // Reapplied on every resume so the system bars are hidden again after returning to the
        // activity.
        binding.container.systemUiVisibility = (
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            // Keep the layout stable and laid out under the navigation bar.
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            // Hide the nav bar and status bar
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LOW_PROFILE
        )
    }


    /**
     * Callback from StoreManager when a purchase completes
     */
    override fun onStorePurchaseComplete(success: Boolean, productKey: String?, errorMessage: String?, storeError: String?) {
        // A new message carrying only the iap_purchase type is built, so the page can match this
        // result to its request by type alone.
        val message = BridgeMessage("""{"type": "iap_purchase"}""")
        if (success) {
            Log.d(TAG, "Store purchased success: $productKey")
            gameShellClient.sendToWeb(
                    message.completeWithPayload(mapOf("productKey" to productKey)))
        } else {
            Log.d(TAG, "Store purchase failed: $errorMessage - $storeError")
            gameShellClient.sendToWeb(message.failWithPayload(
                    mapOf("errorMessage" to errorMessage, "storeError" to storeError)))
        }
    }

    /**
     * Callback from StoreManager when a restore call to the store completes
     */
    override fun onStoreRestoreComplete(success: Boolean, restoredProductKeys: List<String>?, errorMessage: String?, storeError: String?) {
        // Built like the purchase result, with only the iap_restore type; a failed restore reports
        // the error fields and no product keys.
        val message = BridgeMessage("""{"type": "iap_restore"}""")
        if (success) {
            Log.d(TAG, "Store restore success: $restoredProductKeys")
            gameShellClient.sendToWeb(message.completeWithPayload(
                    mapOf( "restoredProductKeys" to restoredProductKeys)))
        } else {
            Log.d(TAG, "Store restore failed")
            gameShellClient.sendToWeb(message.failWithPayload(
                    mapOf("errorMessage" to errorMessage, "storeError" to storeError)))
        }
    }
}
