/*
 * The log and context source bound to each agent. verbose defaults to false.
 */
package com.cleversolutions.internal.mediation

import android.content.Context

/** Where an agent logs and finds its context: the bidding manager or the waterfall. */
interface MediationLogger {
	val context: Context?

	fun logMessage(message: String, verbose: Boolean = false)

	fun logWarning(message: String)
}
