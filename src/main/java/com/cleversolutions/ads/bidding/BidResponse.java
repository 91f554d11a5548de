/*
 * An immutable bid that a bidding unit stores in onBidSuccess. Its price becomes the unit's cpm
 * and lastPrice. A null demand source makes the unit report its own network instead.
 */
package com.cleversolutions.ads.bidding;

/**
 * A network's bid: its price, the demand behind it, and whether the network waits for the win or
 * loss notice.
 */
public class BidResponse {
    private final double price;
    private final String demandSource;
    private final boolean waitWinLoseNotice;

    public BidResponse(double price, String demandSource, boolean waitWinLoseNotice) {
        this.price = price;
        this.demandSource = demandSource;
        this.waitWinLoseNotice = waitWinLoseNotice;
    }

    public double getPrice() {
        return price;
    }

    public String getDemandSource() {
        return demandSource;
    }

    public boolean getWaitWinLoseNotice() {
        return waitWinLoseNotice;
    }
}
