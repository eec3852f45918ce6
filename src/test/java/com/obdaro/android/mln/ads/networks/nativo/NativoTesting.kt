package com.obdaro.android.mln.ads.networks.nativo

import com.obdaro.android.mln.testing.idleUntil
import net.nativo.sdk.ntvcore.NtvAdData
import org.robolectric.RuntimeEnvironment
import rx.observers.TestSubscriber

/** Sections of the stub server's nativo_ads.tsv: a native ad, a click-out ad, and none. */
const val LOCAL = "http://news.example.com/local"
const val WEATHER = "http://news.example.com/weather"
const val NO_ADS = "http://news.example.com/traffic"

/** Subscribes to the app's ad request for [section] and waits for it to end. */
fun requestAd(section: String): TestSubscriber<NtvAdData> = TestSubscriber<NtvAdData>().also { subscriber ->
    NativoOnSubscribe.requestAd(RuntimeEnvironment.getApplication(), section).subscribe(subscriber)
    check(idleUntil { subscriber.onCompletedEvents.isNotEmpty() || subscriber.onErrorEvents.isNotEmpty() })
}

fun adFor(section: String): NtvAdData = requestAd(section).onNextEvents.single()
