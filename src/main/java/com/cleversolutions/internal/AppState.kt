/*
 * Tracks whether the app's activity is paused, flipping on every resume and pause. The other
 * lifecycle events are ignored.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Follows the app's activities, registered at start. */
internal object AppState : Application.ActivityLifecycleCallbacks {
    var isPaused = false
        private set

    override fun onActivityResumed(activity: Activity) {
        isPaused = false
    }

    override fun onActivityPaused(activity: Activity) {
        // When activities switch, the old one pauses before the new one resumes, so the flag ends
        // false.
        isPaused = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
