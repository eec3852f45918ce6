/*
 * Shows current conditions for one location on an attached view, fetched in the units of the
 * shared weather state. The location and its user-chosen flag can arrive before or after attach.
 * Each of attach, setLocation and refreshUnits calls load, which fetches only when both a view and
 * a location are present. Answers arrive on the main thread. detach cancels the pending fetch so
 * no result reaches a detached view.
 */
package com.obdaro.android.mln.weather.radar.conditions

import com.google.android.gms.maps.model.LatLng
import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.android.mln.weather.radar.ConditionsInteractor
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Fetches the current conditions at the chosen location, in the state's units, for the attached
 * view. Before a view is attached it only keeps the location.
 */
class WeatherConditionsPresenter(
    private val interactor: ConditionsInteractor,
    private val state: CurrentWeatherState
) {
    private var view: RadarConditionsView? = null
    private var location: LatLng? = null
    private var userChosen = false
    /**
     * Holds the last successful result only. Each load clears it first, so openCurrentConditions
     * does nothing while a fetch is running or after a fetch has failed.
     */
    private var conditions: ConditionsInteractor.Conditions? = null
    private var request: Subscription? = null

    fun attach(view: RadarConditionsView) {
        this.view = view
        location?.let { view.showLocation(it.latitude, it.longitude, userChosen) }
        load()
    }

    fun detach() {
        request?.unsubscribe()
        request = null
        view = null
    }

    fun setLocation(latLng: LatLng, userChosen: Boolean) {
        location = latLng
        this.userChosen = userChosen
        view?.showLocation(latLng.latitude, latLng.longitude, userChosen)
        load()
    }

    /** Fetches the conditions again, in the state's units now. */
    fun refreshUnits() = load()

    fun openCurrentConditions() {
        conditions?.let { view?.showDetails(it) }
    }

    private fun load() {
        // Captured as locals so that both callbacks use the view and location this fetch was
        // started for.
        val view = view ?: return
        val location = location ?: return
        conditions = null
        // Cancelling the earlier fetch keeps a slower, older answer from overwriting the
        // conditions for a newer location or unit.
        request?.unsubscribe()
        request = interactor.getConditions(location.latitude, location.longitude, state.temperatureUnit)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                conditions = it
                view.showConditions(it)
            }, {
                Timber.w(it, "No conditions for %s", location)
                view.showConditions(null)
            })
    }
}
