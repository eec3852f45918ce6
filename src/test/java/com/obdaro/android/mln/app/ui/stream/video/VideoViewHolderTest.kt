package com.obdaro.android.mln.app.ui.stream.video

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.categoryviewer.CategoryViewerActivity
import com.obdaro.android.mln.categoryviewer.SubcategoryViewPager
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.awaitMain
import com.obdaro.android.mln.testing.idle
import com.obdaro.android.mln.testing.idleUntil
import com.obdaro.mlndata.content.uri.MlnUri
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3000dp")
class VideoViewHolderTest {
    /**
     * The rule goes on the getter because JUnit reads rules from public fields or methods, and a
     * Kotlin property is neither without this target.
     */
    @get:Rule
    val station = StationServerRule()
    private lateinit var screen: ActivityController<CategoryViewerActivity>

    @Before
    fun open() {
        // Picasso.get() takes its context from this provider, so it must be set up before the
        // activity loads any image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        screen = Robolectric.buildActivity(CategoryViewerActivity::class.java,
            MlnUriIntents.forCategory(app, MlnUri.parse("mln://news/top"))).setup()
    }

    @After
    fun close() {
        // The controller's steps must run in lifecycle order; destroying the activity releases
        // what it holds between tests.
        screen.pause().stop().destroy()
    }

    /** The video cells of the Top Stories page, once all its items show: parade (plays), storm camera (no such
     * file), library (no video). */
    private fun cell(index: Int): View {
        val pager = screen.get().findViewById<SubcategoryViewPager>(R.id.pager)
        // stream() and cells() are functions rather than values, so each poll re-reads the pager's
        // current children.
        fun stream() = pager.getChildAt(0) as RecyclerView
        fun cells() = stream().children.filter { stream().getChildViewHolder(it) is VideoViewHolder }.toList()
        // The page holds six items, and exactly three of them are video cells, so indexes 0 to 2
        // stay stable once this holds.
        awaitMain { pager.childCount > 0 && stream().adapter!!.itemCount == 6 && cells().size == 3 }
        return cells()[index]
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The `!!` fails the test when no player is attached to the cell's controls yet.
     */
    private fun View.player() = findViewById<PlayerControlView>(R.id.controller_topless).player!!

    /** A finger's tap on the middle of [view]. */
    private fun tap(view: View) {
        // Idling first runs pending layout, so the location read next is current.
        idle()
        // getLocationInWindow fills the array with x and y. For a view at (0, 400) that is 360 by
        // 200, the tap lands at (180, 500).
        val at = IntArray(2).also(view::getLocationInWindow)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The events go to the root view, so hit testing picks the target the way a real
            // finger would. Down time and event time are both 0, and meta state is 0.
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        // Idling after the tap runs the click handlers the up event posts.
        idle()
    }

    @Test
    fun showsTheArticleOfTheCellTinted() {
        val cell = cell(0)
        assertEquals("Watch: the river festival parade", cell.text(R.id.title))
        assertEquals("Local", cell.text(R.id.subcategory))
        assertEquals(Color.parseColor("#1565C0"), cell.findViewById<TextView>(R.id.subcategory).currentTextColor)
        assertEquals(PorterDuffColorFilter(Color.parseColor("#1565C0"), PorterDuff.Mode.SRC_IN),
            cell.findViewById<ProgressBar>(R.id.loading_spinner).indeterminateDrawable.current.colorFilter)
        // The text itself is the failure message, so a wrong relative time shows up in the report.
        assertTrue(cell.text(R.id.pub_time), cell.text(R.id.pub_time).endsWith("days ago"))
        assertTrue(cell.shown(R.id.still_group))
        // The still image counts as loaded once the server has seen its request.
        assertTrue(idleUntil { station.server.requests.any { it.endsWith("/content/images/parade.png") } })

        val content = cell.findViewById<TextView>(R.id.content)
        // Pairs let one assertion compare both the text and the collapsed limit of 2 lines.
        assertEquals("Floats and bands along the waterfront." to 2, content.text.toString() to content.maxLines)
        // The first click expands the text to no line limit and turns the button into "Show less";
        // the second click restores both.
        cell.findViewById<View>(R.id.show_button).performClick()
        assertEquals("Show less" to Int.MAX_VALUE, cell.text(R.id.show_button) to content.maxLines)
        cell.findViewById<View>(R.id.show_button).performClick()
        assertEquals("Show more" to 2, cell.text(R.id.show_button) to content.maxLines)

        cell.findViewById<View>(R.id.share).performClick()
        // The share button starts a chooser; the shared link is in the EXTRA_TEXT of the intent it
        // wraps.
        val chooser = shadowOf(screen.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://news.example.com/a103",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aTapPlaysTheVideoInTheSharedPlayerAndPausingKeepsItsPlace() {
        val cell = cell(0)
        tap(cell.findViewById(R.id.still_image))
        val player = cell.player()
        assertTrue(idleUntil { player.isPlaying })
        assertEquals(station.server.baseUrl + "/content/videos/parade.mp4",
            player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertFalse(cell.shown(R.id.still_group))
        // Waiting past 2000 ms makes a kept position clearly different from a restart at 0.
        assertTrue(idleUntil { player.currentPosition > 2000 })

        // Pausing the activity must show the still again and clear playWhenReady, while the
        // position stays where playback stopped.
        screen.pause()
        val left = player.currentPosition
        assertTrue(cell.shown(R.id.still_group) && !player.playWhenReady)
        screen.resume()
        tap(cell.findViewById(R.id.still_image))
        // After the resume, a tap continues from the saved position or later, not from 0.
        assertTrue(player.playWhenReady && player.currentPosition >= left)
    }

    @Test
    fun aPlayerErrorOrAVideoWithoutAddressShowsTheErrorView() {
        // The library cell has no video address, so it shows its error at once, without a tap.
        val noAddress = cell(2)
        assertTrue(noAddress.shown(R.id.error_group) && !noAddress.shown(R.id.still_group))

        val missing = cell(1)
        tap(missing.findViewById(R.id.still_image))
        assertTrue(idleUntil { missing.shown(R.id.error_group) })
        assertFalse(missing.shown(R.id.still_group))
        // Requests are recorded as method and path, so this checks the player really asked for the
        // missing file.
        assertTrue(station.server.requests.contains("GET /content/videos/stormcam.mp4"))
    }

    /** Another cell taking the player shows the still again; a tap on it must not resolve a missing address forever. */
    @Test
    fun aVideoWithoutAddressTappedAgainShowsItsError() {
        val noAddress = cell(2)
        // A tap on the error surface of the cell without an address comes first, so its error
        // state exists before the player moves.
        tap(noAddress.findViewById(R.id.error_gif_surface))
        // Tapping the parade cell moves the shared player there, which must turn the other cell
        // back to its still.
        tap(cell(0).findViewById(R.id.still_image))
        assertTrue(noAddress.shown(R.id.still_group))
        tap(noAddress.findViewById(R.id.still_image))
        assertTrue(noAddress.shown(R.id.error_group))
    }
}
