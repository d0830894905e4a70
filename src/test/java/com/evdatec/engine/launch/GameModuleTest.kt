/*
 * Checks GameModule through JsHost: how it loads, that the newest module is the instance, how it
 * starts WasmActivity for a result, and when activity results and live events reach JavaScript as
 * 'event' emissions, which emitted records in order.
 */
package com.evdatec.engine.launch

import android.app.Activity.RESULT_OK
import android.content.Intent
import com.evdatec.engine.launch.GameModule.Companion.AUTH_TOKEN
import com.evdatec.engine.launch.GameModule.Companion.INIT_LEVEL_ID
import com.evdatec.engine.launch.GameModule.Companion.INIT_SESSION_REQUEST
import com.evdatec.engine.launch.GameModule.Companion.REQUEST_CODE
import com.evdatec.engine.launch.GameModule.Companion.SESSION_ID
import com.evdatec.engine.launch.wasm.WasmActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameModuleTest {
    private val emitted = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val js = JsHost { name, data -> emitted += name to data }

    /**
     * Builds a result intent whose extras are the given string pairs; with none given it carries
     * no event extra at all.
     */
    private fun result(vararg extras: Pair<String, String>) =
        Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } }

    @Test
    fun packageLoadsTheModuleAndTheNewestIsTheInstance() {
        assertEquals("GameModule", js.module.getName())
        assertSame(js.module, GameModule.getInstance())
        assertTrue(GamePackage().createViewManagers(js.context).isEmpty())
        // A second JsHost loads a new module, and getInstance then returns that one rather than
        // js.module.
        assertSame(JsHost().module, GameModule.getInstance())
    }

    @Test
    fun startGameStartsWasmActivityForResultWithoutNullArguments() {
        // The nulls for sessionType and apiEndpoint leave no extra at all, while
        // INIT_SESSION_REQUEST is added as "true", as the map below requires.
        js.module.startGameWithId("level 1", null, "session", "token", null)

        val started = js.startedGame()
        assertEquals(REQUEST_CODE, started.requestCode)
        assertEquals(WasmActivity::class.java.name, started.intent.component!!.className)
        val extras = started.intent.extras!!
        assertEquals(
            mapOf(INIT_LEVEL_ID to "level 1", SESSION_ID to "session", AUTH_TOKEN to "token", INIT_SESSION_REQUEST to "true"),
            extras.keySet().associateWith { extras.getString(it) }
        )
    }

    @Test
    fun startGameWithoutCurrentActivityStartsNothing() {
        // With no current activity the module has nowhere to start the game, so nothing is
        // recorded as started.
        js.context.onHostResume(null)
        js.module.startGameWithId("level", null, null, null, null)
        assertNull(js.startedGame())
    }

    @Test
    fun gameResultReachesJavaScriptAsEvent() {
        js.module.addListener("event")
        js.context.onActivityResult(js.host, REQUEST_CODE, RESULT_OK, result("event" to "publish", "value" to "v"))
        assertEquals(listOf("event" to mapOf("action" to "publish", "value" to "v")), emitted)
    }

    @Test
    fun resultsOfOtherRequestsOrWithoutEventOrListenerReachNothing() {
        js.module.addListener("event")
        // Three results that must emit nothing: another request code, no intent, and an intent
        // without the event extra; after removing the one listener even a valid result is dropped.
        js.context.onActivityResult(js.host, REQUEST_CODE + 1, RESULT_OK, result("event" to "exit"))
        js.context.onActivityResult(js.host, REQUEST_CODE, RESULT_OK, null)
        js.context.onActivityResult(js.host, REQUEST_CODE, RESULT_OK, result("value" to "v"))
        js.module.removeListeners(1)
        js.context.onActivityResult(js.host, REQUEST_CODE, RESULT_OK, result("event" to "exit"))
        assertEquals(emptyList<Any>(), emitted)
    }

    @Test
    fun liveEventsReachJavaScriptWhileCountedAndActive() {
        // Two adds minus one remove leaves a count of one, so the first score is emitted; after
        // destroy the context is inactive and the second score is dropped.
        js.module.addListener("event")
        js.module.addListener("event")
        js.module.removeListeners(1)
        js.module.sendEvent("score", "1")
        js.context.destroy()
        js.module.sendEvent("score", "2")
        assertEquals(listOf("event" to mapOf("action" to "score", "value" to "1")), emitted)
    }
}
