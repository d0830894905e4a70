/*
 * Inflates the activity_wasm layout without a parent and pairs its root view with the WebView it
 * contains, so callers reach both through one object.
 */
package com.evdatec.engine.launch.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.evdatec.engine.launch.R

/**
 * View binding for res/layout/activity_wasm.xml, as Android's build tool generates it.
 */
class ActivityWasmBinding private constructor(val root: View, val webview: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWasmBinding {
            val root = inflater.inflate(R.layout.activity_wasm, null, false)
            // The !! throws at once if the inflated layout holds no view with the webview id.
            return ActivityWasmBinding(root, root.findViewById<WebView>(R.id.webview)!!)
        }
    }
}
