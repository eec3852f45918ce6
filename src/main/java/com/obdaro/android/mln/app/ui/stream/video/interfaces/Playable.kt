package com.obdaro.android.mln.app.ui.stream.video.interfaces

import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer

/**
 * A view that plays its video in a shared [PlayerContainer] while it has it.
 */
interface Playable {
    /**
     * Hands the container to this view; [autoPlay] starts the video at once, [withAudio] with sound.
     */
    fun setPlayerContainer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean)

    fun playMedia()

    /**
     * Goes on with the video in [playerContainer], playing it when [autoPlay].
     */
    fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean = true)

    fun pauseMedia()

    /**
     * Lets the container go.
     */
    fun removePlayer()
}
