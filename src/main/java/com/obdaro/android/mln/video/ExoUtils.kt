package com.obdaro.android.mln.video

import android.content.Context
import com.obdaro.android.mln.application.MobileLocalNews

object ExoUtils {
    /** The preference that lets videos start on their own; on until the user turns it off. */
    const val PREF_AUTO_PLAY = "video_auto_play"

    @JvmStatic
    fun getAutoPlay(context: Context): Boolean =
        MobileLocalNews.getSharedPreferences(context).getBoolean(PREF_AUTO_PLAY, true)
}
