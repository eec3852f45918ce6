/*
 * Wraps a single ad prefetch for one section as an RxJava 1 Observable that emits one NtvAdData
 * and then completes. requestAd moves onto the Android main thread, gets the SDK singleton there
 * and builds the observable from this OnSubscribe. Each subscription calls call, which starts a
 * prefetch with a fresh adapter. Success and failure both end in onNext followed by onCompleted,
 * so a failed fetch arrives as an empty ad rather than as onError.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import android.view.View

import net.nativo.sdk.NativoSDK
import net.nativo.sdk.ntvadtype.NtvBaseInterface
import net.nativo.sdk.ntvcore.NtvAdData
import net.nativo.sdk.ntvcore.NtvSectionAdapter

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

class NativoOnSubscribe private constructor(val sdk: NativoSDK,
                                            val sectionUrl: String) : Observable.OnSubscribe<NtvAdData> {

    companion object {
        @JvmStatic
        fun requestAd(context: Context, sectionUrl: String): Observable<NtvAdData> {
            // The context only seeds the chain; observeOn makes the flatMap body, and so the SDK
            // lookup and the prefetch in call, run on the main thread.
            return Observable.just(context)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    val nativoSDK = NativoSDK.getInstance()
                    // unsafeCreate adds no safe wrapping of its own, which is why the adapter
                    // wraps the subscriber itself.
                    Observable.unsafeCreate(NativoOnSubscribe(nativoSDK, sectionUrl))
                }.onBackpressureDrop()
        }

    }

    override fun call(subscriber: Subscriber<in NtvAdData>) {
        sdk.prefetchAdForSection(sectionUrl, SubscribableNativoAdapter(subscriber), null)
    }

    private class SubscribableNativoAdapter(subscriber: Subscriber<in NtvAdData>) : NtvSectionAdapter {
        /**
         * After the first onCompleted, SafeSubscriber ignores later onNext and onCompleted calls,
         * so repeated SDK callbacks have no effect downstream.
         */
        private val safeSub = SafeSubscriber(subscriber)

        override fun onReceiveAd(sectionUrl: String?, nativoAd: NtvAdData?) {
            // nativoAd may be null here and is passed on unchanged.
            safeSub.onNext(nativoAd)
            safeSub.onCompleted()
        }

        // A failed request still emits an empty ad carrying the section url
        override fun onFail(sectionUrl: String?) {
            safeSub.onNext(NtvAdData.initWithAdContent(null).apply { this.sectionUrl = sectionUrl })
            safeSub.onCompleted()
        }

        /**
         * The remaining callbacks concern placing ads in a list, and the prefetch does not use
         * them, so they return defaults or do nothing.
         */
        override fun registerLayoutClassForIndex(index: Int, ntvAdTemplateType: NtvAdData.NtvAdTemplateType?) = null

        override fun hasbuiltView(view: View?, ntvBaseInterface: NtvBaseInterface?, ntvAdData: NtvAdData?) {}

        override fun shouldPlaceAdAtIndex(sectionUrl: String?, index: Int) = true

        override fun needsDisplayClickOutURL(sectionUrl: String?, clickOutUrl: String?) {}

        override fun needsDisplayLandingPage(sectionUrl: String?, adId: Int) {

        }
    }
}
