/*
 * Global application context that MediationManager sets and CASHandler reads.
 */
package com.cleversolutions.internal

import android.content.Context

internal object AppEnvironment {
    /** The application context, set at start. */
    var context: Context? = null
}
