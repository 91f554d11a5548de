/*
 * Builds the request managers for each type when constructed, after storing the application
 * context and registering the lifecycle tracker. enabledTypes is a bit set of AdType flags, and
 * only types whose bit is set get a manager. Each manager uses its type's waterfall from the
 * settings, or an empty one, and holds this owner weakly. Applying new settings builds fresh
 * managers and gives each one the old manager of its type.
 */
package com.cleversolutions.internal.mediation

import android.app.Application
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AppEnvironment
import com.cleversolutions.internal.AppState
import com.cleversolutions.internal.SafeEvent
import com.cleversolutions.lastpagead.LastPageAdContent
import java.lang.ref.WeakReference

/**
 * The start: one AdRequestManager for each enabled ad type, made from the settings data.
 */
internal class MediationManager(
	context: Context,
	/** The enabled ad types' flags. */
	var enabledTypes: Int,
	val isDemoAdMode: Boolean,
	settings: AdsSettingsData
) {
	var settings = settings
		private set
	val onAdLoadEvent = SafeEvent<AdLoadCallback>()
	/** The app's own ad, shown when nothing else is ready. */
	var lastPageAdContent: LastPageAdContent? = null
	private val managers = HashMap<AdType, AdRequestManager>()

	init {
		AppEnvironment.context = context.applicationContext
		(context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(AppState)
		createManagers()
	}

	fun getManager(type: AdType) = managers[type]

	/**
	 * For example, enabledTypes 3 enables both types, and 2 enables only Rewarded.
	 */
	fun isEnabled(type: AdType) = (enabledTypes and type.toFlag()) != 0

	/** New managers from the actual settings run the requests that the old ones held. */
	fun applySettings(data: AdsSettingsData) {
		settings = data
		// Copied before createManagers overwrites the entries.
		val oldManagers = HashMap(managers)
		createManagers()
		// A type that has just been enabled has no old manager and starts fresh.
		for ((type, manager) in managers) oldManagers[type]?.let { manager.retryAfterBusy(it) }
	}

	fun onStatusChanged(status: AdStatusHandler) {
		if (MediationSettings.isLogEnabled)
			Log.d("CAS", "[${status.network}] Status ${status.currStatus}, cpm ${status.cpm}")
	}

	private fun createManagers() {
		for (type in AdType.values()) if (isEnabled(type)) {
			val manager = AdRequestManager(type, settings, settings.waterfalls[type] ?: IntArray(0), null)
			manager.ownerRef = WeakReference(this)
			managers[type] = manager
		}
	}
}
