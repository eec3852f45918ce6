/*
 * Shows one article's video inside a native card and plays it on a PlayerContainer that is handed
 * in from outside. bind stores the article, builds the video ad mediator and loads a still image.
 * setPlayerContainer wires the player, controller and listeners to this view, and playMedia starts
 * the chain getMediaSourceWithAds, then getMediaSource, then playMediaInternal. That chain first
 * asks for a VAST preroll, then resolves the stream's media type, then prepares the player with
 * the resulting media source object. The playerContainer, mediaSourceObject and the two Rx
 * subscriptions are shared state across these steps; removePlayer and unbind tear them down.
 */
package com.obdaro.android.mln.app.ui.article.controllers

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.stream.video.DefaultVideoAdsListener
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.interfaces.Playable
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.web.ArticleStreamActivity
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.android.mln.video.VideoFilter
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.squareup.picasso.Picasso
import pl.droidsonroids.gif.GifImageView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.IOException
import java.util.Formatter
import java.util.Locale

/**
 * bind must run before any play path, because videoAdMediator is lateinit and is first assigned
 * there. Reading it earlier in getMediaSourceWithAds throws UninitializedPropertyAccessException.
 */
class VideoController(nativeView: View) : NativeController(nativeView), Playable {

    /**
     * Rebuilt on every bind for that article's subcategory; getMediaSourceWithAds issues its
     * preroll request through it.
     */
    private lateinit var videoAdMediator: AdMediator<AdResponse.Video>
    private var article: Article? = null
    private var subcategory: Subcategory? = null
    private var mediaSource: MediaSource? = null
    private var playerContainer: PlayerContainer? = null
    /**
     * Built once the media type resolves and released before it is replaced or on unbind. While it
     * exists and has an ad source, getMediaSourceWithAds reuses it instead of asking for another
     * preroll.
     */
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null
    private var mediaEntry: MediaEntry? = null
    /**
     * Last state applied by setActive, so repeated calls with the same value do nothing beyond the
     * super call.
     */
    private var isActive = false
    /**
     * Kept so that a new preroll request cancels the pending one; unbind and showError also cancel
     * it.
     */
    private var adSubscription: Subscription? = null
    /**
     * Pending media-type resolution; cancelled before each new resolution, on unbind and when an
     * error is shown.
     */
    private var mediaTypeSubscription: Subscription? = null
    /**
     * Last preroll tag returned by the mediator; getMediaSource receives the tag as an argument
     * rather than reading this field.
     */
    private var vastUri: Uri? = null
    private var comscoreListener: ComscoreEventRecorder.ComscoreEventListener? = null
    /**
     * Copied from mediaEntry in bind. When null, getMediaSource skips resolution, and
     * playMediaInternal shows the error state unless a media source object already exists.
     */
    private var mediaSourceUrl: String? = null

    // Views
    private val constraintLayout: ConstraintLayout = nativeView.findViewById<View>(R.id.constraint_layout) as? ConstraintLayout
        ?: throw IllegalStateException(
            "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.constraint_layout)} and type ${ConstraintLayout::class.java.simpleName}"
        )

    /**
     * Every lookup here throws IllegalStateException naming the resource entry and the expected
     * type. A layout without the view, or with a view of another type, therefore fails when the
     * controller is constructed rather than later.
     */
    private val videoFrame: AspectRatioFrameLayout = nativeView.findViewById<View>(R.id.video_frame) as? AspectRatioFrameLayout
        ?: throw IllegalStateException(
            "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.video_frame)} and type ${AspectRatioFrameLayout::class.java.simpleName}"
        )

    /**
     * The subtitle view and the shutter are looked up inside videoFrame, not in the whole native
     * view.
     */
    private val subtitleView: SubtitleView = videoFrame.findViewById<View>(R.id.subtitle_view) as? SubtitleView
        ?: throw IllegalStateException(
            "Unable to find view with id ${videoFrame.resources.getResourceEntryName(R.id.subtitle_view)} and type ${SubtitleView::class.java.simpleName}"
        )

    /**
     * Covers the frame until onRenderedFirstFrame hides it; removePlayer shows it again.
     */
    private val shutter: View = videoFrame.findViewById(R.id.shutter)
        ?: throw IllegalStateException(
            "Unable to find view with id ${videoFrame.resources.getResourceEntryName(R.id.shutter)} and type ${View::class.java.simpleName}"
        )

    /**
     * Its visibility also decides whether the buffering spinner may appear, so the spinner never
     * covers the error overlay.
     */
    private val errorGroup: androidx.constraintlayout.widget.Group =
        nativeView.findViewById<View>(R.id.error_group) as? androidx.constraintlayout.widget.Group
            ?: throw IllegalStateException(
                "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.error_group)} and type ${androidx.constraintlayout.widget.Group::class.java.simpleName}"
            )

    private val errorGifView: GifImageView = nativeView.findViewById<View>(R.id.error_gif_surface) as? GifImageView
        ?: throw IllegalStateException(
            "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.error_gif_surface)} and type ${GifImageView::class.java.simpleName}"
        )

    private val errorFace: TextView = nativeView.findViewById<View>(R.id.error_sad_face) as? TextView
        ?: throw IllegalStateException(
            "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.error_sad_face)} and type ${TextView::class.java.simpleName}"
        )

    private val errorMessage: TextView = nativeView.findViewById<View>(R.id.error_message) as? TextView
        ?: throw IllegalStateException(
            "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.error_message)} and type ${TextView::class.java.simpleName}"
        )

    private val controllerView: PlayerControlView =
        nativeView.findViewById<View>(R.id.controller) as? PlayerControlView
            ?: throw IllegalStateException(
                "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.controller)} and type ${PlayerControlView::class.java.simpleName}"
            )

    private val topInfoGroup: androidx.constraintlayout.widget.Group = controllerView
        .findViewById<View>(R.id.top_info_group) as? androidx.constraintlayout.widget.Group
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.top_info_group)} and type ${androidx.constraintlayout.widget.Group::class.java.simpleName}"
        )

    private val bottomInfoGroup: androidx.constraintlayout.widget.Group = controllerView
        .findViewById<View>(R.id.bottom_info_group) as? androidx.constraintlayout.widget.Group
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.bottom_info_group)} and type ${androidx.constraintlayout.widget.Group::class.java.simpleName}"
        )

    /**
     * Share, next and previous start GONE and nothing in this class shows them again.
     */
    private val shareButton: ImageButton = (controllerView
        .findViewById<View>(R.id.share) as? ImageButton
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.share)} and type ${ImageButton::class.java.simpleName}"
        ))
            .apply { visibility = View.GONE }

    private val durationView: TextView = controllerView.findViewById<View>(R.id.duration) as? TextView
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.duration)} and type ${TextView::class.java.simpleName}"
        )

    private val ccButton: ImageButton = controllerView
        .findViewById<View>(R.id.closed_caption) as? ImageButton
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.closed_caption)} and type ${ImageButton::class.java.simpleName}"
        )

    /**
     * Although this button is found by the exit_fullscreen id, it gets the fullscreen icon.
     * setPlayerContainer wires its click to launchFullscreen, and removePlayer clears that click.
     */
    private val fullscreenButton: ImageButton = (controllerView
        .findViewById<View>(R.id.exit_fullscreen) as? ImageButton
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.exit_fullscreen)} and type ${ImageButton::class.java.simpleName}"
        ))
            .apply { setImageResource(R.drawable.ic_fullscreen_white) }

    private val nextButton: ImageButton = (controllerView
        .findViewById<View>(R.id.next) as? ImageButton
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.next)} and type ${ImageButton::class.java.simpleName}"
        ))
            .apply { visibility = View.GONE }

    private val prevButton: ImageButton = (controllerView
        .findViewById<View>(R.id.previous) as? ImageButton
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.previous)} and type ${ImageButton::class.java.simpleName}"
        ))
            .apply { visibility = View.GONE }

    /**
     * The play and pause icons are swapped by onPlayerStateChanged and by showController, so only
     * one is visible at a time.
     */
    private val playButton: ImageView = controllerView
        .findViewById<View>(R.id.exo_play) as? ImageView
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.exo_play)} and type ${ImageView::class.java.simpleName}"
        )

    private val pauseButton: ImageView = (controllerView
        .findViewById<View>(R.id.exo_pause) as? ImageView
        ?: throw IllegalStateException(
            "Unable to find view with id ${controllerView.resources.getResourceEntryName(R.id.exo_pause)} and type ${ImageView::class.java.simpleName}"
        ))
            .apply { visibility = View.VISIBLE }

    private val videoSpinner: ProgressBar = (nativeView.findViewById<View>(R.id.video_spinner) as? ProgressBar
        ?: throw IllegalStateException(
            "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.video_spinner)} and type ${ProgressBar::class.java.simpleName}"
        ))
        .apply {
            // SRC_IN keeps the spinner drawable's shape and alpha and replaces its colour with the
            // app theme colour.
            indeterminateDrawable.colorFilter = PorterDuffColorFilter(
                MobileLocalNews.getAppThemeTinter().color,
                PorterDuff.Mode.SRC_IN
            )
        }

    private val stillGroup: androidx.constraintlayout.widget.Group =
        nativeView.findViewById<View>(R.id.still_group) as? androidx.constraintlayout.widget.Group
            ?: throw IllegalStateException(
                "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.still_group)} and type ${androidx.constraintlayout.widget.Group::class.java.simpleName}"
            )

    private val stillView: ImageView = nativeView.findViewById<View>(R.id.still_image) as? ImageView
        ?: throw IllegalStateException(
            "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.still_image)} and type ${ImageView::class.java.simpleName}"
        )

    private val stillIcon: ImageView = nativeView.findViewById<View>(R.id.still_play_icon) as? ImageView
        ?: throw IllegalStateException(
            "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.still_play_icon)} and type ${ImageView::class.java.simpleName}"
        )

    /**
     * The overlay is found twice: once from nativeView as a FrameLayout, and once from
     * constraintLayout to get its child index. Both results, the layout and the video frame id are
     * handed to AdViewBits. onTracksChanged later toggles the overlay through it.
     */
    private val adViewBits = ExoUtils.AdViewBits(
        nativeView.findViewById<View>(R.id.ad_overlay) as? FrameLayout
            ?: throw IllegalStateException(
                "Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.ad_overlay)} and type ${FrameLayout::class.java.simpleName}"
            ),
        R.id.ad_overlay,
        constraintLayout,
        R.id.video_frame,
        constraintLayout.indexOfChild(
            constraintLayout.findViewById<View>(R.id.ad_overlay)
                ?: throw IllegalStateException(
                    "Unable to find view with id ${constraintLayout.resources.getResourceEntryName(R.id.ad_overlay)} and type ${View::class.java.simpleName}"
                )
        ),
        constraintLayout
    )

    /**
     * Shared by every remainingTime call; Util.getStringForTime writes into this builder through
     * the formatter and returns the text.
     */
    private val formatBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Added to the container in setPlayerContainer and removed in removePlayer, so its callbacks
     * reach only the view that currently holds the player.
     */
    private val playerEventListener = object : Player.EventListener {
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            // Runs on every track change, so the ad overlay appears while an ad plays and is
            // hidden again once content tracks take over.
            if (playerContainer?.player?.isPlayingAd == true) {
                adViewBits.setOverlayVisibility(View.VISIBLE)
            } else {
                adViewBits.setOverlayVisibility(View.GONE)
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // The error UI is shown before logging. Only the four listed error types are logged;
            // any other type just shows the error views.
            showError(true)
            when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> Timber.e("TYPE_SOURCE: " + error.sourceException.message)
                ExoPlaybackException.TYPE_RENDERER -> Timber.e("TYPE_RENDERER: " + error.rendererException.message)
                ExoPlaybackException.TYPE_UNEXPECTED -> Timber.e("TYPE_UNEXPECTED: " + error.unexpectedException.message)
                ExoPlaybackException.TYPE_REMOTE -> Timber.e("TYPE_REMOTE: " + error.message)
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner appears only while buffering and only when no error is on screen; every
            // other state hides it.
            showVideoSpinner(playbackState == Player.STATE_BUFFERING && errorGroup.visibility != View.VISIBLE)

            // While playing, the controller hides itself after 4000 ms. While paused, a timeout of
            // 0 keeps the controller visible until it is hidden explicitly.
            if (playWhenReady) {
                playButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
                controllerView.setShowTimeoutMs(4000)
            }

            if (!playWhenReady) {
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
                controllerView.setShowTimeoutMs(0)
                showController(true)
            }

            // At the end of playback the controller is shown and, because the timeout is then 0,
            // it stays shown.
            if (playbackState == Player.STATE_ENDED) {
                showController(true)
            }

            if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                controllerView.setShowTimeoutMs(0)
            }
        }
    }

    private val videoListener = object : VideoListener {
        override fun onVideoSizeChanged(
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {
            // The ratio includes the pixel aspect: 1280x720 at ratio 1 gives about 1.778, and a 0
            // height falls back to 1. A 720x1280 portrait video gives 0.5625, which is narrower
            // than 16:9 and so uses fixed height. A 16:9 video equals the threshold and so takes
            // fixed width.
            val videoAspectRatio = if (height == 0) 1f else width * pixelWidthHeightRatio / height
            // Narrower than 16:9 fits the height, anything wider fits the width
            if (16f / 9 > videoAspectRatio) {
                videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            } else {
                videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }

            videoFrame.setAspectRatio(videoAspectRatio)
        }

        // The first decoded frame removes the shutter and any controller that was showing over the
        // still.
        override fun onRenderedFirstFrame() {
            showController(false)
            showShutter(false)
        }
    }

    /**
     * A tap on the video refreshes the caption button and shows the controller, except while an ad
     * plays.
     */
    private val controllerListener = View.OnClickListener {
        configureCCButton()
        playerContainer?.player?.let {
            if (!it.isPlayingAd) {
                showController(true)
            }
        }
    }

    /**
     * Ad taps and skips only move the controller; PlayerContainer decides when these are called.
     */
    private val adTappedListener = object : PlayerContainer.OnAdTappedListener {
        override fun onAdTapped() {
            showController(true)
        }

        override fun onAdSkipped() {
            showController(false)
        }
    }

    private val adsListener = object : DefaultVideoAdsListener {
        override fun onLoadError(
            windowIndex: Int,
            mediaPeriodId: MediaSource.MediaPeriodId?,
            loadEventInfo: LoadEventInfo?,
            mediaLoadData: MediaLoadData?,
            error: IOException?,
            wasCanceled: Boolean
        ) {
            // When the preroll fails to load, the player is re-prepared with the content source
            // alone, so the video still plays without an ad. Other load errors are ignored here.
            if (error is AdsMediaSource.AdLoadException) {
                Timber.w("Ad Load Error: ${error.message}")
                mediaSourceObject?.let { it.setPlayer(playerContainer?.player) }
                mediaSourceObject?.contentSource?.let { playerContainer?.player?.prepare(it) }
            }
        }
    }

    /**
     * The ad size is the screen width by 9/16 of it: 1080 px gives 9*1080/16 = 607 px after
     * integer division. The still comes from the first IMAGE media URL, or from the default video
     * still string when there is none. The video entry is whichever one VideoFilter picks for the
     * article.
     */
    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        this.article = article
        this.subcategory = subcategory

        configureTitle(titleView, article.title)
        val request = AdTargeting.fromSubcategory(
            subcategory,
            MobileLocalNews.getDetectedLocation()
        )
        val width = Resources.getSystem().displayMetrics.widthPixels
        val height = 9 * width / 16
        videoAdMediator = MobileLocalNews.getAdModule().manager
            .createVideoMediator(
                ContextId.MEDIA, request.copy(
                    size = AdTargeting.Size(width, height)
                )
            )
        val context = nativeView.context
        val url = article.getMedia(MediaItem.MediaType.IMAGE).firstOrNull()?.entry?.url
            ?: context.getString(R.string.default_video_still)
        mediaEntry = VideoFilter.getMostCompatibleVideoEntry(article)
        mediaSourceUrl = mediaEntry?.url

        Picasso
            .get()
            .load(url)
            .placeholder(R.drawable.image_placeholder)
            .into(stillView)
    }

    override fun setActive(shouldBeActive: Boolean) {
        super.setActive(shouldBeActive)
        // super.setActive runs on every call, but the rest runs only when the state actually
        // changes.
        if (shouldBeActive == isActive) return

        // Deactivating releases audio and pauses with the still shown. Activating requests a
        // source only when the container reports that it is playing.
        if (!shouldBeActive) {
            playerContainer?.releaseAudio()
            pauseMedia()
        } else {
            if (playerContainer?.playing() == true) {
                getMediaSourceWithAds(true)
            }
        }

        isActive = shouldBeActive
    }

    /**
     * Pending ad and media-type callbacks are cancelled before the media source object is
     * released. Otherwise a late callback could build a new object for a card that is no longer
     * bound.
     */
    override fun unbind() {
        super.unbind()
        removePlayer()
        adSubscription?.unsubscribe()
        adSubscription = null
        mediaSource = null
        mediaEntry = null
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
        mediaSourceObject?.release()
        mediaSourceObject = null
        mediaSourceUrl = null
        vastUri = null
    }

    override fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        // Nothing happens when the mode is unchanged. Card mode sends taps on the still and on the
        // whole card to the footer listener. Leaving card mode clears only the card's listener,
        // and the still's click is set again by setPlayerContainer or removePlayer.
        if (shouldBeCard == isCardMode) return

        if (shouldBeCard) {
            cardModePaddingView.visibility = View.VISIBLE
            stillView.setOnClickListener(footerListener)
            nativeView.setOnClickListener(footerListener)
        } else if (!shouldBeCard) {
            cardModePaddingView.visibility = View.GONE
            nativeView.setOnClickListener(null)
        }

        isCardMode = shouldBeCard
    }

    override fun setPlayerContainer(
        playerContainer: PlayerContainer,
        autoPlay: Boolean,
        withAudio: Boolean
    ) {
        // A container that differs from the stored one replaces it; the same container keeps the
        // existing reference.
        if (this.playerContainer == playerContainer) {
            stillView.setOnClickListener { resumeMedia(playerContainer) }
        } else {
            this.playerContainer = playerContainer
        }

        // Attaches the container to this card, parents its texture in the video frame and
        // subscribes to its player events.
        playerContainer.viewHolderAttached()
        playerContainer.setTextureParent(videoFrame)
        playerContainer.addListener(playerEventListener)

        // The Comscore listener is created only when a video entry exists, and removePlayer
        // detaches it again.
        mediaEntry?.let {
            comscoreListener = ComscoreEventRecorder.ComscoreEventListener(
                playerContainer.textureView.context,
                playerContainer.player,
                ComscoreEventRecorder.ComscoreVideoData.fromMediaEntry(it)
            )
            comscoreListener?.let { listener -> playerContainer.addListener(listener) }
        }

        // The controller view and the ad tap listener go to the container; taps on the texture go
        // to controllerListener.
        playerContainer.setController(controllerView, adTappedListener)
        playerContainer.textureView.setOnClickListener(controllerListener)

        // Audio is enabled only when the attach asks for it.
        if (withAudio) playerContainer.enableAudio()

        fullscreenButton.setOnClickListener { launchFullscreen() }

        // Binds the controller view, the size listener and the subtitle output to this player;
        // removePlayer undoes each of these.
        controllerView.player = playerContainer.player
        playerContainer.player.addVideoListener(videoListener)
        playerContainer.player.addTextOutput(subtitleView)

        // Tapping the still hides it and starts playback.
        stillView.setOnClickListener {
            showStill(false)
            playMedia()
        }

        if (autoPlay) {
            playMedia()
        }
    }

    /**
     * If the player is already set to play, only the controller and still are hidden. Otherwise a
     * media view event is recorded, when both subcategory and URL are known, with the title
     * falling back to the URL. Then the ad and source chain starts.
     */
    override fun playMedia() {
        val player = playerContainer?.player

        if (player?.playWhenReady == true) {
            showController(false)
            showStill(false)
        } else {
            val subcategory = subcategory
            val videoEntry = mediaEntry
            val url = videoEntry?.url

            if (subcategory != null && url != null) {
                recordMediaViewEvent(
                    subcategory.parent,
                    subcategory,
                    article?.title ?: url,
                    url,
                    MediaItem.MediaType.VIDEO
                )
            }

            showController(false)
            getMediaSourceWithAds(true)
        }
    }

    /**
     * With no media source object yet, only the controller is hidden. A different container gets
     * the full setPlayerContainer with audio. The same container is rewired and shows the
     * controller if paused, or hides the still if playing.
     */
    override fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean) {
        if (mediaSourceObject == null) {
            showController(false)
        } else if (this.playerContainer != playerContainer) {
            setPlayerContainer(playerContainer, autoPlay, true)
        } else {
            this.playerContainer = playerContainer
            playerContainer.setController(controllerView, adTappedListener)
            playerContainer.setTextureParent(videoFrame)
            playerContainer.textureView.setOnClickListener(controllerListener)
            playerContainer.player.addTextOutput(subtitleView)
            configureCCButton()

            if (!playerContainer.player.playWhenReady) {
                showController(true)
            } else {
                showController(false)
                showStill(false)
            }
        }
    }

    override fun pauseMedia() {
        // Clearing playWhenReady keeps the position, and the still is placed over the video.
        playerContainer?.player?.playWhenReady = false
        showStill(true)
    }

    /**
     * Stops the player, detaches every listener and output, resets the position to 0 and clears
     * the error flag and controller. The views then return to the still with the shutter. With no
     * container, only that view reset runs.
     */
    override fun removePlayer() {
        playerContainer?.let {
            val player = it.player
            player.stop()
            player.removeVideoListener(videoListener)
            player.clearVideoSurface()
            player.removeTextOutput(subtitleView)
            it.setErrored(false)
            it.viewHolderDetached()
            comscoreListener?.let {l -> it.removeListener(l) }
            it.removeListener(playerEventListener)
            it.currentPosition = 0
            it.setController(null, null)
        }

        fullscreenButton.setOnClickListener(null)
        ccButton.setOnClickListener(null)
        controllerView.player = null
        stillView.setOnClickListener(null)
        playerContainer = null

        showError(false)
        showController(false)
        showShutter(true)
        showStill(true)
    }

    /**
     * The video size is taken from the still view, so it is 0 before the still has been laid out.
     */
    fun getVideoHeight(): Int {
        return stillView.height
    }

    fun getVideoWidth(): Int {
        return stillView.width
    }

    fun getTitle(): String? {
        return article?.title
    }

    /**
     * Null until an article is bound.
     */
    fun getShareData(): Shareable.Share? {
        return article?.let { Articles.getShareData(it) }
    }

    fun getAdViewBits(): ExoUtils.AdViewBits {
        return adViewBits
    }

    /**
     * Only works when the card is hosted by ArticleStreamActivity; in any other context the tap
     * does nothing.
     */
    private fun launchFullscreen() {
        val context = nativeView.context
        if (context is ArticleStreamActivity) {
            context.launchFullscreen(false)
        }
    }

    /**
     * Posted on durationView. updateDuration removes it first, so only one update chain is ever
     * queued.
     */
    private val updateDurationAction = Runnable { updateDuration() }

    private fun updateDuration() {
        durationView.removeCallbacks(updateDurationAction)
        val player = playerContainer?.player

        player?.let {
            // Ticks only while the controller is visible. Once it hides, nothing is re-posted, and
            // showController restarts the chain when the controller reappears.
            if (controllerView.visibility == View.VISIBLE) {
                val position = player.currentPosition

                var delayMillis: Long

                if (player.playWhenReady && player.playbackState == Player.STATE_READY) {
                    // Aims at the next whole second. At 12,300 ms the delay is 700 ms, so the next
                    // tick lands at 13,000. At 12,850 ms the delay would be 150 ms, which is under
                    // 200, so it becomes 1150 ms and the tick lands at 14,000. When paused or not
                    // ready, the delay is a flat second.
                    delayMillis = (1000 - position % 1000)
                    if (delayMillis < 200) {
                        delayMillis += 1000
                    }
                } else {
                    delayMillis = 1000
                }

                durationView.text = remainingTime(player, position)

                durationView.postDelayed(updateDurationAction, delayMillis)
            }
        }
    }

    /**
     * Shows the time left, not the time elapsed: a duration of 90,000 ms at position 30,000 gives
     * 60,000 ms, shown as 1:00.
     */
    private fun remainingTime(player: SimpleExoPlayer, position: Long): String {
        // Remaining time
        return Util.getStringForTime(
            formatBuilder,
            formatter,
            player.duration - position
        )
    }

    private fun configureCCButton() {
        // The button is hidden when there is no container or no caption track (negative ccIndex).
        // Otherwise it is shown, turned white if captions are already on, and each tap toggles
        // captions and sets the white or grey icon to match.
        if (playerContainer == null || playerContainer!!.ccIndex < 0) {
            showCC(false)
        } else {
            showCC(true)

            if (playerContainer?.ccOn == true) {
                enableCC(true)
            }

            ccButton.setOnClickListener {
                playerContainer?.toggleCC()
                if (playerContainer?.ccOn == true) {
                    enableCC(true)
                } else {
                    enableCC(false)
                }
            }
        }
    }

    private fun enableCC(shouldEnable: Boolean) {
        if (shouldEnable) {
            ccButton.setImageResource(R.drawable.ic_closed_caption_white)
        } else {
            ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
        }
    }

    private fun showCC(shouldShow: Boolean) {
        setViewVisible(ccButton, shouldShow)
    }

    /**
     * The still group, the image and the play icon always change together.
     */
    private fun showStill(shouldShow: Boolean) {
        setViewVisible(stillGroup, shouldShow)
        setViewVisible(stillView, shouldShow)
        setViewVisible(stillIcon, shouldShow)
    }

    /**
     * A show request is dropped while buffering. Info groups hide during ads, and the play or
     * pause icon follows playing(). updateDuration starts only when the controller was not already
     * shown, because an already visible controller keeps its running chain.
     */
    fun showController(shouldShow: Boolean) {
        if (shouldShow) {
            if (playerContainer?.player?.playbackState == Player.STATE_BUFFERING) {
                return
            }

            val controllerIsShown = controllerView.isShown
            playerContainer?.player?.apply {
                val visibility = if (isPlayingAd) View.GONE else View.VISIBLE
                topInfoGroup.visibility = visibility
                bottomInfoGroup.visibility = visibility
                configureCCButton()
            }

            if (playerContainer?.playing() == true) {
                pauseButton.visibility = View.VISIBLE
                playButton.visibility = View.GONE
                pauseButton.requestLayout()
            } else {
                playButton.visibility = View.VISIBLE
                pauseButton.visibility = View.GONE
                playButton.requestLayout()
            }

            controllerView.show()

            if (controllerIsShown) {
                return
            }

            updateDuration()
        } else {
            controllerView.hide()
        }
    }

    /**
     * Showing the error cancels pending requests so that no late callback starts playback behind
     * it, and it hides the still, controller and spinner. Hiding the error clears the GIF's click
     * listener. In both cases the group and all three views take the same visibility.
     */
    private fun showError(shouldShow: Boolean) {
        if (shouldShow) {
            adSubscription?.unsubscribe()
            mediaTypeSubscription?.unsubscribe()
            errorGifView.setImageResource(R.drawable.video_error_bg)
            showStill(false)
            showController(false)
            showVideoSpinner(false)
        } else {
            errorGifView.setOnClickListener(null)
        }

        setViewVisible(errorGroup, shouldShow)
        setViewVisible(errorGifView, shouldShow)
        setViewVisible(errorFace, shouldShow)
        setViewVisible(errorMessage, shouldShow)
    }

    private fun showVideoSpinner(shouldShow: Boolean) {
        setViewVisible(videoSpinner, shouldShow)
    }

    private fun showShutter(shouldShow: Boolean) {
        setViewVisible(shutter, shouldShow)
    }

    /**
     * Requires the object's mediaSource. It attaches the player, prepares it, matches the caption
     * state, clearing old cues when captions are off, and starts playback. Without a source, the
     * error state is shown instead.
     */
    private fun playMediaInternal() {
        mediaSourceObject?.mediaSource?.let {
            mediaSourceObject?.let { mediaSourceObject -> mediaSourceObject.setPlayer(playerContainer?.player)
            }
            playerContainer?.player?.prepare(it)

            if (playerContainer?.ccOn == true) {
                enableCC(true)
            } else {
                subtitleView.setCues(null)
                enableCC(false)
            }

            playerContainer?.apply { player.playWhenReady = true }
            showStill(false)
        } ?: run {
            showStill(false)
            showError(true)
            showVideoSpinner(false)
        }
    }

    /**
     * Each call cancels the previous resolution. An ad builder exists only when a VAST URI was
     * passed. On success, the old object is released and replaced. On failure, playback is still
     * attempted, which uses any existing object or shows the error. With no URL, it goes straight
     * to playMediaInternal.
     */
    private fun getMediaSource(shouldPlay: Boolean, vastUri: Uri?) {
        mediaTypeSubscription?.unsubscribe()

        mediaSourceUrl?.let { sourceUrl ->
            val adBuilder = vastUri?.let {
                ExoUtils.AdBuilder(
                    it,
                    adViewBits,
                    playerContainer?.adEventListener,
                    adsListener
                )
            }

            mediaTypeSubscription = ExoUtils.resolveMediaType(sourceUrl)
                .subscribe(
                    { mediaType ->
                        this.mediaSourceObject?.release()
                        this.mediaSourceObject =
                            ExoUtils.getMediaSourceObject(
                                nativeView.context,
                                sourceUrl,
                                mediaType,
                                null,
                                adBuilder
                            )

                        if (shouldPlay) {
                            playMediaInternal()
                        }
                    },
                    { e ->
                        Timber.w(e, "Unable to get video for: $sourceUrl")
                        if (shouldPlay) {
                            playMediaInternal()
                        }
                    }
                )
        } ?: run {
            if (shouldPlay) {
                playMediaInternal()
            }
        }
    }

    /**
     * A preroll is requested only when there is no object yet, or when the current one has no ad
     * source. The result is observed on the main thread. A failed ad request passes a null URI, so
     * the content source is still built without ads. Otherwise the existing object is played.
     */
    private fun getMediaSourceWithAds(shouldPlay: Boolean) {
        if (mediaSourceObject == null || !mediaSourceObject!!.hasAdSource()) {
            Timber.d("requesting vast preroll for ${article?.title}")

            val context = nativeView.context
            adSubscription?.unsubscribe()
            adSubscription = videoAdMediator.request(context).toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("Obtained pre-roll response")
                    vastUri = it.vastTagUri
                    getMediaSource(shouldPlay, vastUri)
                }, {
                    Timber.w(it, "Unable to get vast ad for video")
                    getMediaSource(shouldPlay, null)
                })
        } else {
            Timber.w("Controller for ${article?.title} has a mediaSourceObject. Not requesting again.")
            if (shouldPlay) {
                playMediaInternal()
            }
        }
    }

    private fun setViewVisible(view: View, shouldShow: Boolean) {
        // GONE rather than INVISIBLE, so hidden views take no space in the constraint layout.
        view.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }
}
