/*
 * Renders the app's own box and feed ad cards through the stream adapter against the stub station
 * server, and checks their content, tint, click-through, and impression and click tracking.
 * stream() builds an adapter with the ad extensions and a tint hook, loads one section's ads and
 * shows them. recorded() counts the server's tracking requests for one event and ad id. opened()
 * takes the next started activity and checks that it is a view intent.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.mln.MlnAdService
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.idle
import com.obdaro.android.mln.testing.idleUntil
import com.obdaro.android.mln.testing.mlnAdExtensions
import com.obdaro.android.mln.testing.showStream
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.ChipTextSpan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers

/**
 * The h2000dp qualifier gives a tall screen, so the cards looked up by adapter position are all
 * laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MlnAdCardsTest {
    @get:Rule
    val station = StationServerRule()

    // The app's calls to the server then run on the calling thread, so they are done on return.
    @Before
    fun callServerInline() = RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }

    /**
     * Restores RxJava's default schedulers, so the immediate IO scheduler does not carry over into
     * other tests.
     */
    @After
    fun resetRx() = RxJavaHooks.reset()

    private fun stream(section: String, invert: Boolean = false): Pair<StreamDataListAdapter, RecyclerView> {
        val adapter = StreamDataListAdapter(mlnAdExtensions(invert))
        // The hook is added before data is set and the list is shown, so the first binding already
        // sees the tint.
        adapter.addHook(StreamTintHook(TINT))
        adapter.setData(MlnAdService.loadAds(section).toBlocking().value())
        return adapter to showStream(adapter)
    }

    /**
     * Counts exact request lines: for example, recorded("click", "box-sports-1") matches only "GET
     * /mlnads/click?ad=box-sports-1", so a repeated request raises the count to 2.
     */
    private fun recorded(event: String, id: String) = station.server.requests.count { it == "GET /mlnads/$event?ad=$id" }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees only activities started
     * since the previous call; null means nothing was started.
     */
    private fun opened(view: View): Uri? = shadowOf(view.context as Activity).nextStartedActivity
        ?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.data

    @Test
    fun boxAdShowsItsImageTintedTitleOpensAndRecordsImpressions() {
        val (adapter, recyclerView) = stream("sports")
        // Position 0 of the sports section is the box ad; the cast fails if the adapter chose
        // another holder.
        val card = recyclerView.findViewHolderForAdapterPosition(0) as MlnBoxAdViewHolder
        val title = card.itemView.findViewById<TextView>(R.id.title)
        val image = card.itemView.findViewById<ImageView>(R.id.ad_image)
        assertEquals("Advertisement", title.text.toString())
        assertEquals(TINT, title.currentTextColor)
        // The image loads asynchronously, so the looper is idled until it arrives; exactly one
        // impression is expected by then.
        assertTrue(idleUntil { image.drawable != null })
        assertEquals(1, recorded("impression", "box-sports-1"))

        image.performClick()
        assertEquals(Uri.parse("https://www.example.com/ads/season-tickets"), opened(image))
        assertEquals(1, recorded("click", "box-sports-1"))

        // Leaving view records nothing; the recycled card no longer opens the ad.
        adapter.removeData(0)
        adapter.notifyItemRemoved(0)
        idle()
        assertEquals(1, recorded("impression", "box-sports-1"))
        image.performClick()
        assertNull(opened(image))
    }

    @Test
    fun feedAdShowsTintedChipTitleContentOpensAndRecordsImpressions() {
        val (_, recyclerView) = stream("news")
        // Position 1 of the news section is the feed ad.
        val card = recyclerView.findViewHolderForAdapterPosition(1)!!.itemView
        val title = card.findViewById<TextView>(R.id.title).text as Spanned
        assertEquals("Ad Open house this weekend", title.toString())
        val chip = title.getSpans(0, title.length, ChipTextSpan::class.java).single()
        // The chip covers characters 0 to 2, the "Ad" prefix, and none of the title text that
        // follows.
        assertEquals(listOf(0, 2), listOf(title.getSpanStart(chip), title.getSpanEnd(chip)))
        assertEquals(TINT, chip.backgroundColor)
        assertEquals("Tour the new homes on Main Street, Saturday and Sunday.",
            card.findViewById<TextView>(R.id.description).text.toString())
        val image = card.findViewById<ImageView>(R.id.ad_content_image)
        assertTrue(idleUntil { image.drawable != null })
        assertEquals(1, recorded("impression", "feed-news-1"))

        val clickUrl = Uri.parse("https://www.example.com/ads/open-house")
        // The call-to-action button and the whole card open the same URL, and each tap records its
        // own click, hence the count of 2 below.
        card.findViewById<View>(R.id.call_to_action).performClick()
        assertEquals(clickUrl, opened(card))
        card.performClick()
        assertEquals(clickUrl, opened(card))
        assertEquals(2, recorded("click", "feed-news-1"))
    }

    @Test
    fun invertedFeedAdIsDarkWithLightText() {
        val (_, recyclerView) = stream("sports", invert = true)
        // invert = true is passed to mlnAdExtensions, and the test expects the feed card's
        // background to take the inverted colour and its texts to turn white.
        val card = recyclerView.findViewHolderForAdapterPosition(1)!!.itemView as CardView
        assertEquals(card.context.getColor(R.color.stream_ad_inverted_background), card.cardBackgroundColor.defaultColor)
        assertEquals(Color.WHITE, card.findViewById<TextView>(R.id.title).currentTextColor)
        assertEquals(Color.WHITE, card.findViewById<TextView>(R.id.call_to_action).currentTextColor)
    }

    private companion object {
        /**
         * A fixed colour given to the tint hook; the title colour and the chip background are
         * compared against it.
         */
        val TINT = Color.rgb(0x2E, 0x7D, 0x32)
    }
}
