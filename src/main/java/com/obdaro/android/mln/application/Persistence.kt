package com.obdaro.android.mln.application

import android.content.SharedPreferences
import java.util.UUID

/**
 * What the app keeps in its preferences.
 */
object Persistence {
    private const val KEY_ANALYTIC_TRACKING_UUID = "analytic_tracking_uuid"
    /** Set once the CCPA notice has been shown (by onboarding). */
    const val KEY_CCPA_SHOWN = "ccpa_shown"
    /** Onboarding's saved choices: whether tracking is allowed, push notifications, alert channels' push. */
    const val KEY_CCPA_CAN_TRACK = "ccpa_can_track"
    const val KEY_PUSH_ENABLED = "push_enabled"
    const val KEY_PUSH_ALERT_CHANNELS = "push_alert_channels"
    /** Set once onboarding has been done. */
    const val KEY_ONBOARDED = "onboarded"

    /** The id analytics track this install by, made on first use. */
    @JvmStatic
    fun getAnalyticTrackingUUID(prefs: SharedPreferences): String =
            prefs.getString(KEY_ANALYTIC_TRACKING_UUID, null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ANALYTIC_TRACKING_UUID, it).apply() }

    @JvmStatic
    fun hasShownCcpa(prefs: SharedPreferences): Boolean = prefs.getBoolean(KEY_CCPA_SHOWN, false)

    @JvmStatic
    fun hasOnboarded(prefs: SharedPreferences): Boolean = prefs.getBoolean(KEY_ONBOARDED, false)
}
