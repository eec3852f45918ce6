/*
 * Drives the radar screen's conditions widget and the map marker for a picked point. showLocation
 * resets the text to a placeholder and sets or clears the marker. showConditions then fills in the
 * result, or a failure message for null, and showDetails reveals humidity and wind. Click handlers
 * from setListener stay attached until onDestroy, which also removes the marker without animation.
 */
package com.obdaro.android.mln.weather.radar.conditions

import android.view.View
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.weather.radar.ConditionsInteractor
import com.obdaro.mlndata.weather.service.WeatherService

/**
 * Shows conditions in the widget [view] and marks a picked point on the map through
 * [markerManager].
 */
class RadarConditionsViewHolder(
    private val view: View,
    private val markerManager: MapMarkerManager
) : RadarConditionsView {
    private val place: TextView = view.findViewById(R.id.conditions_place)
    private val temperature: TextView = view.findViewById(R.id.conditions_temperature)
    private val phrase: TextView = view.findViewById(R.id.conditions_phrase)
    private val details: TextView = view.findViewById(R.id.conditions_details)
    private val selectLocation: View = view.findViewById(R.id.conditions_select_location)

    var showing: Boolean
        get() = view.visibility == View.VISIBLE
        set(value) {
            view.visibility = if (value) View.VISIBLE else View.GONE
        }

    fun setListener(listener: RadarConditionsView.ConditionsListener) {
        view.setOnClickListener { listener.onConditionsClick() }
        selectLocation.setOnClickListener { listener.onSelectLocationClick() }
    }

    override fun showLocation(latitude: Double, longitude: Double, userChosen: Boolean) {
        if (userChosen) {
            // Only a user-picked point gets a marker; any other point clears the earlier one.
            markerManager.setMarker(latitude, longitude, animate = true)
        } else {
            markerManager.clearMarker(animate = true)
        }
        // The place text stays as it was until conditions arrive; the temperature shows the
        // placeholder and the phrase goes blank.
        temperature.setText(R.string.weather_radar_conditions_none)
        phrase.text = null
        details.visibility = View.GONE
    }

    override fun showConditions(conditions: ConditionsInteractor.Conditions?) {
        details.visibility = View.GONE
        // On null the earlier place text stays, and the phrase says the conditions are
        // unavailable.
        if (conditions == null) {
            temperature.setText(R.string.weather_radar_conditions_none)
            phrase.setText(R.string.weather_radar_conditions_unavailable)
            return
        }
        // Every unit other than IMPERIAL takes the Celsius format.
        val imperial = conditions.units == WeatherService.Units.IMPERIAL
        place.text = conditions.place
        temperature.text = view.context.getString(
            if (imperial) R.string.weather_radar_conditions_fahrenheit else R.string.weather_radar_conditions_celsius,
            conditions.temperature
        )
        phrase.text = conditions.phrase
    }

    override fun showDetails(conditions: ConditionsInteractor.Conditions) {
        val imperial = conditions.units == WeatherService.Units.IMPERIAL
        // Humidity and wind fill the format in that order; the mph or km/h format is chosen the
        // same way as the temperature.
        details.text = view.context.getString(
            if (imperial) R.string.weather_radar_conditions_details_mph else R.string.weather_radar_conditions_details_kmh,
            conditions.humidity, conditions.wind
        )
        details.visibility = View.VISIBLE
    }

    fun onDestroy() {
        view.setOnClickListener(null)
        selectLocation.setOnClickListener(null)
        markerManager.clearMarker(animate = false)
    }
}
