package com.obdaro.android.mln.session.comscore

import android.content.Context
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.obdaro.mlndata.content.impl.MediaEntry
import timber.log.Timber

/**
 * The video measurement: what a video's player does (play, pause, end, with the position) is recorded locally,
 * in the log; no measurement service is called.
 */
object ComscoreEventRecorder {
    /**
     * Records the plays, pauses and ends of [player] for the video [data].
     */
    class ComscoreEventListener(
        context: Context,
        private val player: SimpleExoPlayer,
        private val data: ComscoreVideoData
    ) : Player.EventListener {
        private val app = context.applicationContext.packageName

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val event = when {
                playbackState == Player.STATE_ENDED -> "end"
                playbackState == Player.STATE_READY -> if (playWhenReady) "play" else "pause"
                else -> return
            }
            Timber.i("Video measurement (%s): %s of %s at %d ms", app, event, data, player.currentPosition)
        }
    }

    /** The video a [ComscoreEventListener] measures. */
    data class ComscoreVideoData(val videoId: String?, val videoTitle: String?) {
        companion object {
            /** The video of [entry], named by its address. */
            @JvmStatic
            fun fromMediaEntry(entry: MediaEntry) = ComscoreVideoData(entry.url, null)
        }
    }
}
