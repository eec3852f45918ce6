/*
 * Looks up the weather channels around a location for the onboarding page. Impl collects the
 * lookup's stream into one list and delivers it to the receiver on the main thread. It keeps one
 * search at a time, cancelling the previous one before it starts.
 */
package com.obdaro.android.mln.app.onboarding.interactor

import android.location.Location
import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Finds the weather channels near a location.
 */
interface ChannelSearchInteractor {
    fun searchByGeo(location: Location, receiver: Receiver)

    fun cancel()

    interface Receiver {
        fun onChannelsFound(channels: List<WeatherContentChannel>)
    }

    /**
     * The channels [lookup] finds nearest the location, nearest first, on the main thread; a
     * failed lookup finds none.
     */
    class Impl(private val lookup: ChannelGeoLookup) : ChannelSearchInteractor {
        private var subscription: Subscription? = null

        override fun searchByGeo(location: Location, receiver: Receiver) {
            // A new search drops the old one, so an earlier, slower answer never reaches the
            // receiver.
            cancel()
            subscription = lookup.lookupChannelsByLocation(location.latitude, location.longitude)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ receiver.onChannelsFound(it) }, {
                        Timber.w(it, "Channel search failed")
                        // The receiver gets the same empty list for a failed lookup as for a
                        // location with no channels.
                        receiver.onChannelsFound(emptyList())
                    })
        }

        override fun cancel() {
            subscription?.unsubscribe()
            subscription = null
        }
    }
}
