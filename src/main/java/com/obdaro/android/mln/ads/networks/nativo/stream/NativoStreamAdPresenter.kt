/*
 * Binds one ad stream item to a view. attachView keeps a weak reference to the view and pushes the
 * ad's title, preview text, preview image URL and author name into it. openAd asks that same view
 * to open the landing page. FACTORY accepts every NativoStreamData.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

import net.nativo.sdk.ntvcore.NtvAdData

class NativoStreamAdPresenter(val adData: NativoStreamData) : ListPresenter<NativoStreamAdPresenter.View> {

    companion object {
        @JvmField
        val FACTORY = object : StreamAdapter.PresenterFactory<NativoStreamData, NativoStreamAdPresenter.View, NativoStreamAdPresenter> {
            override fun canCreate(data: NativoStreamData): Boolean {
                return true
            }

            override fun createPresenter(data: NativoStreamData): NativoStreamAdPresenter {
                return NativoStreamAdPresenter(data)
            }


        }
    }

    interface View {
        fun setContent(title: String, description: String, imageUrl: String, sponsor: String)
        fun openLanding(ad: NtvAdData)
    }

    override fun attachView(view: View) {
        viewRef = view
        val nAd = adData.nativoAd
        // The ad's author name is what the view shows as the sponsor.
        view.setContent(nAd.title, nAd.previewText, nAd.previewImageURL, nAd.authorName)
    }

    fun openAd() {
        // Does nothing after detach, or once the view has been collected, because the weak
        // reference then yields null.
        viewRef?.openLanding(adData.nativoAd)
    }

    /**
     * Held weakly so that the presenter does not keep a recycled or destroyed view alive.
     */
    private var viewRef by WeakRef<NativoStreamAdPresenter.View>()
    override fun detach() {
        viewRef = null
    }

    override val viewType = NativoStreamAdPresenter.View::class.java
}
