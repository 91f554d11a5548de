/*
 * The base class for one network ad, sharing MediationUnit's status. loadAd marks the request as
 * started and calls requestAd. Load results are posted to the worker thread, where they update the
 * status and reach loadListener, which is a Waterfall or a BiddingUnit. Show events go straight to
 * contentListener on the calling thread. bind gives the agent its network, identifier, price and
 * logger, and the logger also supplies the context.
 */
package com.cleversolutions.ads.mediation;

import android.content.Context;

import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.content.ContentAd;
import com.cleversolutions.internal.mediation.MediationLogSink;
import com.cleversolutions.internal.mediation.MediationLogger;

/**
 * One ad of a network. The network loads it in requestAd and answers with onAdLoaded or
 * onAdFailedToLoad; it shows it in tryShowAd and reports with onAdShown, onAdClicked,
 * onAdCompleted, onAdClosed or onAdFailedToShow.
 */
public abstract class MediationAgent extends MediationUnit {
    public MediationLogSink loadListener;
    public ContentAd contentListener;
    private MediationLogger manager;
    /**
     * Empty until bind.
     */
    private String identifier = "";
    private double cpm;
    /** 2: the price is undisclosed. */
    protected int priceAccuracy;
    private String message;

    /**
     * Ties the agent to its waterfall line or its bid.
     */
    public void bind(String network, String identifier, double cpm, MediationLogger manager) {
        this.network = network;
        this.identifier = identifier;
        this.cpm = cpm;
        this.manager = manager;
    }

    protected abstract void requestAd();

    /** The network holds an ad. */
    public abstract boolean isAdCached();

    public abstract void tryShowAd();

    protected void disposeAd() {
    }

    public boolean isShowWithoutNetwork() {
        return false;
    }

    public void loadAd() {
        beginRequest();
        try {
            requestAd();
        } catch (Throwable e) {
            // A request that throws counts as a load failure, so the listener moves on instead of
            // waiting for the timeout.
            onAdFailedToLoad(e.toString());
        }
    }

    public boolean isAdReady() {
        // Ready needs both a finished load (status 0) and the network still holding the ad.
        return status == 0 && isAdCached();
    }

    public void safeDisposeAd() {
        try {
            disposeAd();
        } catch (Throwable e) {
            // Disposal errors are only logged and never thrown on.
            warning("Dispose failed: " + e);
        }
    }

    public void onAdLoaded() {
        CASHandler.INSTANCE.post(() -> {
            // Status is set on the worker thread, the same thread where the waterfall reads it.
            status = 0;
            // Read once, so the listener checked for null is the same one that gets called.
            MediationLogSink listener = loadListener;
            if (listener != null) listener.onLoaded(this);
        });
    }

    public void onAdFailedToLoad(String error) {
        CASHandler.INSTANCE.post(() -> {
            setMessage(error);
            // A zero delay leaves the next request allowed at once, with status 3.
            onRequestFailed(0, 3);
            MediationLogSink listener = loadListener;
            if (listener != null) listener.onFailedToLoad(this);
        });
    }

    public void onAdShown() {
        ContentAd listener = contentListener;
        if (listener != null) listener.notifyShown(this);
    }

    public void onAdClicked() {
        ContentAd listener = contentListener;
        if (listener != null) listener.notifyClick(this);
    }

    public void onAdCompleted() {
        ContentAd listener = contentListener;
        if (listener != null) listener.onCompleted(this);
    }

    public void onAdClosed() {
        ContentAd listener = contentListener;
        if (listener != null) listener.onClosed(this);
    }

    public void onAdFailedToShow(String error) {
        ContentAd listener = contentListener;
        if (listener != null) listener.onShowFailed(this, error, 60000);
    }

    public void log(String message) {
        // Lines are prefixed with the network and logged as verbose. Before bind, with no logger,
        // they are dropped.
        if (manager != null) manager.logMessage("[" + network + "] " + message, true);
    }

    public void warning(String message) {
        if (manager != null) manager.logWarning("[" + network + "] " + message);
    }

    protected Context getContext() {
        // Null before bind.
        return manager == null ? null : manager.getContext();
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public double getCpm() {
        return cpm;
    }

    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
