package com.obdaro.android.mln.testing

import android.app.Activity
import android.os.Looper
import com.obdaro.android.mln.application.MobileLocalNews
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (work on other threads posts back to it). */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts the app as a launcher does (the manifest's launcher activity) and waits until it has loaded. */
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "No launcher activity" }
    val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
    val activity = Robolectric.buildActivity(launcher, launch).setup().get()
    awaitMain { MobileLocalNews.isLoadingComplete() }
    return activity
}
