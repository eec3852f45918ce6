package com.obdaro.mlndata.weather.service

/**
 * The station's weather service.
 */
class WeatherService {
    /**
     * The units weather is shown in: IMPERIAL (°F) or METRIC (°C).
     */
    enum class Units {
        IMPERIAL, METRIC
    }
}
