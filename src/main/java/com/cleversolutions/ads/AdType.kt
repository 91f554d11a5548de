/*
 * Ad formats, each with its own bit: Interstitial is 1 and Rewarded is 2.
 */
package com.cleversolutions.ads

enum class AdType {
    Interstitial,
    Rewarded;

    /** One bit per type. */
    fun toFlag() = 1 shl ordinal
}
