/*
 * Receives a win notice's JSON answer, or the error if the notice fails.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

interface BiddingResponseListener {
    fun onBidResponse(response: JSONObject)

    fun onBidRequestFailed(error: BiddingError)
}
