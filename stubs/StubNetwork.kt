// Stand-in for the ad networks (their SDKs and servers), which can't be had here: not a real
// network. Compiled for the tests and the example only, never into the library.
package stubs

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.bidding.CrossMediationUnit
import com.cleversolutions.internal.mediation.NetworkProvider
import org.json.JSONObject

/**
 * A network registered under any name. The provider's settings decide: "fill" (false: no ad),
 * "show" (false: the ad fails to show), "bid" (a bid price: the network bids), "answer" (false:
 * the bid never answers) and "cross" (a cross mediation unit to that network).
 */
class StubAdapter(net: String) : MediationAdapter(net) {
    override fun initMain() = onInitialized(null)

    override fun initAgent(type: AdType, provider: NetworkProvider): MediationAgent =
        StubAgent(provider.settings)

    override fun initBidding(flag: Int, provider: NetworkProvider, size: AdSize?): BiddingUnit? {
        val settings = provider.settings
        if (settings.has("cross")) return StubCrossUnit(net, settings.getString("cross"), settings)
        if (!settings.has("bid")) return super.initBidding(flag, provider, size)
        return StubBidUnit(net, settings)
    }
}

/** Loads and shows by calling the library's listeners; the caller plays the user through it. */
class StubAgent(private val settings: JSONObject) : MediationAgent() {
    private var loaded = false

    override fun requestAd() {
        loaded = settings.optBoolean("fill", true)
        if (loaded) onAdLoaded() else onAdFailedToLoad("No Fill")
    }

    override fun isAdCached() = loaded

    override fun tryShowAd() {
        if (!settings.optBoolean("show", true)) return onAdFailedToShow("Show failed")
        loaded = false
        shown = this
        onAdShown()
    }

    companion object {
        /** The agent on screen, for the caller to click, complete and close. */
        var shown: StubAgent? = null
    }
}

class StubBidUnit(network: String, private val settings: JSONObject) : BiddingUnit(network) {
    val floors = ArrayList<String>()
    var winNotice: Double? = null
    val lossNotices = ArrayList<Pair<Int, Double>>()
    var connectedData: Any? = null

    override fun bid(context: Context?, childDirected: Int, settings: CASSettings, floor: String) {
        floors += floor
        val price = this.settings.getDouble("bid")
        if (!this.settings.optBoolean("answer", true)) return
        if (price < floor.toDouble()) onBidFailed(BiddingError(204, "No bid", null))
        else onBidSuccess(BidResponse(price, null, true))
    }

    override fun initAgent(): MediationAgent = StubAgent(settings)

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        winNotice = price
        listener.onBidResponse(JSONObject().put("price", price))
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        lossNotices += reason to price
    }

    override fun onConnectingMediation(data: Any?) {
        connectedData = data
    }
}

internal class StubCrossUnit(network: String, crossNetwork: String, data: Any?) :
    CrossMediationUnit(network, crossNetwork, data) {
    override fun bid(context: Context?, childDirected: Int, settings: CASSettings, floor: String) =
        onBidFailed(BiddingError(204, "Cross mediation only", null))

    override fun initAgent(): MediationAgent = throw UnsupportedOperationException()

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {}

    override fun sendLossNotice(reason: Int, price: Double) {}
}
