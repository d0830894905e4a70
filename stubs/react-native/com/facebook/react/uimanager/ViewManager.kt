// Stand-in for React Native, the host program that loads this library; it can't be had here.
package com.facebook.react.uimanager

import android.view.View

/** A native view that JavaScript can show; this library has none. */
abstract class ViewManager<T : View, C>
