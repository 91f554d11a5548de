/*
 * Runs one bidding round for an ad type over a list of bidding units and reports each unit's
 * progress to a host request manager that is held only weakly. startBidRequest posts a single
 * BiddingRequest task, and bid callbacks feed their units back into that task. When the task
 * finishes, the units are re-sorted and the host is notified. After a win notice, the winner's ad
 * content is loaded through its mediation agent, and the load callbacks send loss notices to the
 * others or fall back to the completion path. The unit list is filtered at construction and kept
 * in this class's own sort order.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AdRequestManager
import com.cleversolutions.internal.mediation.AgentLoadTimer
import com.cleversolutions.internal.mediation.MediationLogSink
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.MediationSettings
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * The class serves as its own Comparator for sorting, as the predicate for removeAll through
 * invoke, and as the load listener it assigns to agents.
 */
internal class BiddingManager(
    val adType: AdType,
    val biddingUnits: MutableList<BiddingUnit>
) : Comparator<BiddingUnit>, MediationLogger, MediationLogSink, (BiddingUnit) -> Boolean {

    /**
     * Every callback that needs the host returns early once the referent is cleared, and the
     * context is read through the host.
     */
    var hostRef = WeakReference<AdRequestManager?>(null)

    override val context: Context?
        get() = hostRef.get()?.contextRef?.get()

    private val loadTimer = AgentLoadTimer()
    private var currentTask: BiddingRequest? = null
    val startPrice: Double

    init {
        // currentTask is still null while init runs, so startPrice is 0.0 here.
        startPrice = currentTask?.getFloorPrice() ?: 0.0
        // Drops cross mediation units, connecting them to their target network
        biddingUnits.removeAll(this)
        // After sorting, units that are ready come first, followed by the rest in descending
        // lastPrice.
        biddingUnits.sortWith(this)
    }

    @WorkerThread
    override fun onFailedToLoad(agent: MediationAgent) {
        loadTimer.cancel()
        agent.loadListener = null

        val host = hostRef.get() ?: return

        val unit = findUnitByAgent(agent)
        if (unit != null) {
            // An agent with status 4 keeps the unit as its listener and is reported as a timeout.
            // Any other status marks the unit failed with 360000 and code 3.
            if (agent.getCurrStatus() == 4) {
                agent.loadListener = unit
                unit.onRequestTimeout()
            } else {
                unit.onRequestFailed(360000L, 3)
            }
            host.notifyStatusChanged(unit)
        }

        // The list is re-sorted so the failed unit leaves the ready group before the host is told
        // the round completed.
        biddingUnits.sortWith(this)
        host.onBiddingCompleted()
    }

    @WorkerThread
    override fun onLoaded(agent: MediationAgent) {
        loadTimer.cancel()
        agent.loadListener = null

        val host = hostRef.get() ?: return

        val unit = findUnitByAgent(agent)
        if (unit != null) {
            // Every other unit with a cached ad gets a loss notice, using the loaded unit's cpm as
            // the clearing price and reason 102.
            sendLossNoticesExcept(unit, unit.getCpm(), 102)
        }

        host.onBiddingLoaded()
    }

    // Handle cross mediation
    override fun invoke(unit: BiddingUnit): Boolean {
        if (unit is CrossMediationUnit) {
            if (unit.getCrossNetwork() == "max") {
                for (maxUnit in biddingUnits) {
                    if (maxUnit.getNetwork() == "MAX") {
                        logBidding(
                            "Cross mediation enabled by: MAX",
                            unit.getNetwork(), false
                        )
                        maxUnit.onConnectingMediation(unit.getData())
                        return true
                    }
                }
            }
            logNetworkWarning(
                "Cross mediation enable failed to: ${unit.getCrossNetwork()}",
                unit.getNetwork()
            )
            return true
        }
        return false
    }

    @WorkerThread
    fun onBidSuccess(unit: BiddingUnit) {
        // reportBidStatus only writes a log line.
        if (unit.getCallBidFromIOThread()) {
            reportBidStatus(2, unit.getNetwork())
        }

        // loadUnit only forwards the unit to the host's notifyStatusChanged. It does not load any
        // content.
        loadUnit(unit)

        if (MediationSettings.isLogEnabled) {
            var msg = "Bid success: ${unit.getCpm()} [${unit.getLastResponseTime()} millis]"
            if (unit.getDemandSource() != unit.getNetwork()) {
                msg += " from ${unit.getDemandSource()}"
            }
            logBidding(msg, unit.getNetwork(), false)
        }

        // When no request task is active, the bid is not submitted anywhere.
        currentTask?.submitBid(unit)
    }

    @WorkerThread
    fun onBidFailed(unit: BiddingUnit, error: BiddingError) {
        if (MediationSettings.isLogEnabled) {
            logBidding(
                "Bid failed: " + error.getMessage() +
                        " Code:" + error.getCode() +
                        " [" + unit.getLastResponseTime() + " millis]",
                unit.getNetwork(), true
            )
            val json = error.getResponse()
            if (json != null && json.length() != 0) {
                logBidding(json.toString(), unit.getNetwork(), true)
            }
        }
        if (unit.getCallBidFromIOThread()) {
            // Only code 204 is reported as status 1. Other error codes report nothing.
            if (error.getCode() == 204) {
                reportBidStatus(1, unit.getNetwork())
            }
        }

        loadUnit(unit)

        currentTask?.onBidReceived(unit)
    }

    @WorkerThread
    private fun loadAdContent(unit: BiddingUnit) {
        val host = hostRef.get()
        if (host == null) {
            logWarning("Load ad content called but manager detached")
            return
        }
        try {
            // An existing agent is reused, otherwise a new one is created. Setting the listener
            // before the cache check routes both outcomes to onLoaded or onFailedToLoad.
            val agent = unit.getAgent() ?: unit.initAgent()
            unit.initAgent(agent, this)
            agent.loadListener = this
            if (agent.isAdCached()) {
                logBidding("Ad content already loaded", unit.getNetwork(), true)
                // An already cached ad calls onLoaded synchronously, and no timer is started.
                onLoaded(agent)
            } else {
                logBidding("Begin load Ad content", unit.getNetwork(), true)
                loadTimer.start(agent, 5)
            }
        } catch (tr: Throwable) {
            logNetworkWarning("Load content failed: " + tr, unit.getNetwork())
            loadTimer.cancel()
            unit.onRequestFailed(360000L, 3)
            biddingUnits.sortWith(this)
            host.notifyStatusChanged(unit)
            host.onBiddingCompleted()
        }
    }

    /**
     * Returns the first cached unit in the current list order, so after a sort this is the best
     * ready unit.
     */
    fun getCachedUnit(): BiddingUnit? {
        biddingUnits.forEach {
            if (it.isAdCached()) {
                return it
            }
        }
        return null
    }

    /**
     * Both the unit and its agent must report cached. While offline, agents that disallow showing
     * without network are skipped, and return@forEach moves on to the next unit.
     */
    fun getReadyUnit(): BiddingUnit? {
        val isNetworkConnected = CASHandler.isNetworkConnected
        biddingUnits.forEach {
            if (it.isAdCached()) {
                val agent = it.getAgent()
                if (agent != null && agent.isAdCached()) {
                    if (!isNetworkConnected) {
                        if (!agent.isShowWithoutNetwork()) {
                            agent.log("Ready but show are not allowed without network connection")
                            return@forEach
                        }
                    }
                    return it
                }
            }
        }
        return null
    }

    /**
     * Linear search that returns the first unit whose agent equals the given one.
     */
    fun findUnitByAgent(agent: MediationAgent): BiddingUnit? {
        biddingUnits.forEach {
            if (it.getAgent() == agent) return it
        }
        return null
    }

    fun resetUnit(unit: BiddingUnit) {
        // The existing agent is re-bound to this manager before the bid is reset and the agent is
        // detached.
        unit.getAgent()?.let { unit.initAgent(it, this) }
        unit.resetBid()
        unit.setAgent(null)
    }

    /**
     * Error-level deprecation makes any call fail to compile, and the body does nothing.
     */
    @Deprecated(level = DeprecationLevel.ERROR, message = "Migrate to changeBidStatus()")
    override fun changeBidStatus2(agent: MediationAgent) {
    }

    @WorkerThread
    fun startBidRequest(floorPrice: Double) {
        // Only one task runs at a time. A call made while a task is active is ignored with a
        // warning, and its floor price is discarded.
        if (currentTask == null) {
            logMessage("Start request with floor: $floorPrice")
            val task = BiddingRequest(this, floorPrice)
            currentTask = task
            CASHandler.post(task)
        } else {
            logWarning("Start new Bidding Requests but previously are not complete")
        }
    }

    @WorkerThread
    fun onBidRequestDone(task: BiddingRequest) {
        val host = hostRef.get() ?: return
        // Results from stale tasks are ignored. currentTask is cleared before onBiddingCompleted,
        // so a startBidRequest made from inside that callback is accepted.
        if (task == currentTask) {
            currentTask = null
            if (task.getHasBid()) {
                // Indexing 0 relies on the list being non-empty whenever the task reports a bid.
                biddingUnits.sortWith(this)
                host.notifyStatusChanged(biddingUnits[0])
            }
            host.onBiddingCompleted()
        } else {
            logWarning("Bidding request done Task mismatch")
        }
    }

    @WorkerThread
    fun sendWinNotice(winner: BiddingUnit, clearingPrice: Double) {
        // The clearing price rises to the highest other cpm that is strictly below the winner's.
        // For example, with a winner at 2.0, others at 2.5, 1.5 and 0.5, and a clearingPrice of 0,
        // the result is 1.5.
        var clearing = clearingPrice
        biddingUnits.forEach {
            if (it != winner) {
                if (clearing < it.getCpm() && it.getCpm() < winner.getCpm()) {
                    clearing = it.getCpm()
                }
            }
        }

        // When nothing raised it, 80 percent of the winner's cpm is used: a winner at 2.0 gives
        // 1.6.
        if (clearing < 0.0001) {
            clearing = winner.getCpm() * 0.8
        }

        logBidding("Send Win notice, clearing price: $clearing", winner.getNetwork(), true)
        if (winner.getCallBidFromIOThread()) {
            if (winner.getBid()?.getWaitWinLoseNotice() == true) {
                reportBidStatus(3, winner.getNetwork())
            }
        }

        // Ad content is loaded whether the win notice succeeds or fails.
        winner.sendWinNotice(clearing, object : BiddingResponseListener {
            override fun onBidResponse(response: JSONObject) {
                logBidding("Bidding Win notice complete ", winner.getNetwork(), true)
                loadAdContent(winner)
            }

            override fun onBidRequestFailed(error: BiddingError) {
                logNetworkWarning(
                    "Bidding Win notice failed: " + error.getMessage() +
                            " Code: " + error.getCode(), winner.getNetwork()
                )
                val json = error.getResponse()
                if (json != null) {
                    logBidding("Content: " + json, winner.getNetwork(), false)
                }
                loadAdContent(winner)
            }
        })
    }

    @WorkerThread
    fun sendLossNotices(clearingPrice: Double) {
        // Reason 103 goes to every unit with a cached ad.
        sendLossNoticesExcept(null, clearingPrice, 103)
    }

    @WorkerThread
    private fun sendLossNoticesExcept(
        ignore: BiddingUnit?, clearingPrice: Double, reason: Int
    ) {
        for (unit in biddingUnits) {
            try {
                // Only units with cached ads are notified. Each unit's failure is caught so that
                // the remaining units still get their notices.
                if (unit != ignore && unit.isAdCached()) {
                    logBidding("Send Loss notice, clearing price: $clearingPrice", unit.getNetwork(), true)
                    if (unit.getCallBidFromIOThread()) {
                        if (unit.getBid()?.getWaitWinLoseNotice() == true) {
                            reportBidStatus(4, unit.getNetwork())
                        }
                    }
                    unit.sendLossNotice(reason, clearingPrice)
                }
            } catch (e: Throwable) {
                logNetworkWarning("Send Loss notice failed: $e", unit.getNetwork())
            }
        }
    }

    // 1 no bid, 2 bid, 3 win notice, 4 loss notice
    private fun reportBidStatus(status: Int, network: String) {
        logBidding("Bid status: $status", network, true)
    }

    fun loadUnit(unit: BiddingUnit) {
        hostRef.get()?.notifyStatusChanged(unit)
    }

    /**
     * A unit is ready when its status is 0 and it has a cached ad. A ready unit priced 1.0 sorts
     * before an unready one priced 3.0. Between two units of the same readiness, the higher
     * lastPrice comes first.
     */
    override fun compare(u1: BiddingUnit, u2: BiddingUnit): Int {
        val u1Ready = u1.getCurrStatus() == 0 && u1.isAdCached()
        val u2Ready = u2.getCurrStatus() == 0 && u2.isAdCached()
        return if (u1Ready != u2Ready) if (u1Ready) -1 else 1 else u2.getLastPrice()
            .compareTo(u1.getLastPrice())
    }

    override fun logMessage(message: String, verbose: Boolean) {
        logBidding(message, null, verbose)
    }

    override fun logWarning(message: String) {
        Log.w("CAS", formatLog(message, null))
    }

    /**
     * With logging enabled, verbose messages go only to Log.v, while others go to Log.d and the
     * log writer. With logging disabled, non-verbose messages still reach the log writer and
     * verbose ones are dropped.
     */
    fun logBidding(message: String, network: String?, verbose: Boolean) {
        if (MediationSettings.isLogEnabled) {
            val logStr = formatLog(message, network)
            if (verbose) {
                Log.v("CAS", logStr)
            } else {
                Log.d("CAS", logStr)
                MediationSettings.logWriter?.write(logStr)
            }
        } else if (!verbose) {
            MediationSettings.logWriter?.write(formatLog(message, network))
        }
    }

    fun logNetworkWarning(message: String, network: String) {
        Log.w("CAS", formatLog(message, network))
    }

    private fun formatLog(message: String, network: String?): String {
        // Without a host the prefix reads "Detached", giving for example "Detached Bidding | [MAX]
        // Bid status: 2". A null or empty network omits the bracket.
        val parent = hostRef.get()?.adTypeName ?: "Detached"
        return if (network.isNullOrEmpty()) "$parent Bidding | $message"
        else "$parent Bidding | [$network] $message"
    }
}
