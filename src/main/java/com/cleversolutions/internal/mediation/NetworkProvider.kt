/*
 * Every field is fixed except the level, which updateLevel can change. Settings default to an
 * empty JSON object.
 */
package com.cleversolutions.internal.mediation

import org.json.JSONObject

/** One line of the remote settings: a network, its price and level, and the network's settings. */
class NetworkProvider(
	val net: String,
	val identifier: String,
	val price: Double,
	lvl: Int = 0,
	val settings: JSONObject = JSONObject()
) {
	var lvl = lvl
		private set

	fun updateLevel(lvl: Int) {
		this.lvl = lvl
	}
}
