/*
 * Pairs a bidding unit with the network it connects to and the data it passes on, both fixed when
 * the unit is built.
 */
package com.cleversolutions.internal.bidding

import com.cleversolutions.ads.bidding.BiddingUnit

/**
 * A unit that connects its network to another mediation: it leaves the auction and hands its
 * data to the target network's unit.
 */
internal abstract class CrossMediationUnit(
    network: String,
    private val crossNetwork: String,
    private val data: Any?
) : BiddingUnit(network) {
    fun getCrossNetwork() = crossNetwork

    fun getData() = data
}
