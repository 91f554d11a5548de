/*
 * Wraps one network's initialization as a small state machine. initialize runs initMain only from
 * state 1 and moves the state to 2. initMain must end with onInitialized, which sets state 0 or 3,
 * stores the error and notifies each waiting listener once. Subclasses create agents, and bidding
 * networks also override initBidding.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.mediation.NetworkProvider

/**
 * A network. state: 0 ready, 1 not initialized, 2 initializing, 5 not usable here, other values
 * failed with errorMessage.
 */
abstract class MediationAdapter(val net: String) {
    var state = 1
        protected set
    var errorMessage: String? = null
        private set
    private val initListeners = ArrayList<MediationInitListener>()

    /** May set state 5 when the network can't be used here. */
    open fun validateBeforeInit() {}

    /** The network's initialization: it answers with onInitialized. */
    protected abstract fun initMain()

    fun initialize() {
        // Calls made while initializing, or after a result, do nothing.
        if (state != 1) return
        state = 2
        initMain()
    }

    fun onInitialized(error: String?) {
        state = if (error == null) 0 else 3
        errorMessage = error
        // The copy lets a listener subscribe again from inside its callback without changing the
        // list being walked.
        val listeners = ArrayList(initListeners)
        initListeners.clear()
        listeners.forEach { it.onMediationInitialized(this) }
    }

    /** The listener hears onMediationInitialized once. */
    fun subscribeOnInit(listener: MediationInitListener) {
        initListeners.add(listener)
    }

    /** A bidding network returns its unit for the ad types in flag. */
    open fun initBidding(flag: Int, provider: NetworkProvider, size: AdSize?): BiddingUnit? =
        throw NotImplementedError()

    abstract fun initAgent(type: AdType, provider: NetworkProvider): MediationAgent
}
