package com.obdaro.android.mln.ads.views.stream

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.ChipTextSpan

/**
 * What the stream's ad cards share: the ad chip and the inverted (dark) card style.
 */
object StreamAdUtils {
    private const val CHIP_RADIUS_DP = 2f
    private const val CHIP_PADDING_DP = 4f

    /**
     * A chip of white text on [color].
     */
    fun getAdChipBackground(context: Context, @ColorInt color: Int): ChipTextSpan {
        val density = context.resources.displayMetrics.density
        return ChipTextSpan(color, Color.WHITE, CHIP_RADIUS_DP * density, CHIP_PADDING_DP * density)
    }

    /**
     * [text] drawn whole as the chip.
     */
    fun setChipOnText(chip: ChipTextSpan, text: String): CharSequence =
        SpannableString(text).apply { setSpan(chip, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    /**
     * Restyles an ad card for a dark stream: a dark card with light text.
     */
    fun invertStreamAd(card: CardView, title: TextView, description: TextView,
                       footer: StreamFooterViewGroup, callToAction: TextView?) {
        val context = card.context
        card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.stream_ad_inverted_background))
        val text = ContextCompat.getColor(context, R.color.stream_ad_inverted_text)
        title.setTextColor(text)
        description.setTextColor(text)
        callToAction?.setTextColor(text)
        footer.setTextColor(ContextCompat.getColor(context, R.color.stream_ad_inverted_footer))
    }
}
