/*
 * The base class for one network's bid line, sharing MediationUnit's status with the agents. bid()
 * starts the network's request, and its answer arrives in onBidSuccess or onBidFailed. These store
 * or drop the bid, time the response from requestTime, and post the outcome to the worker thread
 * for the manager that setManager gave. The manager is held weakly. initAgent(agent, logger) binds
 * an agent at the bid's price and makes this unit its load listener, so the agent's load result
 * comes back through onLoaded and onFailedToLoad.
 */
package com.cleversolutions.ads.bidding;

import android.content.Context;

import com.cleversolutions.ads.android.CASSettings;
import com.cleversolutions.ads.mediation.MediationAgent;
import com.cleversolutions.ads.mediation.MediationUnit;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.bidding.BiddingManager;
import com.cleversolutions.internal.mediation.MediationLogSink;
import com.cleversolutions.internal.mediation.MediationLogger;

import java.lang.ref.WeakReference;

/**
 * A network's bidding line. The network answers bid() with onBidSuccess or onBidFailed, which
 * reach the manager that setManager gave.
 */
public abstract class BiddingUnit extends MediationUnit implements MediationLogSink {
    /**
     * Starts empty, so answers that arrive before setManager reach no one.
     */
    private WeakReference<BiddingManager> manager = new WeakReference<>(null);
    private MediationAgent agent;
    private BidResponse bid;
    private double lastPrice;
    private long lastResponseTime;
    protected boolean callBidFromIOThread;

    protected BiddingUnit(String network) {
        this.network = network;
    }

    public abstract void bid(Context context, int childDirected, CASSettings settings, String floor);

    /** An agent for the bid's ad. */
    public abstract MediationAgent initAgent();

    public abstract void sendWinNotice(double price, BiddingResponseListener listener);

    public abstract void sendLossNotice(int reason, double price);

    /** Takes the data of a cross mediation unit that connects to this network. */
    public void onConnectingMediation(Object data) {
    }

    public void initAgent(MediationAgent agent, MediationLogger manager) {
        // The network also serves as the identifier, and the agent's price is the current bid's
        // price, or 0.0 when there is no bid.
        agent.bind(network, network, getCpm(), manager);
        agent.loadListener = this;
        this.agent = agent;
    }

    public void setManager(WeakReference<BiddingManager> manager) {
        this.manager = manager;
    }

    public void onBidSuccess(BidResponse bid) {
        this.bid = bid;
        lastPrice = bid.getPrice();
        // Status 0 together with a non-null bid makes isAdCached true.
        status = 0;
        answer(null);
    }

    public void onBidFailed(BiddingError error) {
        bid = null;
        // Only a request still in progress (status 2) is marked failed. After a timeout the status
        // stays 4.
        if (status == 2) onRequestFailed(0, 3);
        answer(error);
    }

    private void answer(BiddingError error) {
        // Time since beginRequest. For example, a request at 1000 ms that is answered at 1350 ms
        // gives 350.
        lastResponseTime = System.currentTimeMillis() - requestTime;
        // Posted, so the manager always hears bid outcomes on the worker thread, whatever thread
        // the network answered on.
        CASHandler.INSTANCE.post(() -> {
            BiddingManager target = manager.get();
            // If the manager has been collected, the answer is dropped.
            if (target == null) return;
            if (error == null) target.onBidSuccess(this);
            else target.onBidFailed(this, error);
        });
    }

    /** An agent that loads after its timeout makes the bid ready again. */
    @Override
    public void onLoaded(MediationAgent agent) {
        status = 0;
    }

    @Override
    public void onFailedToLoad(MediationAgent agent) {
        // A failed agent load discards the bid, so isAdCached turns false and getCpm falls to 0.0.
        resetBid();
    }

    /** Holds an unused bid. */
    public boolean isAdCached() {
        return bid != null && status == 0;
    }

    public void resetBid() {
        bid = null;
    }

    @Override
    public double getCpm() {
        // Once a bid is reset or has failed, the price reads 0.0.
        return bid == null ? 0.0 : bid.getPrice();
    }

    public double getLastPrice() {
        // Survives resetBid and onBidFailed, so the last received price stays known after the bid
        // is gone.
        return lastPrice;
    }

    public long getLastResponseTime() {
        return lastResponseTime;
    }

    public String getDemandSource() {
        // Falls back to the network when there is no bid or when the bid names no demand source.
        return bid == null || bid.getDemandSource() == null ? network : bid.getDemandSource();
    }

    public BidResponse getBid() {
        return bid;
    }

    public boolean getCallBidFromIOThread() {
        return callBidFromIOThread;
    }

    public MediationAgent getAgent() {
        return agent;
    }

    public void setAgent(MediationAgent agent) {
        this.agent = agent;
    }
}
