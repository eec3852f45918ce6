/*
 * Both lookups go through lookup. It reads a URL setting, adds the query parameters, GETs the
 * address through NetworkService and parses the JSON array into channels emitted one at a time.
 * Every parsed channel has coordinates.
 */
package com.obdaro.mlndata.channels.lookups

import android.net.Uri
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.NetworkService
import org.json.JSONArray
import rx.Observable

/**
 * Looks weather channels up on the station's server, by name (setting [SEARCH_URL], `?q=`) and by
 * place (setting [NEAREST_URL], `?lat=&lng=`). Each answers a JSON array of channels. The settings
 * are read on each lookup.
 */
class WeatherChannelDiscovery(
        private val network: NetworkService,
        private val settings: SettingRetriever
) : ChannelNameLookup<WeatherContentChannel>, ChannelGeoLookup {

    override fun lookupChannelByName(name: String): Observable<WeatherContentChannel> =
            lookup(SEARCH_URL) { appendQueryParameter("q", name) }

    override fun lookupChannelsByLocation(latitude: Double, longitude: Double): Observable<WeatherContentChannel> =
            lookup(NEAREST_URL) {
                appendQueryParameter("lat", latitude.toString()).appendQueryParameter("lng", longitude.toString())
            }

    private fun lookup(urlSetting: String, query: Uri.Builder.() -> Unit): Observable<WeatherContentChannel> {
        // A missing setting becomes an error Observable rather than an exception, so callers
        // receive it in onError.
        val base = settings.findSetting(urlSetting)
                ?: return Observable.error(IllegalStateException("No setting $urlSetting"))
        val url = Uri.parse(base).buildUpon().apply(query).build().toString()
        // flatMapIterable turns the single body into one emission per channel, in array order. A
        // body that is not an array, or an entry lacking id, name, latitude or longitude, makes
        // parse throw and ends the stream with an error.
        return network.get(url).toObservable().flatMapIterable(::parse)
    }

    private fun parse(json: String): List<WeatherContentChannel> {
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            array.getJSONObject(i).run {
                WeatherContentChannel(getString("id"), getString("name"), getDouble("latitude"), getDouble("longitude"))
            }
        }
    }

    companion object {
        const val SEARCH_URL = "WEATHER_CHANNEL_SEARCH_URL"
        const val NEAREST_URL = "WEATHER_CHANNEL_NEAREST_URL"
    }
}
