package com.ixrotor.android.mln.streams.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A stream holder that shows its cell through a presenter: the adapter attaches the cell's
 * presenter on bind and detaches it on recycle.
 */
abstract class PresentableViewHolder<V, P : ListPresenter<V>>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The bound cell's presenter; null while the holder is unbound.
     */
    var presenter: P? = null
        private set

    internal fun attach(presenter: P) {
        this.presenter?.detach()
        this.presenter = presenter
        presenter.attachView(presenter.viewType.cast(this))
    }

    internal fun detach() {
        presenter?.detach()
        presenter = null
    }

    /**
     * Called by the adapter when the holder's view comes into view (true) or leaves it (false).
     */
    open fun onVisibilityChange(visible: Boolean) {
    }
}
