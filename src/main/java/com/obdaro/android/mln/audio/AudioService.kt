package com.obdaro.android.mln.audio

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.impl.MediaItem.MediaType
import com.obdaro.mlndata.content.uri.MlnUri
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Plays an article's audio in the background: the article that the start intent's content address
 * names, its first audio from the content feed, in an ExoPlayer, until it ends. A new start plays
 * the new article's audio instead.
 */
class AudioService : Service() {
    private var subscription: Subscription? = null
    internal var player: SimpleExoPlayer? = null
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uri = MlnUri.parse(intent?.dataString ?: return START_NOT_STICKY)
        subscription?.unsubscribe()
        subscription = MobileLocalNews.getContentFeeds().articles(uri)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ articles ->
                val url = articles.firstOrNull()?.getMedia(MediaType.AUDIO)?.firstOrNull()?.entry?.url
                if (url != null) play(url) else stopSelf()
            }, {
                Timber.e(it, "Unable to get the audio of %s", uri)
                stopSelf()
            })
        return START_NOT_STICKY
    }

    private fun play(url: String) {
        val player = player ?: SimpleExoPlayer.Builder(this).build().also {
            player = it
            it.addListener(object : Player.EventListener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) stopSelf()
                }
            })
        }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }

    override fun onDestroy() {
        subscription?.unsubscribe()
        player?.release()
        super.onDestroy()
    }

    object Control {
        /**
         * Plays the audio of the article at [uri] (an address with an article filter).
         */
        @JvmStatic
        fun startAudio(context: Context, uri: MlnUri) {
            context.startService(Intent(context, AudioService::class.java).setData(uri.toUri()))
        }
    }
}
