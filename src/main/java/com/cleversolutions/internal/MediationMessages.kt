/*
 * Maps result codes to messages, and unknown codes to "Error code N". It also checks that the
 * interstitial interval isn't negative and gives a fixed retry delay of 10 seconds.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.android.CASSettings

internal object MediationMessages {
    fun getMessage(code: Int) = when (code) {
        0 -> "Internal error"
        3 -> "No Fill"
        1001 -> "Invalid configuration"
        1002 -> "Manager is disabled"
        2001 -> "Interval between Interstitial Ads has not yet passed"
        2002 -> "Another ad is already displayed"
        2003 -> "Application is paused"
        else -> "Error code $code"
    }

    fun isSettingsValid(settings: CASSettings) = settings.interstitialInterval >= 0

    fun getRetryDelay() = 10000L
}
