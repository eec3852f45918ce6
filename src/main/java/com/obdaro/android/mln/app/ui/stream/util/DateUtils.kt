package com.obdaro.android.mln.app.ui.stream.util

import android.content.res.Resources
import com.obdaro.android.mln.R
import java.util.concurrent.TimeUnit

object DateUtils {
    /**
     * How long ago [pubDate] (ms since the epoch) was: "Just now" under a minute, then in whole minutes, hours or
     * days. A time ahead of the clock is "Just now".
     */
    @JvmStatic
    fun formatElapsedTime(res: Resources, pubDate: Long): CharSequence {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pubDate)
        return when {
            minutes < 1 -> res.getString(R.string.elapsed_now)
            minutes < 60 -> res.getQuantityString(R.plurals.elapsed_minutes, minutes.toInt(), minutes)
            minutes < 24 * 60 -> (minutes / 60).let { res.getQuantityString(R.plurals.elapsed_hours, it.toInt(), it) }
            else -> (minutes / (24 * 60)).let { res.getQuantityString(R.plurals.elapsed_days, it.toInt(), it) }
        }
    }
}
