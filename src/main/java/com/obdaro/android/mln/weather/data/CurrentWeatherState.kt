package com.obdaro.android.mln.weather.data

import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService

/**
 * The user's weather choices: the units weather is shown in and the chosen channel (null until
 * one is picked).
 */
interface CurrentWeatherState {
    val temperatureUnit: WeatherService.Units

    val channel: WeatherContentChannel?
}
