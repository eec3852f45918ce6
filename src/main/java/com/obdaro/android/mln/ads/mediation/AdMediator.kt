package com.obdaro.android.mln.ads.mediation

import android.content.Context
import rx.Observable

/**
 * Asks the ad networks for an ad of type [T].
 */
interface AdMediator<T> {
    fun request(context: Context): Observable<T>
}
