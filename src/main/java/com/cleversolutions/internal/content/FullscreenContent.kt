/*
 * Drives the show of a single fullscreen ad, with the companion's current marking the show in
 * progress. show registers this object as the agent's content listener; the agent then reports
 * onShowFailed, onCompleted or onClosed, and each acts only while this object is current and not
 * finished. A failed agent other than LastPageAd is penalized, disposed and removed from the
 * waterfall, and the controller then tries to show again with the same callback. Actions queued
 * while an ad shows run after it closes or after a LastPageAd failure.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.MediationMessages
import com.cleversolutions.internal.SessionTracker
import com.cleversolutions.internal.mediation.AdRequestManager
import com.cleversolutions.internal.mediation.MediationSettings
import com.cleversolutions.lastpagead.LastPageAd
import java.util.HashSet

internal class FullscreenContent(
    controller: AdRequestManager,
    callback: AdCallback?
) : ContentAd(controller, callback) {

    companion object {
        private var current: FullscreenContent? = null
        /**
         * Being a set, adding the same Runnable twice keeps one copy, and the run order is not
         * defined.
         */
        private val pendingActions = HashSet<Runnable>()

        fun getCurrentNetwork() = current?.agent?.network

        fun isShowing() = current != null

        fun runPendingActions() {
            if (pendingActions.isNotEmpty()) {
                for (it in pendingActions) {
                    try {
                        it.run()
                    } catch (e: Throwable) {
                        Log.e("CAS", "Catch Resume action after ad closes:${e.javaClass.name}", e)
                    }
                }
                pendingActions.clear()
            }
        }

        fun addPendingAction(action: Runnable) {
            pendingActions.add(action)
        }
    }

    private var rewardSent = false
    private var agent: MediationAgent? = null

    /**
     * Tries to show the ad of the agent, or reports the show failure.
     */
    fun show(agent: MediationAgent) {
        try {
            // current is set before the readiness check so that the onShowFailed guard accepts a
            // failure reported right away.
            current = this
            if (agent.isAdReady) {
                agent.log("Try show")
                agent.contentListener = this
                this.agent = agent
                logTryShow(agent)
                agent.tryShowAd()
            } else onShowFailed(agent, "Invalid cache", 60000)
        } catch (e: Throwable) {
            Log.e("CAS", "Catch OnShow:${e.javaClass.name}", e)
            val message = e.message ?: e.javaClass.name
            onShowFailed(agent, message, 120000)
        }
    }

    fun failWithCode(code: Int) {
        // Marking finished makes later agent events ignored; type 3 reports the failure without a
        // close.
        finished = true
        dispatchCallback(3, MediationMessages.getMessage(code))
    }

    override fun onShowFailed(agent: MediationAgent, error: String, delay: Long) {
        // The guard lets only the first terminal event of the current show take effect.
        if (!finished && this === current) {
            finished = true
            current = null
            this.agent = null
            agent.contentListener = null
            agent.warning("Show failed: $error")
            if (agent is LastPageAd) {
                failWithCode(0)
                runPendingActions()
            } else {
                if (error.isNotEmpty()) {
                    logEvent("Fail:$error", agent.identifier)
                }
                agent.setMessage(error)
                agent.onRequestFailed(delay, 3)
                agent.safeDisposeAd()
                controller.waterfall.removeAgent(agent)
                val context = controller.contextRef.get()
                // The next agent is tried with the same callback, and the context is passed only
                // when it is an Activity.
                controller.showAd(if (context is Activity) context else null, callback, false)
            }
        }
    }

    override fun onCompleted(agent: MediationAgent) {
        // The reward is sent at most once, and only for rewarded ads.
        if (!finished && !rewardSent && this === current
            && controller.adType == AdType.Rewarded
        ) {
            rewardSent = true
            agent.log("Completed")
            dispatchCallback(1)
        }
    }

    override fun onClosed(agent: MediationAgent) {
        if (!finished && this === current) {
            finished = true
            current = null
            this.agent = null
            agent.contentListener = null
            agent.log("Closed")
            logEvent("Closed", agent.identifier)
            // Interstitials record the close time and, if onComplete has not been sent, send it
            // before the close.
            if (controller.adType == AdType.Interstitial) {
                MediationSettings.lastInterstitialShow.set(System.currentTimeMillis())
                if (!rewardSent) {
                    rewardSent = true
                    dispatchCallback(1)
                }
            } else SessionTracker.instance.onRewardedClosed()
            // Pending actions and the load state check run before the app receives onClosed.
            runPendingActions()
            controller.checkLoadState()
            dispatchCallback(2)
        }
    }
}
