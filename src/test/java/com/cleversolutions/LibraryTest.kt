/*
 * idle() drains Robolectric's loopers, line() and bid() build providers, and LibraryTest resets
 * process-wide settings before each test. A test calls start() first, which sets manager, and then
 * reaches the parts under test through requestManager() or unit(). Meanwhile events, analytics and
 * Calls record callbacks as strings that assertions compare in order.
 */
package com.cleversolutions

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.mediation.AdRequestManager
import com.cleversolutions.internal.mediation.MediationManager
import com.cleversolutions.internal.mediation.MediationSettings
import com.cleversolutions.internal.mediation.NetworkProvider
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubAdapter
import stubs.StubBidUnit
import java.time.Duration

/** Runs the main and the worker loopers until both are idle, after moving the clock on. */
fun idle(millis: Long = 0) {
    // Only the main looper's clock moves, running the tasks due within millis, such as a delayed
    // retry.
    if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    // Several passes are needed because a task on one looper can post work to another; work still
    // arriving after twenty passes stays queued.
    repeat(20) { ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() } }
}

/** A waterfall line, or a bidding unit when settings hold "bid". */
fun line(net: String, price: Double, settings: JSONObject = JSONObject()) =
    NetworkProvider(net, net + "_id", price, settings = settings)

/**
 * Used as line(net, 0.0, bid(2.5)); tests may keep the object and change it after start().
 */
fun bid(price: Double) = JSONObject().put("bid", price)

/** The library started on fresh stand-in networks, with every global setting at its default. */
@RunWith(RobolectricTestRunner::class)
abstract class LibraryTest {
    // Set by start(), which replaces it on each call; reading it before the first start() throws.
    internal lateinit var manager: MediationManager
    // Entries such as "failed Interstitial No Fill"; a second start() in one test appends to the
    // same list.
    val events = ArrayList<String>()
    val analytics = ArrayList<String>()
    val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun resetLibrary() {
        CAS.settings.apply {
            isExecuteCallbacksInUIThread = false
            analyticsCollectionEnabled = false
            interstitialInterval = 0
            allowInterstitialAdsWhenVideoCostAreLower = false
        }
        MediationSettings.isLogEnabled = false
        MediationSettings.logWriter = null
        MediationSettings.childDirected = null
        // Clears the show time that a shown interstitial stamps, so interval checks don't carry
        // over between tests.
        MediationSettings.lastInterstitialShow.set(0)
        // Keys are sorted and joined with ", ", e.g. "PSV_AdEvent action=Click, ad=Interstitial,
        // adapter=X, waterfall=test".
        CASAnalytics.handler = { event: String, params: Bundle ->
            analytics += event + " " + params.keySet().sorted().joinToString { "$it=${params.get(it)}" }
        }
    }

    /** Starts a manager for the types with these lines (in this order) and the settings data. */
    internal fun start(
        vararg lines: NetworkProvider,
        types: Int = AdType.Interstitial.toFlag(),
        demo: Boolean = false,
        collectLvl: Int = 0
    ): MediationManager {
        for (provider in lines) MediationSettings.registerAdapter(StubAdapter(provider.net))
        // Lines keep the order given: three lines give [0, 1, 2], and none gives an empty
        // waterfall.
        val waterfall = lines.indices.toList().toIntArray()
        // The name "test" is what analytics reports as waterfall=test.
        val data = AdsSettingsData(arrayOf(*lines), AdType.values().associateWith { waterfall },
            actual = true, waterfallName = "test", collectLvl = collectLvl)
        manager = MediationManager(RuntimeEnvironment.getApplication(), types, demo, data)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                events += "loaded $type"
            }

            override fun onAdFailedToLoad(type: AdType, error: String) {
                events += "failed $type $error"
            }
        })
        return manager
    }

    internal fun requestManager(type: AdType = AdType.Interstitial): AdRequestManager = manager.getManager(type)!!

    // Throws if no bidding unit has that network name or the match is not a StubBidUnit, as with a
    // "cross" provider.
    fun unit(net: String, type: AdType = AdType.Interstitial): StubBidUnit =
        requestManager(type).biddingManager.biddingUnits.first { it.network == net } as StubBidUnit

    /** The app's callback, recording each call. */
    class Calls : AdCallback {
        val list = ArrayList<String>()

        override fun onShown(ad: AdStatusHandler) {
            list += "shown ${ad.network} ${ad.cpm}"
        }

        override fun onShowFailed(message: String) {
            list += "failed $message"
        }

        override fun onClicked() {
            list += "clicked"
        }

        override fun onComplete() {
            list += "complete"
        }

        override fun onClosed() {
            list += "closed"
        }
    }
}
