@file:JvmName("WasmActivityKt")

package com.evdatec.engine.launch.wasm

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.net.URLEncoder

/**
 * Uses '?' for the first parameter and '&' after it, e.g. x?a=1&b=2.
 */
private fun StringBuilder.appendParameter(parameter: String) {
    this.append(if (indexOf('?') != -1) '&' else '?').append(parameter)
}

/**
 * Values are URL-encoded ("a b" becomes "a+b") but keys are not. Null values are skipped.
 */
internal fun StringBuilder.appendParameter(key: String, value: String?) {
    if (value != null) this.appendParameter(
        String.format(
            "%s=%s",
            key,
            URLEncoder.encode(value, "utf-8")
        )
    )
}

fun toStr(e: WebResourceError?): String {
    return "error: ${e?.errorCode} ${e?.description}"
}

/**
 * Leaves out the query, which carries the launch arguments and the auth token.
 */
fun toStr(u: Uri?): String {
    return "${u?.buildUpon()?.clearQuery()?.build()}"
}

fun toStr(r: WebResourceRequest?): String {
    return "url: ${toStr(r?.url)}"
}

fun toStr(r: WebResourceResponse?): String {
    return "status: ${r?.statusCode} ${r?.reasonPhrase}"
}
