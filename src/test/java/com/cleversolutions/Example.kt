/*
 * Runs the library end to end under Robolectric. A manager for interstitial and rewarded ads
 * starts on settings with no networks, then receives two bidding units and one waterfall line, and
 * both types must load. Each type is then shown with Printer as the app's callback. The click, the
 * reward completion and the close are played through the agent on screen, with idle() after each
 * step so queued work runs.
 */
package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.mediation.MediationManager
import com.cleversolutions.internal.mediation.MediationSettings
import com.cleversolutions.internal.mediation.NetworkProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubAdapter
import stubs.StubAgent

/**
 * The example: starts the library on the stand-in networks, loads and shows an interstitial and
 * a rewarded ad, and prints each step. Run it with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Filled by onAdLoaded; failures only print, so this list holds loads alone.
     */
    private val loaded = ArrayList<AdType>()

    @Test
    fun run() {
        for (net in listOf("AdMob", "Bidder", "MAX")) MediationSettings.registerAdapter(StubAdapter(net))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // With no providers and actual = false, the first request has nothing to load.
        val plug = AdsSettingsData(emptyArray(), emptyMap(), actual = false)
        val flags = AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
        // The third argument is the demo flag that LibraryTest.start also passes; it is off here.
        val manager = MediationManager(RuntimeEnvironment.getApplication(), flags, false, plug)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                println("onAdLoaded: $type")
                loaded += type
            }

            override fun onAdFailedToLoad(type: AdType, error: String) =
                println("onAdFailedToLoad: $type $error")
        })

        println("Request an interstitial before the settings arrive")
        manager.getManager(AdType.Interstitial)!!.requestAd()
        idle()
        assertEquals(emptyList<AdType>(), loaded)

        println("Apply the actual settings: bids 1.2 and 2.5, a waterfall line at 1.0")
        // Per StubAdapter, settings holding "bid" make a bidding unit, here bidding 1.2 and 2.5;
        // the third provider is a waterfall line priced at 1.0.
        val providers = arrayOf<NetworkProvider?>(
            NetworkProvider("Bidder", "bidder_unit", 0.0, settings = JSONObject().put("bid", 1.2)),
            NetworkProvider("MAX", "max_unit", 0.0, settings = JSONObject().put("bid", 2.5)),
            NetworkProvider("AdMob", "admob_line", 1.0)
        )
        val waterfall = intArrayOf(0, 1, 2)
        manager.applySettings(AdsSettingsData(providers,
            mapOf(AdType.Interstitial to waterfall, AdType.Rewarded to waterfall), actual = true))
        idle()
        // Only the interstitial was requested, yet both types are expected to load once these
        // settings apply; sorting removes any dependence on callback order.
        assertEquals(listOf(AdType.Interstitial, AdType.Rewarded), loaded.sorted())

        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            println("Show the $type ad")
            manager.getManager(type)!!.showAd(activity, Printer(type), true)
            idle()
            // Set in the agent's tryShowAd, so it is the agent just shown.
            val agent = StubAgent.shown!!
            println("The user clicks")
            agent.onAdClicked()
            if (type == AdType.Rewarded) {
                println("The user watches the video to its end")
                agent.onAdCompleted()
            }
            println("The user closes the ad")
            agent.onAdClosed()
            idle()
        }
    }

    private class Printer(val type: AdType) : AdCallback {
        override fun onShown(ad: AdStatusHandler) = println("$type onShown: ${ad.network} at ${ad.cpm}")

        override fun onShowFailed(message: String) = println("$type onShowFailed: $message")

        override fun onClicked() = println("$type onClicked")

        override fun onComplete() = println("$type onComplete")

        override fun onClosed() = println("$type onClosed")
    }
}
