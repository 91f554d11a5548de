/*
 * Forwards ad events to a handler the app sets, and drops them when none is set. logError packs
 * the ad type, action and reason into one event.
 */
package com.cleversolutions.basement

import android.os.Bundle

object CASAnalytics {
    /** The app's analytics: hears each event with its parameters. */
    var handler: ((event: String, params: Bundle) -> Unit)? = null

    fun log(event: String, params: Bundle) {
        handler?.invoke(event, params)
    }

    fun logError(adType: String, action: String, reason: String) {
        val params = Bundle()
        params.putString("ad", adType)
        params.putString("action", action)
        params.putString("reason", reason)
        log("PSV_AdEvent", params)
    }
}
