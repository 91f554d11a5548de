/*
 * Runs SDK work in order on one background thread that starts when the object first loads. It
 * offers delayed posts that can be cancelled, and posts app callbacks to the main thread.
 */
package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.cleversolutions.internal.AppEnvironment

/**
 * One worker thread for all @WorkerThread code, and the main thread for the app's callbacks.
 */
object CASHandler {
    /**
     * The thread starts once, when the object initializes.
     */
    private val handler = Handler(HandlerThread("CAS").apply { start() }.looper)

    /**
     * False when no context is set, the service is missing, or there is no active network.
     */
    @Suppress("DEPRECATION")
    val isNetworkConnected: Boolean
        get() = (AppEnvironment.context?.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

    fun post(action: Runnable) {
        handler.post(action)
    }

    fun post(delayMillis: Long, action: Runnable): CASJob {
        handler.postDelayed(action, delayMillis)
        // Cancel removes the pending action. Once the action has run, cancel has no effect.
        return CASJob { handler.removeCallbacks(action) }
    }

    /** True on the worker thread, else posts the action there. */
    fun validateOrPost(action: Runnable): Boolean {
        // Lets a caller run inline when it is already on the worker thread, and otherwise repeats
        // the call there.
        if (Looper.myLooper() == handler.looper) return true
        handler.post(action)
        return false
    }

    fun main(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
