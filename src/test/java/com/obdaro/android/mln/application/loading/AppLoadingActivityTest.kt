package com.obdaro.android.mln.application.loading

import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.settings.ccpa.CcpaActivity
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start (README "Start"): prints what it loaded and the screen it went on to. */
@RunWith(RobolectricTestRunner::class)
class AppLoadingActivityTest {
    @get:Rule
    val station = StationServerRule()

    @Test
    fun launcherLoadsAndGoesOnToTheNextScreen() {
        // After the first run (OnboardingActivityTest), the launcher goes on to the main screen.
        MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Persistence.KEY_ONBOARDED, true).apply()
        val loading = launchApp()
        assertTrue(loading is AppLoadingActivity && loading.isFinishing)

        val next = shadowOf(loading).nextStartedActivity
        assertEquals(CcpaActivity::class.java.name, next.component!!.className)
        val config = MobileLocalNews.getComplianceModule().ccpaConfig
        assertTrue(config.isLive)
        val screen = Robolectric.buildActivity(CcpaActivity::class.java, next).setup().get()
        val policy = screen.findViewById<TextView>(R.id.policy).text.toString()
        assertEquals(config.policy, policy)

        println("Start: AppLoadingActivity loaded ${station.server.requests} -> ${next.component!!.shortClassName}")
        println("  CCPA live=${config.isLive} warmWelcome=${config.shouldShowWarmWelcome} welcome=\"${config.welcomeText.title}\"")
        println("  screen shows: ${policy.lineSequence().first()} / [${screen.findViewById<TextView>(R.id.make_request).text}]")
    }
}
