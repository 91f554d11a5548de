/*
 * Robolectric tests of the bidding auction and its hand-off to the waterfall, built on
 * LibraryTest's helpers. Each test sets up lines of networks with optional bids, starts a request,
 * calls idle, and then checks the floors sent, the win and loss notices, the load events and the
 * chosen agent.
 */
package com.cleversolutions

import android.util.Log
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.internal.mediation.MediationSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AuctionTest : LibraryTest() {
    @Test
    fun higherBidWinsAndLoads() {
        val log = ArrayList<String>()
        // Collects each line that reaches the log writer.
        MediationSettings.logWriter = MediationSettings.LogWriter { log += it }
        // Bids of 1.2 and 2.5 against a waterfall line at 1.0. Bidder is asked at floor 0.00 and
        // MAX at Bidder's 1.20. MAX wins with a notice at 1.2, the second price, and Bidder gets a
        // loss notice at the winning 2.5.
        start(line("Bidder", 0.0, bid(1.2)), line("MAX", 0.0, bid(2.5)), line("AdMob", 1.0))
        requestManager().requestAd()
        idle()

        assertEquals(listOf("0.00"), unit("Bidder").floors)
        assertEquals(listOf("1.20"), unit("MAX").floors)
        assertEquals(1.2, unit("MAX").winNotice)
        assertEquals(listOf(102 to 2.5), unit("Bidder").lossNotices)
        assertEquals(listOf("loaded Interstitial"), events)
        assertEquals("MAX", requestManager().takeBestAgent(false)?.network)
        // Non-verbose lines reach the writer with logging off; verbose ones don't.
        assertTrue("Interstitial Bidding | Start request with floor: 0.0" in log)
        assertTrue(log.none { "Begin request" in it })
    }

    @Test
    fun waterfallWinsAboveAndOnATie() {
        // A waterfall line at 3.0 beats both bids, so each bid gets a loss notice at 3.0 and no
        // win notice goes out.
        start(line("Bidder", 0.0, bid(1.2)), line("MAX", 0.0, bid(2.5)), line("AdMob", 3.0))
        requestManager().requestAd()
        idle()
        assertEquals(listOf(103 to 3.0), unit("Bidder").lossNotices)
        assertEquals(listOf(103 to 3.0), unit("MAX").lossNotices)
        assertNull(unit("MAX").winNotice)
        assertEquals(listOf("loaded Interstitial"), events)

        // When prices are equal, 2.0 against 2.0, the waterfall line wins and its agent is the one
        // taken.
        start(line("MAX", 0.0, bid(2.0)), line("AdMob", 2.0))
        requestManager().requestAd()
        idle()
        assertEquals(listOf(103 to 2.0), unit("MAX").lossNotices)
        assertEquals("AdMob", requestManager().takeBestAgent(false)?.network)
    }

    @Test
    fun unitsPricedFarUnderTheFloorAreSkipped() {
        start(line("First", 0.0, bid(3.456)), line("Low", 0.0, bid(3.0)), line("New", 0.0, bid(4.0)))
        // Earlier bids: the first unit at 3.0, the low one at 1.0.
        for ((net, price) in listOf("First" to 3.0, "Low" to 1.0)) unit(net).apply {
            onBidSuccess(BidResponse(price, null, false))
            resetBid()
        }
        // Starting at floor 2.0: First, last priced 3.0, is asked at 2.00. Low, last priced 1.0,
        // is skipped. New has no history and is asked at First's 3.456, which is cut to 3.45. New
        // wins at 4.0, and its notice carries 3.456.
        requestManager().biddingManager.startBidRequest(2.0)
        idle()
        assertEquals(listOf("2.00"), unit("First").floors)
        assertEquals(emptyList<String>(), unit("Low").floors)
        // The floor text is truncated, not rounded.
        assertEquals(listOf("3.45"), unit("New").floors)
        assertEquals(3.456, unit("New").winNotice)
    }

    @Test
    fun readyBidsSortBeforeHigherFailedOnes() {
        start(line("Failed", 0.0, bid(3.0)), line("Ready", 0.0, bid(1.0)))
        val failed = unit("Failed").apply { onBidSuccess(BidResponse(3.0, null, false)) }
        // Status 3 sorts the failed bid after the ready one, despite its higher price of 3.0.
        failed.onRequestFailed(0, 3)
        val ready = unit("Ready").apply { onBidSuccess(BidResponse(1.0, null, false)) }
        assertTrue(requestManager().biddingManager.compare(failed, ready) > 0)
        assertTrue(requestManager().biddingManager.compare(ready, failed) < 0)
    }

    @Test
    fun silentUnitTimesOutAndTheRequestGoesOn() {
        // The silent unit never answers, so Next is not asked until 10000 ms have passed. Then the
        // silent unit has status 4, Next is asked at 0.00, and the load completes.
        start(line("Silent", 0.0, bid(1.0).put("answer", false)), line("Next", 0.0, bid(0.5)))
        requestManager().requestAd()
        idle()
        assertEquals(emptyList<String>(), unit("Next").floors)

        idle(10_000)
        assertEquals(4, unit("Silent").currStatus)
        assertEquals(listOf("0.00"), unit("Next").floors)
        assertEquals(listOf("loaded Interstitial"), events)
    }

    @Test
    fun crossMediationUnitsLeaveTheAuction() {
        val maxData = JSONObject().put("cross", "max")
        // The cross unit aimed at MAX hands its data to the MAX unit. The one aimed at an unknown
        // target logs a warning, and neither cross unit stays in the bidding list.
        start(line("Cross", 0.0, maxData), line("Other", 0.0, JSONObject().put("cross", "other")),
            line("MAX", 0.0, bid(1.0)))
        assertEquals(listOf("MAX"), requestManager().biddingManager.biddingUnits.map { it.network })
        assertEquals(maxData, unit("MAX").connectedData)
        assertTrue(ShadowLog.getLogsForTag("CAS").any {
            it.type == Log.WARN && "[Other] Cross mediation enable failed to: other" in it.msg
        })
    }
}
