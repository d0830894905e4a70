/*
 * Serves WebView resource requests from the app's bundled assets. The constructor lists one asset
 * directory once. match checks a URI's last path segment against that list, and handle opens the
 * matching asset as a stream with a MIME type from guessMimeType. Matching uses the file name
 * only, so any request path ending in a listed name gets that asset. If opening fails, the
 * response is a text/plain body holding the URI and the exception, not null.
 */
package com.evdatec.engine.launch.wasm.loader

import android.content.res.AssetManager
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.evdatec.engine.launch.wasm.PathMatcher
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URLConnection

class LocalAssets(
    private val assets: AssetManager,
    val directory: String = "",
) : PathMatcher {
    /**
     * The list is read only once, when the object is built. A null result becomes an empty array,
     * so match is then false for every URI.
     */
    private val localAssets = assets.list(directory) ?: arrayOf()
    init {
        Log.d("GameModule","LocalAssets() localAssets: ${localAssets.size}")
        localAssets.forEach {
            Log.d("GameModule", "localAssets: " + it)
        }
    }

    /**
     * A URI without a path has a null last segment, which equals no listed name.
     */
    override fun match(uri: Uri): Boolean {
        return localAssets.firstOrNull {
            uri.lastPathSegment == it
        }?.let { true } ?: false
    }

    override fun handle(request: WebResourceRequest, uri: Uri): WebResourceResponse? {
        val localAsset = localAssets.firstOrNull {
            uri.lastPathSegment == it
        }
        Log.d("GameModule","LocalAssets.handle() ${uri.lastPathSegment}")

        // Returns null only when no listed name matches.
        return localAsset?.let { name ->
            try {
                val stream = assets.open(path(name))
                val mimeType = guessMimeType(name)
                WebResourceResponse(mimeType, "utf-8", stream)
            } catch (e: IOException) {
                e.printStackTrace()
                val error = "X:" + uri + " E:" + e;
                WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(error.toByteArray()))
            }
        }
    }

    /**
     * For example, directory "game" and name "a.wasm" give "game/a.wasm". An empty directory gives
     * the bare name.
     */
    private fun path(name: String): String {
        return if (directory.length > 0)
            "$directory/$name"
        else
            name
    }
}

/**
 * The ".wasm" check runs before the URLConnection lookup. Names the lookup does not recognize fall
 * back to text/plain.
 */
fun guessMimeType(filePath: String): String {
    if (filePath.endsWith(".wasm")) {
        return "application/wasm";
    }
    return URLConnection.guessContentTypeFromName(filePath) ?: "text/plain"
}
