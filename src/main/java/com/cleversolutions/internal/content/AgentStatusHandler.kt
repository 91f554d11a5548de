package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.mediation.MediationAgent

/** The shown agent's status, as the app reads it. */
internal class AgentStatusHandler(agent: MediationAgent) : AdStatusHandler by agent
