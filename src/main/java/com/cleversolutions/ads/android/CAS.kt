/*
 * Holds one global settings object whose callback flags and interstitial interval the managers
 * read. MediationMessages accepts only an interval that isn't negative.
 */
package com.cleversolutions.ads.android

object CAS {
    /** The app's settings, read by every manager. */
    val settings = CASSettings()
}

class CASSettings {
    var isExecuteCallbacksInUIThread = false
    var analyticsCollectionEnabled = false
    /** Seconds between interstitial shows. */
    var interstitialInterval = 0
    var allowInterstitialAdsWhenVideoCostAreLower = false
}
