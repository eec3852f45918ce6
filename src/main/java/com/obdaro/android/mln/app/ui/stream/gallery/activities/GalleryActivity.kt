/*
 * Shows an article's images in a swipeable pager. onCreate reads the article address from the
 * intent data, loads the article from the content feeds, sets its title and passes the image URLs
 * to show. show builds one ImageView page per URL and keeps a "position of count" label in step
 * with the pager. The load's subscription is cancelled in onDestroy.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.squareup.picasso.Picasso
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * The images of the article that the intent's content address names, one page each, under its
 * title and with the page's place among them. It is also the image viewer of
 * MlnUriIntents.forImageViewer (an article with one image).
 */
class GalleryActivity : AppCompatActivity() {
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        // The fullscreen flag, taken from the extra that newIntent writes, is set before any
        // content loads.
        if (intent.getBooleanExtra(EXTRA_FULLSCREEN, false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // An intent without data throws here, so the activity cannot start without an article
        // address.
        val uri = MlnUri.parse(intent.dataString ?: error("No article"))
        subscription = MobileLocalNews.getContentFeeds().articles(uri)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ articles ->
                articles.firstOrNull()?.let { article ->
                    findViewById<TextView>(R.id.gallery_title).text = article.title
                    // Only the first article is used, and media with no entry or URL are dropped.
                    // If no article arrives, nothing is shown.
                    show(article.getMedia(MediaItem.MediaType.IMAGE).mapNotNull { it.entry?.url })
                }
            }, { Timber.e(it, "Unable to load the images of %s", uri) })
    }

    override fun onDestroy() {
        subscription?.unsubscribe()
        super.onDestroy()
    }

    private fun show(urls: List<String>) {
        val position = findViewById<TextView>(R.id.gallery_position)
        val pager = findViewById<ViewPager>(R.id.gallery_pager)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = urls.size

            override fun isViewFromObject(view: View, item: Any) = view === item

            // Each page is its own ImageView, which is also the key that isViewFromObject compares
            // by identity.
            override fun instantiateItem(container: ViewGroup, index: Int): Any = ImageView(container.context).also {
                Picasso.get().load(urls[index]).into(it)
                container.addView(it)
            }

            override fun destroyItem(container: ViewGroup, index: Int, item: Any) = container.removeView(item as View)
        }
        // Positions count from 1, so the third of five images is formatted with 3 and 5.
        val showPosition = { index: Int -> position.text = getString(R.string.gallery_position_fmt, index + 1, urls.size) }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(index: Int) = showPosition(index)
        })
        // onPageSelected fires only on page changes, so the first page's label is set here.
        showPosition(0)
    }

    companion object {
        private const val EXTRA_FULLSCREEN = "com.obdaro.android.mln.GALLERY_FULLSCREEN"

        /**
         * The gallery of the article at [uri]; [fullscreen] hides the status bar.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri, fullscreen: Boolean): Intent =
            Intent(context, GalleryActivity::class.java).setData(uri.toUri()).putExtra(EXTRA_FULLSCREEN, fullscreen)
    }
}
