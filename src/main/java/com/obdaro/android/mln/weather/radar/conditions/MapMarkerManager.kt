package com.obdaro.android.mln.weather.radar.conditions

/**
 * The one marker on the map that shows a point the user picked.
 */
interface MapMarkerManager {
    fun clearMarker(animate: Boolean)

    fun setMarker(latitude: Double, longitude: Double, animate: Boolean)
}
