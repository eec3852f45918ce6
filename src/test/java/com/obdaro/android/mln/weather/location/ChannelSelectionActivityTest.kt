/*
 * Tests the weather channel screen against the stub station server. Its first stream row holds the
 * unit buttons and the button that opens the search, and the search is an AutoCompleteTextView
 * that filters on another thread. start opens the activity so that the dropdown can show, and type
 * pumps the main looper until the filter's answer is listed. Other tests check that the unit and
 * channel are read back from the saved preferences, and that a location lookup returns the nearest
 * channels first.
 */
package com.obdaro.android.mln.weather.location

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.weather.data.ObservableWeatherState
import com.obdaro.android.mln.weather.search.WeatherSearchFragment
import com.obdaro.mlndata.channels.lookups.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService.Units
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelSelectionActivityTest {
    @get:Rule
    val server = StationServerRule()

    /**
     * This is a getter, so each read returns the weather module's current state and not one
     * captured when the test class was built.
     */
    private val state get() = MobileLocalNews.getWeatherModule().state

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The activity, shown and focused. Robolectric leaves its window's app visibility off (its
     * views see GONE), so the dropdown would never open: the window manager's call is made here.
     */
    private fun start(): ChannelSelectionActivity {
        // AutoCompleteTextView only shows its popup in a focused window, so focus is given here.
        val activity = Robolectric.buildActivity(ChannelSelectionActivity::class.java).setup().windowFocusChanged(true).get()
        val root = activity.window.decorView.parent
        // The method is found by name at run time on the decor view's parent. If it were renamed
        // or removed, this line would throw instead of the test failing later.
        root.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(root, true)
        idle()
        return activity
    }

    private fun ChannelSelectionActivity.button(id: Int): TextView =
            findViewById<RecyclerView>(R.id.channel_stream).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(id)

    @Test
    fun unitRowFollowsTheStateAndOpensTheSearch() {
        val activity = start()
        val fahrenheit = activity.button(R.id.button_fahrenheit)
        val celsius = activity.button(R.id.button_celsius)
        val density = activity.resources.displayMetrics.density
        assertEquals(Color.WHITE, fahrenheit.currentTextColor)
        assertEquals(Color.parseColor("#B2B2B2"), celsius.currentTextColor)
        // The selected background is fully opaque (255), and the other is at 20 % (51 / 255 =
        // 0.2).
        assertEquals(255, fahrenheit.background.alpha)
        assertEquals(51, celsius.background.alpha)
        // Elevation is 2 dp converted to pixels; at density 1.5 the expected value is 3f.
        assertEquals(2 * density, fahrenheit.elevation)
        assertEquals("Fahrenheit, selected", fahrenheit.contentDescription)

        celsius.performClick()
        // The click writes the shared state at once, with no idle needed.
        assertEquals(Units.METRIC, state.temperatureUnit)
        assertEquals(Color.WHITE, celsius.currentTextColor)
        assertEquals(Color.parseColor("#B2B2B2"), fahrenheit.currentTextColor)
        assertEquals(0f, fahrenheit.elevation)
        // The stream's tint (the app theme's colour) paints the selected unit's background.
        val tint = PorterDuffColorFilter(MobileLocalNews.getAppThemeTinter().color, PorterDuff.Mode.SRC_IN)
        // PorterDuffColorFilter compares by colour and mode, so an equal filter built here
        // matches.
        assertEquals(tint, celsius.background.colorFilter)

        activity.button(R.id.button_add_location).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.weather_search_container) is WeatherSearchFragment)
    }

    @Test
    fun channelSearchListsDefaultsThenMatchesAndPicksOne() {
        // The channel is set before start so that the list of defaults includes it.
        state.channel = WeatherContentChannel("us-co-denver", "Denver, CO", 39.7392, -104.9903)
        val activity = start()
        activity.button(R.id.button_add_location).performClick()
        idle()
        val input = activity.findViewById<AutoCompleteTextView>(R.id.weather_search_input)
        input.requestFocus()

        // "Sp" lists only the defaults, "My location" followed by the current channel, and only
        // the first row has an icon.
        input.type("Sp") { input.names() == listOf("My location", "Denver, CO") }
        val row = { i: Int -> input.adapter.getView(i, null, input.parent as ViewGroup) }
        assertNotNull(row(0).findViewById<ImageView>(R.id.item_icon).drawable)
        assertNull(row(1).findViewById<ImageView>(R.id.item_icon).drawable)

        // The wait ends once the two defaults are replaced by the server's matches, and the order
        // asserted below is the order the server returns.
        input.type("spring") { input.adapter.count != 2 }
        assertEquals(listOf("Springfield, IL", "Springfield, MA", "Springfield, MO", "Colorado Springs, CO",
                "Palm Springs, CA", "Silver Spring, MD"), input.names())

        // Position 2 is the third match. Completing it sets the text and the state's channel,
        // returns RESULT_OK and finishes the activity.
        input.listSelection = 2
        input.performCompletion()
        assertEquals("Springfield, MO", input.text.toString())
        assertEquals("us-mo-springfield", state.channel?.id)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedLookupListsNothing() {
        // The search URL is pointed at a path the stub server does not serve, so the lookup fails
        // and the list stays empty. type accepts an empty list without a popup.
        MobileLocalNews.getSettingRetriever().setSetting(WeatherChannelDiscovery.SEARCH_URL, server.server.baseUrl + "/missing")
        val activity = start()
        activity.button(R.id.button_add_location).performClick()
        idle()
        val input = activity.findViewById<AutoCompleteTextView>(R.id.weather_search_input)
        input.type("Denver") { input.adapter.count == 0 }
    }

    @Test
    fun unitAndChannelPersist() {
        state.temperatureUnit = Units.METRIC
        state.channel = WeatherContentChannel("us-tx-dallas", "Dallas, TX", 32.7767, -96.797)
        // A new state object built over the same preferences must read back both values written
        // through the module's state.
        val restored = ObservableWeatherState(
                MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()))
        assertEquals(Units.METRIC, restored.temperatureUnit)
        assertEquals(listOf("us-tx-dallas", "Dallas, TX", 32.7767, -96.797),
                restored.channel!!.run { listOf(id, name, latitude, longitude) })
    }

    @Test
    fun geoLookupGivesTheNearestChannelsFirst() {
        // A point in Kansas City, KS: its own channel, then Kansas City, MO (about 4 km away).
        val nearest = MobileLocalNews.getWeatherModule().discovery.lookupChannelsByLocation(39.11, -94.63)
                .toList().toBlocking().single()
        // take(4) checks only the nearest four channels, in order of distance.
        assertEquals(listOf("us-ks-kansas-city", "us-mo-kansas-city", "us-mo-springfield", "us-mo-st-louis"),
                nearest.take(4).map { it.id })
    }

    /**
     * Each item is cast to WeatherContentChannel, so any other item type throws here.
     */
    private fun AutoCompleteTextView.names() = (0 until adapter.count).map { (adapter.getItem(it) as WeatherContentChannel).name }

    /** Types [text] and waits until the filter's answer has reached the list (shown unless empty). */
    private fun AutoCompleteTextView.type(text: String, listed: () -> Boolean) {
        setText(text)
        // The list only counts as shown when the popup is open. An empty list is the exception,
        // since the popup does not show with no items.
        val done = { listed() && (isPopupShowing || adapter.count == 0) }
        val end = System.currentTimeMillis() + 5000
        do {
            // The sleep gives the filter thread time to post its answer before the main looper is
            // idled. The loop stops once the list is shown or after 5 seconds.
            Thread.sleep(20)
            idle()
        } while (!done() && System.currentTimeMillis() < end)
        // The message records the names and popup state seen, so a timeout shows what the list
        // held.
        assertTrue("list for \"$text\": ${names()}, popup $isPopupShowing", done())
    }
}
