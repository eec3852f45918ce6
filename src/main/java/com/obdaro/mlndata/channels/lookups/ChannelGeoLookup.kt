package com.obdaro.mlndata.channels.lookups

import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import rx.Observable

/**
 * Finds the weather channels near a place.
 */
interface ChannelGeoLookup {
    /**
     * The channels nearest to the point, nearest first.
     */
    fun lookupChannelsByLocation(latitude: Double, longitude: Double): Observable<WeatherContentChannel>
}
