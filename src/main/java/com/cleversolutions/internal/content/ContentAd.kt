/*
 * Forms the base of a shown ad: it turns mediation agent events into AdCallback calls through
 * integer type codes and records analytics events about them. dispatchCallback runs the callback
 * on the main thread when the settings ask for that, and otherwise on the calling thread.
 * invokeCallback maps each code to callback methods and catches anything the app's callback
 * throws. Analytics are dropped for child-directed traffic or when collection is disabled.
 * Subclasses override the open event hooks and use finished to ignore events after an outcome.
 */
package com.cleversolutions.internal.content

import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AdRequestManager
import com.cleversolutions.internal.mediation.MediationSettings
import kotlin.math.roundToLong

internal abstract class ContentAd(
    val controller: AdRequestManager,
    var callback: AdCallback?
) {
    /**
     * Set by subclasses once a terminal outcome has been reported, so later agent events are
     * ignored.
     */
    protected var finished = false

    /**
     * Called when the ad content is shown to the user.
     */
    fun notifyShown(agent: MediationAgent) {
        agent.log("Shown")
        dispatchCallback(5, AgentStatusHandler(agent))
    }

    /**
     * Called when the ad is clicked.
     */
    fun notifyClick(agent: MediationAgent) {
        agent.log("Click")
        logEvent("Click", agent.identifier)
        dispatchCallback(0)
    }

    /**
     * The default "" serves types that take no argument. Types 3 and 4 need a String and type 5
     * needs an AdStatusHandler, or the cast fails inside invokeCallback.
     */
    protected fun dispatchCallback(type: Int, param: Any = "") {
        // Captured into a local so that the posted lambda uses the callback present at dispatch
        // time.
        val callback = callback ?: return
        if (CAS.settings.isExecuteCallbacksInUIThread) {
            CASHandler.main({ invokeCallback(callback, type, param) })
        } else invokeCallback(callback, type, param)
    }

    private fun invokeCallback(callback: AdCallback, type: Int, param: Any) {
        try {
            when (type) {
                0 -> callback.onClicked()
                1 -> callback.onComplete()
                2 -> callback.onClosed()
                3 -> callback.onShowFailed(param as String)
                // Type 4 reports the failure and then closes, so the app sees both events in that
                // order.
                4 -> {
                    callback.onShowFailed(param as String)
                    callback.onClosed()
                }
                5 -> callback.onShown(param as AdStatusHandler)
            }
        } catch (e: Throwable) {
            // Catching here stops an exception from the app's callback from breaking the SDK flow
            // that dispatched it.
            Log.e("CAS", "Catch Callback: $type:${e.javaClass.name}", e)
        }
    }

    /**
     * Logs the try show event with the agent price to analytics.
     */
    protected fun logTryShow(agent: MediationAgent) {
        val params = Bundle()
        try {
            // The price is sent in thousandths of the cpm, rounded: a cpm of 1.2345 gives 1235.
            // When priceAccuracy is 2, 0 is sent, and a NaN cpm makes roundToLong throw, which is
            // caught.
            params.putLong("price", if (agent.priceAccuracy == 2
            ) 0L else (agent.cpm * 1000.0).roundToLong()
            )
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Analytics cpm failed:${e.javaClass.name}", e)
        }
        logAnalytics(params, "TryShow", agent.identifier)
    }

    /**
     * Logs an analytics event with the action for the given adapter identifier.
     */
    protected fun logEvent(action: String, identifier: String) {
        logAnalytics(Bundle(), action, identifier)
    }

    protected fun logAnalytics(source: Bundle, action: String, identifier: String) {
        // Only an explicit true stops logging; null or false let the event through.
        if (MediationSettings.isChildDirected() == true) return

        if (!CAS.settings.analyticsCollectionEnabled) return

        source.putString("ad", controller.adType.name)
        source.putString("action", action)
        if (identifier.isNotEmpty()) {
            source.putString("adapter", identifier)
        }
        // The waterfall name is added only when the owner is still reachable and the name is
        // non-empty.
        controller.ownerRef.get()?.settings?.let { settingsData ->
            val name = settingsData.waterfallName
            if (name != null && name.isNotEmpty()) {
                source.putString("waterfall", name)
            }
        }
        CASAnalytics.log("PSV_AdEvent", source)
    }

    /**
     * These default hooks do nothing; subclasses decide how each agent event ends a show.
     */
    open fun onShowFailed(agent: MediationAgent, error: String, delay: Long) {
    }

    open fun onClosed(agent: MediationAgent) {
    }

    open fun onCompleted(agent: MediationAgent) {
    }
}
