package com.cleversolutions.internal

import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.NetworkProvider

/**
 * The manager's remote settings: the providers, and each ad type's waterfall as indexes into them.
 * Plug settings (actual false) hold the requests until the actual ones are applied.
 */
internal class AdsSettingsData(
    val providers: Array<NetworkProvider?>,
    val waterfalls: Map<AdType, IntArray>,
    val actual: Boolean,
    val waterfallName: String? = null,
    /** Bit 2: log skipped shows. */
    val collectLvl: Int = 0
)
