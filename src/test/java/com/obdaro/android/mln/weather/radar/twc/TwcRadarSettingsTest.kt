/*
 * Checks that TwcRadarSettings keeps opacity, map type, layer and overlays across separate from()
 * calls on the Robolectric application, and that a stored map type name it does not recognise
 * reads back as null.
 */
package com.obdaro.android.mln.weather.radar.twc

import com.wsi.mapsdk.map.WSIMapType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TwcRadarSettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun valuesPersistAcrossInstancesAndAnUnknownMapTypeReadsAsNone() {
        TwcRadarSettings.from(app).apply {
            opacity = 0.3f
            mapType = WSIMapType.DARK
            layer = "Temperature"
            overlays = setOf("Warnings")
        }
        val again = TwcRadarSettings.from(app)
        assertEquals(listOf(0.3f, WSIMapType.DARK, "Temperature", setOf("Warnings")),
            listOf(again.opacity, again.mapType, again.layer, again.overlays))

        // Skips the setter and writes the raw name into the preference file and key the test
        // expects the settings to read.
        app.getSharedPreferences("TwcRadarSettingsPreferences", 0).edit().putString("mapType", "TERRAIN").commit()
        assertNull(TwcRadarSettings.from(app).mapType)
    }
}
