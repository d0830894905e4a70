// Stand-in for React Native, the host program that loads this library; it can't be had here.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/** A JavaScript module that native code calls. */
interface JavaScriptModule

/** The running JavaScript side, which the host hands to the context. */
interface CatalystInstance {
    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T
}

interface ActivityEventListener {
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    }
}

/**
 * Joins native modules to the current activity and to the JavaScript side; active once the host
 * has handed that in, until destroy.
 */
open class ReactContext(base: Context) : ContextWrapper(base) {
    private val activityEventListeners = CopyOnWriteArraySet<ActivityEventListener>()
    private var catalystInstance: CatalystInstance? = null
    private var currentActivityRef: WeakReference<Activity>? = null

    val currentActivity: Activity?
        get() = currentActivityRef?.get()

    fun initializeWithInstance(instance: CatalystInstance) {
        catalystInstance = instance
    }

    fun hasActiveReactInstance(): Boolean = catalystInstance != null

    override fun destroy() {
        super.destroy()
        catalystInstance = null
    }

    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T {
        val instance = catalystInstance ?: throw IllegalStateException("No active JavaScript instance")
        return instance.getJSModule(jsInterface)
    }

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.add(listener)
    }

    /** The host calls this when an activity comes to the foreground. */
    fun onHostResume(activity: Activity?) {
        currentActivityRef = WeakReference(activity)
    }

    /** The host hands each activity result on to the listeners. */
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
