/*
 * Bridges React Native script to the game activity and back. startGameWithId packs its arguments
 * into intent extras and starts WasmActivity for a result under REQUEST_CODE, and onActivityResult
 * turns that result into an "event" emitted to script. While the game runs, WasmActivity reaches
 * the module through the weak INSTANCE reference and calls sendEvent directly. Events are emitted
 * only while the listener counter, kept by addListener and removeListeners, is non-zero.
 */
package com.evdatec.engine.launch

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.evdatec.engine.launch.wasm.WasmActivity
import java.lang.ref.WeakReference

class GameModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    var listeners = 0
    private val activityListener: ActivityEventListener = object : BaseActivityEventListener() {
        // Only results under REQUEST_CODE belong to this module, and resultCode is not consulted.
        // The "event" extra becomes the action and the optional "value" extra the value. Example:
        // a back press in WasmActivity returns event=exit, value="", which reaches script as
        // {action: exit, value: ""}.
        override fun onActivityResult(
            activity: Activity?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
//         Check which request we're responding to
            Log.d(TAG, "onActivityResult: requestCode=$requestCode data=$data x")
            if (requestCode == REQUEST_CODE) {
                if (data != null) {
                    val action = data.getStringExtra("event")
                    Log.d(TAG, "onActivityResult: event=$action")
                    if (action != null) {
                        val value = data.getStringExtra("value")
                        sendEvent(reactContext, "event", createEvent(action, value))
                    }
                }
            } else {
                super.onActivityResult(activity, requestCode, resultCode, data)
            }
        }
    }

    override fun getName(): String {
        return "GameModule"
    }

    @ReactMethod
    fun addListener(eventName: String?) {
        listeners++
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
        // A null count removes one subscription.
        listeners -= count ?: 1
    }

    private val hasListeners: Boolean
        get() = listeners != 0

    @Suppress("UNUSED_PARAMETER")
    @ReactMethod
    fun startNativeGameWithId(
        projectId: String?,
        sessionType: String?,
        mpSessionID: String?,
        authToken: String?,
        apiEndpoint: String?
    ) {
    }

    /**
     * Nothing happens when there is no current activity. Each non-null argument becomes a string
     * extra, and null ones are left out.
     */
    @ReactMethod
    fun startGameWithId(
        projectId: String?, sessionType: String?,
        mpSessionID: String?, authToken: String?, apiEndpoint: String?
    ) {
        val activity = currentActivity
        if (activity != null) {
            val intent = Intent(activity, WasmActivity::class.java)

            if (authToken != null) {
                intent.putExtra(
                    AUTH_TOKEN,
                    authToken
                )
            }

            intent.putExtra(
                INIT_SESSION_REQUEST,
                "true"
            )

            // A non-null dev bundle replaces the four per-field extras. Because putExtras merges,
            // any of its keys equal to AUTH_TOKEN or INIT_SESSION_REQUEST overwrite the values set
            // above.
            val bundle = parseDevConfigArguments(activity)
            if (bundle == null) {
                if (projectId != null) {
                    intent.putExtra(
                        INIT_LEVEL_ID,
                        projectId
                    )
                }
                if (sessionType != null) {
                    intent.putExtra(
                        INIT_SESSION_TYPE,
                        sessionType
                    )
                }
                if (mpSessionID != null) {
                    intent.putExtra(
                        SESSION_ID,
                        mpSessionID
                    )
                }
                if (apiEndpoint != null) {
                    intent.putExtra(
                        API_END_POINT,
                        apiEndpoint
                    )
                }
            } else {
                intent.putExtras(bundle)
            }
            // Using REQUEST_CODE here is what lets onActivityResult recognise the game's result.
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    /**
     * Both keys are written even when value is null.
     */
    private fun createEvent(action: String?, value: String?): WritableMap {
        val event = Arguments.createMap()
        event.putString("action", action)
        event.putString("value", value)

        return event
    }

    private fun sendEvent(
        reactContext: ReactContext,
        eventName: String, params: WritableMap?
    ) {
        Log.d(TAG, "sendEventMap: $eventName ${hasListeners}")
        // With no script subscribers the event is dropped, not queued.
        if (hasListeners)
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
    }

    /**
     * Drops the event, with a warning, when the React instance is not active. The emitted name is
     * always "event", with the game's event as the action.
     */
    fun sendEvent(event: String, value: String?) {
        reactApplicationContextIfActiveOrWarn?.let {
            sendEvent(
                it,
                "event",
                createEvent(event, value)
            )
        }
    }

    companion object {
        const val TAG = "GameModule"

        /**
         * These are intent extra keys, and WasmActivity forwards each one as an unencoded query
         * parameter name.
         */
        const val INIT_LEVEL_ID = "Launch.InitLevelID"
        const val INIT_SESSION_TYPE = "Launch.InitSessionType"
        const val INIT_SESSION_REQUEST = "Launch.InitSessionRequest"
        const val AUTH_TOKEN = "Platform.AuthToken"
        const val API_END_POINT = "Platform.APIEndpoint"
        const val GAME_CLIENT_END_POINT = "Platform.GameClientEndpoint"
        const val SESSION_ID = "Server.SessionID"
        const val REQUEST_CODE = 1234
        /**
         * The reference is weak, so holding it does not keep a discarded module alive, and the
         * most recently constructed module replaces any earlier one.
         */
        private var INSTANCE: WeakReference<GameModule> = WeakReference(null)
        fun getInstance(): GameModule? {
            return INSTANCE.get()
        }
    }

    /**
     * This block runs after the property initializers above, so activityListener already exists
     * when it is registered; moving the block above that property would register null.
     */
    init {
        INSTANCE = WeakReference<GameModule>(this)
        // Add the listener for `onActivityResult`
        reactContext.addActivityEventListener(activityListener)
    }
}
