package com.ixrotor.android.mln.streams.adapter

/**
 * One item of a stream.
 */
interface StreamData {
    /**
     * The item's stable id.
     */
    fun getId(): String

    /**
     * An item that may span the full row of the stream.
     */
    interface Spannable {
        val isWide: Boolean
    }
}
