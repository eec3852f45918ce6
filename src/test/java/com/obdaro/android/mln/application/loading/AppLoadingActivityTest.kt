/*
 * One Robolectric test of the launch path once onboarding is done. It launches the app, expects
 * the loading activity to finish and to start CategoryViewerActivity, and checks that the CCPA
 * config is live. It then builds the next screen from the captured intent and checks its title and
 * page titles. It prints what was loaded and shown.
 */
package com.obdaro.android.mln.application.loading

import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.categoryviewer.CategoryViewerActivity
import com.obdaro.android.mln.categoryviewer.SubcategoryViewPager
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.awaitMain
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
        // launchApp() returns the first activity the launcher opens; that activity must already be
        // finishing once it has handed over.
        val loading = launchApp()
        assertTrue(loading is AppLoadingActivity && loading.isFinishing)

        // The loading activity starts the main screen; the shadow keeps that intent, because
        // Robolectric does not open it on its own.
        val next = shadowOf(loading).nextStartedActivity
        assertEquals(CategoryViewerActivity::class.java.name, next.component!!.className)
        val config = MobileLocalNews.getComplianceModule().ccpaConfig
        assertTrue(config.isLive)
        // Picasso needs its provider before the screen below loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The screen is built from the captured intent, so it opens exactly what the launcher
        // asked for.
        val screen = Robolectric.buildActivity(CategoryViewerActivity::class.java, next).setup().get()
        val pager = screen.findViewById<SubcategoryViewPager>(R.id.pager)
        // The elvis operator binds tighter than `>`, so a first page that is not yet a ViewGroup
        // counts as 0 children and the wait goes on.
        awaitMain { (pager.getChildAt(0) as? ViewGroup)?.childCount ?: 0 > 0 }
        val pages = (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) }
        assertEquals("News", screen.supportActionBar!!.title)
        assertEquals(listOf("Top Stories", "Local"), pages)

        // The printed request list shows everything the app fetched from the station server while
        // it loaded.
        println("Start: AppLoadingActivity loaded ${station.server.requests} -> ${next.component!!.shortClassName}")
        println("  CCPA live=${config.isLive} warmWelcome=${config.shouldShowWarmWelcome} welcome=\"${config.welcomeText.title}\"")
        println("  screen shows: ${screen.supportActionBar!!.title}, pages $pages, first story " +
            "\"${pager.getChildAt(0).findViewById<TextView>(R.id.header_body).text}\"")
    }
}
