package com.obdaro.android.mln.push

/**
 * The app's push notifications. Push registration is a plain stand-in here: nothing registers
 * with a push service.
 */
class PushManager(val weatherManager: WeatherManager = WeatherManager())
