/*
 * Renders Nativo ads as stream cards through StreamDataListAdapter with a single Nativo extension,
 * fetching the ads from the stub server for the local and weather sections. The first test checks
 * the card's tinted disclaimer chip, its texts and image, and that a tap starts the landing
 * activity carrying the ad's raw JSON. The second checks that NativoTrackingHook tags the tracked
 * ad only on the cell whose item id it was given.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import android.graphics.Color
import android.text.Spanned
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.ChipTextSpan
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.nativo.LOCAL
import com.obdaro.android.mln.ads.networks.nativo.NativoLandingActivity
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.obdaro.android.mln.ads.networks.nativo.WEATHER
import com.obdaro.android.mln.ads.networks.nativo.adFor
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.idle
import com.obdaro.android.mln.testing.idleUntil
import com.obdaro.android.mln.testing.showStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativoStreamTest {
    @get:Rule
    val station = StationServerRule()

    /**
     * The one extension maps NativoStreamData to the Nativo presenter and view-holder factories;
     * the adapter refuses data of any other type.
     */
    private val adapter = StreamDataListAdapter(listOf(StreamAdapter.Extension(NativoStreamData::class.java,
            NativoStreamAdPresenter.FACTORY, NativoStreamAdViewHolder.factory(true))))

    @Test
    fun theCardShowsTheAdTintedAndATapOpensItsLandingPage() {
        val ad = adFor(LOCAL)
        // The hook is added before setData and showStream, so the first binding is already tinted.
        adapter.addHook(StreamTintHook(Color.MAGENTA))
        adapter.setData(listOf(NativoStreamData(ad, true)))
        val card = showStream(adapter).getChildAt(0) as CardView

        val disclaimer = card.findViewById<TextView>(R.id.disclaimer).text as Spanned
        // The disclaimer text ends in a space, and the span list holds exactly one chip.
        assertEquals("Sponsored Content ", disclaimer.toString())
        assertEquals(Color.MAGENTA, disclaimer.getSpans(0, disclaimer.length, ChipTextSpan::class.java).single().backgroundColor)
        assertNotNull(card.foreground)
        assertEquals(ad.title, card.findViewById<TextView>(R.id.title).text)
        assertEquals("Water early, mulch deep and pick plants that like the heat.", card.findViewById<TextView>(R.id.description).text)
        assertEquals("by Valley Garden Supply", card.findViewById<StreamFooterViewGroup>(R.id.stream_footer).text.toString())
        assertTrue(idleUntil { card.findViewById<ImageView>(R.id.ad_content_image).drawable != null })
        // The content image is fetched from the stub server's image path for the local ad.
        assertTrue(station.server.requests.contains("GET /nativo/images/local-garden.png"))

        card.performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(NativoLandingActivity::class.java.name, started.component!!.className)
        // The extra holds rawContent as a string, which the landing activity needs in order to
        // start.
        assertEquals(ad.rawContent.toString(), started.extras!!.getString("NativoLandingActivity.EXTRA_AD_JSON"))
    }

    @Test
    fun theTrackingHookPlacesTheTrackedAdInItsCellOnly() {
        val tracked = adFor(LOCAL)
        adapter.setData(listOf(NativoStreamData(tracked, true), NativoStreamData(adFor(WEATHER), true)))
        val list = showStream(adapter)
        // The hook takes the shown list, so it is made after showStream, and it is added after
        // setData, so the refresh below is what binds the tag.
        val hook = NativoTrackingHook(list)
        adapter.addHook(hook)
        // The tracked cell is keyed by the item id of position 0, narrowed to Int.
        hook.trackAd(adapter.getItemId(0).toInt(), tracked)
        // notifyDataSetChanged rebinds every visible cell, so the hook runs for both.
        adapter.notifyDataSetChanged()
        idle()

        assertSame(tracked, list.getChildAt(0).tag)
        // The weather cell's tag stays null, so untracked cells are not tagged.
        assertNull(list.getChildAt(1).tag)
    }
}
