/*
 * Keeps the user's temperature unit and chosen weather channel in SharedPreferences and announces
 * each change. Both properties are read from the preferences once, at construction. Each setter
 * stores the new value in memory, writes it with apply, and then pushes the whole state through a
 * PublishSubject. Subscribers get only the changes made after they subscribe, not the current
 * state.
 */
package com.obdaro.android.mln.weather.data

import android.content.SharedPreferences
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import rx.Observable
import rx.subjects.PublishSubject

/**
 * The weather state, kept in [prefs]. Each change is saved and then emits the state on
 * [asObservable] (on the thread that made it). Units default to IMPERIAL.
 */
class ObservableWeatherState(private val prefs: SharedPreferences) : CurrentWeatherState {
    private val changes = PublishSubject.create<CurrentWeatherState>()

    val asObservable: Observable<CurrentWeatherState> = changes.asObservable()

    /**
     * A missing stored name, or one that no Units entry has, falls back to IMPERIAL.
     */
    override var temperatureUnit: WeatherService.Units =
            WeatherService.Units.values().find { it.name == prefs.getString(KEY_UNIT, null) } ?: WeatherService.Units.IMPERIAL
        set(value) {
            field = value
            prefs.edit().putString(KEY_UNIT, value.name).apply()
            changes.onNext(this)
        }

    /**
     * A channel is restored only when its id was stored; a missing coordinate comes back as null.
     */
    override var channel: WeatherContentChannel? = prefs.getString(KEY_CHANNEL_ID, null)?.let {
        WeatherContentChannel(it, prefs.getString(KEY_CHANNEL_NAME, null).orEmpty(),
                prefs.getString(KEY_CHANNEL_LATITUDE, null)?.toDouble(), prefs.getString(KEY_CHANNEL_LONGITUDE, null)?.toDouble())
    }
        set(value) {
            field = value
            // Setting null writes null for every key, which removes them, so the next start
            // restores no channel.
            prefs.edit()
                    .putString(KEY_CHANNEL_ID, value?.id)
                    .putString(KEY_CHANNEL_NAME, value?.name)
                    .putString(KEY_CHANNEL_LATITUDE, value?.latitude?.toString())
                    .putString(KEY_CHANNEL_LONGITUDE, value?.longitude?.toString())
                    .apply()
            changes.onNext(this)
        }

    private companion object {
        const val KEY_UNIT = "weather_unit"
        const val KEY_CHANNEL_ID = "weather_channel_id"
        const val KEY_CHANNEL_NAME = "weather_channel_name"
        const val KEY_CHANNEL_LATITUDE = "weather_channel_latitude"
        const val KEY_CHANNEL_LONGITUDE = "weather_channel_longitude"
    }
}
