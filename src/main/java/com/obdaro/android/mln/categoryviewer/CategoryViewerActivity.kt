package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListData
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListPresenter
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListViewHolder
import com.obdaro.android.mln.app.ui.stream.video.StreamPlayerFocus
import com.obdaro.android.mln.app.ui.stream.video.VideoData
import com.obdaro.android.mln.app.ui.stream.video.VideoPresenter
import com.obdaro.android.mln.app.ui.stream.video.VideoViewHolder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.databinding.CategoryviewerLayoutBinding
import com.obdaro.android.mln.kotlin.getSetting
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
    private val subscriptions = CompositeSubscription()
    private var categories: List<Category> = emptyList()
    private val playerFocus by lazy { StreamPlayerFocus(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CategoryviewerLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarStub.layoutResource = R.layout.categoryviewer_toolbar
        setSupportActionBar(binding.toolbarStub.inflate() as Toolbar)

        feeds = ContentFeeds(
            MobileLocalNews.getNetworkService(),
            MobileLocalNews.getSettingRetriever().getSetting(CONTENT_URL) ?: error("No $CONTENT_URL setting")
        )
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

    override fun onDestroy() {
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    private fun showCategory(category: Category, subcategories: List<Subcategory>, page: String?) {
        supportActionBar?.title = category.name
        binding.pager.setSubcategories(subcategories, ::createStream)
        binding.pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                supportActionBar?.subtitle = subcategories[position].name
            }
        })
        val first = subcategories.indexOfFirst { it.id == page }.coerceAtLeast(0)
        binding.pager.currentItem = first
        supportActionBar?.subtitle = subcategories.getOrNull(first)?.name
    }

    /**
     * The stream of [subcategory]'s page, filled when its feed arrives.
     */
    private fun createStream(subcategory: Subcategory): View {
        val adapter = StreamDataListAdapter(EXTENSIONS)
        adapter.addHook(StreamTintHook(subcategory.parent.color))
        val stream = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        playerFocus.attach(stream)
        subscriptions.add(feeds.newsLists(subcategory, categories)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                adapter.setData(items.mapNotNull(::streamData))
                adapter.notifyDataSetChanged()
            }, { Timber.e(it, "Unable to load the stream of %s", subcategory.uri) }))
        return stream
    }

    private fun streamData(item: NewsListItem): StreamData? = when (item.kind) {
        NewsListItem.NEWS_LIST -> NewsListData.from(item)
        NewsListItem.VIDEO -> VideoData.from(item)
        else -> null
    }

    companion object {
        /** The app's main screen: the station's first category. */
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, CategoryViewerActivity::class.java)

        /** The setting with the address of the station's content feeds. */
        const val CONTENT_URL = "CONTENT_URL"

        private val EXTENSIONS = listOf<StreamAdapter.Extension<*, *, *, *, *, *>>(
            StreamAdapter.Extension(NewsListData::class.java, NewsListPresenter.Factory(true), NewsListViewHolder.Factory(true)),
            StreamAdapter.Extension(NewsListData::class.java, NewsListPresenter.Factory(false), NewsListViewHolder.Factory(false)),
            StreamAdapter.Extension(VideoData::class.java, VideoPresenter.FACTORY, VideoViewHolder.FACTORY)
        )
    }
}
