/*
 * Presents one feed ad in a stream row. attachView fills the view with the ad's image, title and
 * content at once, and launchAd asks the attached view to open the ad. sendImpression records the
 * impression through MlnAdService and needs no view. The view is held weakly and is cleared on
 * detach.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.obdaro.android.mln.ads.networks.mln.MlnAdService
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class MlnFeedAdPresenter(private val feedAd: MlnAd.Feed) : ListPresenter<MlnFeedAdPresenter.View> {

  interface View {
    fun setContent(imageUrl: String, title: String, content: String)
    fun openAd(feedAd: MlnAd.Feed)
  }

  private var viewRef by WeakRef<View>()

  override fun attachView(view: View) {
    viewRef = view
    view.setContent(feedAd.imageUrl, feedAd.title, feedAd.content)
  }

  override fun detach() {
    viewRef = null
  }

  override val viewType = View::class.java

  /** Opens the ad in the attached view; does nothing while none is attached. */
  fun launchAd() {
    viewRef?.openAd(feedAd)
  }

  fun sendImpression() = MlnAdService.recordImpression(feedAd)

  companion object {
    @JvmField
    val FACTORY = object : StreamAdapter.PresenterFactory<MlnAd.Feed, View, MlnFeedAdPresenter> {
      // Every MlnAd.Feed is accepted, so each feed ad gets this presenter.
      override fun canCreate(data: MlnAd.Feed) = true

      override fun createPresenter(data: MlnAd.Feed) = MlnFeedAdPresenter(data)
    }
  }
}
