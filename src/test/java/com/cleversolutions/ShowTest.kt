/*
 * Shows loaded ads and plays the user through the agent on screen. It checks the order of the
 * app's callbacks, the analytics events and the reasons a show is refused. loadAndShow() requests,
 * lets the load finish, shows, and returns the agent that went on screen; tests then click,
 * complete and close through it.
 */
package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.mediation.MediationSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.StubAgent

class ShowTest : LibraryTest() {
    private val calls = Calls()

    private fun loadAndShow(type: AdType = AdType.Interstitial): StubAgent {
        requestManager(type).requestAd()
        idle()
        requestManager(type).showAd(activity, calls, true)
        idle()
        return StubAgent.shown!!
    }

    @Test
    fun interstitialShowsThroughToClosed() {
        CAS.settings.analyticsCollectionEnabled = true
        start(line("MAX", 0.0, bid(2.5)))
        val agent = loadAndShow()
        // Added while the ad is on screen; the assertion expects it to run after complete and
        // before closed.
        FullscreenContent.addPendingAction { calls.list += "pending action" }
        agent.onAdClicked()
        agent.onAdClosed()
        idle()

        // Complete is reported for the interstitial although the agent never called onAdCompleted.
        assertEquals(listOf("shown MAX 2.5", "clicked", "complete", "pending action", "closed"), calls.list)
        assertTrue(MediationSettings.lastInterstitialShow.get() > 0)
        // A new load starts on close.
        assertEquals(2, events.count { it == "loaded Interstitial" })
        val params = "ad=Interstitial, adapter=MAX"
        // Only TryShow carries the price, with the 2.5 bid expected as price=2500.
        assertEquals(listOf("PSV_AdEvent action=TryShow, $params, price=2500, waterfall=test",
            "PSV_AdEvent action=Click, $params, waterfall=test",
            "PSV_AdEvent action=Closed, $params, waterfall=test"), analytics)
    }

    @Test
    fun noAnalyticsForChildDirectedApps() {
        CAS.settings.analyticsCollectionEnabled = true
        MediationSettings.childDirected = true
        start(line("AdMob", 1.0))
        loadAndShow().onAdClosed()
        assertEquals(emptyList<String>(), analytics)
    }

    @Test
    fun rewardCompletesOnlyWhenTheAgentCompletes() {
        start(line("AdMob", 1.0), types = AdType.Rewarded.toFlag())
        var agent = loadAndShow(AdType.Rewarded)
        // Closed without completing, so no complete is reported; below, two completions give a
        // single complete.
        agent.onAdClosed()
        assertEquals(listOf("shown AdMob 1.0", "closed"), calls.list)

        calls.list.clear()
        agent = loadAndShow(AdType.Rewarded)
        agent.onAdCompleted()
        agent.onAdCompleted()
        agent.onAdClosed()
        assertEquals(listOf("shown AdMob 1.0", "complete", "closed"), calls.list)
    }

    @Test
    fun refusalsReachOnShowFailed() {
        // Nothing is loaded, so the show fails at once and the pending action runs after the
        // failure. A ShowSkipped event is expected although analyticsCollectionEnabled is still
        // false, with collectLvl 2 in the settings.
        start(line("AdMob", 1.0), collectLvl = 2)
        FullscreenContent.addPendingAction { calls.list += "pending action" }
        requestManager().showAd(activity, calls, true)
        assertEquals(listOf("failed No Fill", "pending action"), calls.list)
        assertEquals("PSV_AdEvent action=ShowSkipped, ad=Interstitial, reason=NoFill0", analytics.last())

        val agent = loadAndShow()
        requestManager().showAd(activity, calls, true)
        assertEquals("failed Another ad is already displayed", calls.list.last())
        agent.onAdClosed()

        // The interstitial has just closed, so an interval of 30 still blocks the next show.
        CAS.settings.interstitialInterval = 30
        requestManager().showAd(activity, calls, true)
        assertEquals("failed Interval between Interstitial Ads has not yet passed", calls.list.last())

        CAS.settings.interstitialInterval = 0
        idle()
        // Pausing another activity is enough for the show to report the application as paused,
        // though the test's own activity stays resumed.
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        requestManager().showAd(activity, calls, true)
        assertEquals("failed Application is paused", calls.list.last())

        manager.enabledTypes = 0
        requestManager().showAd(activity, calls, true)
        assertEquals("failed Manager is disabled", calls.list.last())
    }

    @Test
    fun failedShowFallsBackToTheNextAgent() {
        // The -1.0 bid fails, so the first request loads the line. At 2.5 the bidder can load on
        // the second request, but its agent fails to show, so the app should see only the line
        // shown at 1.0.
        val bidSettings = bid(-1.0).put("show", false)
        start(line("MAX", 0.0, bidSettings), line("AdMob", 1.0))
        requestManager().requestAd()
        idle()
        bidSettings.put("bid", 2.5)
        requestManager().requestAd()
        idle()

        requestManager().showAd(activity, calls, true)
        assertEquals(listOf("shown AdMob 1.0"), calls.list)
        StubAgent.shown!!.onAdClosed()
    }

    @Test
    fun rewardedShowsAReadyInterstitialWhenAllowed() {
        // The rewarded manager was never requested; with this setting on, it shows the ready
        // interstitial instead.
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        start(line("AdMob", 1.0), types = AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag())
        requestManager().requestAd()
        idle()
        requestManager(AdType.Rewarded).showAd(activity, calls, true)
        assertEquals(listOf("shown AdMob 1.0"), calls.list)
        StubAgent.shown!!.onAdClosed()
    }
}
