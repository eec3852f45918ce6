package com.ixrotor.android.mln.kotlin.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Runs [block] once the animation stops, whether it ends or is canceled (a canceled animator also
 * reports its end).
 */
fun Animator.onStop(block: () -> Unit) {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) = block()
    })
}
