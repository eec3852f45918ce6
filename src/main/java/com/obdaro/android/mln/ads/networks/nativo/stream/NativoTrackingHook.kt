/*
 * Adapter hook that hands ads to the SDK for placement as cells are bound. trackAd records which
 * ad belongs to an item id. On each bind, onBindViewHolder looks up the bound item's id, and if an
 * ad is recorded for it, asks the SDK to place that ad in the holder's view within the list.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import android.util.SparseArray

import androidx.recyclerview.widget.RecyclerView

import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter

import net.nativo.sdk.NativoSDK
import net.nativo.sdk.ntvcore.NtvAdData
import net.nativo.sdk.ntvcore.NtvSectionAdapter

class NativoTrackingHook(private val recyclerView: RecyclerView) : HookableAdapter.AdapterHook<RecyclerView.ViewHolder> by HookableAdapter.SimpleHook() {
    private val trackingSlots = SparseArray<NtvAdData>()

    fun trackAd(cellId: Int, ad: NtvAdData) {
        trackingSlots.put(cellId, ad)
    }

    override fun onBindViewHolder(adapter: HookableAdapter<*>, holder: RecyclerView.ViewHolder, position: Int) {
        // The Long item id is truncated to Int to key the SparseArray, so trackAd must be given
        // the same truncated id.
        val id = adapter.getItemId(position).toInt()
        // Ads are placed only when the hooked adapter also implements NtvSectionAdapter; otherwise
        // recorded ads are never placed.
        if (adapter is NtvSectionAdapter) {
            trackingSlots.get(id)?.apply {
                // Inside apply, sectionUrl is the recorded ad's own field.
                NativoSDK.getInstance().placeAdInView(holder.itemView, recyclerView, sectionUrl, position, adapter, emptyMap<String, String>())
            }
        }
    }
}
