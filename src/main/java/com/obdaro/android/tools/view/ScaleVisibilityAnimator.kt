package com.obdaro.android.tools.view

import android.view.View

/**
 * Shows and hides [view] by scaling it in and out vertically; a hide leaves it in the given
 * visibility once it has shrunk away.
 */
class ScaleVisibilityAnimator(private val view: View) {

    fun setVisibility(visibility: Int) {
        view.animate().cancel()
        if (visibility == View.VISIBLE) {
            if (view.visibility != View.VISIBLE) {
                view.scaleY = 0f
                view.visibility = View.VISIBLE
            }
            view.animate().scaleY(1f).setDuration(DURATION_MS).start()
        } else if (view.visibility == View.VISIBLE) {
            view.animate().scaleY(0f).setDuration(DURATION_MS).withEndAction { view.visibility = visibility }.start()
        } else {
            view.visibility = visibility
        }
    }

    private companion object {
        const val DURATION_MS = 150L
    }
}
