/*
 * Opens the Nativo landing activity with ads fetched from the stub server for three sections and
 * checks which screen each ad type gets. A native ad yields a fragment with a title, a byline, two
 * images and a WebView of the article, whose link handling sends outside links to a browser. A
 * click-out ad yields a full-screen WebView with the action bar hidden. Any other type makes the
 * activity finish, and an intent without ad JSON throws.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.Intent
import android.provider.Browser
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.idleUntil
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativoLandingActivityTest {
    @get:Rule
    val station = StationServerRule()

    init {
        // Robolectric creates no manifest providers; Picasso.get() takes its context from this one.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * adFor fetches the section's ad through the real request path, and newIntent builds the
     * starting intent from it.
     */
    private fun land(section: String) =
            Robolectric.buildActivity(NativoLandingActivity::class.java, NativoLandingActivity.newIntent(app, adFor(section))).setup().get()

    @Test
    fun aNativeAdShowsItsArticleUnderTheSponsoredBar() {
        val activity = land(LOCAL)
        assertEquals("Sponsored", activity.supportActionBar!!.title)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.root_view) as NativoLandingFragment
        val page = fragment.requireView()
        assertEquals("Five ways to keep a garden green through a dry summer", page.findViewById<TextView>(R.id.content_title).text)
        assertEquals("by Valley Garden Supply", page.findViewById<TextView>(R.id.author_byline).text)
        // Both images load asynchronously from the stub server, so the looper is idled until each
        // has a drawable.
        assertTrue(idleUntil { listOf(R.id.author_image, R.id.preview_image).all { page.findViewById<ImageView>(it).drawable != null } })
        val web = page.findViewById<WebView>(R.id.web_content)
        assertEquals("${station.server.baseUrl}/nativo/articles/local-garden", shadowOf(web).lastLoadedUrl)

        // Returning true means the WebView does not load the link itself; a browsable view intent
        // is started instead, tagged with the app's package as the application id.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, "https://example.com/garden"))
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(app.packageName, browser.getStringExtra(Browser.EXTRA_APPLICATION_ID))
        // A link that no app takes is dropped.
        shadowOf(app).checkActivities(true)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, "nosuchscheme:garden"))

        // Called directly, as the WebView's page-finished callback would be; afterwards the server
        // should see a second /nativo/ads request, the first being the one land() made to fetch
        // the ad.
        fragment.contentWebViewOnPageFinished()
        assertTrue(idleUntil { station.server.requests.count { it.startsWith("GET /nativo/ads") } == 2 })
    }

    @Test
    fun aClickOutAdFillsTheScreenWithTheSponsoredPage() {
        val activity = land(WEATHER)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.appbar).visibility)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.root_view) as ClickOutLandingFragment
        assertEquals("${station.server.baseUrl}/nativo/articles/weather-roof", shadowOf(fragment.view as WebView).lastLoadedUrl)
    }

    @Test
    fun anyOtherAdTypeFinishesAndNoAdDataFails() {
        // NO_ADS gives an ad of unknown type, which the activity refuses by finishing during
        // setup.
        assertTrue(land(NO_ADS).isFinishing)

        val error = assertThrows(IllegalStateException::class.java) {
            // A bare intent carries no ad JSON, and the failure surfaces from setup().
            Robolectric.buildActivity(NativoLandingActivity::class.java, Intent(app, NativoLandingActivity::class.java)).setup()
        }
        assertEquals("Unable to start Nativo Landing Activity without ad data json.", error.message)
    }
}
