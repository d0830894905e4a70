// Stand-in for React Native, the host program that loads this library; it can't be had here.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
    /** JavaScript's DeviceEventEmitter: emit hands an event to its listeners of eventName. */
    interface RCTDeviceEventEmitter : JavaScriptModule {
        fun emit(eventName: String, data: Any?)
    }
}
