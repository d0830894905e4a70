/*
 * Returns null for every context, so GameModule falls back to per-field extras.
 */
package com.evdatec.engine.launch

import android.content.Context
import android.os.Bundle

@Suppress("UNUSED_PARAMETER")
fun parseDevConfigArguments(context: Context): Bundle? {
    return null
}
