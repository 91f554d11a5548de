/*
 * An immutable error passed to onBidFailed and to BiddingResponseListener. AgentLoadTimer builds
 * one with code 408 and no response when a bid times out.
 */
package com.cleversolutions.ads.bidding;

import org.json.JSONObject;

/**
 * A failed bid or notice. Code 204 is no bid.
 */
public class BiddingError {
    private final int code;
    private final String message;
    /**
     * Null when there is no network answer, as on a timeout.
     */
    private final JSONObject response;

    public BiddingError(int code, String message, JSONObject response) {
        this.code = code;
        this.message = message;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getResponse() {
        return response;
    }
}
