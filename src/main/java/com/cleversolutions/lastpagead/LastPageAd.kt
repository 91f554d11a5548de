/*
 * An agent that shows the app's own content without any network load. It binds to the waterfall as
 * its logger, so its context is the host's context, and it starts ready. tryShowAd builds a dialog
 * on the main thread. Open reports a click and opens the link, and dismissing the dialog reports
 * the close.
 */
package com.cleversolutions.lastpagead

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.Waterfall

/** The app's own ad, always ready, shown in a dialog over the activity that asked for it. */
internal class LastPageAd(
    private val content: LastPageAdContent,
    waterfall: Waterfall
) : MediationAgent() {
    init {
        bind("LastPageAd", "LastPageAd", 0.0, waterfall)
        status = 0
    }

    override fun requestAd() {}

    override fun isAdCached() = true

    override fun tryShowAd() {
        // Without an Activity context, the show fails at once on the calling thread.
        val activity = context as? Activity ?: return onAdFailedToShow("No activity")
        CASHandler.main {
            try {
                AlertDialog.Builder(activity)
                    .setMessage(content.text)
                    .setPositiveButton("Open") { _, _ ->
                        onAdClicked()
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationUrl)))
                    }
                    .setOnDismissListener { onAdClosed() }
                    .show()
                // Shown is reported after show() returns. A throw while building the dialog
                // reports a show failure instead.
                onAdShown()
            } catch (e: Throwable) {
                onAdFailedToShow(e.toString())
            }
        }
    }
}
