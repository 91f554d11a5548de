/*
 * Process-wide mediation state: the logging switches, the child-directed flag (null when unset),
 * the time the last interstitial closed, and adapters keyed by network name.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAdapter
import java.util.concurrent.atomic.AtomicLong

internal object MediationSettings {
	var isLogEnabled = false
	/** Hears the non-verbose bidding log lines, even with logging off. */
	var logWriter: LogWriter? = null
	var childDirected: Boolean? = null
	/** When the last interstitial closed, in milliseconds. */
	val lastInterstitialShow = AtomicLong(0)
	private val adapters = HashMap<String, MediationAdapter>()

	fun isChildDirected() = childDirected

	fun registerAdapter(adapter: MediationAdapter) {
		// A second adapter with the same name replaces the first.
		adapters[adapter.net] = adapter
	}

	fun findAdapter(net: String) = adapters[net]

	fun interface LogWriter {
		fun write(message: String)
	}
}
