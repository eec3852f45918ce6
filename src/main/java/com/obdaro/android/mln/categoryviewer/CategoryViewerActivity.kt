/*
 * Loads the categories, picks the one the intent names or else the first, and loads its
 * subcategories. showCategory then sets the toolbar and banner and hands the pager createStream as
 * its page factory. Each page builds its own list and adapter, fills it from the subcategory's
 * news lists and then requests ads for its ad slots, all through one local show function that
 * keeps items in feed order. categories is set before showCategory runs because createStream reads
 * it, and every subscription joins one CompositeSubscription that onDestroy ends.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.obdaro.android.mln.ads.networks.mln.MlnAdService
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdPresenter
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdViewHolder
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdPresenter
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdViewHolder
import com.obdaro.android.mln.ads.networks.nativo.NativoOnSubscribe
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdPresenter
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdViewHolder
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoTrackingHook
import com.obdaro.android.mln.ads.views.BannerAdView
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListData
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListPresenter
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListViewHolder
import com.obdaro.android.mln.app.ui.stream.video.StreamPlayerFocus
import com.obdaro.android.mln.app.ui.stream.video.VideoData
import com.obdaro.android.mln.app.ui.stream.video.VideoPresenter
import com.obdaro.android.mln.app.ui.stream.video.VideoViewHolder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.databinding.BannerAdLayoutBinding
import com.obdaro.android.mln.databinding.CategoryviewerLayoutBinding
import com.obdaro.android.mln.weather.radar.RadarActivity
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentFeeds
import com.obdaro.mlndata.content.NewsListItem
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * The main screen: a category's subcategories as pages, each a stream of news lists and ads, under
 * a toolbar and over a bottom banner. The intent's data (an [MlnUri]) names the category and the
 * page to show first; without one it shows the station's first category.
 */
class CategoryViewerActivity : AppCompatActivity() {
    private lateinit var binding: CategoryviewerLayoutBinding
    private lateinit var feeds: ContentFeeds
    /**
     * Holds the loads of every page and ad request, so onDestroy ends them all at once.
     */
    private val subscriptions = CompositeSubscription()
    private var categories: List<Category> = emptyList()
    private lateinit var banner: BannerAdView
    /**
     * One focus helper for the whole screen, made on first use and attached to every page's list.
     */
    private val playerFocus by lazy { StreamPlayerFocus(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CategoryviewerLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarStub.layoutResource = R.layout.categoryviewer_toolbar
        setSupportActionBar(binding.toolbarStub.inflate() as Toolbar)
        banner = BannerAdLayoutBinding.bind(binding.adStub.inflate()).adView

        feeds = MobileLocalNews.getContentFeeds()
        // Null when the intent has no data, as with newIntent; no category then matches a null id
        // and the first is used.
        val target = intent.data?.let { MlnUri.parse(it.toString()) }
        subscriptions.add(feeds.categories()
            .flatMap { all ->
                val category = all.firstOrNull { it.id == target?.category } ?: all.first()
                feeds.subcategories(category).map { Triple(all, category, it) }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (all, category, subcategories) ->
                categories = all
                showCategory(category, subcategories, target?.subcategory)
            }, { Timber.e(it, "Unable to load the category of %s", target) }))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.categoryviewer, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the radar item is handled here; any other item goes to the superclass.
        if (item.itemId != R.id.radar) return super.onOptionsItemSelected(item)
        startActivity(Intent(this, RadarActivity::class.java))
        return true
    }

    override fun onDestroy() {
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    private fun showCategory(category: Category, subcategories: List<Subcategory>, page: String?) {
        supportActionBar?.title = category.name
        banner.load(category.id)
        // Each page's list, and its feed load, is started by the pager through createStream, not
        // here.
        binding.pager.setSubcategories(subcategories, ::createStream)
        // Keeps the subtitle in step with the selected page; each call of showCategory adds
        // another listener.
        binding.pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                supportActionBar?.subtitle = subcategories[position].name
            }
        })
        // A missing or unmatched page id gives -1, which is turned into 0, the first page. A page
        // id matching the third subcategory gives 2.
        val first = subcategories.indexOfFirst { it.id == page }.coerceAtLeast(0)
        binding.pager.currentItem = first
        // Sets the subtitle for the first page shown; getOrNull gives null when there are no
        // subcategories.
        supportActionBar?.subtitle = subcategories.getOrNull(first)?.name
    }

    /**
     * The stream of [subcategory]'s page, filled when its feed arrives; its ads join it as they come.
     */
    private fun createStream(subcategory: Subcategory): View {
        val adapter = StreamDataListAdapter(EXTENSIONS)
        val stream = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        playerFocus.attach(stream)
        val nativoTracking = NativoTrackingHook(stream)
        adapter.addHook(StreamTintHook(subcategory.parent.color))
        adapter.addHook(nativoTracking)
        // The items shown, by their place in the feed.
        val shown = sortedMapOf<Int, StreamData>()
        // Each arrival puts its item at its feed index, replacing whatever was there, and
        // resubmits the whole sorted list. For example, news at 0 and 2 show first, and a house ad
        // arriving later for 1 lands between them.
        fun show(index: Int, data: StreamData) {
            shown[index] = data
            adapter.setData(shown.values.toList())
            adapter.notifyDataSetChanged()
        }
        // The news list feed is given every category along with the subcategory.
        subscriptions.add(feeds.newsLists(subcategory, categories)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                items.forEachIndexed { index, item ->
                    if (item.kind == NewsListItem.NEWS_LIST) show(index, NewsListData.from(item))
                    // Items of other kinds, ad slots included, take no place until an ad arrives
                    // for them.
                    if (item.kind == NewsListItem.VIDEO) show(index, VideoData.from(item))
                }
                // Runs on each emission of the feed, after that emission's news lists are placed.
                showAds(items, subcategory.parent, nativoTracking, ::show)
            }, { Timber.e(it, "Unable to load the stream of %s", subcategory.uri) }))
        return stream
    }

    /**
     * Fills the house ad slots with the category's house ads in turn, and each sponsored slot with
     * its section's ad; a slot left without an ad is not shown.
     */
    private fun showAds(items: List<NewsListItem>, category: Category, tracking: NativoTrackingHook, show: (Int, StreamData) -> Unit) {
        // Feed positions of the house ad slots, in order.
        val houseSlots = items.indices.filter { items[it].kind == NewsListItem.MLN_AD }
        if (houseSlots.isNotEmpty()) {
            // Makes one request per category. zip pairs ads with slots in order, so extra ads are
            // dropped and slots beyond the ad count stay hidden; slots 3, 8 and 12 with two ads
            // fill 3 and 8.
            subscriptions.add(MlnAdService.loadAds(category.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ads -> houseSlots.zip(ads).forEach { (index, ad) -> show(index, ad) } },
                    { Timber.w(it, "No house ads for %s", category.id) }))
        }
        items.forEachIndexed { index, item ->
            val section = item.adSection
            // Only sponsored slots that name a section make a request, one per slot.
            if (item.kind == NewsListItem.NATIVO && section != null) {
                subscriptions.add(NativoOnSubscribe.requestAd(this, section).subscribe { ad ->
                    // A failed request gives an empty ad.
                    if (ad.title != null) {
                        val data = NativoStreamData(ad, true)
                        // The tracking hook keys the ad by the hash of its data id.
                        tracking.trackAd(data.getId().hashCode(), ad)
                        show(index, data)
                    }
                })
            }
        }
    }

    companion object {
        /** The app's main screen: the station's first category. */
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, CategoryViewerActivity::class.java)

        /**
         * The item types the adapter can show: news lists twice, with true and false passed to
         * their factories, then house box and feed ads, sponsored ads and videos.
         */
        private val EXTENSIONS = listOf<StreamAdapter.Extension<*, *, *, *, *, *>>(
            StreamAdapter.Extension(NewsListData::class.java, NewsListPresenter.Factory(true), NewsListViewHolder.Factory(true)),
            StreamAdapter.Extension(NewsListData::class.java, NewsListPresenter.Factory(false), NewsListViewHolder.Factory(false)),
            StreamAdapter.Extension(MlnAd.Box::class.java, MlnBoxAdPresenter.FACTORY, MlnBoxAdViewHolder.FACTORY),
            StreamAdapter.Extension(MlnAd.Feed::class.java, MlnFeedAdPresenter.FACTORY, MlnFeedAdViewHolder.Factory(false)),
            StreamAdapter.Extension(NativoStreamData::class.java, NativoStreamAdPresenter.FACTORY, NativoStreamAdViewHolder.factory(false)),
            StreamAdapter.Extension(VideoData::class.java, VideoPresenter.FACTORY, VideoViewHolder.FACTORY)
        )
    }
}
