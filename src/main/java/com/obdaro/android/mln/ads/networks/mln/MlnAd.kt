package com.obdaro.android.mln.ads.networks.mln

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A house (MLN) ad that the station serves for a section, shown as a stream cell.
 */
sealed class MlnAd(private val adId: String, val clickUrl: String) : StreamData {

  override fun getId(): String = adId

  /**
   * Opens the ad's click-through and records the click with the station.
   */
  fun onClick(context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl))
    if (context !is Activity) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
    MlnAdService.recordClick(this)
  }

  /** An image ad for a box slot. */
  class Box(id: String, clickUrl: String, val imageUrl: String) : MlnAd(id, clickUrl)

  /** A card ad of the feed: image, title and text. */
  class Feed(id: String, clickUrl: String, val imageUrl: String, val title: String, val content: String) :
    MlnAd(id, clickUrl)
}
