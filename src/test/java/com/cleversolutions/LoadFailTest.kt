/*
 * Covers failed loads and readiness checks. A no-fill load fails once and loads on the timed
 * retry, a disabled type answers once, and invalid settings hold a request until retried. Empty
 * settings wait unless in demo mode, and canLoadAd follows readiness and the interstitial
 * interval.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.MediationMessages
import com.cleversolutions.internal.mediation.MediationSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoadFailTest : LibraryTest() {
    @Test
    fun noFillFailsOnceThenRetries() {
        // Kept so the line can be switched to filling later without a new manager.
        val settings = JSONObject().put("fill", false)
        // The -1.0 bid fails against any floor above it and the only line fills nothing, so one No
        // Fill is expected.
        start(line("Low", 0.0, bid(-1.0)), line("AdMob", 1.0, settings))
        requestManager().requestAd()
        idle()
        assertEquals(listOf("failed Interstitial No Fill"), events)

        settings.put("fill", true)
        // Moves the main clock by the retry delay so the scheduled retry runs, now with fill on.
        idle(MediationMessages.getRetryDelay())
        assertEquals(listOf("failed Interstitial No Fill", "loaded Interstitial"), events)
    }

    @Test
    fun disabledTypeAnswersOnceAndRunsNothing() {
        start(line("MAX", 0.0, bid(1.0)))
        manager.enabledTypes = 0
        requestManager().requestAd()
        requestManager().requestAd()
        idle()
        assertEquals(listOf("failed Interstitial Manager is disabled"), events)
        // Empty floors show that no bid was asked.
        assertEquals(emptyList<String>(), unit("MAX").floors)
    }

    @Test
    fun invalidSettingsHoldTheRequest() {
        start(line("AdMob", 1.0))
        requestManager().requestAd()
        idle()
        // An interval of -1 fails the configuration; canLoadAd then answers false only when its
        // first argument is true.
        CAS.settings.interstitialInterval = -1
        requestManager().checkLoadState()
        assertEquals("failed Interstitial Invalid configuration", events.last())
        assertFalse(requestManager().canLoadAd(true, false))
        assertTrue(requestManager().canLoadAd(false, false))

        requestManager().retryAfterCheck()
        idle()
        assertEquals("failed Interstitial Invalid configuration", events.last())
        CAS.settings.interstitialInterval = 0
        requestManager().retryAfterCheck()
        idle()
        assertEquals("loaded Interstitial", events.last())
    }

    @Test
    fun emptySettingsWaitUnlessInDemoMode() {
        start()
        requestManager().requestAd()
        idle()
        assertEquals(emptyList<String>(), events)

        start(demo = true)
        requestManager().requestAd()
        // Checked without idle: demo mode fails at once, where empty settings otherwise wait
        // silently.
        assertEquals(listOf("failed Interstitial No Fill"), events)
    }

    @Test
    fun canLoadAdFollowsReadinessAndTheInterval() {
        start(line("AdMob", 1.0), types = AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag())
        val rewarded = requestManager(AdType.Rewarded)
        assertFalse(requestManager().canLoadAd(false, true))

        requestManager().requestAd()
        idle()
        assertTrue(requestManager().canLoadAd(false, true))
        // The rewarded manager, never requested, is expected ready only once interstitials may
        // stand in.
        assertFalse(rewarded.canLoadAd(false, true))
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        assertTrue(rewarded.canLoadAd(false, true))

        CAS.settings.interstitialInterval = 30
        MediationSettings.lastInterstitialShow.set(System.currentTimeMillis())
        // A show just now within the interval blocks only the call whose second argument is true.
        assertFalse(requestManager().canLoadAd(false, true))
        assertTrue(requestManager().canLoadAd(false, false))
    }
}
