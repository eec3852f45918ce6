package com.obdaro.android.mln.app.onboarding.interactor

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Finds the device's location, once.
 */
interface LocationInteractor {
    fun getLocation(receiver: Receiver)

    fun cancel()

    interface Receiver {
        fun onLocation(location: Location?)
    }

    /**
     * The newest last known location of the enabled providers, else one fresh fix from the first
     * enabled provider; null when no provider is enabled. Answers on a later turn of the main
     * looper. Needs the location permission.
     */
    class Impl(context: Context) : LocationInteractor {
        private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        private var listener: LocationListener? = null
        private val handler = Handler(Looper.getMainLooper())

        @SuppressLint("MissingPermission")
        override fun getLocation(receiver: Receiver) {
            cancel()
            val providers = manager.getProviders(true)
            val known = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            if (known != null || providers.isEmpty()) {
                handler.post { receiver.onLocation(known) }
                return
            }
            listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    listener = null
                    receiver.onLocation(location)
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }.also { manager.requestSingleUpdate(providers.first(), it, Looper.getMainLooper()) }
        }

        override fun cancel() {
            listener?.let { manager.removeUpdates(it) }
            listener = null
            handler.removeCallbacksAndMessages(null)
        }
    }
}
