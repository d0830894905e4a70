/*
 * Checks WasmActivity under JsHost: the page URL it builds from the launch extras, the WebView
 * settings and clients, which page events end the game with a result and which go live to
 * JavaScript, the back button, and how pause, resume and destroy reach the page. The listener
 * added up front lets live events land in emitted.
 */
package com.evdatec.engine.launch.wasm

import android.app.Activity.RESULT_OK
import android.graphics.Color
import android.webkit.ConsoleMessage
import android.webkit.WebSettings
import com.evdatec.engine.launch.GameModule
import com.evdatec.engine.launch.JsHost
import com.evdatec.engine.launch.gameIntent
import com.evdatec.engine.launch.request
import com.evdatec.engine.launch.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WasmActivityTest {
    private val emitted = mutableListOf<Map<String, Any?>>()
    private val js = JsHost { _, data -> emitted += data }.apply { module.addListener("event") }

    /**
     * Starts a game from an intent with these extras and returns its controller, so tests can
     * drive its lifecycle as well as read the activity.
     */
    private fun game(vararg extras: Pair<String, String>) = js.show(gameIntent(*extras))

    @Test
    fun showsGamePageWithEncodedExtrasButWasmUri() {
        // The empty ARG_URI stays out of the URL, while the level id is form-encoded: the space
        // becomes + and & becomes %26.
        val activity = game(GameModule.INIT_LEVEL_ID to "a b&c", WasmActivity.ARG_URI to "").get()
        val settings = activity.webView.settings
        val webView = shadowOf(activity.webView)

        assertEquals("https://localhost/index.html?Launch.InitLevelID=a+b%26c", webView.lastLoadedUrl)
        assertTrue(webView.wasClearCacheCalled())
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(settings.allowFileAccess && settings.allowContentAccess)
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.mixedContentMode)
        assertEquals(Color.TRANSPARENT, webView.backgroundColor)
        assertSame(activity.webInterface, webView.getJavascriptInterface("HiberWebview"))
        assertTrue(webView.webViewClient is WebViewLoader)
        // The chrome client reports a console message as handled by returning true.
        assertTrue(webView.webChromeClient.onConsoleMessage(ConsoleMessage("m", "page.js", 1, ConsoleMessage.MessageLevel.LOG)))
    }

    @Test
    fun authTokenInThePageUrlStaysOutOfTheLog() {
        // The token must reach the page URL yet appear in no log line, whether the loader
        // intercepts the page, reports an error on it, or the page logs a console message from it.
        val webView = shadowOf(game(GameModule.AUTH_TOKEN to "secret").get().webView)
        val page = request(webView.lastLoadedUrl)
        webView.webViewClient.shouldInterceptRequest(null, page)
        webView.webViewClient.onReceivedError(null, page, null)
        webView.webChromeClient.onConsoleMessage(ConsoleMessage("m", page.url.toString(), 1, ConsoleMessage.MessageLevel.LOG))
        assertTrue(webView.lastLoadedUrl.contains("secret"))
        assertFalse(ShadowLog.getLogs().any { it.msg.contains("secret") })
    }

    @Test
    fun terminalPageEventsEndTheGameWithTheirResultOthersGoLive() {
        val running = game().get()
        running.webInterface.onEvent("score", "5")
        assertFalse(running.isFinishing)
        assertTrue(running.webInterface.isEmbedded())
        assertEquals(listOf(mapOf("action" to "score", "value" to "5")), emitted)

        // Each terminal event, sent with a null value, finishes with RESULT_OK and an event extra
        // but no value extra; none is emitted, so emitted keeps only the score.
        for (event in listOf("kicked", "changes_published", "publish", "exit", "exit_error", "login_error")) {
            val activity = game().get()
            activity.webInterface.onEvent(event, null)
            assertTrue(event, activity.isFinishing)
            assertEquals(RESULT_OK, shadowOf(activity).resultCode)
            val result = shadowOf(activity).resultIntent
            assertEquals(event, result.getStringExtra("event"))
            assertFalse(result.hasExtra("value"))
        }
        assertEquals(1, emitted.size)
    }

    @Test
    fun backPressEndsTheGameWithExit() {
        val activity = game().get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals("exit", shadowOf(activity).resultIntent.getStringExtra("event"))
        // Back press carries an empty value, unlike the terminal page events above, which carry no
        // value extra.
        assertEquals("", shadowOf(activity).resultIntent.getStringExtra("value"))
    }

    @Test
    fun pauseMutesResumeUnmutesAndHidesTheBarsDestroyDestroys() {
        val controller = game()
        val webView = shadowOf(controller.get().webView)

        // Pausing calls mute on the page's HiberModule only if it exists and pauses the WebView;
        // resuming unmutes and leaves the action bar hidden.
        controller.pause()
        assertEquals("window['HiberModule']?.mute();", webView.lastEvaluatedJavascript)
        assertTrue(webView.wasOnPauseCalled())
        controller.resume()
        assertEquals("window['HiberModule']?.unmute();", webView.lastEvaluatedJavascript)
        assertFalse(controller.get().supportActionBar!!.isShowing)
        controller.destroy()
        assertTrue(webView.wasDestroyCalled())
    }
}
