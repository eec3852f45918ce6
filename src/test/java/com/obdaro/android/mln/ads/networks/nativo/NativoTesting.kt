package com.obdaro.android.mln.ads.networks.nativo

import android.os.Looper
import net.nativo.sdk.ntvcore.NtvAdData
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import rx.observers.TestSubscriber

/** Sections of the stub server's nativo_ads.tsv: a native ad, a click-out ad, and none. */
const val LOCAL = "http://news.example.com/local"
const val WEATHER = "http://news.example.com/weather"
const val NO_ADS = "http://news.example.com/traffic"

/**
 * Runs the main looper until [done] holds, for work handed back from other threads (the SDK
 * stand-in, Picasso). The clock moves on too, for Picasso's delayed batches.
 */
fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Subscribes to the app's ad request for [section] and waits for it to end. */
fun requestAd(section: String): TestSubscriber<NtvAdData> = TestSubscriber<NtvAdData>().also { subscriber ->
    NativoOnSubscribe.requestAd(RuntimeEnvironment.getApplication(), section).subscribe(subscriber)
    awaitMain { subscriber.onCompletedEvents.isNotEmpty() || subscriber.onErrorEvents.isNotEmpty() }
}

fun adFor(section: String): NtvAdData = requestAd(section).onNextEvents.single()
