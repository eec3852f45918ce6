package com.obdaro.android.mln.ads.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The bottom banner's ad view (banner_ad_layout).
 */
class BannerAdView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
