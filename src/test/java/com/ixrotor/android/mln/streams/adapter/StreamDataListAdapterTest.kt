/*
 * Drives the stream list adapter with ad data loaded from the stub station server and checks which
 * cards a real RecyclerView lays out after each change. Each data edit is followed by the matching
 * notify call and idle(), because here the adapter's edit methods and the view refresh are
 * separate steps. The second test checks that data of a type no registered extension handles is
 * refused.
 */
package com.ixrotor.android.mln.streams.adapter

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.mln.MlnAdService
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdViewHolder
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.idle
import com.obdaro.android.mln.testing.mlnAdExtensions
import com.obdaro.android.mln.testing.showStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The h2000dp qualifier gives a tall screen, so every card of these short lists is laid out at
 * once and shown() sees them all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class StreamDataListAdapterTest {
    @get:Rule
    val station = StationServerRule()

    /** What the RecyclerView shows, top to bottom: "box" or a feed card's text. */
    private fun shown(recyclerView: RecyclerView) = (0 until recyclerView.childCount).map {
        val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(it))
        // Only the first four characters of a feed card's description are kept, which is enough to
        // tell the cards apart, for example "Tour" and "Seve".
        if (holder is MlnBoxAdViewHolder) "box" else holder.itemView.findViewById<TextView>(R.id.description).text.take(4)
    }

    @Test
    fun changesTheCellsAndWhatTheStreamShows() {
        val news = MlnAdService.loadAds("news").toBlocking().value()
        val sports = MlnAdService.loadAds("sports").toBlocking().value()
        val adapter = StreamDataListAdapter(mlnAdExtensions())
        adapter.setData(news)
        val recyclerView = showStream(adapter)
        assertEquals(listOf("box", "Tour", "Seve"), shown(recyclerView))

        // Inserting sports[0] at 0 and then moving it to 3 puts it last in a list of four, which
        // is why a second box appears at the bottom.
        adapter.addData(0, sports[0])
        adapter.notifyItemInserted(0)
        adapter.moveData(0, 3)
        adapter.notifyItemMoved(0, 3)
        idle()
        assertEquals(listOf("box", "Tour", "Seve", "box"), shown(recyclerView))
        assertSame(sports[0], adapter.getCell(3).data)

        assertSame(news[1], adapter.removeData(1))
        adapter.notifyItemRemoved(1)
        idle()
        assertEquals(listOf("box", "Seve", "box"), shown(recyclerView))

        adapter.setData(sports.takeLast(1))
        adapter.notifyDataSetChanged()
        idle()
        assertEquals(listOf("Seve"), shown(recyclerView))

        // After setData with one item, index 1 is past the end for removal and 2 is past the end
        // for insertion, where 1 would be the last valid slot; both calls throw and leave the
        // count at 1.
        assertThrows(IndexOutOfBoundsException::class.java) { adapter.removeData(1) }
        assertThrows(IndexOutOfBoundsException::class.java) { adapter.addData(2, news[0]) }
        assertEquals(1, adapter.itemCount)
    }

    @Test
    fun dataThatNoExtensionTakesIsRefused() {
        val adapter = StreamDataListAdapter(mlnAdExtensions())
        // An anonymous StreamData type that none of the extensions from mlnAdExtensions() matches.
        val other = object : StreamData {
            override fun getId() = "other"
        }
        assertThrows(IllegalArgumentException::class.java) { adapter.setData(listOf(other)) }
    }
}
