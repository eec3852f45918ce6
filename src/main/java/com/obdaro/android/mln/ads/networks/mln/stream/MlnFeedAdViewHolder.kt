/*
 * Shows a feed-style ad card in a stream list, with an inverted look that each Factory turns on or
 * off. The constructor finds the card, image, title, description and call-to-action views. It
 * routes taps on the card and on the call-to-action to the presenter and builds one disclaimer
 * chip in the app theme color. The presenter drives the holder through setContent and openAd.
 * setContent puts the chip in front of the title, and setTint later recolors that same chip span
 * in place.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.obdaro.android.mln.ads.views.stream.StreamAdUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.ChipTextSpan
import com.squareup.picasso.Picasso

class MlnFeedAdViewHolder(itemView: View, invert: Boolean) :
  PresentableViewHolder<MlnFeedAdPresenter.View, MlnFeedAdPresenter>(itemView),
  StreamTintHook.Tintable, MlnFeedAdPresenter.View {
  private val cardView: CardView
  private val imageView: ImageView
  private val adTitleView: TextView
  private val adContentView: TextView
  private val callToAction: TextView
  /**
   * This is kept as a field because it is the same span object embedded in disclaimer, so
   * recoloring it changes the title this holder already shows.
   */
  private val disclaimerBackground: ChipTextSpan
  private val disclaimer: CharSequence
  
  
  init {
    cardView = itemView.find<CardView>(R.id.root_card).apply {
      setOnClickListener {
        presenter?.launchAd()
      }
    }
    imageView = itemView.find(R.id.ad_content_image)
    adTitleView = itemView.find(R.id.title)
    adContentView = itemView.find(R.id.description)
    callToAction = itemView.find<TextView>(R.id.call_to_action).apply {
      setOnClickListener {
        presenter?.launchAd()
      }
    }
  
    // The chip starts in the app theme color, and setTint can replace it later.
    disclaimerBackground = StreamAdUtils.getAdChipBackground(
      context, MobileLocalNews.getAppThemeTinter().color
    )
    disclaimer = StreamAdUtils.setChipOnText(
      disclaimerBackground, context.getString(R.string.mln_ad_disclaimer)
    )

    // The footer is looked up only when inverting, so find throws for a missing stream_footer only
    // in that case.
    if ( invert ) {
      val footerViewGroup: StreamFooterViewGroup = itemView.find(R.id.stream_footer)
  
      StreamAdUtils.invertStreamAd(
        cardView,
        adTitleView,
        adContentView,
        footerViewGroup,
        callToAction
      )
    }
  }

  // Looks up a view of the expected type, failing if it is missing or of another type
  private inline fun <reified T : View> View.find(id: Int): T =
    findViewById<View>(id) as? T
      ?: throw IllegalStateException(
        "Unable to find view with id " + resources.getResourceEntryName(id) +
          " and type " + T::class.java.simpleName
      )
  
  override fun setContent(imageUrl: String, title: String, content: String) {
    // fit waits for the view's measured size and scales the image to it, and centerCrop fills that
    // box by cropping the overflow.
    Picasso.get().load(imageUrl).fit().centerCrop().into(imageView)
    // For a title of "Sale", the text becomes the disclaimer chip, a space, then "Sale".
    adTitleView.text = SpannableStringBuilder().append(disclaimer).append(" ").append(title)
    adContentView.text = content
  }
  
  
  override fun onVisibilityChange(visible: Boolean) {
    super.onVisibilityChange(visible)
    if (visible) {
      presenter?.sendImpression()
    }
  }

  override fun openAd(feedAd: MlnAd.Feed) {
    feedAd.onClick(context)
  }
  
  override fun setTint(tint: Int) {
    disclaimerBackground.setBackgroundColor(tint)
    // Changing the span's color does not redraw the TextView by itself, so the title is
    // invalidated.
    adTitleView.invalidate()
  }
  
  /**
   * The invert flag is fixed for every holder a factory creates, so inverted and normal ads need
   * separate factories.
   */
  class Factory(val invert : Boolean) : ViewHolderFactory<MlnFeedAdViewHolder> {
    override fun getViewHolderType(): Class<MlnFeedAdViewHolder> = MlnFeedAdViewHolder::class.java
  
    override fun createViewHolder(parent: ViewGroup): MlnFeedAdViewHolder {
      val itemView = LayoutInflater.from(parent.context).inflate(R.layout.stream_ad_view_mln, parent, false)
      return MlnFeedAdViewHolder(itemView, invert)
    }
    
  }
}
