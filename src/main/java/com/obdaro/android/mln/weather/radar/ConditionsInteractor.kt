package com.obdaro.android.mln.weather.radar

import android.net.Uri
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup
import com.obdaro.mlndata.weather.service.WeatherService
import org.json.JSONObject
import rx.Single

/**
 * Current weather conditions at a point.
 */
interface ConditionsInteractor {

    fun getConditions(latitude: Double, longitude: Double, units: WeatherService.Units): Single<Conditions>

    /** [place] names the station's channel nearest to the point; wind is in mph or km/h by [units]. */
    data class Conditions(
        val place: String?,
        val temperature: Int,
        val units: WeatherService.Units,
        val phrase: String,
        val humidity: Int,
        val wind: Int
    )

    /**
     * Asks the station's server (setting [CONDITIONS_URL], `?lat=&lng=&units=`) for the conditions
     * and [lookup] for the nearest channel's name. The weather service has no conditions call of
     * its own, so the service goes unused here.
     */
    class Impl(private val lookup: ChannelGeoLookup, service: WeatherService) : ConditionsInteractor {

        override fun getConditions(latitude: Double, longitude: Double, units: WeatherService.Units): Single<Conditions> {
            val base = MobileLocalNews.getSettingRetriever().getSetting(CONDITIONS_URL)
                ?: return Single.error(IllegalStateException("No setting $CONDITIONS_URL"))
            val url = Uri.parse(base).buildUpon()
                .appendQueryParameter("lat", latitude.toString())
                .appendQueryParameter("lng", longitude.toString())
                .appendQueryParameter("units", units.name.lowercase())
                .build().toString()
            val place = lookup.lookupChannelsByLocation(latitude, longitude).map { it.name }.firstOrDefault(null).toSingle()
            return Single.zip(place, MobileLocalNews.getNetworkService().get(url)) { name, json ->
                JSONObject(json).run {
                    Conditions(name, getInt("temperature"), units, getString("phrase"), getInt("humidity"), getInt("wind"))
                }
            }
        }
    }

    companion object {
        const val CONDITIONS_URL = "WEATHER_CONDITIONS_URL"
    }
}
