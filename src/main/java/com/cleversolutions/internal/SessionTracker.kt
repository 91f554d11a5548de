/*
 * Counts rewarded ad closes in one shared instance per process.
 */
package com.cleversolutions.internal

internal class SessionTracker {
    var rewardedClosed = 0
        private set

    fun onRewardedClosed() {
        rewardedClosed++
    }

    companion object {
        val instance = SessionTracker()
    }
}
