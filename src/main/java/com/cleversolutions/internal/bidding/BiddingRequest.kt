/*
 * Walks the manager's bidding units in order and starts at most one bid at a time, keeping its
 * place in unitIndex between runs. run stops whenever it must wait: for a network to initialize,
 * for a bid, or for the handler thread. It is resumed by posting itself again from
 * onMediationInitialized, submitBid or onBidReceived. Each cached or submitted bid can raise
 * floorPrice, and later units whose last price cannot reach the floor are skipped. Once every unit
 * is used up, the manager gets onBidRequestDone; if the manager has been collected, run just
 * stops.
 */
package com.cleversolutions.internal.bidding

import androidx.annotation.WorkerThread
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AppEnvironment
import com.cleversolutions.internal.mediation.AgentLoadTimer
import com.cleversolutions.internal.mediation.MediationSettings
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Being a Runnable lets the request post itself to CASHandler, and being a MediationInitListener
 * lets a network's initialization resume the walk.
 */
internal class BiddingRequest(
    manager: BiddingManager,
    floor: Double
) : Runnable, MediationInitListener {

    private val managerRef = WeakReference(manager)
    private var floorPrice = floor
    /**
     * The floor is sent to networks as text, cut down to two decimals: 1.239 becomes "1.23" and
     * 0.1 becomes "0.10".
     */
    private var floorString = BigDecimal(floor.toString())
        .setScale(2, RoundingMode.DOWN)
        .toPlainString()
    /**
     * One timer serves the unit currently bidding; submitBid and onBidReceived resume the walk
     * only when tryComplete accepts that unit.
     */
    private val bidTimer = AgentLoadTimer()
    /**
     * This cursor persists across runs, so each resumed run goes on from the next unit rather than
     * starting over.
     */
    private var unitIndex = 0

    private var hasBid = false

    @WorkerThread
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        CASHandler.post(this)
    }

    @WorkerThread
    override fun run() {
        val manager = managerRef.get() ?: return
        while (unitIndex < manager.biddingUnits.size) {
            // Stops the timer left from the previous unit before the next one is examined.
            bidTimer.cancel()
            // Continue only on the handler thread, else the request is posted to it
            if (!CASHandler.validateOrPost(this)) {
                manager.logMessage("Request was postponed.", true)
                return
            }
            // Any exception in current iteration must be ignored
            var unit: BiddingUnit? = null
            try {
                unit = manager.biddingUnits[unitIndex]
                // A unit with currStatus 2 ends this run without advancing the cursor and without
                // calling onBidRequestDone.
                if (unit.currStatus == 2) return
                // The cursor advances before the checks below, so every continue moves on to the
                // next unit.
                unitIndex++

                if (!unit.isRequestAllowed()) { // Already requested not enough time ago
                    manager.logBidding("The delay before request has not yet passed.",
                        unit.network, true)
                    continue
                }

                if (unit.isAdCached()) {
                    manager.logBidding("Bid already filled", unit.network, true)
                    updateFloor(unit.cpm)
                    hasBid = true
                    continue
                }
                // Skip units whose last price plus 20% stays below the floor
                if (unitIndex > 1 && unit.lastPrice > 0.0
                    && unit.lastPrice * 1.2 < floorPrice
                ) {
                    manager.logBidding("Skipped with floor: $floorPrice",
                        unit.network, true)
                    continue
                }

                val wrapper = MediationSettings.findAdapter(unit.network) ?: continue
                when (wrapper.state) {
                    1, 2 -> { // Subscribe and wait
                        // Undoing the increment makes the same unit be retried when
                        // onMediationInitialized posts this request again.
                        unitIndex--
                        wrapper.subscribeOnInit(this)
                        wrapper.initialize()
                        return // Initialize mediation and wait
                    }
                    0 -> { } // Continue requesting
                    else -> {
                        manager.logBidding("Skipped. Not initialized: ${
                            wrapper.errorMessage}", unit.network, true)
                        continue
                    }
                }

                manager.logBidding("Begin request", unit.network, true)
                unit.setManager(managerRef)
                // The timer is started before the bid so that a late or missing response can still
                // be completed; the return then waits for a callback.
                bidTimer.start(unit, 10)
                manager.loadUnit(unit)
                unit.bid(AppEnvironment.context,
                    if (MediationSettings.isChildDirected() == true) 1 else 0,
                    CAS.settings, floorString)
                return
            } catch (tr: Throwable) {
                // A failure affects only the current iteration and the loop keeps going; if a unit
                // was already read, it is also marked failed.
                if (unit == null) manager.logWarning(tr.toString())
                else {
                    manager.logNetworkWarning(tr.toString(), unit.network)
                    unit.onRequestFailed(360000, 3)
                }
            }
        }
        // Reached only when the cursor has passed every unit.
        manager.onBidRequestDone(this)
    }

    fun getHasBid() = hasBid

    fun getFloorPrice() = floorPrice

    private fun updateFloor(value: Double) {
        // The floor only ever rises: with a floor of 1.0, a cpm of 0.8 leaves it at 1.0.
        if (floorPrice < value) {
            floorPrice = value
            floorString = BigDecimal(value.toString())
                .setScale(2, RoundingMode.DOWN)
                .toPlainString()
        }
    }

    @WorkerThread
    fun submitBid(unit: BiddingUnit): Boolean {
        // The bid counts and may raise the floor even when the timer no longer accepts this unit;
        // the return value tells whether this bid resumed the walk.
        hasBid = true
        updateFloor(unit.cpm)

        if (bidTimer.tryComplete(unit)) {
            bidTimer.cancel()
            CASHandler.post(this)
            return true
        }
        return false
    }

    @WorkerThread
    fun onBidReceived(unit: BiddingUnit) {
        if (bidTimer.tryComplete(unit)) {
            bidTimer.cancel()
            CASHandler.post(this)
        }
    }
}
