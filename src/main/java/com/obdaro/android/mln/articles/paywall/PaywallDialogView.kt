package com.obdaro.android.mln.articles.paywall

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The paywall meter's dialog (fragment_paywall_meter).
 */
class PaywallDialogView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
