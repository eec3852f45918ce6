package com.obdaro.android.mln.application

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * An activity with a bottom banner ad ([adView]) that it can hide while something fills the
 * screen, e.g. a fullscreen video.
 */
abstract class AdEnabledActivity : AppCompatActivity() {
    protected var adView: View? = null

    fun setAdsEnabled(enabled: Boolean) {
        adView?.visibility = if (enabled) View.VISIBLE else View.GONE
    }
}
