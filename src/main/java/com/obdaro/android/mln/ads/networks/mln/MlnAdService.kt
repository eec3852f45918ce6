package com.obdaro.android.mln.ads.networks.mln

import android.net.Uri
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.kotlin.getSetting
import org.json.JSONObject
import rx.Single
import timber.log.Timber

/**
 * The station's house-ad service, at the MLN_ADS_URL setting: the ads of a section, and the
 * recording of their impressions and clicks.
 */
object MlnAdService {
  private const val URL_SETTING = "MLN_ADS_URL"

  /**
   * The section's ads in the station's order; an ad of a type the app doesn't know is left out.
   */
  @JvmStatic
  fun loadAds(section: String): Single<List<MlnAd>> =
    MobileLocalNews.getNetworkService().get("${baseUrl()}/ads?section=${Uri.encode(section)}").map(::parseAds)

  internal fun recordImpression(ad: MlnAd) = record("impression", ad)

  internal fun recordClick(ad: MlnAd) = record("click", ad)

  // A failed record is only logged: the ad works without it.
  private fun record(event: String, ad: MlnAd) {
    MobileLocalNews.getNetworkService().get("${baseUrl()}/$event?ad=${Uri.encode(ad.getId())}")
      .subscribe({}, { Timber.w("Could not record the %s of ad %s: %s", event, ad.getId(), it) })
  }

  private fun baseUrl(): String = MobileLocalNews.getSettingRetriever().getSetting(URL_SETTING)
    ?: throw IllegalStateException("No $URL_SETTING setting")

  private fun parseAds(json: String): List<MlnAd> {
    val ads = JSONObject(json).getJSONArray("ads")
    return (0 until ads.length()).mapNotNull {
      val ad = ads.getJSONObject(it)
      val id = ad.getString("id")
      val clickUrl = ad.getString("clickUrl")
      when (ad.getString("type")) {
        "box" -> MlnAd.Box(id, clickUrl, ad.getString("imageUrl"))
        "feed" -> MlnAd.Feed(id, clickUrl, ad.getString("imageUrl"), ad.getString("title"), ad.getString("content"))
        else -> null
      }
    }
  }
}
