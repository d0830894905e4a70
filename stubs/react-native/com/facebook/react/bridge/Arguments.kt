// Stand-in for React Native, the host program that loads this library; it can't be had here.
package com.facebook.react.bridge

/** A map that JavaScript reads as an object. */
interface ReadableMap {
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
}

object Arguments {
    fun createMap(): WritableMap = JavaOnlyMap()

    private class JavaOnlyMap : WritableMap {
        private val values = HashMap<String, Any?>()

        override fun putString(key: String, value: String?) {
            values[key] = value
        }

        override fun toHashMap() = HashMap(values)
    }
}
