/*
 * Full-screen activity that hosts the game page in a WebView and reports back to the activity that
 * started it. onCreate chooses the request handlers, configures the WebView and loads LOCAL_URI
 * with the remaining intent extras as query parameters. The page talks back through the
 * HiberWebview interface. Terminal events end the activity with a result that GameModule reads in
 * onActivityResult, and all other events go straight to GameModule.sendEvent. Lifecycle callbacks
 * mute, pause, resume and destroy the WebView along with the activity.
 */
package com.evdatec.engine.launch.wasm

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.evdatec.engine.launch.GameModule
import com.evdatec.engine.launch.databinding.ActivityWasmBinding
import com.evdatec.engine.launch.wasm.loader.LocalAssets
import com.evdatec.engine.launch.wasm.loader.LocalServer
import java.net.URLEncoder

class WasmActivity : AppCompatActivity() {
    val webInterface = WebAppInterface()
    private lateinit var binding: ActivityWasmBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWasmBinding.inflate(layoutInflater)
        setContentView(binding.root)

        WebView.setWebContentsDebuggingEnabled(false)

        // A missing or empty WASM_URI serves files from the APK assets, and any other value goes
        // to LocalServer.
        val path = intent.getStringExtra(ARG_URI)
        val localPaths =
            if (path.isNullOrEmpty()) listOf<PathMatcher>(LocalAssets(assets)) else listOf<PathMatcher>(
                LocalServer(path)
            )

        // This must run before loadUrl so the interceptors and script interface are in place for
        // the first request.
        configWebView(localPaths)

        // Every extra except WASM_URI becomes a query parameter, in the bundle's key order.
        // Example: extras {Platform.AuthToken="a b", Launch.InitSessionRequest="true"} yield
        // LOCAL_URI?Platform.AuthToken=a+b&Launch.InitSessionRequest=true.
        val uri = buildUri(LOCAL_URI, filter(intent.extras, ARG_URI))
        // Logs only the base address, which keeps the query with the auth token out of the log.
        Log.d(TAG, "onCreate: loading url: $LOCAL_URI")

        binding.webview.clearCache(true)
        binding.webview.loadUrl(uri)
        binding.webview.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        binding.webview.onResume()
        // Optional chaining makes this a no-op until the page defines HiberModule.
        binding.webview.evaluateJavascript("window['HiberModule']?.unmute();", null)
        hideSystemBars()
    }

    override fun onPause() {
        binding.webview.evaluateJavascript("window['HiberModule']?.mute();", null)
        binding.webview.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        binding.webview.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The exit result is set before the base class finishes the activity, so the launcher
        // receives event=exit with an empty value.
        finishMe("exit", "")
        super.onBackPressed()
    }

    private fun configWebView(paths: List<PathMatcher>) {
        val settings = binding.webview.settings
        // Lets the https page load http resources and read file and content URLs.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.javaScriptEnabled = true
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
        binding.webview.setBackgroundColor(Color.TRANSPARENT)
        binding.webview.addJavascriptInterface(webInterface, "HiberWebview")
        binding.webview.webViewClient = WebViewLoader(paths)
        binding.webview.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage?): Boolean {
                // The source URL is cut at '?' so its query parameters are not logged.
                Log.d(
                    "WasmMainActivity", cm?.message() + " -- From line "
                            + cm?.lineNumber() + " of "
                            + cm?.sourceId()?.substringBefore('?')
                )
                return true
            }

            override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
                Log.d("WasmMainActivity", "$message -- From line $lineNumber of $sourceID")
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                Log.d(TAG, "onReceivedTitle: $title")
            }
        }
    }

    /**
     * The bundle is copied before removing the key, so the intent's own extras keep it. A null
     * bundle, or one without the key, is returned as is.
     */
    private fun filter(extras: Bundle?, exclude: String): Bundle? {
        if (extras != null && extras.containsKey(exclude)) {
            val filtered = Bundle(extras)
            filtered.remove(ARG_URI)

            return filtered
        }
        return extras
    }

    /**
     * Values are read with getString, so non-string extras come back null and are skipped.
     */
    private fun buildUri(uri: String, bundle: Bundle?): String {
        val builder = StringBuilder(uri)
        if (bundle != null) {
            for (key in bundle.keySet()) {
                builder.appendParameter(key, bundle.getString(key))
            }
        }
        return builder.toString()
    }

    private fun sendMessage(event: String, value: String?) {
        GameModule.getInstance()?.sendEvent(event, value)
    }

    /**
     * A null value leaves out the "value" extra. The result code is always RESULT_OK, so only the
     * event tells outcomes apart.
     */
    fun finishMe(event: String, value: String?) {
        Log.d(TAG, "sendMessage: event = $event, value: $value isFinishing: $isFinishing")
        val returnIntent = Intent()
        returnIntent.putExtra("event", event)
        if (value != null) returnIntent.putExtra("value", value)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    fun hideSystemBars() {
        // Enables sticky immersive mode.
        Log.d(TAG, "hideSystemBars: ")
        supportActionBar?.hide()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            binding.webview.windowInsetsController?.hide(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        } else {
            binding.webview.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }

    /** Methods exposed to page scripts as `HiberWebview`. */
    inner class WebAppInterface {
        @JavascriptInterface
        fun onEvent(event: String, value: String?) {
            Log.d(TAG, "Event: $event, value: $value")
            when (event) {
                "kicked", "changes_published", "publish", "exit", "exit_error", "login_error" -> finishMe(
                    event,
                    value
                )

                else -> sendMessage(event, value)
            }
        }

        @JavascriptInterface
        fun isEmbedded(): Boolean {
            return true
        }
    }

    companion object {
        private const val TAG = "WasmActivity"
        const val ARG_URI = "WASM_URI"
        private const val LOCAL_URI = "https://localhost/index.html"
    }
}

/**
 * Uses '?' for the first parameter and '&' after it, by checking the whole builder for '?'.
 * Example: appending a=1 and then b=2 to LOCAL_URI gives ?a=1&b=2.
 */
private fun StringBuilder.appendParameter(parameter: String) {
    this.append(if (indexOf('?') != -1) '&' else '?').append(parameter)
}

/**
 * Only the value is URL-encoded, in form style where spaces become '+'. The key goes in as is, and
 * a null value adds nothing.
 */
internal fun StringBuilder.appendParameter(key: String, value: String?) {
    if (value != null) this.appendParameter(
        String.format(
            "%s=%s",
            key,
            URLEncoder.encode(value, "utf-8")
        )
    )
}

fun toStr(e: WebResourceError?): String {
    return "error: ${e?.errorCode} ${e?.description}"
}

/**
 * Leaves out the query, which carries the launch arguments and the auth token.
 */
fun toStr(u: Uri?): String {
    return "${u?.buildUpon()?.clearQuery()?.build()}"
}

fun toStr(r: WebResourceRequest?): String {
    return "url: ${toStr(r?.url)}"
}

fun toStr(r: WebResourceResponse?): String {
    return "status: ${r?.statusCode} ${r?.reasonPhrase}"
}
