package com.ixrotor.android.mln.views.preferences

import android.content.Context
import androidx.preference.SwitchPreferenceCompat

/**
 * A switch preference made and set up in code.
 */
class ConfigurableSwitchPreference(context: Context) : SwitchPreferenceCompat(context)
