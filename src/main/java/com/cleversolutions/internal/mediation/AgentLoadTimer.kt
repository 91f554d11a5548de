/*
 * Guards one request at a time with a timeout posted on the worker thread. Each start cancels the
 * previous timer first, so only the latest target can time out. Callers must call cancel when the
 * answer arrives. On expiry the target gets status 4, and the failure goes the same way a network
 * failure would.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob

/**
 * One load or bid timeout on CASHandler. On timeout an agent's listener hears onFailedToLoad and
 * a unit's manager hears a failed bid.
 */
internal class AgentLoadTimer {
	private var target: MediationUnit? = null
	private var job: CASJob? = null

	/** Arms the timeout and starts the agent's load when none runs. */
	fun start(agent: MediationAgent, seconds: Int) {
		arm(agent, seconds)
		// An agent that is already loading keeps its request, and only the timer is armed again.
		if (agent.currStatus != 2) agent.loadAd()
	}

	/** Arms the timeout for the bid that bid() then asks for. */
	fun start(unit: BiddingUnit, seconds: Int) {
		arm(unit, seconds)
		unit.beginRequest()
	}

	/**
	 * True only for the unit being timed now, so the caller can ignore late answers from other
	 * units.
	 */
	fun tryComplete(unit: BiddingUnit) = target === unit

	fun cancel() {
		job?.cancel()
		job = null
		target = null
	}

	private fun arm(target: MediationUnit, seconds: Int) {
		cancel()
		this.target = target
		// For example, 5 seconds posts the action 5000 ms ahead.
		job = CASHandler.post(seconds * 1000L) {
			job = null
			target.onRequestTimeout()
			if (target is MediationAgent) target.loadListener?.onFailedToLoad(target)
			else if (target is BiddingUnit) target.onBidFailed(BiddingError(408, "Timeout", null))
		}
	}
}
