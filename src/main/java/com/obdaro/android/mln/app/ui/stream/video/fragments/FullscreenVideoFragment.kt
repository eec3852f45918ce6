/*
 * Shows a shared video player full screen and drives its on-screen controls from the player's
 * events. When a PlayerContainer is bound, its texture view goes into the aspect-ratio frame, and
 * its subtitles and controls are routed to this fragment's views. Its state changes then drive the
 * spinner, the error surface, the play-again button and a countdown that moves on to the next
 * video. Previous, next and exit are handed to the host activity as a PlayerActivity, and the host
 * sets the skip buttons through the enable, disable and remove methods. Title, share data and size
 * are stored by their setters and only take effect the next time a container is bound.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.AdEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.video.ExoUtils.AdViewBits
import com.obdaro.mlndata.content.impl.Shareable.Share
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide

import java.util.Formatter
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

class FullscreenVideoFragment: Fragment() {

    /**
     * Set through setTAG; reading it in getTAG or returnToStream before then throws, as with any
     * unset lateinit property.
     */
    private lateinit var TAG: String
    private lateinit var videoFrame: AspectRatioFrameLayout
    private lateinit var spinner: ProgressBar
    private lateinit var controller: PlayerControlView
    /**
     * Looked up with a plain findViewById, so a controller layout without this group leaves it
     * null and the ad setup skips it.
     */
    private var topInfoGroup: Group? = null
    private lateinit var bottomInfoGroup: Group
    private lateinit var errorGroup: Group
    private lateinit var errorSurface: GifImageView
    private lateinit var pausePlayFrame: FrameLayout
    private lateinit var adOverlayContainer: ConstraintLayout
    private lateinit var exitButton: ImageButton
    private lateinit var shareButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var subtitleView: SubtitleView
    private lateinit var durationView: TextView
    private lateinit var ccButton: ImageButton
    private lateinit var playAgainButton: ImageButton
    private lateinit var previousButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var countdownView: TextView

    /**
     * Null until setPlayer runs, and set back to null by removePlayerContainer.
     */
    private var playerContainer: PlayerContainer? = null
    private var shareData: Share? = null
    private var title: String? = null
    /**
     * -1 means no fixed size; setPlayerInternal applies the pair only when both are above zero.
     */
    private var videoHeight = -1
    private var videoWidth = -1

    /**
     * The can flags decide whether a tap or the countdown acts, and the has flags decide whether
     * the button is shown. Enable sets both true, disable sets can false and has true, and remove
     * sets both false.
     */
    private var canPrevious = true
    private var hasPrevious = true
    private var canNext = true
    private var hasNext = true
    /**
     * Lets STATE_ENDED start play-again and the countdown once, however many ended callbacks
     * arrive, until another state resets it.
     */
    private var ended = false
    private val defaultCountdown = 3
    /**
     * Seconds left before moving on. It is set to -1 whenever playback is not ended, so a
     * countdown tick already posted only clears the text and does not call next().
     */
    private var count = defaultCountdown
    /**
     * Both are reused by Util.getStringForTime on every duration refresh.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    private var adViewBits: AdViewBits? = null

    private val videoListener = object : VideoListener {

        override fun onVideoSizeChanged(width: Int, height: Int,
                                        unappliedRotationDegrees: Int,
                                        pixelWidthHeightRatio: Float) {

            // For a 1920x1080 stream with a pixel ratio of 1.0 this gives about 1.78. A zero
            // height falls back to a square frame instead of dividing by zero.
            val aspectRatio = when (height) {
                0 -> 1f
                else -> width * pixelWidthHeightRatio / height
            }

            videoFrame.setAspectRatio(aspectRatio)
        }

        override fun onRenderedFirstFrame() {
        }
    }

    /**
     * Tapping an ad shows the controller set up for ad playback, and skipping the ad hides it.
     */
    private val adTappedListener = object : PlayerContainer.OnAdTappedListener {

        override fun onAdTapped() {
            showController(true)
        }

        override fun onAdSkipped() {
            showController(false)
        }
    }

    private val listener = object : Player.EventListener {

        // Buffering shows the spinner and every other state hides it. Spinners shown by previous()
        // or next() therefore last until the player reports its next state.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) {
                showSpinner()
            } else {
                hideSpinner()
            }
            // On the first ended report the controller pins play-again open and counts down from
            // defaultCountdown. Any other state hides play-again and cancels the countdown through
            // count = -1.
            if (playbackState == Player.STATE_ENDED) {
                if (!ended) {
                    ended = true
                    showPlayAgain()
                    count = defaultCountdown
                    nextCountdown()
                }
            } else {
                hidePlayAgain()
                ended = false
                count = -1
            }
        }

        override fun onPlayerError(error: ExoPlaybackException?) {
            // Marks the container as errored, so binding the same container again shows the error
            // straight away.
            playerContainer?.run { errored = true }
            showError()
        }
    }

    /**
     * Both are kept as fields so each one-second repost schedules the same Runnable.
     */
    private val updateDurationAction = Runnable {
        updateDuration()
    }

    private val updateCountdownAction = Runnable {
        nextCountdown()
    }

    /**
     * Hides the action bar and turns off the activity's ads while full screen; onDestroyView
     * restores both.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        (activity as? AdEnabledActivity)?.setAdsEnabled(false)

        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // The two layouts are chosen by orientation and must share every id bound below, or
        // bindOrThrow fails.
        val root = when {
            isLandscape -> inflater.inflate(R.layout.fragment_video_landscape, container, false)
            else -> inflater.inflate(R.layout.fragment_video_portrait, container, false)
        }

        videoFrame = root.bindOrThrow(R.id.video_frame)
        spinner = root.bindOrThrow<ProgressBar>(R.id.loading_spinner).also {
            it.indeterminateDrawable.colorFilter = MobileLocalNews.getAppThemeTinter().tintFilter()
        }
        videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        errorGroup = root.bindOrThrow(R.id.error_group)
        errorSurface = root.bindOrThrow(R.id.error_gif_surface)
        titleView = root.bindOrThrow(R.id.title)
        subtitleView = root.bindOrThrow<SubtitleView>(R.id.subtitle_view).apply {
            setUserDefaultStyle()
            setUserDefaultTextSize()
        }
        controller = root.bindOrThrow(R.id.controller)
        topInfoGroup = controller.findViewById(R.id.top_info_group)
        bottomInfoGroup = controller.bindOrThrow(R.id.bottom_info_group)
        // Moves any ad views set before the view existed into this overlay.
        adOverlayContainer = root.bindOrThrow<ConstraintLayout>(R.id.constraint_container)
                .apply { reparentAdOverlay(this, controller) }
        countdownView = controller.bindOrThrow(R.id.next_countdown)
        pausePlayFrame = controller.findViewById(R.id.pause_play_frame)
        // Seeking back to the start takes the player out of STATE_ENDED, and the listener then
        // resets ended and count.
        playAgainButton = controller.bindOrThrow<ImageButton>(R.id.play_again).apply {
            setOnClickListener {
                playerContainer?.player?.seekTo(0)
                hidePlayAgain()
            }
        }
        durationView = controller.bindOrThrow(R.id.duration)
        ccButton = controller.bindOrThrow(R.id.closed_caption)
        previousButton = controller.bindOrThrow<ImageButton>(R.id.previous).apply {
            setOnClickListener { previous() }
        }
        nextButton = controller.bindOrThrow<ImageButton>(R.id.next).apply {
            setOnClickListener { next() }
        }
        shareButton = root.bindOrThrow<ImageButton>(R.id.share).apply {
            if (shareData == null) visibility = View.GONE
        }
        exitButton = root.bindOrThrow(R.id.exit_fullscreen)
        // Binding runs last because setPlayerInternal touches nearly every view bound above.
        // Without a container the error surface is shown.
        if (playerContainer != null) {
            setPlayerInternal(playerContainer!!)
        } else {
            showError()
        }

        return root
    }

    /**
     * Undoes the full-screen changes and detaches the player container, so the container's player
     * and texture can be bound elsewhere.
     */
    override fun onDestroyView() {
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.show()
        (activity as? AdEnabledActivity)?.setAdsEnabled(true)

        removePlayerContainer()
        controller.setPlayer(null)
        subtitleView.setCues(null)
        if (errorGroup.visibility == View.VISIBLE) hideError()

        ccButton.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)
        super.onDestroyView()
    }

    /**
     * Stops a pending countdown from calling next() once the fragment has left its activity.
     */
    override fun onDetach() {
        canNext = false
        super.onDetach()
    }

    /**
     * Refreshes the remaining time once a second while the controller is visible. The loop stops
     * itself once the controller hides, and showController(true) starts it again.
     */
    private fun updateDuration() {
        if (controller.visibility != View.VISIBLE) return
        durationView.text = remainingTime()
        durationView.postDelayed(updateDurationAction, 1000)
    }

    /**
     * With canNext true and count starting at 3, the ticks show 3, 2 and 1 one second apart. The
     * fourth tick sees 0 and calls next(), so playback moves on about three seconds after it ends.
     */
    private fun nextCountdown() {
        // If next is disabled but still visible, the text reads end-of-playlist; if next was
        // removed, it is blank. The count is reset either way.
        if (!canNext) {
            if (activity == null) return
            if (nextButton.visibility == View.VISIBLE) {
                countdownView.text = getString(R.string.end_of_playlist)
            } else {
                countdownView.text = ""
            }
            count = defaultCountdown
        } else {
            when {
                count <= 0 -> {
                    if (count == 0) next()
                    countdownView.text = ""
                }
                else -> {
                    if (activity == null) return
                    countdownView.text = getString(R.string.next_video_msg) + " " + count + getString(R.string.ellipses)
                    count--
                    countdownView.postDelayed(updateCountdownAction, 1000)
                }
            }
        }
    }

    private fun remainingTime(): String {
        // With no player both values fall back to 0, and an unknown duration leaves 0. For a
        // duration of 90000 ms at position 30000 ms, the remaining 60000 ms formats as "1:00".
        val current: Long = playerContainer?.player?.currentPosition ?: 0
        val duration: Long = playerContainer?.player?.duration ?: 0
        val remaining = if (duration == C.TIME_UNSET) 0 else duration - current
        return Util.getStringForTime(formatBuilder, formatter, remaining)
    }

    private fun showSpinner() {
        spinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    /**
     * Before showing the controller, the info groups and skip buttons are hidden if an ad is
     * playing, and the duration loop is started.
     */
    private fun showController(shouldShow: Boolean) {
        if (shouldShow) {
            val inAdPlayback = playerContainer?.player?.isPlayingAd ?: false
            configureControllerForAds(inAdPlayback)
            controller.show()
            updateDuration()
        } else {
            controller.hide()
        }
    }

    /**
     * Returns early when the error is already up, so repeated errors do not re-add the image or
     * the listener. The player's texture is hidden behind the error image.
     */
    private fun showError() {
        if (errorGroup.visibility == View.VISIBLE) return
        errorSurface.setImageResource(R.drawable.video_error_bg)
        errorGroup.visibility = View.VISIBLE
        playerContainer?.textureView?.visibility = View.INVISIBLE
        // Tapping the error still brings the controller up.
        errorGroup.setOnClickListener {
            showController(true)
        }
    }

    /**
     * Reverses showError and also hides the error image surface.
     */
    private fun hideError() {
        errorSurface.visibility = View.GONE
        errorGroup.visibility = View.GONE
        playerContainer?.textureView?.visibility = View.VISIBLE
        errorGroup.setOnClickListener(null)
    }

    private fun showPlayAgain() {
        playAgainButton.visibility = View.VISIBLE
        pausePlayFrame.visibility = View.GONE
        // A timeout of 0 keeps PlayerControlView from hiding itself, so play-again and the
        // countdown stay on screen.
        controller.setShowTimeoutMs(0)
        showController(true)
    }

    private fun hidePlayAgain() {
        pausePlayFrame.visibility = View.VISIBLE
        playAgainButton.visibility = View.INVISIBLE
        countdownView.text = ""
    }

    /**
     * Unhooks everything setPlayerInternal attached to the container, then clears this fragment's
     * own links to it.
     */
    private fun removePlayerContainer() {
        playerContainer?.run {
            removeTextOutput(subtitleView)
            setController(null, null)
            removeListener(listener)
            player.removeVideoListener(videoListener)
            textureView.setOnClickListener(null)
        }
        playerContainer = null
        controller.setPlayer(null)
        subtitleView.setCues(null)
        if (errorGroup.visibility == View.VISIBLE) hideError()
        ccButton.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)
    }

    /**
     * Stores the container, attaches listeners and views, then shows the error, or the controller
     * if the player is not playing.
     */
    private fun setPlayerInternal(playerContainer: PlayerContainer) {
        this.playerContainer = playerContainer
        this.playerContainer?.player?.addVideoListener(videoListener)
        this.playerContainer?.addListener(listener)
        titleView.bindOrHide(title) { setText(title) }

        // A fixed size, for example setPlayerSize(720, 1280), makes the frame 1280 wide and 720
        // high. The video listener is then removed, so stream size changes no longer change the
        // aspect ratio.
        if (videoHeight > 0 && videoWidth > 0) {
            videoFrame.also { frame ->
                frame.updateLayoutParams {
                    height = videoHeight
                    width = videoWidth
                }
                frame.layoutParams = frame.layoutParams.also {
                    it?.height = videoHeight
                    it?.width = videoWidth
                }
            }
            playerContainer.player.removeVideoListener(videoListener)
        }

        this.playerContainer?.setTextureParent(videoFrame)
        this.playerContainer?.setTextOutput(subtitleView)
        this.playerContainer?.setController(controller, adTappedListener)
        controller.player = this.playerContainer?.player
        if (this.playerContainer?.errored == true) {
            showError()
        } else {
            if (this.playerContainer?.playing() == true) showController(false) else showController(true)
        }
        // Tapping the video shows the controls.
        playerContainer.textureView.setOnClickListener { showController(true) }

        // Share data may have been set after onCreateView, so visibility is decided again here.
        if (shareData == null) shareButton.visibility = View.GONE else {
            shareButton.visibility = View.VISIBLE
            shareButton.setOnClickListener { share(shareData!!) }
        }

        configureCCButtons()
        exitButton.setOnClickListener { returnToStream() }
    }

    /**
     * Passes this fragment's TAG so the activity knows which fragment is leaving full screen.
     */
    private fun returnToStream() = (activity as PlayerActivity).returnToStream(TAG)

    /**
     * Acts only while canPrevious is true. The spinner shows at once and is cleared by the next
     * player state change.
     */
    private fun previous() {
        if (canPrevious) {
            (activity as PlayerActivity).previous()
            showSpinner()
        }
    }

    /**
     * Also called by the countdown once it reaches zero.
     */
    private fun next() {
        if (canNext) {
            (activity as PlayerActivity).next()
            showSpinner()
        }
    }

    private fun configureCCButtons() {
        playerContainer?.let {
            if (it.ccOn) ccButton.setImageResource(R.drawable.ic_closed_caption_white)
        }
        // Captions are offered when ccIndex is zero or above. A negative index, or no container,
        // hides the button.
        if ((playerContainer?.ccIndex ?: -1) >= 0) {
            ccButton.visibility = View.VISIBLE
            ccButton.setOnClickListener {
                playerContainer?.toggleCC()
                if (playerContainer?.ccOn == true) {
                    ccButton.setImageResource(R.drawable.ic_closed_caption_white)
                } else {
                    ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
                }
            }
        } else {
            ccButton.visibility = View.GONE
        }
    }

    private fun configureControllerForAds(isPlayingAd: Boolean) {
        val newVisibility = if (isPlayingAd) View.GONE else View.VISIBLE
        topInfoGroup?.visibility = newVisibility
        bottomInfoGroup.visibility = newVisibility
        // The has flags keep removed buttons hidden when the controller comes back after an ad.
        if (hasPrevious) previousButton.visibility = newVisibility
        if (hasNext) nextButton.visibility = newVisibility
        configureCCButtons()
    }

    /**
     * These six methods need the view to exist, since they touch the buttons and, apart from the
     * remove ones, call requireContext.
     */
    fun enablePrev() {
        canPrevious = true
        hasPrevious = true
        previousButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_skip_previous_white))
        previousButton.visibility = View.VISIBLE
    }

    fun disablePrev() {
        canPrevious = false
        hasPrevious = true
        previousButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_skip_previous_grey))
        previousButton.visibility = View.VISIBLE
    }

    fun removePrev() {
        canPrevious = false
        hasPrevious = false
        previousButton.visibility = View.GONE
    }

    fun enableNext() {
        canNext = true
        hasNext = true
        nextButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_skip_next_white))
        nextButton.visibility = View.VISIBLE
    }

    fun disableNext() {
        canNext = false
        hasNext = true
        nextButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_skip_next_grey))
        nextButton.visibility = View.VISIBLE
    }

    fun removeNext() {
        canNext = false
        hasNext = false
        nextButton.visibility = View.GONE
    }

    /**
     * The first container is only stored, with its audio turned on; onCreateView binds it. Once a
     * container is held, a new one replaces it straight away.
     */
    fun setPlayer(playerContainer: PlayerContainer) {
        if (this.playerContainer == null) {
            playerContainer.enableAudio()
            this.playerContainer = playerContainer
        } else {
            removePlayerContainer()
            setPlayerInternal(playerContainer)
        }
    }

    /**
     * Takes height first, then width. The values are read only when a container is next bound.
     */
    fun setPlayerSize(height: Int, width: Int) {
        videoHeight = height
        videoWidth = width
    }

    /**
     * Used the next time a container is bound; the title view is hidden when the title is null.
     */
    fun setTitle(title: String?) {
        this.title = title
    }

    fun setShareData(data: Share?) {
        this.shareData = data
    }

    fun setTAG(tag: String) {
        TAG = tag
    }

    fun getTAG(): String = TAG

    /**
     * Builds the share intent from the data and starts it from the fragment's context.
     */
    fun share(data: Share) {
        val shareIntent = MlnUriIntents.shareIntent(requireContext(), data)
        requireContext().startActivity(shareIntent)
    }

    // Returns the previous ad views to their home parent before moving the new ones into this fragment's overlay.
    fun setAdViewBits(bits: AdViewBits) {
        if (bits != adViewBits) {
            adViewBits?.returnToHomeParent()
            adViewBits = bits
            if (::adOverlayContainer.isInitialized && ::controller.isInitialized) {
                reparentAdOverlay(adOverlayContainer, controller)
            }
        }
    }

    /**
     * Hands the current ad views back to their home parent, and later binds move nothing.
     */
    fun removeAdViewBits() {
        adViewBits?.returnToHomeParent()
        adViewBits = null
    }

    /**
     * The controller's current child index is given as the position for the ad views in the
     * overlay container.
     */
    private fun reparentAdOverlay(container: ConstraintLayout, controller: PlayerControlView) {
        adViewBits?.setNewParent(R.id.video_frame, container, container.indexOfChild(controller))
    }
}

// Finds a child view of the given type, failing loudly when it is missing or of another type.
private inline fun <reified T : View> View.bindOrThrow(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id " + resources.getResourceEntryName(id) +
                        " and type " + T::class.java.simpleName)
