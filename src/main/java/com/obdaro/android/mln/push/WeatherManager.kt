package com.obdaro.android.mln.push

import com.obdaro.mlndata.channels.weather.WeatherContentChannel

/**
 * The weather channels this install gets weather alerts for, by id (kept in memory: push
 * registration is a plain stand-in).
 */
class WeatherManager {
    private val channels = LinkedHashMap<String, WeatherContentChannel>()

    fun subscribe(channel: WeatherContentChannel) {
        channels[channel.id] = channel
    }

    fun getChannel(id: String): WeatherContentChannel? = channels[id]
}
