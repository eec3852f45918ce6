/*
 * Robolectric tests of ArticleStreamActivity opened at an article of News/Local, covering audio,
 * image, gallery, video and fullscreen cards. open() builds the activity from a forArticle intent.
 * card() polls the stream for the holder whose title ends with the given text. lastEvent() reads
 * the attributes of the newest MLNSession event, which lets a test check what a tap recorded.
 * Players built by hand are released at the end of their test.
 */
package com.obdaro.android.mln.articles.web

import android.content.Intent
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixrotor.android.mln.views.CropImageView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.article.HybridArticleViewHolder
import com.obdaro.android.mln.app.ui.article.controllers.VideoController
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.fragments.FullscreenVideoFragment
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.awaitMain
import com.obdaro.android.mln.testing.idleUntil
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.android.exoplayer2.ui.PlayerControlView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ArticleStreamActivityTest {
    @get:Rule
    val station = StationServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun picasso() {
        // Picasso.get() takes its context from this provider, so it must be set up before any card
        // loads an image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** The stream of News/Local opened by forArticle at [article]. */
    private fun open(article: String, autoPlay: Boolean = false) = Robolectric.buildActivity(ArticleStreamActivity::class.java,
        MlnUriIntents.forArticle(app, MlnUri.forContent("news", "local", article), autoPlay)).setup().get()

    /** The card of the article titled [title], once it shows. */
    private fun card(activity: ArticleStreamActivity, title: String): HybridArticleViewHolder {
        // The stream is the first child of the container frame.
        val stream = activity.findViewById<FrameLayout>(R.id.container).getChildAt(0) as RecyclerView
        var card: HybridArticleViewHolder? = null
        awaitMain {
            // Titles are matched with endsWith because the shown text can start with an image span
            // and spaces, as in "  Listen: ...".
            card = (0 until stream.childCount).map { stream.getChildViewHolder(stream.getChildAt(it)) as HybridArticleViewHolder }
                .firstOrNull { it.itemView.text(R.id.native_title).endsWith(title) }
            card != null
        }
        // The predicate returns true only after card has been set, so this is the card that
        // matched.
        return card!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Runs the main thread, moving the clock on, until [done] holds (a player's start takes a while). */
    private fun waitFor(done: () -> Boolean) = idleUntil(done) || idleUntil(done) || idleUntil(done)

    /**
     * last() throws when the session has recorded no event, so call it only after a tap that
     * records one.
     */
    private fun lastEvent() = MLNSession.getExistingInstance(app).events.last().attributes

    @Test
    fun audioCardsPlayTheArticlesAudioInTheService() {
        val activity = open("a106")
        val audio = card(activity, "the mayor on the budget").itemView
        val title = audio.text(R.id.native_title) as Spanned
        assertEquals("  Listen: the mayor on the budget", title.toString())
        // One ImageSpan covers the first character, the icon in front of the title.
        assertEquals(1, title.getSpans(0, 1, ImageSpan::class.java).size)
        val image = audio.findViewById<CropImageView>(R.id.image_view)
        // 0.5625 is 9/16. A width of 640 gives a height of 360; 360 gives 202.5, which rounds to
        // 203.
        assertEquals((image.width * 0.5625f).roundToInt(), image.height)
        // An audio card shows the article body and hides the footer.
        assertTrue(audio.shown(R.id.article_body) && !audio.shown(R.id.card_footer))

        audio.findViewById<View>(R.id.audio_play_icon).performClick()
        // The play tap starts AudioService with the article's address as data. The shadow keeps
        // the intent instead of running it.
        val start = shadowOf(app).nextStartedService
        assertEquals(AudioService::class.java.name to "mln://news/local?article=a106", start.component!!.className to start.dataString)
        val audioUrl = station.server.baseUrl + "/content/audio/mayor-interview.wav"
        // The tap records an event with the audio URL and type "AUDIO".
        assertEquals(audioUrl to "AUDIO", lastEvent()["url"] to lastEvent()["type"])
        // The service is built by hand from the captured intent, because Robolectric only records
        // started services.
        val service = Robolectric.buildService(AudioService::class.java, start).create().startCommand(0, 1).get()
        // The service creates its player asynchronously, so the test waits for it before reading
        // the media item.
        awaitMain { service.player != null }
        assertEquals(audioUrl to true, service.player!!.currentMediaItem!!.playbackProperties!!.uri.toString() to service.player!!.playWhenReady)

        // The next article has audio and no image: a card without one.
        val imageless = card(activity, "sports roundup").itemView
        assertEquals("  Podcast: high school sports roundup", imageless.text(R.id.native_title).toString())
        // The card without an image uses a layout that has no image view, so the lookup returns
        // null.
        assertNull(imageless.findViewById(R.id.image_view))
        // A tap on the audio background starts the service too, here for the next article.
        imageless.findViewById<View>(R.id.audio_background).performClick()
        assertEquals("mln://news/local?article=a107", shadowOf(app).nextStartedService.dataString)
    }

    @Test
    fun audioOfAnAddressWithoutArticleIsNotStarted() {
        val card = card(open("a106"), "sports roundup")
        // Binding a hand-made article whose click action is the bare subcategory address, with no
        // article in it, gives the controller audio it cannot start.
        val news = Subcategory("local", "Local", Category("news", "News", 0))
        card.controller.bind(Article("x", null, null, 0, null, listOf(MediaItem(MediaItem.MediaType.AUDIO,
            listOf(MediaEntry("http://host/x.wav", 0, 0)))), Article.ClickAction(news.uri)), news)
        card.itemView.findViewById<View>(R.id.audio_play_icon).performClick()
        // The failed start shows the toast and starts no service, and the event records the audio
        // URL as its title.
        assertEquals("Unable to get audio source.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("http://host/x.wav", lastEvent()["title"])
    }

    @Test
    fun imageCardsOpenTheGalleryOrTheViewerAndCardsOpenOnATap() {
        val activity = open("a108")
        val gallery = card(activity, "the county fair opens").itemView
        // The gallery card shows the photo count and the gallery icon.
        assertTrue(gallery.text(R.id.gallery_text).toString() == "3 photos" && gallery.shown(R.id.gallery_icon))
        val image = gallery.findViewById<CropImageView>(R.id.image_view)
        // The height follows the 800 by 600 ratio. A width of 600 gives 800.
        assertEquals((image.width * 800 / 600f).roundToInt(), image.height)
        image.performClick()
        val galleryIntent = shadowOf(app).nextStartedActivity
        // Intents have no value equality, so they are compared through their toUri(0) strings.
        assertEquals(GalleryActivity.newIntent(app, MlnUri.forContent("news", "local", "a108"), false).toUri(0), galleryIntent.toUri(0))
        // The gallery tap records the URL of the first image.
        assertEquals(station.server.baseUrl + "/content/images/fair-gate.png", lastEvent()["url"])

        // The next article is a preview card: its single image (of unknown size) is cropped, and a tap opens the card.
        val single = card(activity, "mural on Main Street")
        val mural = single.itemView.findViewById<CropImageView>(R.id.image_view)
        assertTrue(!single.itemView.shown(R.id.gallery_text) && single.itemView.shown(R.id.card_footer))
        // A preview card's image starts cropped to half its width.
        assertEquals(mural.width / 2, mural.height)
        // The first tap on the preview starts no activity. It grows the image to 9:16, shows the
        // body and hides the footer; only a second tap opens the image viewer.
        mural.performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        awaitMain { mural.height == (mural.width * 0.5625f).roundToInt() }
        assertTrue(single.itemView.shown(R.id.article_body) && !single.itemView.shown(R.id.card_footer))
        mural.performClick()
        val viewer = shadowOf(app).nextStartedActivity
        assertEquals(MlnUriIntents.forImageViewer(app, MlnUri.forContent("news", "local", "a109")).toUri(0), viewer.toUri(0))

        // The gallery activity is built from the captured intent to check what that intent opens:
        // three photos and the first one shown.
        val shown = Robolectric.buildActivity(GalleryActivity::class.java, galleryIntent).setup().get()
        awaitMain { shown.findViewById<ViewPager>(R.id.gallery_pager).adapter?.count == 3 }
        assertEquals("Photos: the county fair opens", shown.findViewById<TextView>(R.id.gallery_title).text)
        assertEquals("1 of 3", shown.findViewById<TextView>(R.id.gallery_position).text)
    }

    @Test
    fun recycledImageCardsAnswerTapsAsOnFirstShow() {
        val activity = open("a108")
        // The mural card comes first in this list, then the gallery card; the destructuring below
        // relies on that order.
        val cards = listOf("mural on Main Street", "the county fair opens").map { card(activity, it) }
        @Suppress("UNCHECKED_CAST")
        val adapter = (cards[0].itemView.parent as RecyclerView).adapter as RecyclerView.Adapter<HybridArticleViewHolder>
        // Recycling and then binding each holder at its own position must leave the click handling
        // as it was when the card was first shown.
        cards.forEach { adapter.onViewRecycled(it); adapter.bindViewHolder(it, it.adapterPosition) }
        val (mural, gallery) = cards.map { it.itemView.findViewById<View>(R.id.image_view) }
        mural.performClick()
        awaitMain { cards[0].itemView.shown(R.id.article_body) }
        gallery.performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** A tap on the video, the player's texture in the frame. */
    private fun View.tapVideo() = findViewById<ViewGroup>(R.id.video_frame).getChildAt(0).performClick()

    private fun View.player() = findViewById<PlayerControlView>(R.id.controller).player!!

    @Test
    fun videoCardsPlayTheMostCompatibleVideoOrShowTheError() {
        val activity = open("a103")
        val video = card(activity, "river festival parade").itemView
        assertTrue(video.shown(R.id.still_image))
        // The still image must have been requested before the tap that starts the video.
        assertTrue(waitFor { station.server.requests.any { it.endsWith("/content/images/parade.png") } })
        video.findViewById<View>(R.id.still_image).performClick()
        val player = video.player()
        assertTrue(waitFor { player.isPlaying })
        assertEquals(station.server.baseUrl + "/content/videos/parade.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertEquals("VIDEO" to "Watch: the river festival parade", lastEvent()["type"] to lastEvent()["title"])
        // While the video plays, the still and the controls are hidden; a tap on the video shows
        // the controls, with no captions button for this video.
        assertTrue(!video.shown(R.id.still_image) && !video.shown(R.id.controller))
        video.tapVideo()
        assertTrue(video.shown(R.id.controller) && !video.shown(R.id.closed_caption))

        // On the card, this button opens FullscreenVideoFragment, which is then the activity's
        // only fragment.
        video.findViewById<View>(R.id.exit_fullscreen).performClick()
        assertTrue(activity.supportFragmentManager.fragments.single() is FullscreenVideoFragment)

        // The archive's video is of a kind the player does not take: the card shows the error.
        val archive = card(open("a110"), "the 1998 flood").itemView
        archive.findViewById<View>(R.id.still_image).performClick()
        assertTrue(waitFor { archive.shown(R.id.error_message) })
        assertEquals("This video can't be played.", archive.text(R.id.error_message).toString())

        // A player handed over without audio stays muted.
        val muted = PlayerContainer(activity)
        (card(activity, "river festival parade").controller as VideoController).setPlayerContainer(muted, false, false)
        assertEquals(0f, muted.player.volume)
        muted.release()
    }

    @Test
    fun fullscreenPlaysTheStreamsVideosInTurnAndReturns() {
        // With autoPlay set, the card's player starts without a tap.
        val activity = open("a103", autoPlay = true)
        val card = card(activity, "river festival parade").itemView
        val player = card.player()
        assertTrue(waitFor { player.isPlaying })
        card.findViewById<View>(R.id.exit_fullscreen).performClick()
        val screen = activity.supportFragmentManager.fragments.single().requireView()
        // Fullscreen hides both the action bar and the ad view.
        assertTrue(!activity.supportActionBar!!.isShowing && !activity.findViewById<View>(R.id.ad_view).isShown)
        assertEquals("Watch: the river festival parade", screen.text(R.id.title).toString())
        screen.tapVideo()
        // The duration shows as minutes and seconds, and this video is shorter than 40 seconds.
        assertTrue(screen.text(R.id.duration).matches(Regex("00:[0-3][0-9]")))
        screen.findViewById<View>(R.id.share).performClick()
        assertEquals("https://news.example.com/a103", shadowOf(app).nextStartedActivity
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Seeking 300 ms before the end makes the video finish soon. That shows "Play again" and a
        // countdown, after which the next video of the stream starts.
        player.seekTo(player.duration - 300)
        assertTrue(waitFor { screen.shown(R.id.play_again) })
        assertEquals("Next video in 3…", screen.text(R.id.next_countdown).toString())
        assertTrue(waitFor { screen.text(R.id.title).toString() == "Watch: storm camera replay" })
        // "Previous" goes back to the parade, and the shared player plays it again.
        screen.findViewById<View>(R.id.previous).performClick()
        assertTrue(waitFor { screen.text(R.id.title).toString() == "Watch: the river festival parade" && player.isPlaying })

        // Leaving fullscreen removes the fragment and restores the action bar and the ad. The
        // player's surface is back in the card, still playing.
        screen.findViewById<View>(R.id.exit_fullscreen).performClick()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty() && activity.supportActionBar!!.isShowing)
        assertTrue(activity.findViewById<View>(R.id.ad_view).visibility == View.VISIBLE)
        assertTrue(card.findViewById<ViewGroup>(R.id.video_frame).getChildAt(0) is TextureView && player.isPlaying)
    }

    @Test
    fun fullscreenOffersTheCaptionsOfTrackIndexZero() {
        val activity = open("a108")
        // Overriding getCcIndex to 0 makes this container report captions on track 0.
        val captioned = object : PlayerContainer(activity) {
            override fun getCcIndex() = 0
        }
        // A video without captions comes first.
        val plain = PlayerContainer(activity)
        // The tag and the player are set before the fragment is added, so its view is built with
        // them.
        val fragment = FullscreenVideoFragment().apply { setTAG("captions"); setPlayer(plain) }
        // commitNow adds the fragment at once, so its view exists on the next line.
        activity.supportFragmentManager.beginTransaction().add(R.id.container, fragment).commitNow()
        val captions = fragment.requireView().findViewById<View>(R.id.closed_caption)
        // A player without captions keeps the button gone; handing over the captioned one shows
        // it, and a click turns captions on.
        assertTrue(captions.visibility == View.GONE)
        fragment.setPlayer(captioned)
        assertTrue(captions.visibility == View.VISIBLE)
        captions.performClick()
        assertTrue(captioned.ccOn)
        captioned.release()
        plain.release()
    }
}
