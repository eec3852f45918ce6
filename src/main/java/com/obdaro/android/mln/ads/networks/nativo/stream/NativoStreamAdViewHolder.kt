/*
 * View holder for an ad card in the stream. It looks up its child views once, builds the
 * sponsored-content chip text, and sends taps on the whole item to the bound presenter. The
 * presenter drives it through setContent and openLanding, and the stream tint hook recolours it
 * through setTint. The factory inflates the ad layout and passes the inverted flag, which applies
 * the inverted card styling once, at construction.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.nativo.NativoLandingActivity
import com.obdaro.android.mln.ads.views.stream.StreamAdUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.ixrotor.android.mln.views.utils.ChipTextSpan
import com.squareup.picasso.Picasso

import net.nativo.sdk.ntvcore.NtvAdData

class NativoStreamAdViewHolder(itemView: View, invert: Boolean) :
    PresentableViewHolder<NativoStreamAdPresenter.View, NativoStreamAdPresenter>(itemView),
    NativoStreamAdPresenter.View, StreamTintHook.Tintable {
    /**
     * The disclaimer view is invalidated so that it redraws with the chip's new background colour.
     * The card foreground takes the same tint.
     */
    override fun setTint(tint: Int) {
        disclaimerBackground.backgroundColor = tint
        disclaimerView.invalidate()
        AppThemeTinter(tint, false).tintForeground(cardView)
    }

    private val cardView: CardView
    private val imageView: ImageView
    private val disclaimerView: TextView
    private val titleView: TextView
    private val descriptionView: TextView
    private val footer: StreamFooterViewGroup
    /**
     * Starts with the app theme tint colour, and setTint can change it later.
     */
    private val disclaimerBackground: ChipTextSpan
    /**
     * Built once per holder and reused on every bind.
     */
    private val disclaimer: CharSequence

    init {
        // Each lookup fails fast, naming the resource entry and the expected class, if the layout
        // lacks the view or the view has another type.
        cardView = itemView.findViewById<View>(R.id.root_card) as? CardView
                ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.root_card) + " and type " + CardView::class.java.simpleName)
        imageView = itemView.findViewById<View>(R.id.ad_content_image) as? ImageView
                ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.ad_content_image) + " and type " + ImageView::class.java.simpleName)
        disclaimerView = itemView.findViewById<View>(R.id.disclaimer) as? TextView
                ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.disclaimer) + " and type " + TextView::class.java.simpleName)
        titleView = itemView.findViewById<View>(R.id.title) as? TextView
                ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.title) + " and type " + TextView::class.java.simpleName)
        descriptionView = itemView.findViewById<View>(R.id.description) as? TextView
                ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.description) + " and type " + TextView::class.java.simpleName)
        footer = itemView.findViewById<View>(R.id.stream_footer) as? StreamFooterViewGroup
                ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.stream_footer) + " and type " + StreamFooterViewGroup::class.java.simpleName)
        disclaimerBackground = StreamAdUtils.getAdChipBackground(context, MobileLocalNews.getAppThemeTinter().color)
        disclaimer = StreamAdUtils.setChipOnText(disclaimerBackground, context.getString(R.string.nativo_sponsored_content_banner))

        // A tap while no presenter is bound does nothing.
        itemView.setOnClickListener {
            presenter?.openAd()
        }

        // Inversion happens only here, so a holder keeps its styling for its whole life, and
        // inverted and normal items come from separate factory(inverted) calls.
        if (invert) {
            StreamAdUtils.invertStreamAd(cardView, titleView, descriptionView, footer, null)
        }
    }

    override fun setContent(title: String, description: String, imageUrl: String, sponsor: String) {
        // Rebuilt on each bind from the stored chip text plus a trailing space.
        disclaimerView.text = SpannableStringBuilder().append(disclaimer).append(" ")
        titleView.text = title
        descriptionView.text = description
        footer.text = context.getString(R.string.nativo_author_string, sponsor)
        // fit waits until the image view has been measured; centerCrop then fills it while keeping
        // the image's aspect ratio.
        Picasso.get().load(imageUrl).fit().centerCrop().into(imageView)
    }

    override fun openLanding(ad: NtvAdData) {
        // The ad travels to the landing screen inside the intent, and the activity starts from
        // this item view's context.
        val launchLanding = NativoLandingActivity.newIntent(context, ad)
        context.startActivity(launchLanding)
    }

    companion object {
        @JvmStatic
        fun factory(inverted: Boolean): ViewHolderFactory<NativoStreamAdViewHolder> = ViewHolderFactory { parent ->
            NativoStreamAdViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.stream_ad_view_nativo, parent, false), inverted)
        }
    }
}
