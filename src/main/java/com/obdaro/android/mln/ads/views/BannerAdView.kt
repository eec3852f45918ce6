/*
 * Fetches a section's banner from the ad server named in the settings and shows it. load requests
 * the ad list off the main thread and picks the first entry typed "banner". show then runs on the
 * main thread: it loads the image, makes a tap open the click address and asks the banner
 * behaviour to show. Only one subscription is kept, and a new load or detaching from the window
 * cancels it.
 */
package com.obdaro.android.mln.ads.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.ixrotor.android.mln.views.behavior.BottomBannerBehavior
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.kotlin.getSetting
import com.squareup.picasso.Picasso
import org.json.JSONObject
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * The bottom banner's ad view (banner_ad_layout): the house banner of a section from the station's
 * ad server (MLN_ADS_URL). The banner is shown, through its BottomBannerBehavior, once it has one;
 * a tap opens the ad's page.
 */
class BannerAdView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val image = ImageView(context)
    private var subscription: Subscription? = null

    init {
        // The image fills the width and is 50 dp tall, for example 100 px on a density-2 screen.
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, (BANNER_HEIGHT_DP * resources.displayMetrics.density).toInt()))
    }

    fun load(section: String) {
        // With no ad server setting, nothing is requested and any earlier request keeps running.
        val server = MobileLocalNews.getSettingRetriever().getSetting("MLN_ADS_URL") ?: return
        subscription?.unsubscribe()
        // A list without a banner maps to null and nothing is shown, while network or JSON
        // failures are only logged.
        subscription = MobileLocalNews.getNetworkService().get("$server/ads?section=${Uri.encode(section)}")
                .map { json ->
                    val ads = JSONObject(json).getJSONArray("ads")
                    (0 until ads.length()).map(ads::getJSONObject).firstOrNull { it.getString("type") == "banner" }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ad -> ad?.let(::show) }, { Timber.w(it, "No banner for %s", section) })
    }

    private fun show(ad: JSONObject) {
        Picasso.get().load(ad.getString("imageUrl")).into(image)
        val page = Uri.parse(ad.getString("clickUrl"))
        setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, page)) }
        BottomBannerBehavior.getBehavior(this)?.setShowing(true)
    }

    override fun onDetachedFromWindow() {
        subscription?.unsubscribe()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val BANNER_HEIGHT_DP = 50
    }
}
