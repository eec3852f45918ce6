package com.obdaro.android.mln.app.ui.stream.video.interfaces

/**
 * An activity that plays a list of videos and can show one fullscreen.
 */
interface PlayerActivity {
    /**
     * Whether its videos start on their own.
     */
    val autoPlay: Boolean

    /**
     * Leaves the fullscreen video of [tag] for the list.
     */
    fun returnToStream(tag: String)

    fun previous()

    fun next()
}
