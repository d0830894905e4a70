package com.evdatec.engine.launch.wasm

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Answers each request from the first PathMatcher that matches it and yields a response.
 */
class WebViewLoader(val paths: List<PathMatcher>) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoading() request:${request?.url}")
        // Only logs here. The default behaviour decides how navigation proceeds.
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
                        Log.d(TAG, "shouldInterceptRequest() for '${request.url}': yes")
                        // A null response from a matching handler moves on to the next matcher
                        // instead of ending the search.
                        return it.handle(request, uri) ?: return@forEach
                    }
                }
            }
        }
        Log.d(TAG, "shouldInterceptRequest() for '${request?.url}': no")
        // Null lets the WebView load the request itself.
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
