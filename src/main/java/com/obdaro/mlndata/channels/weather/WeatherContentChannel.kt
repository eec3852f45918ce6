package com.obdaro.mlndata.channels.weather

/**
 * A place the station has weather for. The coordinates are null for a channel that stands for no
 * fixed place (e.g. the user's own location).
 */
open class WeatherContentChannel(
        val id: String,
        val name: String,
        val latitude: Double? = null,
        val longitude: Double? = null
) {
    override fun toString(): String = "WeatherContentChannel($id, $name)"
}
