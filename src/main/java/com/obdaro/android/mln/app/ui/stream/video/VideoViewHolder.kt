/*
 * Shows one video item in a RecyclerView row: a still image, topic, title, expandable description,
 * publish time and share button, with playback through a PlayerContainer that the host hands to
 * it. The presenter fills the views through the set* methods, and setVideo records the content URL
 * and ad URI and sizes the frame to 16:9. playMedia creates the media source lazily: when none
 * exists it calls getMedia, whose subscription stores the source and calls playMedia again, or
 * shows the error. setPlayerContainer attaches listeners, texture, subtitles and controller, and
 * removePlayer detaches them all again. pauseMedia saves the position into the presenter, and
 * detach releases the source and the player.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.app.ui.stream.video.interfaces.Playable
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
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
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.squareup.picasso.Picasso

import java.io.IOException
import java.util.Formatter
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

import rx.Subscription

import timber.log.Timber

/**
 * Acts as the presenter's view, as a Playable that receives a PlayerContainer, and as a tint
 * target for the stream.
 */
class VideoViewHolder(view: View) : PresentableViewHolder<VideoPresenter.VideoView, VideoPresenter>(view), VideoPresenter.VideoView, Playable, StreamTintHook.Tintable {

    /**
     * Reports the still image's laid-out size, which setVideo gives the same layout params as the
     * video frame; this is 0 before layout.
     */
    val videoHeight: Int get() = stillView.height
    val videoWidth: Int get() = stillView.width
    val title: String? get() = titleString

    private val dimmerOverlay: View = itemView.findViewById(R.id.overlay)
    private val videoFrame: AspectRatioFrameLayout = itemView.findViewById(R.id.video_frame)
    private val subtitleView: SubtitleView = videoFrame.findViewById(R.id.subtitle_view)
    private val shutter: View = videoFrame.findViewById(R.id.shutter)
    private val errorGroup: Group = itemView.findViewById(R.id.error_group)
    private val errorGifView: GifImageView = itemView.findViewById(R.id.error_gif_surface)
    private val controller: PlayerControlView = itemView.findViewById(R.id.controller_topless)
    private val bottomInfoGroup: Group = controller.findViewById(R.id.bottom_info_group)
    private val durationView: TextView = controller.findViewById(R.id.duration)
    private val ccButton: ImageButton = controller.findViewById(R.id.closed_caption)
    /**
     * Previous and next are hidden as soon as the holder is built, because each row holds a single
     * video.
     */
    private val nextButton: ImageButton = controller.findViewById<ImageButton>(R.id.next).apply { visibility = GONE }
    private val prevButton: ImageButton = controller.findViewById<ImageButton>(R.id.previous).apply { visibility = GONE }
    private val constraintLayout: ConstraintLayout = itemView.findViewById(R.id.constraint_container)
    private val loadingSpinner: ProgressBar = itemView.findViewById(R.id.loading_spinner)
    private val stillGroup: Group = itemView.findViewById(R.id.still_group)
    private val stillView: ImageView = itemView.findViewById(R.id.still_image)
    private val topicNameView: TextView = itemView.findViewById(R.id.subcategory)
    private val titleView: TextView = itemView.findViewById(R.id.title)
    private val contentView: TextView = itemView.findViewById(R.id.content)
    private val showMore: TextView = itemView.findViewById(R.id.show_button)
    private val dateView: TextView = itemView.findViewById(R.id.pub_time)
    /**
     * SRC_IN with white recolours every opaque pixel of the share icon white.
     */
    private val shareButton: ImageButton = itemView.findViewById<ImageButton>(R.id.share).apply {
        colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    }
    /**
     * The overlay's child index is read once here, so it reflects the child order of the freshly
     * inflated layout.
     */
    val adViewBits: ExoUtils.AdViewBits
        = ExoUtils.AdViewBits(
            itemView.findViewById<FrameLayout>(R.id.ad_overlay),
            R.id.ad_overlay,
            constraintLayout,
            R.id.video_frame,
            constraintLayout.indexOfChild(itemView.findViewById<View>(R.id.ad_overlay)),
            constraintLayout
        )

    /**
     * Set once playMedia has prepared the player and cleared by removePlayer; setPlayerContainer
     * uses it to choose between resuming and playing from scratch when the still is tapped.
     */
    private var prepared: Boolean = false
    /**
     * Flipped by contentExpander; detach collapses an expanded description before it drops the
     * listeners.
     */
    private var isContentExpanded: Boolean = false
    private var contentUrl: String? = null
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null
    private var playerContainer: PlayerContainer? = null
    private var adUri: Uri? = null
    /**
     * The pending media-type resolution; playMedia waits rather than showing the error while this
     * is still subscribed.
     */
    private var mediaTypeSubscription: Subscription? = null
    private var shareData: Shareable.Share? = null
    private var titleString: String? = null
    private var comscoreListener: ComscoreEventRecorder.ComscoreEventListener? = null
    private var comscoreVideoData: ComscoreEventRecorder.ComscoreVideoData? = null
    /**
     * formatBuilder and formatter are reused on every duration tick so no new formatter is built
     * each second.
     */
    private val formatBuilder: StringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())

    private val playerEventListener = object : Player.EventListener {
        override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
            // Track changes fire at the boundaries between ad and content, so the ad overlay
            // appears only while an ad is playing.
            if (playerContainer?.player?.isPlayingAd == true) {
                adViewBits.setOverlayVisibility(View.VISIBLE)
            } else {
                adViewBits.setOverlayVisibility(View.GONE)
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // The error is shown first, then the cause is logged using the accessor that matches
            // its type.
            showError()
            when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> Timber.e("TYPE_SOURCE: ${error.sourceException.message}")
                ExoPlaybackException.TYPE_RENDERER -> Timber.e("TYPE_RENDERER: ${error.rendererException.message}")
                ExoPlaybackException.TYPE_UNEXPECTED -> Timber.e("TYPE_UNEXPECTED: ${error.unexpectedException.message}")
                ExoPlaybackException.TYPE_REMOTE -> Timber.e("TYPE_REMOTE: ${error.message}")
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner shows only while buffering and no error is on screen; any other state
            // hides it.
            if (playbackState == Player.STATE_BUFFERING && errorGroup.visibility != VISIBLE) {
                showSpinner()
            } else {
                hideSpinner()
            }
            // While playing, the controller auto-hides after 4 s; a timeout of 0 turns auto-hide
            // off, so at end or idle the controller stays up.
            if (playWhenReady) controller.showTimeoutMs = 4000
            if (playbackState == Player.STATE_ENDED) showController()
            if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) controller.showTimeoutMs = 0
        }
    }
    private val videoListener = object : VideoListener {
        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // Display aspect ratio: 1440x1080 at pixel ratio 1 gives 1.33, below 16/9, so the
            // height is fixed; 1920x1080 gives 1.78, not below, so the width is fixed. A height of
            // 0 yields 1 instead of dividing by zero.
            val pixelRatio = if (height == 0) 1F else ((width * pixelWidthHeightRatio) / height)
            if (16f / 9 > pixelRatio) {
                videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            } else {
                videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
            videoFrame.setAspectRatio(pixelRatio)
        }

        override fun onRenderedFirstFrame() {
            // The shutter covers the texture until real frames arrive; removePlayer shows it
            // again.
            shutter.visibility = GONE
        }
    }
    private val adSourceListener = object : DefaultVideoAdsListener {
        override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?, error: IOException?, wasCanceled: Boolean) {
            // On an ad load failure, fall back to the content source alone
            if (error is AdsMediaSource.AdLoadException) {
                Timber.w("Ad Load Error: ${error.message}")
                // Re-prepares with the content source alone, so playback continues without the
                // ads.
                playerContainer?.player?.prepare(mediaSourceObject?.contentSource)
            }
        }
    }
    /**
     * A tap on the video enables audio and shows the controller, except during an ad.
     */
    private val controllerListener = View.OnClickListener {
        playerContainer?.enableAudio()
        if (playerContainer?.player?.isPlayingAd == false) {
            showController()
        }
    }
    private val contentExpander = View.OnClickListener {
        (itemView.parent as? RecyclerView)?.let { TransitionManager.beginDelayedTransition(it) }
        if (isContentExpanded) {
            contentView.maxLines = 2
            contentView.text = presenter?.content
            showMore.text = context.getString(R.string.show_more)
        } else {
            contentView.maxLines = Integer.MAX_VALUE
            contentView.text = presenter?.content
            showMore.text = context.getString(R.string.show_less)
        }
        isContentExpanded = !isContentExpanded
    }
    private val adTappedListener =object :PlayerContainer.OnAdTappedListener {
        override fun onAdTapped() {
            showController()
        }
        override fun onAdSkipped() {
            hideController()
        }
    }

    /**
     * Posted on durationView, so removeCallbacks on that view can cancel it.
     */
    private val updateDurationAction: Runnable = object : Runnable {
        override fun run() {
            updateDuration()
        }
    }

    private fun updateDuration() {
        // Removes any pending tick first, so only one tick chain runs at a time.
        durationView.removeCallbacks(updateDurationAction)
        var delayMs: Long = 1000
        val player = playerContainer?.player
        // The chain stops when there is no player or the controller is hidden; showController
        // restarts it.
        if (player != null && controller.visibility == View.VISIBLE) {
            val position = player.currentPosition
            if (player.playWhenReady && player.playbackState == Player.STATE_READY) {
                // Aligns the next tick to a whole second: position 3250 gives 750 ms. Position
                // 3900 gives 100, which is under 200, so it becomes 1100 and skips a tick that
                // would come too soon.
                delayMs =delayMs- position % delayMs
                if (delayMs < 200) {
                    delayMs += 1000
                }
            }

            durationView.text = remainingTime(player, position)
            durationView.postDelayed(updateDurationAction, delayMs)
        }
    }

    private fun remainingTime(player: SimpleExoPlayer, position: Long): String {
        // Shows the time left, duration minus position, in the player's time format.
        return Util.getStringForTime(formatBuilder, formatter, player.duration - position)
    }

    private fun dimView(shouldDim: Boolean) {
        val shouldShow = if (shouldDim) View.VISIBLE else View.GONE
        // The fade targets only the overlay, so the other children change without a transition.
        TransitionManager.beginDelayedTransition(itemView as ViewGroup, Fade().addTarget(dimmerOverlay.id))
        dimmerOverlay.visibility = shouldShow
    }

    private fun showController() {
        // No controller while buffering; the spinner has the frame then.
        if (playerContainer?.player?.playbackState == Player.STATE_BUFFERING) return
        // The bottom info, with its duration and CC button, is hidden during ads.
        bottomInfoGroup.visibility = if (playerContainer?.player?.isPlayingAd == true) GONE else VISIBLE
        configureCCButton()
        // The tick chain starts only when the controller was not already shown, since a shown
        // controller already has one running.
        val wasShown = controller.isShown
        controller.show()
        if (wasShown) return
        updateDuration()
    }

    fun hideController() {
        controller.hide()
    }

    private fun hideStill() {
        // The still and the ad overlay swap: hiding the still reveals the overlay and showing the
        // still hides it.
        adViewBits.setOverlayVisibility(View.VISIBLE)
        stillGroup.visibility = View.GONE
    }

    private fun showStill() {
        stillGroup.visibility = View.VISIBLE
        adViewBits.setOverlayVisibility(View.GONE)

        hideSpinner()
    }

    private fun showSpinner() {
        loadingSpinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        loadingSpinner.visibility = View.GONE
    }

    private fun showError() {
        // Returns early when the error gif is already visible, so repeated errors don't re-run the
        // setup.
        if (errorGifView.visibility == VISIBLE) return
        errorGifView.setOnClickListener { showController() }
        errorGifView.setImageResource(R.drawable.video_error_bg)
        errorGroup.visibility = VISIBLE
        hideStill()
        hideController()
        hideSpinner()
        // The texture is made invisible so it can't cover the error gif.
        playerContainer?.textureView?.let { it.visibility = INVISIBLE }
    }

    private fun hideError() {
        errorGifView.setOnClickListener(null)
        errorGroup.visibility = GONE
        playerContainer?.textureView?.let { it.visibility = VISIBLE }

        showStill()
    }

    private fun saveState() {
        playerContainer?.player?.let {
            // A finished video saves 0, so the next play starts from the beginning; at 30000 of
            // 30000 the value saved is 0.
            val trgtPos = if (it.currentPosition >= it.duration) 0L else it.currentPosition
            presenter?.position = trgtPos
        }
    }

    private fun whiteCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_white)
    }

    private fun greyCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
    }

    private fun configureCCButton() {
        // The elvis binds tighter than the comparison, so a missing container counts as index -1
        // and the button is hidden.
        if (playerContainer?.ccIndex ?: -1 < 0) { // No captions for this video
            Timber.e("no CC availible")
            ccButton.visibility = GONE
            return
        }
        Timber.e("Showing CC button.")
        ccButton.visibility = VISIBLE
        if (playerContainer?.ccOn == true) {
            whiteCC()
        }
        // The listener toggles captions and then repaints the icon from the new ccOn state.
        ccButton.setOnClickListener {
            playerContainer?.toggleCC()
            if (playerContainer?.ccOn == true) {
                whiteCC()
            } else {
                greyCC()
            }
        }
    }

    private fun validateCC() {
        if (playerContainer?.ccOn == true) {
            whiteCC()
        } else {
            greyCC()
            // When captions are off, any cues still on the subtitle view are cleared so stale text
            // doesn't stay on screen.
            subtitleView.setCues(null)
        }
    }

    /**
     * Called with the container to attach. When it is the one already attached, it only re-binds;
     * otherwise it wires up the new container in full.
     */
    override fun setPlayerContainer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean) {
        dimView(false)

        if (playerContainer == this.playerContainer) {

            // Posted, so resumeMedia runs on a later pass of the main looper rather than inside
            // this call.
            itemView.post { resumeMedia(playerContainer, autoPlay) }

            // A prepared player resumes on a tap of the still; an unprepared one has to go through
            // playMedia to build its source.
            if (prepared) {
                stillView.setOnClickListener {
                    resumeMedia(playerContainer, true)
                }
            } else {
                stillView.setOnClickListener {
                    playMedia()
                }
            }
            return
        }

        // The ad overlay is cleared unless the current source carries ads.
        if (mediaSourceObject?.hasAdSource() != true) {
            adViewBits.clearOverlay()
        }
        playerContainer.viewHolderAttached()
        playerContainer.setTextureParent(videoFrame)
        // An errored container shows the error and returns before any listener is added, so
        // removePlayer has nothing of this call to undo.
        if (playerContainer.errored) {
            showError()
            dimView(false)
            return
        }
        playerContainer.player.addListener(playerEventListener)

        // The Comscore listener is created only if setVideo has already supplied video data.
        comscoreVideoData?.let { videoData ->
            val listener = ComscoreEventRecorder.ComscoreEventListener(context, playerContainer.player, videoData)
            comscoreListener = listener
            playerContainer.player.addListener(listener)
        }
        playerContainer.player.addVideoListener(videoListener)

        // Stored before playMedia runs, because playMedia reads the container through this field.
        this.playerContainer = playerContainer

        val textureView = playerContainer.textureView
        textureView?.let {playerContainer.player.setVideoTextureView(it)}
        playerContainer.player.addTextOutput(subtitleView)
        controller.player = playerContainer.player
        playerContainer.setController(controller, adTappedListener)
        // Audio is on when the caller asks for it, or when playback was not auto-started.
        if (withAudio || !autoPlay) {
            playerContainer.enableAudio()
        }

        playerContainer.textureView.setOnClickListener(controllerListener)
        if (autoPlay) itemView.post {
            playMedia()
        }
        stillView.setOnClickListener { playMedia() }
    }

    override fun playMedia() {
        // Without a source this only starts resolution. Resolution calls back into playMedia when
        // it succeeds and shows the error when it fails.
        if (mediaSourceObject == null) {
            // Passes whether the container is playing, so getMedia knows whether to show the
            // spinner while it resolves.
            getMedia(playerContainer?.playing()?:false)
            return
        }
        // A player that is already set to play is left alone, which avoids preparing it again.
        if (playerContainer?.player?.playWhenReady == true) return
        dimView(false)
        presenter?.recordVideoView()
        controller.hide()
        // An errored container shows the error, unless a resolution is still pending, in which
        // case the result is awaited.
        if (mediaSourceObject == null || playerContainer?.errored == true) {
            if (mediaTypeSubscription?.isUnsubscribed == false) {
                Timber.d("waiting on shit to come back")
                return
            }
            showError()
            return
        }

        hideError()

        // The source object is bound to the player before prepare uses its media source.
        mediaSourceObject?.let { it.setPlayer(playerContainer?.player) }
        playerContainer?.player?.prepare(mediaSourceObject?.mediaSource)

        prepared = true
        val presentPos = presenter?.position ?: 0L
        // Seeks to the larger of the container's position and the presenter's saved one: 0 against
        // 42000 gives 42000.
        val trgtPos = if (playerContainer?.currentPosition ?: 0L < presentPos) presentPos else playerContainer?.currentPosition ?: 0L
        playerContainer?.player?.seekTo(trgtPos)
        if (playerContainer?.ccOn == true) {
            whiteCC()
        } else {
            subtitleView.setCues(null)
            greyCC()
        }
        playerContainer?.player?.playWhenReady = true
        hideStill()

    }

    /**
     * Re-binds views to a container that is already attached. A different container is routed
     * through setPlayerContainer with the activity's autoPlay and audio on.
     */
    override fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean) {
        if (mediaSourceObject == null) {
            controller.hide()
            return
        }
        if (playerContainer != this.playerContainer) {
            if (context is PlayerActivity) {
                setPlayerContainer(playerContainer, (context as PlayerActivity).autoPlay, true)
            } else {
                // Outside a PlayerActivity the call is only logged and the container stays
                // unattached.
                Timber.e("viewholder context is not player activity: ${context.javaClass.simpleName}")
            }
            return
        }
        this.playerContainer = playerContainer

        playerContainer.setController(controller, adTappedListener)
        playerContainer.setTextureParent(videoFrame)
        playerContainer.textureView.setOnClickListener(controllerListener)
        playerContainer.player.addTextOutput(subtitleView)

        validateCC()
        // A paused result shows the controller; playing hides both the controller and the still.
        playerContainer.player.playWhenReady = autoPlay
        if (playerContainer.player.playWhenReady == false) {
            showController()
        } else {
            hideController()
            hideStill()
        }
        dimView(false)
    }

    /**
     * The still is shown and the position saved into the presenter, so a later playMedia can seek
     * back to it.
     */
    override fun pauseMedia() {
        playerContainer?.player?.playWhenReady = false
        showStill()
        saveState()
    }

    /**
     * Undoes setPlayerContainer. The container's errored flag and position are reset, so the next
     * holder to use it starts clean.
     */
    override fun removePlayer() {
        prepared = false
        shutter.visibility = VISIBLE
        dimView(true)

        playerContainer?.player?.let {
            it.stop()
            it.removeVideoListener(videoListener)
            it.removeListener(playerEventListener)
            comscoreListener?.let {cl -> it.removeListener(cl )}
            it.clearVideoSurface()
            it.removeTextOutput(subtitleView)
            playerContainer?.errored = false
            playerContainer?.viewHolderDetached()
            playerContainer?.setController(null,null)
            playerContainer?.currentPosition = 0
        }

        // An error left on screen is cleared, which also shows the still again.
        if (errorGroup.visibility == VISIBLE) {
            hideError()
        }

        // The controller's player is dropped as well, so the controller no longer drives the
        // detached player.
        playerContainer = null
        controller.player = null
        ccButton.setOnClickListener(null)
        hideController()
        showStill()
    }

    /**
     * Records a media view event through the existing session; playMedia triggers it through
     * presenter.recordVideoView.
     */
    override fun onRecordVideoView(cat: Category, subcat: Subcategory, title: String, videoUrl: String) {
        MLNSession.getExistingInstance(context).run {
            recordEvent(
                    eventFactory.createMediaViewEvent(
                            cat.name,
                            subcat.name,
                            title,
                            videoUrl,
                            MediaItem.MediaType.VIDEO))

        }
    }

    override fun getShareData() = shareData

    /**
     * A blank URL loads the default still from a string resource; the placeholder shows while the
     * image loads.
     */
    override fun setArtwork(imageUrl: String?) {
        Picasso.get()
        .run{ if (imageUrl.isNullOrBlank()) this.load(Uri.parse(context.getString(R.string.default_video_still))) else this.load(Uri.parse(imageUrl)) }
        .placeholder(R.drawable.image_placeholder).into(stillView)
        if (mediaSourceObject?.hasAdSource() != true) {
            adViewBits.clearOverlay()
        }
    }

    /**
     * Blank content hides both the text and the show-more label; otherwise tapping either one
     * toggles expansion.
     */
    override fun setContent(content: String?) {
        if (content.isNullOrBlank()) {
            contentView.visibility = GONE
            showMore.visibility = GONE
        } else {
            contentView.visibility = VISIBLE
            showMore.visibility = VISIBLE
            contentView.text = content
            contentView.setOnClickListener(contentExpander)
            showMore.setOnClickListener(contentExpander)
        }
    }

    override fun setPubDate(pubDate: Long?) {
        pubDate?.let {
            // The publish time is formatted by DateUtils with the app's resources; a null date
            // leaves the view as it is.
            dateView.text = DateUtils.formatElapsedTime(context.resources, it  )
          }
        }

    override fun setShare(share: Shareable.Share?) {
        shareData = share
        shareButton.bindOrHide(share) { button, it -> button.setOnClickListener { _ -> onShare(it) } }

    }

    override fun setTitle(title: String?) {
        titleString = title
        titleView.bindOrHide(title) { textView, _ -> textView.text = titleString }

    }

    override fun setTopicName(topicName: String?) {

        topicNameView.bindOrHide(topicName) { textView, it -> textView.text = it }
    }

    override fun setVideo(videoUrl: String?, videoTitle: String?, videoId: String?, vastUri: Uri?) {
        // The Comscore data is replaced on every call, before any early return.
        comscoreVideoData = ComscoreEventRecorder.ComscoreVideoData(videoId, videoTitle)

        // Once a source with ads exists, later calls change nothing else.
        if (mediaSourceObject?.hasAdSource() == true) {
            Timber.e("Video already has ad so all sources are a go. returning")
            return
        }

        // A null URL shows the error and leaves the stored URL and ad URI as they were.
        if (videoUrl == null) {
            Timber.e("Erroring player. videoUrl is null.")
            showError()
            return
        }

        val wasPlaying = playerContainer?.playing()?:false
        contentUrl = videoUrl
        adUri = vastUri
        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()
        controller.hide()

        // The metrics stay zeroed unless the context is an AppCompatActivity, which makes the
        // width 0.
        val metrics = DisplayMetrics()
        if (context is AppCompatActivity) {
            val wm = (context as AppCompatActivity).windowManager
            wm.defaultDisplay.getMetrics(metrics)
        }
        // Landscape takes heightPixels, so the frame keeps its portrait width: 1080 gives a height
        // of floor(1080 / 1.778) = 607.
        var width = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) metrics.widthPixels else metrics.heightPixels

        val height = Math.floor((width / (16f / 9)).toDouble()).toInt()
        videoFrame.setAspectRatio(16f / 9)
        val params = videoFrame.layoutParams
        params.height = height
        params.width = width
        videoFrame.layoutParams = params
        videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        // The still shares the same params object, so it always matches the frame's size.
        stillView.layoutParams = params

        // Plays at once if the old container was playing or the container is set to autoplay.
        if (wasPlaying || playerContainer?.autoPlay == true) {
            playMedia()
        }
    }

    private fun getMedia(wasPlaying: Boolean) {
        val videoUrl = contentUrl
        // Reads the URL stored by setVideo; blank or missing shows the error.
        if (videoUrl.isNullOrBlank()) {
            showError()
            return
        }
        // Any earlier resolution is cancelled, so only the latest result sets the source.
        mediaTypeSubscription?.unsubscribe()
        if (playerContainer?.autoPlay == true || wasPlaying) {
            showSpinner()
        }

        // An ad builder is made only when setVideo supplied a VAST URI.
        val adBuilder = if (adUri != null) {
            ExoUtils.AdBuilder(adUri!!, adViewBits, playerContainer?.adEventListener, adSourceListener)
        } else {
            null
        }

        // On success the source is stored and playMedia is called again, now past its null check;
        // a failure shows the error.
        mediaTypeSubscription = ExoUtils.resolveMediaType(videoUrl)
            .subscribe(
                { mediaType ->
                    mediaSourceObject = ExoUtils.getMediaSourceObject(context, videoUrl, mediaType, null, adBuilder)
                    playMedia()
                },
                { t ->
                    Timber.w(t, "Unable to get mediaSourceObject for url:$videoUrl and vastUri:${adUri?.toString()}")
                    showError()
                })
    }

    /**
     * Starts the share intent that MlnUriIntents builds for this share.
     */
    override fun onShare(share: Shareable.Share) = context.startActivity(MlnUriIntents.shareIntent(context, share))

    /**
     * Called to allow a view holder to clean up any runtime state. This is not the same as detach,
     * it's meant to allow the view holder to stop any expensive operations that it can later
     * re-establish if the view is re-attached (for example, playing video)
     */
    override fun stop() {
        // Pausing first saves the position; hideError then shows the still again.
        pauseMedia()
        hideError()
    }

    /**
     * Like stop, but removes and cleans up all runtime state.
     */

    override fun detach() {
        shareButton.setOnClickListener(null)
        shareData = null
        stillView.setOnClickListener(null)
        // An expanded description is collapsed through its own click listener, so the text and the
        // label are reset together.
        if (isContentExpanded) {
            contentView.callOnClick()
        }
        contentView.setOnClickListener(null)
        showMore.setOnClickListener(null)
        pauseMedia()

        // The subscription is cancelled before the source is released, so a late result can't
        // install a source after the release.
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
        mediaSourceObject?.release()
        mediaSourceObject = null

        // The player is removed last, after pauseMedia has saved the position.
        removePlayer()
        titleString = null

    }

    override fun setTint(tint: Int) {
        // The tint recolours the spinner and the topic name; SRC_IN keeps the spinner's shape.
        loadingSpinner.indeterminateDrawable.colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
        topicNameView.setTextColor(tint)
    }

    companion object {

        @JvmStatic val FACTORY: ViewHolderFactory<VideoViewHolder> = object: ViewHolderFactory<VideoViewHolder> {
            override fun getViewHolderType() = VideoViewHolder::class.java
            override fun createViewHolder(parent: ViewGroup): VideoViewHolder {
                // Inflated with attachToRoot false, because RecyclerView attaches item views
                // itself.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_video_cell, parent, false)
                return VideoViewHolder(view)
            }
        }
    }

}
