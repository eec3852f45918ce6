package com.obdaro.android.mln.testing

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdPresenter
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdViewHolder
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdPresenter
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The MLN ad extensions of a stream, feed cards inverted or not. */
fun mlnAdExtensions(invert: Boolean = false): List<StreamAdapter.Extension<*, *, *, *, *, *>> = listOf(
    StreamAdapter.Extension(MlnAd.Box::class.java, MlnBoxAdPresenter.FACTORY, MlnBoxAdViewHolder.FACTORY),
    StreamAdapter.Extension(MlnAd.Feed::class.java, MlnFeedAdPresenter.FACTORY, MlnFeedAdViewHolder.Factory(invert))
)

/** Shows [adapter] in a RecyclerView filling a started activity's window. */
fun showStream(adapter: RecyclerView.Adapter<*>): RecyclerView {
    // Robolectric creates no manifest providers; Picasso.get() takes its context from this one.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        itemAnimator = null
        this.adapter = adapter
    }
    activity.setContentView(recyclerView)
    idle()
    return recyclerView
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main thread, moving the clock on, until [done] holds: for work that other threads hand
 * back after a delay (Picasso batches its results).
 */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
