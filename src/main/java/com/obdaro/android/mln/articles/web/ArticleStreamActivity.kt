/*
 * Loads the subcategory named by the intent's address through a chain of feed calls. show then
 * stores the page and its articles and refreshes CardAdapter, which binds one card per article. A
 * single PlayerContainer is created lazily and moved between video cards by focus, which records
 * the holder in playing. When the wanted card is not bound yet, its position waits in pendingVideo
 * until onBindViewHolder reaches it. The fullscreen fragment is given the same player, and
 * previous and next find the nearest video position in articles and pass the player on through
 * that path.
 */
package com.obdaro.android.mln.articles.web

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.views.BannerAdView
import com.obdaro.android.mln.app.ui.article.HybridArticleViewHolder
import com.obdaro.android.mln.app.ui.article.controllers.VideoController
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.fragments.FullscreenVideoFragment
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.AdEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.databinding.ActivityArticleStreamBinding
import com.obdaro.android.mln.databinding.BannerAdLayoutBinding
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * The article stream (MlnUriIntents.forArticle): the articles of the subcategory that the intent's
 * content address names, as cards showing each article's media, under a toolbar and over the
 * bottom banner. The article the address names is open and the stream starts at it; the others are
 * previews that open on a tap. The video cards share one player: the card the user touches gets
 * it, and the named article's card gets it first, playing at once when the intent asks for it. A
 * video card's fullscreen button shows its video fullscreen, where previous and next go through
 * the stream's videos.
 */
class ArticleStreamActivity : AdEnabledActivity(), PlayerActivity {
    private lateinit var binding: ActivityArticleStreamBinding
    private lateinit var stream: RecyclerView
    private val subscriptions = CompositeSubscription()
    /**
     * Kept as a Lazy so that onDestroy can check isInitialized and release the player only if some
     * card ever needed it; playerContainer below reads through it.
     */
    private val player = lazy { PlayerContainer(this) }
    private val playerContainer by player
    private var subcategory: Subcategory? = null
    /**
     * Replaced whole by show. The item count, view types and the video search in videoFrom all
     * read this list, so it must be set before notifyDataSetChanged.
     */
    private var articles: List<Article> = emptyList()
    /**
     * Ids of articles shown in full rather than as previews. A card is bound as a preview only
     * while its id is absent, and ids are only ever added.
     */
    private val opened = mutableSetOf<String>()
    /**
     * The card holding the player, or null. Only focus assigns it, and onViewRecycled clears it
     * before that card is rebound.
     */
    private var playing: HybridArticleViewHolder? = null

    /** The card to give the player once it is bound: its position, and whether it plays at once. */
    private var pendingVideo: Pair<Int, Boolean>? = null

    /**
     * Read from the intent on each access; false when the extra is missing.
     */
    override val autoPlay: Boolean
        get() = intent.getBooleanExtra(MlnUriIntents.EXTRA_AUTO_PLAY, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityArticleStreamBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarStub.layoutResource = R.layout.categoryviewer_toolbar
        setSupportActionBar(binding.toolbarStub.inflate() as Toolbar)
        adView = BannerAdLayoutBinding.bind(binding.adStub.inflate()).adView

        // Resolves the theme's action bar height to pixels so that the list starts below the
        // toolbar; with clipToPadding false, cards still scroll up under it.
        val toolbarHeight = TypedValue().let {
            theme.resolveAttribute(R.attr.actionBarSize, it, true)
            TypedValue.complexToDimensionPixelSize(it.data, resources.displayMetrics)
        }
        stream = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = CardAdapter()
            clipToPadding = false
            setPadding(0, toolbarHeight, 0, 0)
            addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    // A touched video card takes the player, so that its tap plays it.
                    if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                        // Maps the touch point to the card under it; a touch between cards or on a
                        // non-video card leaves the player where it is.
                        val card = rv.findChildViewUnder(e.x, e.y)?.let(rv::getChildViewHolder) as? HybridArticleViewHolder
                        if (card?.controller is VideoController) focus(card, false)
                    }
                    // Returning false never takes over the gesture, so the card still receives the
                    // tap after taking the player.
                    return false
                }
            })
        }
        binding.container.addView(stream)

        // Fails at once when the intent has no data, since the category, subcategory and article
        // parts of the address drive every later step.
        val uri = MlnUri.parse(intent.dataString ?: error("No article address"))
        val feeds = MobileLocalNews.getContentFeeds()
        // Chains categories, the category's subcategories and the named subcategory's articles,
        // pairing the subcategory with its list for show. An id with no match makes first throw,
        // which ends in the error branch and is logged.
        subscriptions.add(feeds.categories()
            .flatMap { all -> feeds.subcategories(all.first { it.id == uri.category }) }
            .map { all -> all.first { it.id == uri.subcategory } }
            .flatMap { page -> feeds.articles(page.uri).map { page to it } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (page, list) -> show(page, list, uri.articleFilter) },
                { Timber.e(it, "Unable to load the articles of %s", uri) }))
    }

    /**
     * Pauses only the card that has the player; the card keeps it.
     */
    override fun onPause() {
        (playing?.controller as? VideoController)?.pauseMedia()
        super.onPause()
    }

    /**
     * Unsubscribes first so that no late feed result reaches show, then detaches the player from
     * its card before releasing it.
     */
    override fun onDestroy() {
        subscriptions.unsubscribe()
        focus(null, false)
        if (player.isInitialized()) playerContainer.release()
        super.onDestroy()
    }

    private fun show(page: Subcategory, list: List<Article>, openId: String?) {
        subcategory = page
        articles = list
        supportActionBar?.title = page.parent.name
        supportActionBar?.subtitle = page.name
        (adView as BannerAdView).load(page.parent.id)
        // Gives -1 when openId is null or matches no article; then nothing is marked opened and
        // coerceAtLeast scrolls to 0. For example, an openId matching the third article gives 2,
        // marks it opened and scrolls to position 2.
        val open = list.indexOfFirst { it.id == openId }
        if (open >= 0) {
            opened.add(list[open].id)
            // The named card is not bound yet, so its position waits for onBindViewHolder, playing
            // at once only when the intent asked.
            if (HybridArticleViewHolder.viewType(list[open]) == HybridArticleViewHolder.VIDEO) pendingVideo = open to autoPlay
        }
        stream.adapter?.notifyDataSetChanged()
        stream.scrollToPosition(open.coerceAtLeast(0))
    }

    /**
     * Gives the player to the video card [card], playing at once when [play]; the card that had it
     * pauses and lets it go.
     */
    private fun focus(card: HybridArticleViewHolder?, play: Boolean) {
        // The identity check makes repeated touches on the card that already has the player do
        // nothing.
        if (card === playing) return
        (playing?.controller as? VideoController)?.run {
            setActive(false)
            removePlayer()
        }
        // A null card leaves no card with the player, which is what onDestroy and onViewRecycled
        // rely on.
        playing = card
        (card?.controller as? VideoController)?.run {
            setActive(true)
            setPlayerContainer(playerContainer, play, true)
        }
    }

    private fun fullscreen() = supportFragmentManager.findFragmentByTag(FULLSCREEN) as? FullscreenVideoFragment

    /**
     * Shows the video of the card that has the player fullscreen; [landscape] turns the screen.
     */
    fun launchFullscreen(landscape: Boolean) {
        // Does nothing without a playing video card, or when a fullscreen fragment is already
        // added, so that repeated requests cannot add two.
        val video = playing?.controller as? VideoController ?: return
        if (fullscreen() != null) return
        if (landscape) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val fragment = FullscreenVideoFragment().apply { setTAG(FULLSCREEN) }
        // The fragment is filled before it is added, and commitNow adds it at once so that
        // fullscreen() finds it by tag right after.
        showFullscreen(fragment, video)
        supportFragmentManager.beginTransaction().add(R.id.container, fragment, FULLSCREEN).commitNow()
        showNavigation(fragment)
    }

    private fun showFullscreen(fragment: FullscreenVideoFragment, video: VideoController) {
        fragment.setTitle(video.getTitle())
        fragment.setShareData(video.getShareData())
        fragment.setPlayerSize(video.getVideoHeight(), video.getVideoWidth())
        fragment.setPlayer(playerContainer)
        fragment.setAdViewBits(video.getAdViewBits())
    }

    private fun showNavigation(fragment: FullscreenVideoFragment) {
        // Enables prev and next by whether any video article lies before or after the playing
        // card. For example, with videos at 1, 4 and 7, a card at 4 enables both, and a card at 7
        // enables only prev.
        val position = playing?.adapterPosition ?: return
        if (videoFrom(position, -1) != null) fragment.enablePrev() else fragment.disablePrev()
        if (videoFrom(position, 1) != null) fragment.enableNext() else fragment.disableNext()
    }

    override fun returnToStream(tag: String) {
        // Only a FullscreenVideoFragment under the given tag is removed; the orientation request
        // is then cleared and the playing card resumes with the shared player.
        val fragment = supportFragmentManager.findFragmentByTag(tag) as? FullscreenVideoFragment ?: return
        fragment.removeAdViewBits()
        supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        (playing?.controller as? VideoController)?.resumeMedia(playerContainer)
    }

    override fun previous() = step(-1)

    override fun next() = step(1)

    /** The position of the first video article from [position] on in [direction], not counting it. */
    private fun videoFrom(position: Int, direction: Int): Int? =
        generateSequence(position + direction) { it + direction }.takeWhile { it in articles.indices }
            .firstOrNull { HybridArticleViewHolder.viewType(articles[it]) == HybridArticleViewHolder.VIDEO }

    private fun step(direction: Int) {
        // With no playing card or no further video, nothing changes.
        val target = videoFrom(playing?.adapterPosition ?: return, direction) ?: return
        // Gives null when the target card is not laid out; the position then waits in pendingVideo
        // and plays once scrolling binds it.
        val card = stream.findViewHolderForAdapterPosition(target) as? HybridArticleViewHolder
        if (card != null) {
            playVideo(card)
        } else {
            pendingVideo = target to true
            stream.scrollToPosition(target)
        }
    }

    /** Plays the video card [card], in fullscreen when that shows. */
    private fun playVideo(card: HybridArticleViewHolder) {
        focus(card, true)
        // An open fullscreen view is refilled with the new card's title, sizes and navigation
        // rather than recreated.
        fullscreen()?.let {
            showFullscreen(it, card.controller as VideoController)
            showNavigation(it)
        }
    }

    private inner class CardAdapter : RecyclerView.Adapter<HybridArticleViewHolder>() {
        override fun getItemCount() = articles.size

        override fun getItemViewType(position: Int) = HybridArticleViewHolder.viewType(articles[position])

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            HybridArticleViewHolder.create(parent, viewType) { position ->
                if (position >= 0 && opened.add(articles[position].id)) {
                    (stream.findViewHolderForAdapterPosition(position) as? HybridArticleViewHolder)?.setCardMode(false)
                }
            }

        override fun onBindViewHolder(holder: HybridArticleViewHolder, position: Int) {
            val article = articles[position]
            // Binding stops here until show has set subcategory; the last argument asks for
            // preview mode for articles not yet opened.
            holder.bind(article, subcategory ?: return, article.id !in opened)
            // pendingVideo is consumed only at its own position and cleared first, so a later
            // rebind there does not take the player again.
            pendingVideo?.takeIf { it.first == position }?.let { (_, play) ->
                pendingVideo = null
                if (play) playVideo(holder) else focus(holder, false)
            }
        }

        override fun onViewRecycled(holder: HybridArticleViewHolder) {
            // A recycled card loses the player first, so playing never points at a holder being
            // rebound to another article.
            if (holder === playing) focus(null, false)
            holder.unbind()
        }
    }

    private companion object {
        const val FULLSCREEN = "fullscreen_video"
    }
}
