/*
 * WebViewClient that lets a list of PathMatchers answer the WebView's resource requests, and logs
 * loading errors. For each request the matchers are tried in list order; the first that matches
 * and returns a response serves it, and when none does, the WebView loads the request itself.
 * loadUrlConnection fetches a URI over HttpURLConnection, buffers the body and adds permissive
 * CORS headers.
 */
package com.evdatec.engine.launch.wasm

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class WebViewLoader(val paths: List<PathMatcher>) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoading() request:${request?.url}")
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        if (request != null) {
            val uri = request.url
            if (uri != null) {
                paths.forEach {
                    if (it.match(uri)) {
                        Log.d(TAG, "shouldInterceptRequest() for '${toStr(uri)}': yes")
                        // A matcher that matches but returns null does not end the search, because
                        // return@forEach acts as continue. Example: with [A, B] both matching, A
                        // returning null and B returning a response, B's response is served.
                        return it.handle(request, uri) ?: return@forEach
                    }
                }
            }
        }
        Log.d(TAG, "shouldInterceptRequest() for '${toStr(request?.url)}': no")
        // Null tells the WebView to perform the request itself.
        return null
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        Log.d(TAG, "onReceivedError() error:${toStr(error)} request:${toStr(request)}")

        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        Log.d(TAG, "onReceivedHttpError() error:${toStr(errorResponse)} request:${toStr(request)}")

        super.onReceivedHttpError(view, request, errorResponse)
    }

    companion object {
        const val TAG = "WebViewLoader"
    }
}

/**
 * Returns null on any IOException, including connection failures and error statuses that make
 * inputStream throw, so the caller can fall back to the next matcher.
 */
fun loadUrlConnection(request: WebResourceRequest, uri: Uri): WebResourceResponse? {
    Log.d("GameModule", "loadUrlConnection: uri: ${toStr(uri)}")
    val response = try {
        val url = URL(uri.toString())
        val urlConnection = url.openConnection() as HttpURLConnection

        try {
            val inputStream = BufferedInputStream(urlConnection.inputStream)
            // The whole body is copied into memory, so the stream stays readable after the
            // disconnect in the finally block.
            val data = inputStream.readBytes().inputStream()
            Log.d("GameModule", "loadUrlConnection: contentType: ${urlConnection.contentType} ${urlConnection.contentEncoding} ${urlConnection.responseCode}")

            val headers: MutableMap<String, String> = mutableMapOf()
            urlConnection.headerFields.toMap().forEach { header ->
                headers.put(header)
            }
            // These are set after the server headers are copied, so they override any server
            // values and the localhost page's scripts may read the response.
            headers["Access-Control-Allow-Origin"] = "*"
            headers["Access-Control-Allow-Methods"] = "GET, POST, DELETE, PUT, OPTIONS"
            WebResourceResponse(
                urlConnection.contentType,
                urlConnection.contentEncoding,
                urlConnection.responseCode,
                urlConnection.responseMessage,
                headers,
                data,
            )
        } finally {
            urlConnection.disconnect()
        }
    } catch (e: IOException) {
        Log.d("GameModule", "loadUrlConnection: $e")
        // This return leaves the function directly from inside the try expression.
        return null
    }
    Log.d("GameModule", "loadUrlConnection: method=${request.method} uriLastSegment=${uri.lastPathSegment} statusCode=${response.statusCode}")
    return response
}

// Keeps only the first value of each header field.
private fun MutableMap<String, String>.put(entry: Map.Entry<String, List<String>>?) {
    // Inside run, this is the entry, so this@put names the receiving map.
    entry?.run {
        this@put.put(key, value.first())
    }
}
