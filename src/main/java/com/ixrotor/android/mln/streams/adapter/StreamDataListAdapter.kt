/*
 * Keeps an ordered list of cells, each built from one piece of stream data, and serves them by
 * position to the adapter machinery in Mutable. Add, remove, move and set change that list in
 * place, while getCell and getItemCount read it. Of the ad callbacks, only shouldPlaceAdAtIndex
 * and registerLayoutClassForIndex return anything.
 */
package com.ixrotor.android.mln.streams.adapter

import android.view.View

import com.ixrotor.android.mln.streams.adapter.StreamAdapter.Cell
import com.ixrotor.android.mln.streams.adapter.StreamAdapter.Extension
import com.ixrotor.android.mln.streams.adapter.StreamAdapter.Mutable

import net.nativo.sdk.ntvadtype.NtvBaseInterface
import net.nativo.sdk.ntvcore.NtvAdData
import net.nativo.sdk.ntvcore.NtvAdData.NtvAdTemplateType
import net.nativo.sdk.ntvcore.NtvSectionAdapter

/**
 * An adapter that can handle [StreamData] and which also implements [NtvSectionAdapter]
 * with no-op ad callbacks.
 */
class StreamDataListAdapter(
    extensions: List<Extension<*, *, *, *, *, *>>
) : Mutable(
    extensions
), NtvSectionAdapter {

    /**
     * Cells in display order, so a cell's index here is the position used by getCell and
     * getItemCount.
     */
    private val cellList: MutableList<Cell<*, *, *>> = mutableListOf()

    override fun addData(position: Int, data: StreamData) {
        // The cell is built before insertion, so position must lie in 0..size or add throws
        // IndexOutOfBoundsException.
        val cell = createCell(data)
        cellList.add(position, cell)
    }

    override fun removeData(position: Int): StreamData = cellList.removeAt(position).data

    override fun moveData(from: Int, to: Int) {
        // Removing first shifts later items down, so `to` indexes the shortened list: for [A,B,C],
        // moveData(0, 2) gives [B,C] and then [B,C,A].
        val cell = cellList.removeAt(from)
        cellList.add(to, cell)
    }

    override fun setData(dataList: List<StreamData>) {
        // Clearing first makes this a full replacement, and an empty dataList leaves zero items.
        cellList.clear()
        cellList.addAll(createCellsFromList(dataList))
    }

    override fun getCell(position: Int): Cell<*, *, *> = cellList[position]

    override fun getItemCount(): Int = cellList.count()

    /**
     * Any index in any section accepts an ad.
     */
    override fun shouldPlaceAdAtIndex(sectionUrl: String, index: Int) = true

    override fun needsDisplayLandingPage(sectionUrl: String, adId: Int) {
    }

    override fun hasbuiltView(view: View, ntvBaseInterface: NtvBaseInterface, ntvAdData: NtvAdData) {
    }

    override fun registerLayoutClassForIndex(
        index: Int,
        ntvAdTemplateType: NtvAdTemplateType
    ): Class<*>? {
        // Null means no layout class is given for any index or template.
        return null
    }

    override fun needsDisplayClickOutURL(sectionUrl: String, contentUrl: String) {
    }

    override fun onReceiveAd(sectionUrl: String, ntvAdData: NtvAdData) {
    }

    override fun onFail(sectionUrl: String) {
    }
}
