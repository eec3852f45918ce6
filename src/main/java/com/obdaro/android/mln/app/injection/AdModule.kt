package com.obdaro.android.mln.app.injection

import android.content.Context
import android.net.Uri
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.video.VideoAdNetwork
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import rx.Observable
import rx.schedulers.Schedulers

/**
 * The app's ads: [manager] makes the mediators that ask the ad networks for ads.
 */
class AdModule {
    val manager = AdManager()

    class AdManager {
        /**
         * A mediator of video pre-rolls for a [contextId] screen and [targeting]; it gives nothing
         * when no network fills the request.
         */
        fun createVideoMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Video> =
            object : AdMediator<AdResponse.Video> {
                override fun request(context: Context): Observable<AdResponse.Video> = Observable.fromCallable {
                    VideoAdNetwork.requestVastTag(contextId, "${targeting.category}/${targeting.subcategory}",
                        targeting.size?.width ?: 0, targeting.size?.height ?: 0)
                }.subscribeOn(Schedulers.io()).filter { it != null }.map { AdResponse.Video(Uri.parse(it)) }
            }
    }
}
