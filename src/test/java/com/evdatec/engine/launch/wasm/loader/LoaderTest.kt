/*
 * Checks how a game's WebViewLoader answers requests: bundled assets served with their MIME type,
 * the first PathMatcher with a response winning, and LocalServer forwarding known files to a dev
 * server. A local HttpServer plays that dev server: it records each query, answers /index.html
 * with 200 and every other path with 404, and sends X-Game twice.
 */
package com.evdatec.engine.launch.wasm.loader

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import com.evdatec.engine.launch.JsHost
import com.evdatec.engine.launch.gameIntent
import com.evdatec.engine.launch.request
import com.evdatec.engine.launch.wasm.PathMatcher
import com.evdatec.engine.launch.wasm.WasmActivity
import com.evdatec.engine.launch.wasm.WebViewLoader
import com.evdatec.engine.launch.webView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LoaderTest {
    private val queries = mutableListOf<String?>()
    /**
     * Port 0 lets the system pick a free port, which is read back below through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            queries += exchange.requestURI.query
            val body = "served".toByteArray()
            val status = if (exchange.requestURI.path == "/index.html") 200 else 404
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.responseHeaders.add("X-Game", "first")
            exchange.responseHeaders.add("X-Game", "second")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * LocalServer takes host:port in the same form the ARG_URI extra carries it.
     */
    private val devServer = LocalServer("127.0.0.1:${server.address.port}")

    /**
     * Stopping with no delay frees each test's port at once.
     */
    @After
    fun stopServer() = server.stop(0)

    /** The WebViewClient of a game started with these extras. */
    private fun gameLoader(vararg extras: Pair<String, String>) =
        shadowOf(JsHost().show(gameIntent(*extras)).get().webView).webViewClient

    private fun WebViewClient.load(url: String) = shouldInterceptRequest(null, request(url))

    @Test
    fun localAssetsServeBundledFilesWithTheirType() {
        val loader = gameLoader()

        // The page's bytes must equal the file the test reads from disk, whatever query the URL
        // carries.
        val page = loader.load("https://localhost/game/index.html?x=1")!!
        assertEquals("text/html", page.mimeType)
        assertArrayEquals(File("stubs/web/index.html").readBytes(), page.data.readBytes())
        assertEquals("application/wasm", loader.load("https://localhost/Hiberworld.wasm")!!.mimeType)
        // An unbundled file gets null, which leaves the request to the WebView.
        assertNull(loader.load("https://localhost/missing.js"))
    }

    @Test
    fun firstMatcherWithResponseWinsAndNullPassesOn() {
        val response = WebResourceResponse("text/plain", "utf-8", null)
        fun matcher(matches: Boolean, answer: WebResourceResponse?) = object : PathMatcher {
            override fun match(uri: Uri) = matches
            override fun handle(request: WebResourceRequest, uri: Uri) = answer
        }
        // The first matcher does not match and the second matches but answers null, so the third's
        // response is the one returned.
        val loader = WebViewLoader(listOf(matcher(false, null), matcher(true, null), matcher(true, response), matcher(true, null)))
        assertSame(response, loader.load("https://localhost/a.js"))
        // When every matching matcher answers null, the loader answers null as well.
        assertNull(WebViewLoader(listOf(matcher(true, null))).load("https://localhost/a.js"))
    }

    @Test
    fun devServerForwardsKnownFilesWithQueryHeadersAndCors() {
        // The dev server sees the page's query, level=2, and the response keeps its status, body
        // and headers, with CORS headers added.
        val response = gameLoader(WasmActivity.ARG_URI to devServer.host).load("https://localhost/game/index.html?level=2")!!

        assertEquals(listOf("level=2"), queries)
        assertEquals(200, response.statusCode)
        assertEquals("served", response.data.reader().readText())
        // HttpURLConnection lists a repeated header's values last one first; the server sends X-Game twice.
        assertEquals("second", response.responseHeaders["X-game"])
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("GET, POST, DELETE, PUT, OPTIONS", response.responseHeaders["Access-Control-Allow-Methods"])
    }

    @Test
    fun devServerLeavesUnknownNamesErrorStatusesAndRefusalsToTheWebView() {
        assertFalse(devServer.match(Uri.parse("https://localhost/other.js")))
        // The server answers this path with 404, and an error status yields null.
        assertNull(devServer.handle(request("https://localhost/Hiberworld.js"), Uri.parse("https://localhost/Hiberworld.js")))
        // Opening and closing a socket yields a port with nothing listening, so the connection is
        // refused and handle returns null.
        val closedPort = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val refused = LocalServer("127.0.0.1:$closedPort")
        assertNull(refused.handle(request("https://localhost/index.html"), Uri.parse("https://localhost/index.html")))
    }
}
