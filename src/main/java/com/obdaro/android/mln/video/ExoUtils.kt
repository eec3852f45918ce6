package com.obdaro.android.mln.video

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.obdaro.android.mln.app.ui.stream.video.DefaultVideoAdsListener
import com.obdaro.android.mln.application.MobileLocalNews
import rx.Observable

object ExoUtils {
    /** The preference that lets videos start on their own; on until the user turns it off. */
    const val PREF_AUTO_PLAY = "video_auto_play"

    @JvmStatic
    fun getAutoPlay(context: Context): Boolean =
        MobileLocalNews.getSharedPreferences(context).getBoolean(PREF_AUTO_PLAY, true)

    /**
     * The kind of media at [url] (a C.TYPE_* constant), given on the subscriber's thread: the main thread.
     */
    @JvmStatic
    fun resolveMediaType(url: String): Observable<Int> = Observable.fromCallable { Util.inferContentType(Uri.parse(url)) }

    /**
     * The source of the video at [url], read through [dataSourceFactory] (by default over HTTP or from a file).
     * The app bundles ExoPlayer's progressive media alone (no DASH, HLS or SmoothStreaming module), so media of
     * every [mediaType] are read as files, and a stream fails in the player. No ads loader is bundled either (the
     * ad network's stand-in answers no fill, so no VAST tag comes): an [adBuilder]'s pre-roll is not made, and the
     * content plays alone.
     */
    @JvmStatic
    fun getMediaSourceObject(
        context: Context,
        url: String,
        mediaType: Int,
        dataSourceFactory: DataSource.Factory?,
        adBuilder: AdBuilder?
    ): MediaSourceObject? = MediaSourceObject(
        ProgressiveMediaSource.Factory(dataSourceFactory ?: DefaultDataSourceFactory(context))
            .createMediaSource(MediaItem.fromUri(url))
    )

    /**
     * The views an ad's UI shows in: the [overlay] (its id [overlayId]) at [homeIndex] of [homeParent] (the
     * [constraintLayout] it is laid out in), over the view [anchorId]. A fullscreen view borrows it and gives it back.
     */
    class AdViewBits(
        val overlay: FrameLayout,
        val overlayId: Int,
        val homeParent: ConstraintLayout,
        val anchorId: Int,
        val homeIndex: Int,
        val constraintLayout: ConstraintLayout
    ) {
        fun setOverlayVisibility(visibility: Int) {
            overlay.visibility = visibility
        }

        /** Drops the UI of an ad that is over. */
        fun clearOverlay() = overlay.removeAllViews()

        fun returnToHomeParent() {
            if (overlay.parent !== homeParent) setNewParent(anchorId, constraintLayout, homeIndex)
        }

        /** Moves the overlay into [parent] at [index] (-1: on top), over the view [anchorId]. */
        fun setNewParent(anchorId: Int, parent: ConstraintLayout, index: Int) {
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            parent.addView(overlay, index, ConstraintLayout.LayoutParams(0, 0).apply {
                topToTop = anchorId
                bottomToBottom = anchorId
                startToStart = anchorId
                endToEnd = anchorId
            })
        }
    }

    /**
     * What a pre-roll needs: its VAST tag, the [bits] its UI shows in, and the listeners of its taps and loads.
     */
    class AdBuilder(
        val vastUri: Uri,
        val bits: AdViewBits,
        val adEventListener: AdsLoader.EventListener?,
        val adsListener: DefaultVideoAdsListener
    )

    /**
     * A video's source for the player: its [contentSource] and the [mediaSource] to prepare, the same while there
     * is no ad source (no ads loader is bundled, see [getMediaSourceObject]).
     */
    class MediaSourceObject(val contentSource: MediaSource) {
        val mediaSource: MediaSource
            get() = contentSource

        fun hasAdSource() = false

        /** A pre-roll's ads loader would follow the [player]; the content alone needs nothing. */
        fun setPlayer(player: ExoPlayer?) {
        }

        fun release() {
        }
    }
}
