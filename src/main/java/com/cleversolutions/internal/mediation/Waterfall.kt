/*
 * Drives one ad type's load, in order, on the worker thread. startLoading walks the providers from
 * index 0. loadNext skips lines it can't use, waits while an adapter initializes, reuses or
 * creates the agent, and arms a 5-second timer. The answer comes back through onLoaded, which
 * finishes, or through onFailedToLoad, which moves to the next index, and timeouts arrive as
 * failures. finish resets the index and calls the host's selectWinner; the host is held weakly.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import java.lang.ref.WeakReference

/**
 * Loads the providers' agents one at a time, in order, above the bidding price. On the first ad,
 * or when none is left, the host selects the winner.
 */
internal class Waterfall(
	val adType: AdType,
	val providers: List<NetworkProvider>,
	private val levelLimit: Int
) : MediationLogger, MediationLogSink, MediationInitListener {
	var host = WeakReference<AdRequestManager>(null)
	private val agents = arrayOfNulls<MediationAgent>(providers.size)
	private val loadTimer = AgentLoadTimer()
	/**
	 * A negative price lets every provider pass the price check until a bid is set.
	 */
	private var biddingPrice = -5.0
	/** The provider loading now, -1 when none. */
	private var loadingIndex = -1

	override val context: Context?
		get() = host.get()?.contextRef?.get()

	/** Only a level-limited waterfall goes first, while idle and with a provider to request. */
	fun canStart() = levelLimit > 0 && loadingIndex < 0
			&& agents.any { it == null || it.isRequestAllowed }

	/** The best bid of this round, -5.0 for none. */
	fun setBiddingPrice(price: Double) {
		biddingPrice = price
	}

	@WorkerThread
	fun startLoading() {
		loadingIndex = 0
		loadNext()
	}

	private fun loadNext() {
		while (loadingIndex in providers.indices) {
			val provider = providers[loadingIndex]
			val agent = agents[loadingIndex]
			val adapter = MediationSettings.findAdapter(provider.net)
			// An adapter that isn't ready yet pauses the walk, and its onInitialized resumes the
			// walk at the same index.
			if (adapter != null && (adapter.state == 1 || adapter.state == 2)) {
				adapter.subscribeOnInit(this)
				adapter.initialize()
				return
			}
			// For example, with a bid of 2.5 a provider priced 1.0 is skipped, while one priced
			// 2.5 is still tried.
			if (adapter == null || adapter.state != 0 || provider.price < biddingPrice
				|| agent?.isRequestAllowed == false
			) {
				loadingIndex++
				continue
			}
			// An agent that already holds an ad ends the walk without a new request.
			if (agent?.isAdReady == true) return finish()
			// An agent is created once per provider and reused in later rounds.
			val next = agent ?: adapter.initAgent(adType, provider).also {
				it.bind(provider.net, provider.identifier, provider.price, this)
				agents[loadingIndex] = it
			}
			next.loadListener = this
			// On expiry the timer calls onFailedToLoad, which moves the walk on.
			loadTimer.start(next, 5)
			return
		}
		finish()
	}

	private fun finish() {
		loadingIndex = -1
		host.get()?.selectWinner(3)
	}

	override fun onMediationInitialized(wrapper: MediationAdapter) {
		// Posted to the worker thread, because initialization may finish on another thread. A walk
		// that ended in the meantime isn't restarted.
		CASHandler.post { if (loadingIndex >= 0) loadNext() }
	}

	@WorkerThread
	override fun onLoaded(agent: MediationAgent) {
		// Ignores late answers from agents no longer at the current index, such as one that timed
		// out.
		if (agent !== agents.getOrNull(loadingIndex)) return
		loadTimer.cancel()
		finish()
	}

	@WorkerThread
	override fun onFailedToLoad(agent: MediationAgent) {
		if (agent !== agents.getOrNull(loadingIndex)) return
		loadTimer.cancel()
		agent.log("Failed to load")
		loadingIndex++
		loadNext()
	}

	/**
	 * The ready agent with the highest cpm, or null when none is ready.
	 */
	fun getTopAgent() = agents.filter { it?.isAdReady == true }.maxByOrNull { it!!.cpm }

	/** The best provider price under the bid, 0.0 when none. */
	fun getWinPrice(bidCpm: Double) =
		providers.filter { it.price < bidCpm }.maxOfOrNull { it.price } ?: 0.0

	fun removeAgent(agent: MediationAgent) {
		val index = agents.indexOf(agent)
		// Clearing the slot makes the next walk create a fresh agent for that provider.
		if (index >= 0) agents[index] = null
	}

	override fun logMessage(message: String, verbose: Boolean) {
		if (MediationSettings.isLogEnabled)
			Log.println(if (verbose) Log.VERBOSE else Log.DEBUG, "CAS", "${adType.name} Waterfall | $message")
	}

	override fun logWarning(message: String) {
		// Warnings are logged even with logging off.
		Log.w("CAS", "${adType.name} Waterfall | $message")
	}
}
