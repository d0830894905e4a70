package com.evdatec.engine.launch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.evdatec.engine.launch.wasm.WasmActivity
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native for the tests and the example: a context on the application whose JavaScript
 * side hands each emission to onEmit, GameModule loaded through GamePackage, and a current host
 * activity that starts games and gets their results.
 */
class JsHost(onEmit: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val module = GamePackage().createNativeModules(context).single() as GameModule
    val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) =
                onEmit(eventName, (data as ReadableMap).toHashMap())
        }
        context.initializeWithInstance(object : CatalystInstance {
            override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
                jsInterface.cast(emitter)
        })
        context.onHostResume(host)
    }

    /** The intent and request code of the activity that the module started. */
    fun startedGame() = shadowOf(host).nextStartedActivityForResult

    /** Starts WasmActivity as Android does and runs it to the foreground. */
    fun show(intent: Intent) = Robolectric.buildActivity(WasmActivity::class.java, intent).setup()

    /** Hands WasmActivity's result back the way React Native does. */
    fun handBack(activity: WasmActivity, requestCode: Int) {
        val shadow = shadowOf(activity)
        context.onActivityResult(host, requestCode, shadow.resultCode, shadow.resultIntent)
    }
}

fun gameIntent(vararg extras: Pair<String, String>): Intent =
    Intent(RuntimeEnvironment.getApplication(), WasmActivity::class.java)
        .apply { extras.forEach { (key, value) -> putExtra(key, value) } }

val WasmActivity.webView: WebView
    get() = findViewById(R.id.webview)!!

fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
