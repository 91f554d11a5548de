/*
 * Default empty bodies let the app override only the ad events it cares about.
 */
package com.cleversolutions.ads

/**
 * The app's callback for one shown ad.
 */
interface AdCallback {
    fun onShown(ad: AdStatusHandler) {}

    fun onShowFailed(message: String) {}

    fun onClicked() {}

    fun onComplete() {}

    fun onClosed() {}
}
