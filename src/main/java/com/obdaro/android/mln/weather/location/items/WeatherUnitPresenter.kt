/*
 * Keeps one list row's unit selector in step with a shared ObservableWeatherState and forwards
 * add-location requests to a LocationAdder. attachView fills the view from the current state and
 * then subscribes, so every later state emission is pushed through syncState. detach ends the
 * subscription and drops the view. The Factory gives every presenter it creates the same state and
 * adder.
 */
package com.obdaro.android.mln.weather.location.items

import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.android.mln.weather.data.ObservableWeatherState
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import rx.Subscription

class WeatherUnitPresenter(private val state: ObservableWeatherState, adder: LocationAdder?) : ListPresenter<WeatherUnitPresenter.View> {
    private val adderRef by WeakRef(adder)

    interface View {

        fun setUnits(unit: WeatherService.Units)
    }

    interface LocationAdder {
        fun addLocation()
    }

    private var viewRef: View? by WeakRef(null)
    private var stateSub: Subscription? = null

    fun setUnits(unit: WeatherService.Units) {
        // Only the shared state is written here; the view changes later, when syncState runs with
        // a new state.
        state.temperatureUnit = unit
    }

    fun addLocation() {
        adderRef?.addLocation()
    }

    override fun attachView(view: View) {
        viewRef = view
        // Fills the view right away from the current state, before the stream has emitted
        // anything.
        syncState(state)
        // Ends any earlier subscription so that attaching twice does not leave two streams
        // updating the view.
        stateSub?.unsubscribe()
        // onBackpressureLatest keeps only the newest state when emissions come faster than they
        // are handled, and retry resubscribes after an error so that updates keep arriving.
        stateSub = state.asObservable.onBackpressureLatest().retry().subscribe(this::syncState)
    }

    override fun detach() {
        viewRef = null
        stateSub?.unsubscribe()
        stateSub = null
    }

    override val viewType: Class<View> = View::class.java

    private fun syncState(state: CurrentWeatherState) {
        viewRef?.setUnits(state.temperatureUnit)
    }

    class Factory(private val state: ObservableWeatherState, adder: LocationAdder) : StreamAdapter.PresenterFactory<WeatherUnitStreamData, WeatherUnitPresenter.View, WeatherUnitPresenter> {

        private val adderRef by WeakRef(adder)

        /**
         * Accepts every WeatherUnitStreamData item, whatever its contents.
         */
        override fun canCreate(data: WeatherUnitStreamData): Boolean {
            return true
        }

        override fun createPresenter(data: WeatherUnitStreamData): WeatherUnitPresenter {
            return WeatherUnitPresenter(state, adderRef)
        }
    }
}
