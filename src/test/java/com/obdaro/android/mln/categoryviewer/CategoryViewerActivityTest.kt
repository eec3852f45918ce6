/*
 * Robolectric tests of CategoryViewerActivity opened from forCategory addresses. They cover
 * subcategory pages, the radar action, hero and tile news lists, what taps start, rebinding, ad
 * cells and the bottom banner. streams() reads the pager's pages as RecyclerViews. stream() waits
 * until exactly one page has a given number of laid-out cells. texts() collects one text view from
 * each row of a widget's article list. Picasso's provider is set up before each test, so images
 * load.
 */
package com.obdaro.android.mln.categoryviewer

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.views.behavior.BottomBannerBehavior
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.obdaro.android.mln.ads.views.BannerAdView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListData
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.awaitMain
import com.obdaro.android.mln.weather.radar.RadarActivity
import com.obdaro.mlndata.content.uri.MlnUri
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class CategoryViewerActivityTest {
    @get:Rule
    val station = StationServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun picasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    private fun open(uri: String) = Robolectric.buildActivity(
        CategoryViewerActivity::class.java, MlnUriIntents.forCategory(app, MlnUri.parse(uri))
    ).setup().get()

    private fun streams(activity: CategoryViewerActivity) =
        activity.findViewById<SubcategoryViewPager>(R.id.pager).let { pager -> (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView } }

    /** The single page's stream once its first [cells] cells are laid out. */
    private fun stream(activity: CategoryViewerActivity, cells: Int): RecyclerView {
        // singleOrNull gives null while there is no page or more than one, and `== true` turns
        // that null into false, so the wait goes on.
        awaitMain { streams(activity).singleOrNull()?.let { it.childCount >= cells } == true }
        return streams(activity).single()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each row of the article list yields the text of the view with the given id, in row order.
     */
    private fun View.texts(id: Int): List<String> = findViewById<android.view.ViewGroup>(R.id.article_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).text(id) }
    }

    @Test
    fun opensACategoryUriOnItsSubcategoryPagesFilledFromTheFeed() {
        val activity = open("mln://news/local")
        // Both pages must be created and filled before the titles are read.
        awaitMain { streams(activity).size == 2 && streams(activity).all { it.childCount > 0 } }
        val pager = activity.findViewById<SubcategoryViewPager>(R.id.pager)
        assertEquals(listOf("Top Stories", "Local"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        // The address names Local, so the pager opens on its second page, index 1, and Local is
        // the subtitle.
        assertEquals(1, pager.currentItem)
        assertEquals("News", activity.supportActionBar!!.title)
        assertEquals("Local", activity.supportActionBar!!.subtitle)
    }

    @Test
    fun radarActionOpensTheRadar() {
        val activity = open("mln://news/local")
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // The toolbar menu is filled after setup, so the test waits for its single item.
        awaitMain { toolbar.menu.size() == 1 }
        assertEquals("Radar", toolbar.menu.findItem(R.id.radar).title)
        // performIdentifierAction runs the item's handler, as a tap would.
        toolbar.menu.performIdentifierAction(R.id.radar, 0)
        assertEquals(RadarActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun showsHeroAndTileNewsListsTinted() {
        val stream = stream(open("mln://sports/scores"), 5)
        // The first cell is a hero. Its header image is shown with a color filter, its title group
        // is hidden, and only the next story is in its list.
        val hero = stream.getChildAt(0)
        assertEquals(View.VISIBLE, hero.findViewById<View>(R.id.header_image_frame).visibility)
        assertEquals("Scores", hero.text(R.id.header_title))
        assertEquals("Tigers win in extra innings", hero.text(R.id.header_body))
        assertEquals(View.VISIBLE, hero.findViewById<View>(R.id.header_media_type).visibility)
        assertNotNull(hero.findViewById<android.widget.ImageView>(R.id.header_image).colorFilter)
        assertEquals(View.GONE, hero.findViewById<View>(R.id.title_group).visibility)
        assertEquals(listOf("Hawks fall on the road"), hero.texts(R.id.article_title))

        // The third cell is a tile. It has no header image and a red tinted title, and only its
        // first row has an image.
        val tile = stream.getChildAt(2)
        assertEquals(View.GONE, tile.findViewById<View>(R.id.header_image_frame).visibility)
        assertEquals(View.VISIBLE, tile.findViewById<View>(R.id.title).visibility)
        assertEquals("Local", tile.text(R.id.title))
        assertEquals(Color.parseColor("#C62828"), tile.findViewById<TextView>(R.id.title).currentTextColor)
        assertEquals(listOf("Council approves new bike lanes", "Library extends weekend hours"), tile.texts(R.id.article_title))
        val cells = tile.findViewById<android.view.ViewGroup>(R.id.article_list)
        assertEquals(View.VISIBLE, cells.getChildAt(0).findViewById<View>(R.id.article_image).visibility)
        assertEquals(View.GONE, cells.getChildAt(1).findViewById<View>(R.id.article_image).visibility)
        assertEquals("More from Local", tile.text(R.id.footer_title))
    }

    @Test
    fun tapsOpenTheArticleOverItsSubcategoryOrTheCategory() {
        val activity = open("mln://sports/scores")
        val stream = stream(activity, 5)
        val started = shadowOf(activity)
        // One tap on a row starts two activities, the article stream and the row's category.
        stream.getChildAt(0).findViewById<android.view.ViewGroup>(R.id.article_list).getChildAt(0).performClick()
        // Robolectric gives the started intents newest first.
        started.nextStartedActivity.let {
            assertEquals("com.obdaro.android.mln.articles.web.ArticleStreamActivity", it.component!!.className)
            // The article address keeps the subcategory of the page, with the article as a query
            // parameter.
            assertEquals("mln://sports/scores?article=s302", it.dataString)
            assertTrue(it.getBooleanExtra(MlnUriIntents.EXTRA_AUTO_PLAY, false))
        }
        assertEquals("mln://sports/scores", started.nextStartedActivity.dataString)

        // With this setting set to "1", a tap on the header image opens the article without auto
        // play.
        MobileLocalNews.getSettingRetriever().setSetting("DISABLE_TEASE_CLICK_TO_PLAY", "1")
        stream.getChildAt(0).findViewById<View>(R.id.header_image_frame).performClick()
        started.nextStartedActivity.let {
            assertEquals("mln://sports/scores?article=s301", it.dataString)
            assertEquals(false, it.getBooleanExtra(MlnUriIntents.EXTRA_AUTO_PLAY, true))
        }
        // This takes the second intent of the same tap, so the next read belongs to the footer.
        started.nextStartedActivity

        // The footer opens the tile's own subcategory and records a category_open event for its
        // category.
        stream.getChildAt(2).findViewById<View>(R.id.footer_title).performClick()
        started.nextStartedActivity.let {
            assertEquals(CategoryViewerActivity::class.java.name, it.component!!.className)
            assertEquals("mln://news/local", it.dataString)
        }
        assertEquals(MLNSession.Event("category_open", mapOf("category" to "News")), MLNSession.getExistingInstance(app).events.last())
    }

    @Test
    fun rebindingAWidgetWithAsManyStoriesShowsTheNewOnes() {
        val stream = stream(open("mln://sports/scores"), 5)
        val adapter = stream.adapter as StreamDataListAdapter
        // The first cell's data is kept so its section and header can be reused.
        val old = adapter.getCell(0).data as NewsListData
        val story = NewsListData.Story("Late goal lifts United", null, null, null, MlnUri.parse("mln://sports/scores?article=x"))
        fun rebind(header: NewsListData.Header) {
            // The whole data list is replaced by one widget with a single new story under the old
            // section.
            adapter.setData(listOf(NewsListData("other", old.section, null, true, header, listOf(story), 1)))
            adapter.notifyDataSetChanged()
            // Idling the main looper lets the RecyclerView lay out the new data before the checks.
            shadowOf(Looper.getMainLooper()).idle()
        }
        rebind(old.header)
        assertEquals(listOf("Late goal lifts United"), stream.getChildAt(0).texts(R.id.article_title))

        // A header without a background shows as a tile; the next one with a background shows the hero again.
        rebind(NewsListData.Header(null, null, null, null))
        assertEquals(View.GONE, stream.getChildAt(0).findViewById<View>(R.id.header_image_frame).visibility)
        rebind(old.header)
        assertEquals(View.VISIBLE, stream.getChildAt(0).findViewById<View>(R.id.header_image_frame).visibility)
    }

    @Test
    fun showsTheServersHouseAndSponsoredAdsInTheirCells() {
        val stream = stream(open("mln://sports/scores"), 5)
        // The class names show which holder type the adapter chose for each of the first five
        // positions.
        assertEquals(
            listOf("NewsListViewHolder", "MlnBoxAdViewHolder", "NewsListViewHolder", "NativoStreamAdViewHolder", "MlnFeedAdViewHolder"),
            (0 until 5).map { stream.findViewHolderForAdapterPosition(it)!!.javaClass.simpleName }
        )
        val sponsored = stream.getChildAt(3)
        assertEquals("Five ways to keep a garden green through a dry summer", sponsored.text(R.id.title))
        // The tracking hook had the SDK place the ad in its cell.
        assertEquals((stream.adapter as StreamDataListAdapter).getCell(3).data.let { (it as NativoStreamData).nativoAd }, sponsored.tag)
        assertTrue(stream.getChildAt(4).text(R.id.title).endsWith("Get our weather alerts"))
    }

    @Test
    fun showsTheBannerAtTheBottomAndHidesItWhileADodgingViewIsOnScreen() {
        val activity = open("mln://sports/scores")
        val stream = stream(activity, 1)
        val banner = activity.findViewById<BannerAdView>(R.id.ad_view)
        // The banner's behavior decides whether it shows; the `!!` fails the test when none is
        // attached.
        val behavior = BottomBannerBehavior.getBehavior(banner)!!
        awaitMain { behavior.isBannerVisible() }
        assertTrue(banner.height > 0)
        // Each scroll starts a nested touch scroll, pre-scrolls 10 pixels down, and idles 500 ms
        // so the banner can settle.
        fun scroll() {
            stream.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH)
            stream.dispatchNestedPreScroll(0, 10, IntArray(2), null, ViewCompat.TYPE_TOUCH)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        scroll()
        // A translationY of 0 means the banner sits in place at the bottom.
        assertEquals(0f, banner.translationY)
        assertTrue(station.server.requests.contains("GET /mlnads/ads?section=sports"))

        // Marking the first cell as a view to dodge slides the banner down by its full height
        // while that cell is on screen.
        val tag = BottomBannerBehavior.dodgeThisView(stream.getChildAt(0))
        scroll()
        assertEquals(banner.height.toFloat(), banner.translationY)
        // Putting back the tag that dodgeThisView returned clears the mark, and the next scroll
        // brings the banner back, as the last assertion checks.
        stream.getChildAt(0).tag = tag
        scroll()
        assertEquals(0f, banner.translationY)
    }
}
