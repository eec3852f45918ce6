package com.obdaro.android.mln.application.user

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object UserID {
    /**
     * Emits the device's advertising ID, read off the main thread; with [observeOnMain] it is
     * delivered on the main thread, for callers that touch views.
     */
    @JvmStatic
    fun resolveId(context: Context?, observeOnMain: Boolean): Observable<String> {
        val id = Observable.fromCallable { AdvertisingIdClient.getAdvertisingIdInfo(context).id }
                .subscribeOn(Schedulers.io())
        return if (observeOnMain) id.observeOn(AndroidSchedulers.mainThread()) else id
    }
}
