/*
 * Hears when an adapter's initialization has finished, whether it succeeded or not.
 */
package com.cleversolutions.ads.mediation

interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
