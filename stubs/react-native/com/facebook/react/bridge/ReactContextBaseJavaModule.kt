// Stand-in for React Native, the host program that loads this library; it can't be had here.
package com.facebook.react.bridge

import android.app.Activity
import android.util.Log

/** Marks a method that JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/** A native module; JavaScript finds it by its name. */
interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity?
        get() = reactContext.currentActivity

    /** The context while it is active; else a warning and null. */
    protected val reactApplicationContextIfActiveOrWarn: ReactApplicationContext?
        get() {
            if (reactContext.hasActiveReactInstance()) return reactContext
            Log.w(getName(), "React context is not active")
            return null
        }
}
