/*
 * Presents a box ad in a stream cell. Attaching a view shows the ad's image and keeps the view
 * weakly until detach, so launchAd reaches it only while it is attached and not yet collected.
 * Impressions are recorded through MlnAdService only when a caller asks.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.obdaro.android.mln.ads.networks.mln.MlnAdService
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class MlnBoxAdPresenter(private val boxAd: MlnAd.Box) : ListPresenter<MlnBoxAdPresenter.View> {

  interface View {
    fun setImage(imageUrl: String)
    fun openAd(boxAd: MlnAd.Box)
  }

  private var viewRef by WeakRef<View>()

  override fun attachView(view: View) {
    viewRef = view
    view.setImage(boxAd.imageUrl)
  }

  override fun detach() {
    viewRef = null
  }

  override val viewType = View::class.java

  /** Opens the ad in the attached view; does nothing while none is attached. */
  fun launchAd() {
    viewRef?.openAd(boxAd)
  }

  fun sendImpression() = MlnAdService.recordImpression(boxAd)

  companion object {
    @JvmField
    val FACTORY = object : StreamAdapter.PresenterFactory<MlnAd.Box, View, MlnBoxAdPresenter> {
      // Accepts every box ad, so an extension built on this factory takes any MlnAd.Box item.
      override fun canCreate(data: MlnAd.Box) = true

      override fun createPresenter(data: MlnAd.Box) = MlnBoxAdPresenter(data)
    }
  }
}
