/*
 * Checks the app's own ad content when no network fills. The load still succeeds, and the shown
 * dialog's positive button reports shown, clicked, complete and closed, then opens the content's
 * link.
 */
package com.cleversolutions

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.cleversolutions.lastpagead.LastPageAdContent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class LastPageAdTest : LibraryTest() {
    /**
     * Makes a new manager whose only line fills nothing, gives it the content and requests an
     * interstitial; events keeps growing across calls.
     */
    private fun startWithNoFill() {
        start(line("AdMob", 1.0, JSONObject().put("fill", false)))
        manager.lastPageAdContent = LastPageAdContent("Try our other game", "https://example.com/game")
        requestManager().requestAd()
        idle()
    }

    @Test
    fun appOwnAdShowsWhenNothingElseIs() {
        startWithNoFill()
        assertEquals(listOf("loaded Interstitial"), events)

        val calls = Calls()
        requestManager().showAd(activity, calls, true)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Try our other game", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The ad is reported with network LastPageAd and price 0.0.
        assertEquals(listOf("shown LastPageAd 0.0", "clicked", "complete", "closed"), calls.list)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/game", opened.dataString)

        // With no activity to show it over, the app hears code 0's message.
        startWithNoFill()
        // No idle before the check: the failure is expected during the call itself.
        requestManager().showAd(null, calls, true)
        assertEquals("failed Internal error", calls.list.last())
    }
}
