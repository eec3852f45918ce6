package com.obdaro.android.mln.app.injection

import com.obdaro.android.mln.weather.data.ObservableWeatherState
import com.obdaro.mlndata.channels.lookups.WeatherChannelDiscovery
import com.obdaro.mlndata.weather.service.WeatherService

/**
 * The app's weather parts: the user's weather state, the channel lookups and the weather service.
 */
class WeatherModule(
        val state: ObservableWeatherState,
        val discovery: WeatherChannelDiscovery,
        val service: WeatherService
)
