/*
 * Places one map pin at a time on a WSIMapView and removes it. With animation, the old pin fades
 * out and the new pin drops from above its spot and bounces into place. lastMarkerView tracks the
 * most recently added pin, so each setMarker call replaces the previous one. The map view is read
 * through a weak reference, and every call returns early once it is gone.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.animation.BounceInterpolator
import com.obdaro.android.mln.R
import com.obdaro.android.mln.weather.radar.conditions.MapMarkerManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.onStop
import com.weather.pangea.geom.LatLng
import com.weather.pangea.model.overlay.Icon
import com.wsi.mapsdk.map.WSIMap
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.markers.WSIMarkerView
import com.wsi.mapsdk.markers.WSIMarkerViewOptions
import com.wsi.mapsdk.utils.DrawUtils
import com.wsi.mapsdk.utils.WLatLng
import timber.log.Timber

class TwcMapMarkerManager(mapView: WSIMapView) : MapMarkerManager {
    /**
     * Read through the WeakRef delegate, this can come back null, so each method checks it before
     * touching the map.
     */
    private val mapView: WSIMapView? by WeakRef(mapView)

    /**
     * The icon and the drop height are read from the constructor's view once, at construction.
     */
    private val icon: Icon = DrawUtils.getMarkerIconFromDrawableSized(mapView.context, R.drawable.mapbox_marker_icon_default, null)
    private var lastMarkerView: WSIMarkerView? = null

    private val dropHeight = mapView.resources.getDimension(R.dimen.map_marker_drop_height)

    override fun clearMarker(animate: Boolean) {
        val wsiMap = mapView?.wsiMap ?: run {
            Timber.i("Skipping clear marker because map is no longer bound")
            return
        }

        if (animate) {
            lastMarkerView?.let { fade(it, wsiMap) }
        } else {
            lastMarkerView?.let { wsiMap.removeMarker(it) }
        }
    }


    override fun setMarker(latitude: Double, longitude: Double, animate: Boolean) {
        val mapView = mapView ?: return

        val markerOptions = WSIMarkerViewOptions()
                .icon(icon)
                .position(WLatLng(latitude, longitude))

        // When animateMarker returns null because the map has no screen bounds, the pin is added
        // in place without the drop.
        val newMarker: WSIMarkerView? = if (animate) {
            lastMarkerView?.let { fade(it, mapView.wsiMap) }

            animateMarker(mapView, markerOptions) ?: mapView.wsiMap.addMarker(markerOptions)
        } else {
            lastMarkerView?.let { mapView.wsiMap.removeMarker(it) }

            mapView.wsiMap.addMarker(markerOptions)
        }

        lastMarkerView = newMarker
    }

    /**
     * Animates the marker's opacity property from 1 to 0 over 100 ms, then removes the marker from
     * the map in the onStop callback unless isCanceled is set.
     */
    private fun fade(marker: WSIMarkerView, wsiMap: WSIMap) {
        var isCanceled = false

        ObjectAnimator.ofFloat(marker, "opacity", 1f, 0f).apply {
            duration = 100L
            onStop {
                if (!isCanceled) {
                    wsiMap.removeMarker(marker)
                }
            }
        }.start()
    }

    /**
     * Adds the pin above its target by dropHeight pixels, converted to latitude, and then animates
     * it down. It returns null without adding anything when screen bounds are unavailable.
     */
    private fun animateMarker(wsiMapView: WSIMapView, options: WSIMarkerViewOptions): WSIMarkerView? {
        val map = wsiMapView.wsiMap

        val screenBounds = map.screenBounds
        val top = screenBounds?.northeast?.latitude ?: run {
            Timber.w("No screenbounds found for map, skipping marker animations")
            return null
        }
        val bot = options.position.latitude
        val lat = options.position.latitude
        val lng = options.position.longitude

        val screenPos = map.convertToScreenLocation(LatLng(
                options.position.latitude,
                options.position.longitude))

        val mapViewY = wsiMapView.y

        // latitude degrees per screen pixel between the top of the map and the marker
        val latitudeSpan = bot - top
        // This gives degrees of latitude per pixel. For example, top 45.0 and marker 40.0 give a
        // span of -5; with the marker at screen y 500 and view y 0, pitch is -0.01. A drop height
        // of 100 px then gives translatedLat = 40 - 100 × (-0.01) = 41.0, which is above the
        // target.
        val pitch = latitudeSpan / (screenPos.y - mapViewY)

        val translatedLat = lat - dropHeight * pitch

        options.position(WLatLng(translatedLat, lng))

        val newMarker = map.addMarker(options)

        // Over 330 ms, with a bounce, the pin's latitude moves from translatedLat to lat by
        // latDiff times the animated fraction. In the example above, it goes from 41.0 to 40.0.
        val valueAnim = ValueAnimator()
        valueAnim.duration = 330L
        valueAnim.interpolator = BounceInterpolator()
        valueAnim.setFloatValues(0.0f, 1.0f)
        val latDiff = lat - translatedLat
        valueAnim.addUpdateListener {
            val position = translatedLat + (latDiff * it.animatedFraction)
            newMarker.setPosition(WLatLng(position, lng))
        }
        valueAnim.start()

        return newMarker
    }
}
