/*
 * Holds the shared request status machine. beginRequest sets status 2 and stamps requestTime.
 * onRequestFailed sets a result and holds back the next request, and onRequestTimeout sets status
 * 4.
 */
package com.cleversolutions.ads.mediation;

import com.cleversolutions.ads.AdStatusHandler;

/**
 * What agents and bidding units share: the network and the request status.
 */
public abstract class MediationUnit implements AdStatusHandler {
    protected String network = "";
    /**
     * Starts idle, at 1.
     */
    protected int status = 1;
    protected long requestTime;
    private long nextRequestTime;

    @Override
    public String getNetwork() {
        return network;
    }

    @Override
    public int getCurrStatus() {
        return status;
    }

    public void beginRequest() {
        status = 2;
        requestTime = System.currentTimeMillis();
    }

    /**
     * Sets the status and holds the next request back for delayMillis.
     */
    public void onRequestFailed(long delayMillis, int status) {
        this.status = status;
        nextRequestTime = System.currentTimeMillis() + delayMillis;
    }

    public void onRequestTimeout() {
        status = 4;
    }

    public boolean isRequestAllowed() {
        // With no failure yet, nextRequestTime is 0, so requests are allowed. A failure at 5000 ms
        // with a 10000 ms delay blocks requests until 15000 ms.
        return System.currentTimeMillis() >= nextRequestTime;
    }
}
