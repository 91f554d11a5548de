package com.cleversolutions

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Runs the main and the worker loopers until both are idle, after moving the clock on. */
fun idle(millis: Long = 0) {
    if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    repeat(20) { ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() } }
}
