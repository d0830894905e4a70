/*
 * Pairs a resource name with its MIME type; while ASSET_PATH is null, path returns the name.
 */
package com.evdatec.engine.launch.wasm

data class LocalUri(
    val name: String,
    val mimeType: String
) {
    val path: String
        get() {
            val localPath = ASSET_PATH?.let { "$it/$path" }
            return localPath ?: name
        }

    companion object {
        val ASSET_PATH: String? = null
    }
}
