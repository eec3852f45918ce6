package com.ixrotor.android.mln.streams.adapter

/**
 * Drives one stream cell's view of type [V] while the cell is bound.
 */
interface ListPresenter<V> {
    fun attachView(view: V)

    fun detach()

    /**
     * The view interface the presenter drives; a holder is handed to [attachView] as this type.
     */
    val viewType: Class<V>
}
