/*
 * Wraps a fetched ad as a stream item that can span wide, with its id taken from the ad object's
 * hashCode.
 */
package com.obdaro.android.mln.ads.networks.nativo

import com.ixrotor.android.mln.streams.adapter.StreamData

import net.nativo.sdk.ntvcore.NtvAdData

class NativoStreamData(val nativoAd: NtvAdData,
                       override val isWide: Boolean) : StreamData, StreamData.Spannable {
    override fun getId(): String {
        return nativoAd.hashCode().toString()
    }
}
