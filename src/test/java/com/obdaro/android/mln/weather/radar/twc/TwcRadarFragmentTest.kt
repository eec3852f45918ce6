/*
 * Tests the radar screen, RadarActivity holding a single TwcRadarFragment on a WSI map, against
 * the stub station server. launch resets the view model factory, loads the app, makes Chicago the
 * state's channel and applies the given saved settings before the activity is built, so the
 * fragment starts from them. The helpers find views, read private SDK fields by reflection, report
 * the legend's resource, and look up preferences inside the bottom sheets by sheet tag and title.
 * The tests cover the animation loop, long-press conditions, unit changes, the settings and layers
 * sheets, saved settings, an alert's channel and a missing API key.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.awaitMain
import com.obdaro.android.mln.testing.launchApp
import com.obdaro.android.mln.views.BottomDialogFragment
import com.obdaro.android.mln.weather.radar.RadarActivity
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.weather.pangea.geom.LatLng
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.markers.WSIMarkerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TwcRadarFragmentTest {
    @get:Rule
    val station = StationServerRule()
    private val looper = shadowOf(Looper.getMainLooper())
    private val chicago = WeatherContentChannel("us-il-chicago", "Chicago, IL", 41.8781, -87.6298)
    private lateinit var activity: AppCompatActivity
    /**
     * single() requires exactly one fragment. These are getters, so after a new launch they read
     * the new activity.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.single() as TwcRadarFragment
    private val map get() = activity.findViewById<WSIMapView>(R.id.map_view)
    private val controls get() = activity.findViewById<View>(R.id.controls)

    private fun launch(intent: Intent? = null, settings: TwcRadarSettings.() -> Unit = {}) {
        // The view model factory keeps the first test's Application: let this test's make a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        launchApp()
        MobileLocalNews.getWeatherModule().state.channel = chicago
        // The settings lambda runs with the settings as receiver before the activity exists, so
        // the screen starts with them.
        TwcRadarSettings.from(RuntimeEnvironment.getApplication()).settings()
        activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        looper.idle()
    }

    private fun isCentredOn(latitude: Double, longitude: Double) =
        map.wsiMap.convertToScreenLocation(LatLng(latitude, longitude)).let { abs(it.x - map.width / 2f) < 1 && abs(it.y - map.height / 2f) < 1 }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    /**
     * This returns null while the legend is hidden, and otherwise the resource ID its drawable
     * came from.
     */
    private fun legend() = view<ImageView>(R.id.legend).takeIf { it.visibility == View.VISIBLE }?.let { shadowOf(it.drawable).createdFromResId }
    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass is not found.
     */
    private fun field(target: Any, name: String) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    private fun sheet(tag: String) = fragment.childFragmentManager.findFragmentByTag(tag) as BottomDialogFragment?
    private fun pref(tag: String, title: String): Preference {
        val screen = (sheet(tag)!!.childFragmentManager.fragments.single() as TwcRadarSettingsFragment).preferenceScreen
        // This flattens the screen depth first, putting each preference before its nested ones.
        fun PreferenceGroup.all(): List<Preference> = (0 until preferenceCount).flatMap { i -> getPreference(i).let { listOf(it) + ((it as? PreferenceGroup)?.all() ?: emptyList()) } }
        // single fails if no preference or more than one preference has the title.
        return screen.all().single { it.title == title }
    }

    @Test
    fun radarScreenShowsTheStateLocationLoopLegendAndPickedPointConditions() {
        launch { layer = "Temperature" }
        assertEquals(View.VISIBLE, controls.visibility)
        assertTrue(isCentredOn(chicago.latitude!!, chicago.longitude!!))
        // With the default units, the Temperature layer shows the Fahrenheit legend.
        assertEquals(R.drawable.legend_temperature_f, legend())

        val timestamp = view<TextView>(R.id.timestamp)
        val progress = view<ProgressBar>(R.id.animation_progress)
        val action = view<FloatingActionButton>(R.id.action_button)
        action.performClick()
        looper.idleFor(java.time.Duration.ofMillis(600))
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(R.drawable.icon_radar_pause, shadowOf(action.drawable).createdFromResId)
        val frame = progress.progress
        // This reads the shown time as minutes of the day. With shown frames at 23:30 (1410) and
        // 00:30 (30), the check below gives (30 - 1410 + 1440) % 1440 = 60.
        val minutes = { (SimpleDateFormat("EEE hh:mm a zz", Locale.US).parse(timestamp.text.toString())!!.time / 60_000) % 1440 }
        val shown = minutes()
        looper.idleFor(java.time.Duration.ofMillis(500))
        // 500 ms of clock moves the loop on by exactly one of its 6 frames.
        assertEquals(frame + 1 to 6, progress.progress to progress.max)
        assertEquals(60L, (minutes() - shown + 1440) % 1440) // the Temperature layer's frames are an hour apart
        // A progress with no time shows the "--:--" placeholder.
        ViewModelProvider(fragment)[TwcRadarViewModel::class.java].setProgress(null, 0, 6, null)
        assertEquals("--:--", timestamp.text.toString())
        action.performClick()
        looper.idleFor(java.time.Duration.ofMillis(500))
        assertEquals(View.GONE, progress.visibility)
        assertEquals(R.drawable.icon_radar_play, shadowOf(action.drawable).createdFromResId)

        // A long touch: that point's conditions and a marker dropped on it.
        val (x, y) = map.width / 2f + 40 to map.height / 2f + 60
        val now = SystemClock.uptimeMillis()
        // Only a DOWN event is sent. Holding it past the long-press timeout, with a margin,
        // triggers the long press.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        looper.idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 400L))
        // Exactly one marker view must be on the map, placed within one pixel of the touch.
        val marker = (0 until map.childCount).map(map::getChildAt).filterIsInstance<WSIMarkerView>().single().position
        val at = map.wsiMap.convertToScreenLocation(LatLng(marker.latitude, marker.longitude))
        assertTrue(abs(at.x - x) < 1 && abs(at.y - y) < 1)
        val temperature = view<TextView>(R.id.conditions_temperature)
        // The conditions come back from the stub server on another thread, so the main looper is
        // pumped until they show.
        awaitMain { temperature.text.endsWith("°F") }
        assertEquals("Chicago, IL", view<TextView>(R.id.conditions_place).text)
        view<View>(R.id.conditions_widget).performClick()
        assertTrue(view<TextView>(R.id.conditions_details).text.startsWith("Humidity"))

        // Units changed on the locations screen reload the layer and the conditions.
        view<View>(R.id.conditions_select_location).performClick()
        MobileLocalNews.getWeatherModule().state.temperatureUnit = WeatherService.Units.METRIC
        // The units change while the locations screen is open, and then its result is delivered.
        // The legend switches at once, while the conditions reload asynchronously.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(R.drawable.legend_temperature_c, legend())
        awaitMain { temperature.text.endsWith("°C") }
    }

    @Test
    fun settingsSheetAppliesAndSavesStyleAndOpacity() {
        launch()
        assertEquals("Map settings", shadowOf(activity).optionsMenu.findItem(R.id.weather_radar_settings).title)
        shadowOf(activity).clickMenuItem(R.id.weather_radar_settings)
        looper.idle()
        pref("SETTINGS", "Dark").performClick()
        assertEquals(0xFF242830.toInt(), (map.background as ColorDrawable).color)
        // Light and Dark act as a radio pair, so only the picked one is checked.
        assertEquals(listOf(false, true), listOf("Light", "Dark").map { (pref("SETTINGS", it) as TwoStatePreference).isChecked })

        val slider = sheet("SETTINGS")!!.dialog!!.findViewById<SeekBar>(R.id.percent_seek_bar)
        // The listener is called directly as a user change of 40. The layer's transparency becomes
        // 100 - 40 = 60, and the saved opacity becomes 40 / 100 = 0.4.
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 40, true)
        assertEquals(60, field(map.wsiMap.activeRasterLayer, "transparency"))
        val saved = TwcRadarSettings.from(activity)
        assertEquals("DARK" to 0.4f, saved.mapType?.name to saved.opacity)
    }

    @Test
    fun layersSheetPicksALayerAndTurnsOverlaysOnAndOff() {
        launch()
        view<View>(R.id.layer_button).performClick()
        looper.idle()
        // Picking a layer applies it and closes the sheet, and Satellite shows no legend.
        pref("LAYERS", "Satellite").performClick()
        looper.idle()
        assertEquals("Satellite", map.wsiMap.activeRasterLayer.name)
        assertNull(sheet("LAYERS"))
        assertNull(legend())

        view<View>(R.id.layer_button).performClick()
        looper.idle()
        pref("LAYERS", "Storm Tracks").performClick()
        // The overlays' private flags are read in order, and only the second, Storm Tracks, is on.
        // The saved key has no space in it.
        assertEquals(listOf(false, true, false), map.wsiMap.allGeoOverlays.map { field(it, "on") })
        assertEquals(setOf("StormTracks"), TwcRadarSettings.from(activity).overlays)
        // Reopening the sheet still shows the picked layer as checked.
        assertTrue((pref("LAYERS", "Satellite") as TwoStatePreference).isChecked)
    }

    @Test
    fun savedSettingsApplyOnceTheMapIsReadyAndAnUnofferedLayerFallsBack() {
        // Precipitation is not offered, so the layer falls back to Radar. Opacity 0.5 gives
        // transparency 50, and Lightning is the first overlay.
        launch { mapType = com.wsi.mapsdk.map.WSIMapType.SATELLITE; layer = "Precipitation"; overlays = setOf("Lightning"); opacity = 0.5f }
        assertEquals(0xFF3A4E3A.toInt(), (map.background as ColorDrawable).color)
        assertEquals("Radar", map.wsiMap.activeRasterLayer.name)
        assertEquals(50, field(map.wsiMap.activeRasterLayer, "transparency"))
        assertEquals(true, field(map.wsiMap.allGeoOverlays[0], "on"))
    }

    @Test
    fun overrideChannelOfTheSavedAlertsLocksTheScreenOnIt() {
        // Saved with push on (onboarding), then the app starts again and the user picks another place (chicago).
        val denver = WeatherContentChannel("us-co-denver", "Denver, CO", 39.7392, -104.9903)
        MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Persistence.KEY_PUSH_ENABLED, true).apply()
        MobileLocalNews.getWeatherModule().state.channel = denver
        val alert = { id: String -> Intent(RuntimeEnvironment.getApplication(), RadarActivity::class.java).putExtra(RadarActivity.EXTRA_CHANNEL_ID, id) }
        // The alert names Denver, while launch sets the state to Chicago. The map still centres on
        // Denver, and the conditions widget is hidden.
        launch(alert(denver.id))
        assertTrue(isCentredOn(denver.latitude!!, denver.longitude!!))
        assertEquals(View.GONE, view<View>(R.id.conditions_widget).visibility)

        // An ID that matches no channel falls back to the state's channel.
        launch(alert("us-xx-unknown"))
        assertTrue(isCentredOn(chicago.latitude!!, chicago.longitude!!))
    }

    @Test
    fun withoutAnApiKeyTheMapStaysUnauthorized() {
        launchApp()
        // With the key removed, the map's controls stay hidden and the fragment offers no menu. A
        // fresh fragment with empty arguments throws as soon as it is committed.
        MobileLocalNews.getSettingRetriever().setSetting(RadarActivity.API_KEY, null)
        activity = Robolectric.buildActivity(RadarActivity::class.java).setup().get()
        looper.idle()
        assertEquals(View.GONE, controls.visibility)
        assertFalse(fragment.hasOptionsMenu())
        val error = assertThrows(IllegalStateException::class.java) {
            activity.supportFragmentManager.beginTransaction().add(TwcRadarFragment().apply { arguments = android.os.Bundle() }, null).commitNow()
        }
        assertEquals("Must specify an api key", error.message)
    }
}
