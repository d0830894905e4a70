/*
 * Request handler contract: match selects URIs, and handle returns a response, or null to pass.
 */
package com.evdatec.engine.launch.wasm

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

interface PathMatcher {
    fun match(uri: Uri): Boolean
    fun handle(request: WebResourceRequest, uri: Uri): WebResourceResponse?
}
