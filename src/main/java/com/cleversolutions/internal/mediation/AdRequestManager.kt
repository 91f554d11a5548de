/*
 * Sets up and drives ad loading for one ad type. The constructor sorts the remote waterfall
 * indices into bidding units and a waterfall list. requestAd and chooseLoadStrategy then run
 * either the waterfall or a bid request, and selectWinner weighs the cached bid against the
 * waterfall's top agent. The private state field tracks the request stage, while loadState keeps
 * the loaded and failed callbacks from repeating; results go to the owning MediationManager's
 * onAdLoadEvent list. Failures in the idle state schedule a delayed retry through CASHandler, and
 * showAd picks the best ready agent only when the ad is shown.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AppState
import com.cleversolutions.internal.MediationMessages
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.lastpagead.LastPageAd
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlin.math.max

/**
 * waterfallData holds indices into remoteData.providers, and its order is the waterfall order;
 * size only changes the log name and is passed to initBidding.
 */
internal open class AdRequestManager(
	val adType: AdType,
	remoteData: AdsSettingsData,
	waterfallData: IntArray,
	size: AdSize?
) {

	/** 0 - idle
	 * 1 - waterfall loading
	 * 2 - bidding request in progress
	 * 3 - waterfall loading after bidding
	 * 4 - bidding winner loading
	 * 5 - pending until initialization */
	private var state = 0
	val biddingManager: BiddingManager
	val waterfall: Waterfall
	/**
	 * 0 means nothing reported yet, 1 means onAdLoaded was sent, 2 means a failure was sent, and 3
	 * means a failure was sent for invalid settings in checkLoadState.
	 */
	private var loadState = 0
	var ownerRef: WeakReference<MediationManager> = WeakReference(null)
	/**
	 * The delayed retry posted by notifyLoadFailed; each new request or success cancels it, so at
	 * most one retry is pending.
	 */
	private var pendingJob: CASJob? = null

	var contextRef: WeakReference<Context> = WeakReference(null)
		private set

	init {
		val availableNetworks = remoteData.providers
		val managerName = if (size == null) adType.name else adType.name + size
		val activeList = ArrayList<BiddingUnit>()
		// Weak, so the waterfall and the bidding manager do not keep this manager alive.
		val loaderRef = WeakReference(this)

		var levelLimit = 0
		// The first pass builds one bidding unit per network, skipping out-of-range or null
		// indices, duplicate networks and agents in state 5; a null from initBidding means that
		// network does not bid here.
		if (remoteData.actual) for (index in waterfallData) {
			if (index >= availableNetworks.size) continue
			val provider = availableNetworks[index] ?: continue
			if (activeList.containsNetwork(provider.net)) continue
			val agent = MediationSettings.findAdapter(provider.net) ?: continue
			if (agent.state == 5) continue
			try {
				agent.initBidding(adType.toFlag(), provider, size)?.let {
					activeList.add(it)
				}
			} catch (e: NotImplementedError) {
				if (MediationSettings.isLogEnabled)
					Log.d("CAS", "$managerName [${provider.net}] Bidding not implemented")
			} catch (e: Throwable) {
				Log.e("CAS", "$managerName [${provider.net}] $e")
			}
		}

		val waterfallList = ArrayList<NetworkProvider>()
		var lastNetwork: String? = null

		// The second pass builds the waterfall without networks that already bid; the try wraps
		// each iteration, so a throw drops only that index.
		if (remoteData.actual) for (index in waterfallData) try {
			if (index > availableNetworks.lastIndex) continue
			val provider = availableNetworks[index] ?: continue
			if (activeList.containsNetwork(provider.net)) continue
			val agent = MediationSettings.findAdapter(provider.net) ?: continue
			// Agents in state 1 are validated first, which may move them to state 5 so they are
			// skipped on the next line.
			if (agent.state == 1) agent.validateBeforeInit()
			if (agent.state == 5) continue
			// Back-to-back entries of the same network collapse into the later one, except for
			// PSVTarget and SuperAwesome, which may repeat.
			if (lastNetwork == provider.net
				&& provider.net != "PSVTarget" && provider.net != "SuperAwesome"
			) {
				// Replace the previous provider of the same network with this one
				val lastProvider = waterfallList.last()
				if (MediationSettings.isLogEnabled)
					Log.v("CAS", "$managerName[${lastProvider.identifier}] "
							+ "Skipping a repetition of the same net in a row in a waterfall")
				waterfallList[waterfallList.lastIndex] = provider
				// The replacement keeps the higher level of the two providers, and levelLimit covers it.
				if (lastProvider.lvl > provider.lvl)
					provider.updateLevel(lastProvider.lvl)
				levelLimit = max(levelLimit, provider.lvl)
				continue
			}
			levelLimit = max(levelLimit, provider.lvl)
			waterfallList += provider
			lastNetwork = provider.net
		} catch (e: Throwable) {
			Log.e("CAS", "Catch $managerName:${e.javaClass.name}", e)
		}

		// The level limit is kept only for long waterfalls without AdMob bidding
		if (waterfallData.size < 8 || activeList.containsNetwork("AdMob"))
			// The test counts the raw waterfallData, not the filtered list: 6 indices give a limit
			// of 0, while 10 indices with no AdMob bidder keep the highest lvl seen.
			levelLimit = 0

		biddingManager = BiddingManager(adType, activeList)
		waterfall = Waterfall(adType, waterfallList, levelLimit)
		waterfall.host = loaderRef
		biddingManager.hostRef = loaderRef

		// With no bidders and no waterfall, requestAd later either waits in state 5 or fails in
		// demo mode.
		if (biddingManager.biddingUnits.size == 0 && waterfallList.size == 0) {
			if (MediationSettings.isLogEnabled)
				Log.d("CAS", "$managerName Prepare plug")
		} else {
			val netLog = buildString(96) {
				append("$managerName Init Bidding[")
				append(biddingManager.biddingUnits.size)
				append("] and Waterfall[")
				append(waterfallList.size)
				append("] networks")
			}
			if (MediationSettings.isLogEnabled)
				Log.d("CAS", netLog)
		}
	}

	/**
	 * interstitialInterval is in seconds: with 30 and a last show at T ms, the cooldown lasts
	 * until T + 30000; 0 or less turns it off.
	 */
	private fun isInterstitialCooldown(): Boolean {
		if (adType != AdType.Interstitial) return false
		val interval = CAS.settings.interstitialInterval
		return interval > 0
				&& interval * 1000L + MediationSettings.lastInterstitialShow.get() > System.currentTimeMillis()
	}

	fun notifyStatusChanged(agent: AdStatusHandler) {
		ownerRef.get()?.onStatusChanged(agent)
	}

	open val adTypeName: String get() = adType.name

	@WorkerThread
	fun onBiddingLoaded() {
		// Only the winner-loading stage returns to idle, but success is reported in any state.
		if (state == 4) state = 0
		onRequestSuccess()
	}

	/**
	 * The cached bid price becomes the waterfall's bidding price, or -5.0 if no unit is cached,
	 * before the waterfall loads in state 3.
	 */
	fun onBiddingCompleted() {
		waterfall.setBiddingPrice(biddingManager.getCachedUnit()?.cpm ?: -5.0)
		state = 3
		waterfall.startLoading()
	}

	/**
	 * With invalid settings, this sends a 1001 failure, sets loadState to 3 and stops. Otherwise
	 * it also sends 1001 when nothing is ready, then restarts a request if idle or pending.
	 */
	fun checkLoadState() {
		val message = MediationMessages.getMessage(1001)
		if (!MediationMessages.isSettingsValid(CAS.settings)) {
			loadState = 3
			val event = ownerRef.get()?.onAdLoadEvent
			if (event != null) {
				// next is read before the callback runs and each callback's exception is caught,
				// so one listener cannot stop the others; the same walk repeats below.
				var node = event.root
				while (node != null) {
					val next = node.next
					try {
						(node.value as AdLoadCallback).onAdFailedToLoad(adType, message)
					} catch (e: Throwable) {
						Log.e("CAS", "Catched SafeEvent", e)
					}
					node = next
				}
			}
			return
		}
		if (ownerRef.get()?.lastPageAdContent == null && waterfall.getTopAgent() == null
			&& biddingManager.getReadyUnit() == null
		) {
			loadState = 2
			val event = ownerRef.get()?.onAdLoadEvent
			if (event != null) {
				var node = event.root
				while (node != null) {
					val next = node.next
					try {
						(node.value as AdLoadCallback).onAdFailedToLoad(adType, message)
					} catch (e: Throwable) {
						Log.e("CAS", "Catched SafeEvent", e)
					}
					node = next
				}
			}
		}
		if (state == 0 || state == 5) {
			endLoadState()
			requestAd()
		}
	}

	@WorkerThread
	open fun onRequestSuccess() {
		pendingJob?.cancel()
		pendingJob = null
		notifyAdLoaded()
	}

	fun requestAd() {
		pendingJob?.cancel()
		pendingJob = null
		val manager = ownerRef.get() ?: return
		if (!manager.isEnabled(adType)) {
			logWarning("Request was rejected due to a disabled manager.")
			// The loadState 2 guard sends the disabled-manager failure only once until loadState
			// is reset.
			if (loadState != 2) {
				loadState = 2
				val message = MediationMessages.getMessage(1002)
				var node = manager.onAdLoadEvent.root
				while (node != null) {
					val next = node.next
					try {
						(node.value as AdLoadCallback).onAdFailedToLoad(adType, message)
					} catch (e: Throwable) {
						Log.e("CAS", "Catched SafeEvent", e)
					}
					node = next
				}
			}
			return
		}
		if (state == 0) {
			if (waterfall.providers.isEmpty() && biddingManager.biddingUnits.isEmpty()) {
				// A second requestAd while pending reaches the state 5 branch and fails with code
				// 3, and notifyLoadFailed then posts no retry because state is not 0.
				if (manager.isDemoAdMode) notifyLoadFailed(3)
				else {
					state = 5
					logDebug("The request is pending until the initialization is complete.")
				}
				return
			}
			chooseLoadStrategy()
		} else if (state == 5) notifyLoadFailed(3)
		else logDebug("Request Ad called but current state already $state")
	}

	fun endLoadState() {
		loadState = 0
	}

	open fun retryAfterCheck() {
		if (MediationMessages.isSettingsValid(CAS.settings))
			requestAd()
	}

	/**
	 * Proceeds when the earlier request was pending for initialization or when the settings are
	 * now valid.
	 */
	open fun retryAfterBusy(lastRequest: AdRequestManager) {
		if (lastRequest.state != 5
			&& !MediationMessages.isSettingsValid(CAS.settings)
		) return
		requestAd()
	}

	/**
	 * The waterfall goes first when it can start; otherwise bidding starts with the top waterfall
	 * price as its floor, or 0.0 when there is none.
	 */
	fun chooseLoadStrategy() {
		val waterfallNext = waterfall.canStart()
		if (waterfallNext) state = 1
		if (waterfallNext) waterfall.startLoading()
		else {
			state = 2
			val topCPM = waterfall.getTopAgent()?.cpm ?: 0.0
			biddingManager.startBidRequest(topCPM)
		}
	}

	fun logWarning(message: String) {
		Log.w("CAS", "$adTypeName $message")
	}

	private fun notifyAdLoaded() {
		// Sends onAdLoaded at most once until endLoadState resets loadState.
		if (loadState == 1) return
		loadState = 1
		val event = ownerRef.get()?.onAdLoadEvent ?: return
		var node = event.root
		while (node != null) {
			val next = node.next
			try {
				(node.value as AdLoadCallback).onAdLoaded(adType)
			} catch (e: Throwable) {
				Log.e("CAS", "Catched SafeEvent", e)
			}
			node = next
		}
	}

	@WorkerThread
	fun selectWinner(errorCode: Int) {
		val unit = biddingManager.getCachedUnit()
		val topAgent = waterfall.getTopAgent()
		if (unit != null) {
			val bidCpm = unit.cpm
			if (topAgent == null) {
				state = 4
				logDebug("Bidding wins with price %.4f".format(bidCpm))
				biddingManager.sendWinNotice(unit, waterfall.getWinPrice(bidCpm))
				return
			}
			val waterfallCpm = topAgent.cpm
			if (bidCpm > 0.0 && waterfallCpm < bidCpm) {
				state = 4
				logDebug("Bidding wins with price %.4f, Waterfall %.4f".format(bidCpm, waterfallCpm))
				biddingManager.sendWinNotice(unit, waterfallCpm + (bidCpm - waterfallCpm) * 0.1)
				return
			}
		}
		state = 0
		if (topAgent != null) {
			val waterfallCpm = topAgent.cpm
			if (unit != null) {
				logDebug("Waterfall wins with price %.4f, Bidding %.4f".format(waterfallCpm, unit.cpm))
			} else {
				logDebug("Waterfall wins with price %.4f".format(waterfallCpm))
			}
			biddingManager.sendLossNotices(waterfallCpm)
			onRequestSuccess()
			return
		}
		logDebug("Bidding and Waterfall No Fill")
		notifyLoadFailed(errorCode)
	}

	/**
	 * A last-page ad turns the failure into a loaded event. A failure is sent only from loadState
	 * 0, and a retry is scheduled only when idle with valid settings.
	 */
	open fun notifyLoadFailed(code: Int) {
		val manager = ownerRef.get() ?: return
		val lastPageAd = manager.lastPageAdContent
		if (lastPageAd != null) {
			notifyAdLoaded()
		} else if (loadState == 0) {
			loadState = 2
			val message = MediationMessages.getMessage(code)
			var node = manager.onAdLoadEvent.root
			while (node != null) {
				val next = node.next
				try {
					(node.value as AdLoadCallback).onAdFailedToLoad(adType, message)
				} catch (e: Throwable) {
					Log.e("CAS", "Catched SafeEvent", e)
				}
				node = next
			}
		}
		if (state != 0) return
		if (!MediationMessages.isSettingsValid(CAS.settings)) return
		val loader = WeakReference(this)
		pendingJob?.cancel()
		pendingJob = CASHandler.post(MediationMessages.getRetryDelay()) {
			val requestManager = loader.get()
			// The job holds a weak reference and checks for the idle state again, since the
			// manager may have moved on by then.
			if (requestManager != null && requestManager.state == 0)
				requestManager.requestAd()
		}
	}

	/**
	 * The bid unit is taken only if its price is strictly higher, so equal prices go to the
	 * waterfall; a unit without an agent falls back to the waterfall agent too.
	 */
	fun takeBestAgent(removeFromWaterfall: Boolean): MediationAgent? {
		val waterfallAgent = waterfall.getTopAgent()
		val readyUnit = biddingManager.getReadyUnit()
		if (readyUnit != null
			&& (waterfallAgent == null || waterfallAgent.cpm < readyUnit.cpm)
		) {
			val bidAgent = readyUnit.agent
			if (bidAgent != null) {
				biddingManager.resetUnit(readyUnit)
				return bidAgent
			}
		}
		if (waterfallAgent != null) {
			if (removeFromWaterfall) waterfall.removeAgent(waterfallAgent)
			return waterfallAgent
		}
		return null
	}

	/**
	 * Returns false if the owner is gone or disabled. A loadState of 3 with checkPostpone requires
	 * valid settings now. An empty Rewarded manager may count as ready if the interstitial manager
	 * can load, and the cooldown check is last.
	 */
	fun canLoadAd(checkPostpone: Boolean, checkCooldown: Boolean): Boolean {
		val manager = ownerRef.get()?.takeIf { it.isEnabled(adType) }
			?: return false
		if (checkPostpone && loadState == 3) {
			if (!MediationMessages.isSettingsValid(CAS.settings))
				return false
		}
		if (manager.lastPageAdContent == null && waterfall.getTopAgent() == null
			&& biddingManager.getReadyUnit() == null
		) {
			if (adType == AdType.Rewarded && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower) {
				val interstitialManager = manager
					.getManager(AdType.Interstitial)
					?.takeIf { it.canLoadAd(true, false) }
				return interstitialManager != null
			}
			return false
		}
		return !checkCooldown || !isInterstitialCooldown()
	}

	@WorkerThread
	fun showAd(activity: Activity?, callback: AdCallback?, checkInterval: Boolean) {
		activity?.let { contextRef = WeakReference(it) }
		val content = FullscreenContent(this, callback)
		val manager = ownerRef.get()?.takeIf {
			it.isEnabled(adType)
		} ?: return content.failWithCode(1002)

		if (checkInterval && isInterstitialCooldown())
			return content.failWithCode(2001)

		if (FullscreenContent.isShowing())
			return content.failWithCode(2002)
				.also { logShowSkipped("Displayed:" + FullscreenContent.getCurrentNetwork()) }

		if (AppState.isPaused)
			return content.failWithCode(2003)
				.also { logShowSkipped("AppPaused") }

		val bestAgent = takeBestAgent(false)
		if (bestAgent != null)
			return content.show(bestAgent)

		if (adType == AdType.Rewarded && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower) {
			if (manager.isEnabled(AdType.Interstitial)) {
				val iManager = manager.getManager(AdType.Interstitial)
				if (iManager != null) {
					// The interstitial fallback skips the cooldown check by passing false.
					return iManager.showAd(activity, callback, false)
				}
			}
		}

		val lastPageAd = manager.lastPageAdContent
		when {
			lastPageAd == null -> {
				logDebug("Show Failed. No Fill")
				content.failWithCode(3)
				FullscreenContent.runPendingActions()
				logShowSkipped(if (CASHandler.isNetworkConnected) "NoFill$state" else "NoNet")
			}
			else -> content.show(LastPageAd(lastPageAd, waterfall))
		}
	}

	private fun logShowSkipped(reason: String) {
		val manager = ownerRef.get() ?: return
		// Bit 2 of collectLvl enables analytics for skipped shows.
		if ((manager.settings.collectLvl and 2) == 2) {
			CASAnalytics.logError(adType.name, "ShowSkipped", reason)
		}
	}

	private fun ArrayList<BiddingUnit>.containsNetwork(network: String): Boolean {
		for (unit in this) {
			if (unit.network == network) return true
		}
		// A MAX unit also counts as AppLovin, so AppLovin is not added beside it.
		if (network == "AppLovin") return containsNetwork("MAX")
		return false
	}

	fun logDebug(message: String) {
		if (!MediationSettings.isLogEnabled) return
		Log.d("CAS", "$adTypeName $message")
	}

}
