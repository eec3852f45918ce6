package com.obdaro.android.mln.weather.location.items

import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * The stream item of the unit selector row.
 */
object WeatherUnitStreamData : StreamData {
    override fun getId(): String = "weather_unit_selector"
}
