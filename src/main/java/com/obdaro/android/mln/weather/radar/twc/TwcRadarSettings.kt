/*
 * Keeps the radar map's opacity, map type, layer and overlay set as properties backed by a private
 * SharedPreferences file, so they persist between sessions.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.content.Context
import android.content.SharedPreferences
import com.ixrotor.android.mln.kotlin.extensions.floatDelegate
import com.ixrotor.android.mln.kotlin.extensions.objDelegate
import com.ixrotor.android.mln.kotlin.extensions.setDelegate
import com.ixrotor.android.mln.kotlin.extensions.stringDelegate
import com.wsi.mapsdk.map.WSIMapType

/**
 *  Data holder for preference items connected to the map
 */

class TwcRadarSettings(prefs: SharedPreferences) {

    var opacity by prefs.floatDelegate()

    /**
     * The map type is stored as the enum's name. A stored name that is not a WSIMapType constant
     * reads back as null instead of throwing, and because of the !!, assigning null throws.
     */
    var mapType by prefs.objDelegate(
        {
            try {
                WSIMapType.valueOf(this)
            } catch (e: IllegalArgumentException) {
                null
            }
        },
        { this!!.name }
    )

    var layer by prefs.stringDelegate()

    var overlays by prefs.setDelegate()

    companion object {
        // Uses the application context, so every instance reads the same preferences file.
        fun from(context: Context): TwcRadarSettings {

            val prefs =
                context.applicationContext.getSharedPreferences(
                    "TwcRadarSettingsPreferences",
                    Context.MODE_PRIVATE
                )
            return TwcRadarSettings(prefs)
        }
    }


}
