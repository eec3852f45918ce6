package com.ixrotor.android.mln.kotlin.extensions

import android.view.View

/**
 * Runs [block] on this view after [delay] ms, then every [interval] ms for as long as it returns
 * true. Gives the one runnable it posts, so `removeCallbacks` stops the loop.
 */
fun <T : View> T.postLoop(delay: Long, interval: Long, block: (T) -> Boolean): Runnable {
    val loop = object : Runnable {
        override fun run() {
            if (block(this@postLoop)) {
                postDelayed(this, interval)
            }
        }
    }
    postDelayed(loop, delay)
    return loop
}
