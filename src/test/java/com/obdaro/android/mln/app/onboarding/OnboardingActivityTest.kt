/*
 * Runs the first-run pages end to end on Robolectric against the stub station server: launching
 * the app starts OnboardingActivity, whose current page is the fragment in
 * R.id.onboarding_content. The helpers read that page, click its views, answer its location
 * permission request and set the device location, idling the main looper after each step. The
 * tests walk the weather, push and CCPA pages in turn, check what each page shows, and check which
 * choices are saved to the preferences and the weather module. They also check that a second
 * launch goes straight to the main screen.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.onboarding.compliance.OnboardingCcpaFragment
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.settings.ccpa.CcpaActivity
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.awaitMain
import com.obdaro.android.mln.testing.idle
import com.obdaro.android.mln.testing.launchApp
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The first-run pages, started from the app's launcher against the stub server. */
@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    @get:Rule
    val station = StationServerRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These getters, like the three below, read the app's modules on each use, so they reflect
     * what launchApp has set up rather than a value captured before it ran.
     */
    private val prefs get() = MobileLocalNews.getSharedPreferences(app)
    private val tint get() = MobileLocalNews.getAppThemeTinter().color
    private val config get() = MobileLocalNews.getComplianceModule().ccpaConfig
    private val weatherManager get() = MobileLocalNews.getPushModule().pushManager.weatherManager

    /**
     * Picasso takes its context from this provider, which Robolectric does not create by itself;
     * the images on the pages load through Picasso.
     */
    @Before
    fun picasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Launches the app on first run, which goes on to onboarding. */
    private fun startOnboarding(): OnboardingActivity {
        // launchApp returns the launcher activity, and on first run the next activity it starts
        // must be onboarding.
        val next = shadowOf(launchApp()).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        // The recorded intent is reused to build the activity, so onboarding starts as it would
        // from the launcher.
        return Robolectric.buildActivity(OnboardingActivity::class.java, next).setup().get()
    }

    private fun OnboardingActivity.page(): Fragment {
        // Idled first, so any pending fragment transaction has been committed before the current
        // page is read.
        idle()
        return supportFragmentManager.findFragmentById(R.id.onboarding_content)!!
    }

    private fun OnboardingActivity.view(id: Int): View = page().requireView().findViewById(id)
    private fun OnboardingActivity.text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Idles after the click, so the page change or request that the click causes has run.
     */
    private fun OnboardingActivity.click(id: Int) = view(id).performClick().also { idle() }

    /** Answers the permission request that the page made. */
    private fun OnboardingActivity.answerPermission(granted: Boolean) {
        // The page must have asked for exactly PermissionInteractor.PERMISSION, and the answer is
        // delivered with the same request code.
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(PermissionInteractor.PERMISSION, request.requestedPermissions.single())
        // Granting in the shadow app as well makes later permission checks agree with the result
        // that is sent.
        if (granted) shadowOf(app).grantPermissions(PermissionInteractor.PERMISSION)
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        idle()
    }

    /** "Next" on the weather page, refusing the location: the page completes without a channel. */
    private fun OnboardingActivity.skipWeather() {
        click(R.id.next_button)
        answerPermission(false)
        assertTrue(page() is OnboardingChannelPushFragment)
    }

    private fun deviceAt(latitude: Double, longitude: Double?) {
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // A null longitude turns the location service off and sets no position, the case in which
        // the page reports the location as unavailable.
        locations.setLocationEnabled(longitude != null)
        longitude?.let { locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = it; time = 1 }) }
    }

    @Test
    fun pushPageWithChannelsOffersAlerts() {
        val onboarding = startOnboarding()
        onboarding.skipWeather()
        assertEquals(app.getString(R.string.channel_push_title), onboarding.text(R.id.title))
        assertEquals(app.getString(R.string.channel_push_summary), onboarding.text(R.id.summary))
        // The animation is identified by the resource its background drawable was created from.
        assertEquals(R.drawable.onboarding_alerts_gif, shadowOf(onboarding.view(R.id.alert_gif).background).createdFromResId)
        assertEquals(tint, (onboarding.view(R.id.next_button) as Button).currentTextColor)

        onboarding.click(R.id.next_button) // notify me
        assertTrue(onboarding.page() is OnboardingCcpaFragment)
    }

    @Test
    fun pushPageWithoutChannelsOffersNotificationsAndNotNowSavesPushOff() {
        // Clearing the channels setting makes the push page use its channel-less title, summary
        // and animation.
        MobileLocalNews.getSettingRetriever().setSetting(OnboardingActivity.PUSH_ALERT_CHANNELS, null)
        val onboarding = startOnboarding()
        deviceAt(42.10, -72.59)
        onboarding.click(R.id.next_button)
        onboarding.answerPermission(true)
        // The nearest channel comes from the server, so the main looper is awaited until the push
        // page appears.
        awaitMain { onboarding.page() is OnboardingChannelPushFragment }
        assertEquals(app.getString(R.string.channel_less_push_title), onboarding.text(R.id.title))
        assertEquals(app.getString(R.string.channel_less_push_summary), onboarding.text(R.id.summary))
        assertEquals(R.drawable.onboarding_notifications_gif, shadowOf(onboarding.view(R.id.alert_gif).background).createdFromResId)

        onboarding.click(R.id.skip_button) // not now
        onboarding.click(R.id.accept)
        // The default is true, so false can only come from a stored value.
        assertFalse(prefs.getBoolean(Persistence.KEY_PUSH_ENABLED, true))
        // A weather channel was still picked, but the push manager holds no entry for it.
        assertNull(weatherManager.getChannel(MobileLocalNews.getWeatherModule().state.channel!!.id)) // no alerts
    }

    @Test
    fun ccpaPageShowsTheConfigurationAndRecordsTheChoice() {
        val onboarding = startOnboarding()
        onboarding.skipWeather()
        // On the push page, skip_button moves on to the CCPA page when the configuration asks for
        // a warm welcome.
        onboarding.click(R.id.skip_button)
        val welcome = config.welcomeText
        // Each welcome text of the loaded configuration appears in its own view, in this order.
        assertEquals(listOf(welcome.title, welcome.body, welcome.disclaimer, welcome.privacyButtonText, welcome.acceptButtonText),
                listOf(R.id.title, R.id.body, R.id.disclaimer, R.id.see_policy, R.id.accept).map { onboarding.text(it) })
        assertEquals(tint, (onboarding.view(R.id.see_policy) as Button).currentTextColor)
        assertEquals(tint, (onboarding.view(R.id.accept).background as ColorDrawable).color)

        onboarding.click(R.id.see_policy)
        // The policy activity is built from the intent that the button started, and it shows the
        // configuration's policy text.
        val policy = Robolectric.buildActivity(CcpaActivity::class.java, shadowOf(onboarding).nextStartedActivity).setup().get()
        assertEquals(config.policy, policy.findViewById<TextView>(R.id.policy).text.toString())

        // Leaving through exit still records that tracking is allowed and that the CCPA page was
        // shown.
        onboarding.click(R.id.exit)
        assertTrue(onboarding.isFinishing)
        assertTrue(prefs.getBoolean(Persistence.KEY_CCPA_CAN_TRACK, false) && Persistence.hasShownCcpa(prefs))
    }

    @Test
    fun weatherPageSelectsTheNearestChannelOfTheDeviceLocation() {
        val onboarding = startOnboarding()
        // With the permission granted but no location, a toast appears, and the button, disabled
        // while waiting, is enabled again.
        deviceAt(0.0, null)
        onboarding.click(R.id.location_button)
        assertFalse(onboarding.view(R.id.location_button).isEnabled)
        onboarding.answerPermission(true)
        assertEquals(app.getString(R.string.onboarding_location_unavailable), ShadowToast.getTextOfLatestToast())
        assertTrue(onboarding.view(R.id.location_button).isEnabled)

        // Springfield, IL is expected as the stub server's nearest channel to these coordinates,
        // looked up with the exact lat and lng query below.
        deviceAt(39.80, -89.64)
        onboarding.click(R.id.location_button)
        awaitMain { onboarding.text(R.id.selected_channel) == "Springfield, IL" }
        assertTrue(station.server.requests.any { it.startsWith("GET /weather/channels/nearest?lat=39.8&lng=-89.64") })
    }

    @Test
    fun withPermissionButNoLocationTheButtonLetsTheUserTryAgain() {
        // Granted before the start, so the click asks for no permission and goes straight to the
        // missing location.
        shadowOf(app).grantPermissions(PermissionInteractor.PERMISSION)
        val onboarding = startOnboarding()
        deviceAt(0.0, null)
        onboarding.click(R.id.location_button)
        assertEquals(app.getString(R.string.onboarding_location_unavailable), ShadowToast.getTextOfLatestToast())
        assertTrue(onboarding.view(R.id.location_button).isEnabled)
    }

    @Test
    fun firstRunGoesThroughThePagesToTheMainScreenAndTheSecondStartSkipsThem() {
        val onboarding = startOnboarding()
        deviceAt(42.10, -72.59)
        onboarding.click(R.id.next_button) // finishing asks for the location, then waits for the channels
        onboarding.answerPermission(true)
        awaitMain { onboarding.page() is OnboardingChannelPushFragment }
        // Next on the push page turns alerts on, and accept on the CCPA page then ends onboarding.
        onboarding.click(R.id.next_button)
        onboarding.click(R.id.accept)

        // Only the target component is compared, not the whole intent.
        val main = AppLoadingActivity.mainScreen(app).component
        assertEquals(main, shadowOf(onboarding).nextStartedActivity.component)
        val channel = MobileLocalNews.getWeatherModule().state.channel!!
        // The chosen channel, Springfield, MA for 42.10, -72.59, is also the one the push manager
        // holds.
        assertEquals("Springfield, MA" to channel, channel.name to weatherManager.getChannel(channel.id))
        // Every listed flag must be stored as true; false is the default here, so a missing key
        // fails the check.
        assertTrue(listOf(Persistence.KEY_PUSH_ENABLED, Persistence.KEY_PUSH_ALERT_CHANNELS, Persistence.KEY_CCPA_CAN_TRACK,
                Persistence.KEY_CCPA_SHOWN, Persistence.KEY_ONBOARDED).all { prefs.getBoolean(it, false) })

        // A second AppLoadingActivity starts from the saved state; its first started activity
        // being the main screen shows that onboarding is skipped.
        val second = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        awaitMain { shadowOf(second).peekNextStartedActivity() != null }
        assertEquals(main, shadowOf(second).nextStartedActivity.component)
    }

    @Test
    fun withoutTheWarmWelcomeThePushPageIsLast() {
        // 127.1.x.x lies in a range of the geo-IP table without CCPA.
        MobileLocalNews.getSettingRetriever().setSetting("GEOIP_SERVICE_CONFIG", "${station.server.baseUrl}/geoip?ip=127.1.0.1")
        val onboarding = startOnboarding()
        onboarding.skipWeather()
        // Without the warm welcome, leaving the push page ends onboarding at once, and the CCPA
        // page is never marked as shown.
        onboarding.click(R.id.skip_button)
        assertTrue(onboarding.isFinishing && Persistence.hasOnboarded(prefs))
        assertFalse(Persistence.hasShownCcpa(prefs))
    }
}
