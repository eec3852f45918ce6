/*
 * Shows a box-style ad in a stream list. FACTORY inflates the layout, and the holder finds a title
 * and an image view, then serves as the presenter's View. It loads the ad image with Picasso and
 * opens the ad when the presenter calls openAd. Image taps and visibility reports go to the bound
 * presenter, and the stream tint hook recolors only the title text.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.squareup.picasso.Picasso

class MlnBoxAdViewHolder(itemView : View): PresentableViewHolder<MlnBoxAdPresenter.View, MlnBoxAdPresenter>(itemView),
  MlnBoxAdPresenter.View,
  StreamTintHook.Tintable {
  private val titleView: TextView = itemView.find(R.id.title)
  /**
   * The listener reads presenter at tap time, so a tap before a presenter is bound, or after it is
   * cleared, does nothing.
   */
  private val imageView: ImageView = itemView.find<ImageView>(R.id.ad_image).apply {
    setOnClickListener { presenter?.launchAd() }
  }

  // Looks up a view of the expected type, failing if it is missing or of another type
  private inline fun <reified T : View> View.find(id: Int): T =
    findViewById<View>(id) as? T
      ?: throw IllegalStateException(
        "Unable to find view with id " + resources.getResourceEntryName(id) +
          " and type " + T::class.java.simpleName
      )

  override fun setTint(tint: Int) {
    titleView.setTextColor(tint)
  }

  override fun setImage(imageUrl: String) {
    // The image is loaded at its own size, with no fit or crop applied.
    Picasso.get().load(imageUrl).into(imageView)
  }

  override fun openAd(boxAd: MlnAd.Box) = boxAd.onClick(context)

  override fun onVisibilityChange(visible: Boolean) {
    super.onVisibilityChange(visible)
    // The holder keeps no flag, so every report of visible calls sendImpression again.
    if (visible) {
      presenter?.sendImpression()
    }
  }

  object FACTORY : ViewHolderFactory<MlnBoxAdViewHolder> {
    override fun getViewHolderType(): Class<MlnBoxAdViewHolder> {
      return MlnBoxAdViewHolder::class.java
    }

    override fun createViewHolder(parent: ViewGroup): MlnBoxAdViewHolder {
      // attachToRoot is false because the list attaches the row itself.
      val view = LayoutInflater.from(parent.context).inflate(R.layout.frontpage_box_ad_mln_layout, parent, false)
      return MlnBoxAdViewHolder(view)
    }
  }
}
