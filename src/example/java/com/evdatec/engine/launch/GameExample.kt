package com.evdatec.engine.launch

import com.evdatec.engine.launch.wasm.WasmActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, run under Robolectric as the Android host. It plays React Native (JsHost),
 * the WebView and the page around the library. Its arguments are system properties: projectId,
 * sessionType, mpSessionID, authToken, apiEndpoint, WASM_URI (host:port of a dev server) and
 * events ("name:value,name:value"; a name without ":" sends a null value).
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {
    private fun arg(name: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    @Test
    fun run() {
        val js = JsHost { name, data -> println("JS listener got '$name': $data") }
        js.module.addListener("event")
        js.module.startGameWithId(
            arg("projectId"), arg("sessionType"), arg("mpSessionID"), arg("authToken"), arg("apiEndpoint")
        )
        val started = js.startedGame()
        // A developer starts the activity with the dev server's address, as with adb.
        arg(WasmActivity.ARG_URI)?.let { started.intent.putExtra(WasmActivity.ARG_URI, it) }
        started.intent.extras!!.keySet().sorted()
            .forEach { println("launch extra $it = ${started.intent.getStringExtra(it)}") }

        val game = js.show(started.intent).get()
        val webView = game.webView
        println("page URL: ${shadowOf(webView).lastLoadedUrl}")
        for (file in listOf("index.html", "Hiberworld.wasm")) {
            val response = shadowOf(webView).webViewClient
                .shouldInterceptRequest(webView, request("https://localhost/$file"))
            println(
                "$file: " + if (response == null) "fell through to the WebView"
                else "status ${response.statusCode}, ${response.mimeType}, ${response.data.readBytes().size} bytes"
            )
        }

        arg("events")?.split(",")?.forEach {
            val parts = it.split(":", limit = 2)
            println("page sends ${parts[0]} (${parts.getOrNull(1)})")
            game.webInterface.onEvent(parts[0], parts.getOrNull(1))
        }
        if (game.isFinishing) {
            println("game ended; React Native hands its result to the module")
            js.handBack(game, started.requestCode)
        } else {
            println("the game is still running")
        }
    }
}
