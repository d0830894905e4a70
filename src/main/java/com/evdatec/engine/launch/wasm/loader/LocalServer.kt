/*
 * Forwards WebView requests for a fixed set of file names to an HTTP server at host. match accepts
 * a URI whose last path segment is exactly one of the names. handle rewrites that URI to point at
 * host and passes it, with the original request, to loadUrlConnection.
 */
package com.evdatec.engine.launch.wasm.loader

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.evdatec.engine.launch.wasm.LocalUri
import com.evdatec.engine.launch.wasm.PathMatcher
import com.evdatec.engine.launch.wasm.loadUrlConnection

class LocalServer(val host: String) : PathMatcher {
    /**
     * Names are compared exactly, so a request for Hiberworld.wasm.gz matches only its own entry,
     * not Hiberworld.wasm.
     */
    val paths = arrayOf(
        LocalUri("index.html", "text/html"),
        LocalUri("createTestModule.js", "text/javascript"),
        LocalUri("createGameModule.js", "text/javascript"),
        LocalUri("Hiberworld.wasm", "application/wasm"),
        LocalUri("Hiberworld.wasm.gz", "application/gzip"),
        LocalUri("Hiberworld.js", "text/javascript"),
    )

    override fun match(uri: Uri): Boolean {
        return paths.firstOrNull {
            uri.lastPathSegment == it.name
        }?.let { true } ?: false
    }

    override fun handle(request: WebResourceRequest, uri: Uri): WebResourceResponse? {
        Log.d("GameModule","LocalServer.handle() ${uri.lastPathSegment}")
        val localUri = paths.firstOrNull {
            uri.lastPathSegment == it.name
        }
        return localUri?.let {
            val localUrl = uri.buildUpon()
                .scheme("http")
                .encodedAuthority(host)
                .path(it.name)
                .build()
            loadUrlConnection(request, localUrl)
        }
    }
}
