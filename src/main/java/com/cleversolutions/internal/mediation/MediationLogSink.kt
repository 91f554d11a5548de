/*
 * Load-result callbacks that an agent reports to. The bid-status hook does nothing by default.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

/** The agent's load listener. */
interface MediationLogSink {
	fun onLoaded(agent: MediationAgent)

	fun onFailedToLoad(agent: MediationAgent)

	fun changeBidStatus2(agent: MediationAgent) {}
}
