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

    /**
     * The adapter recycles the holder: it [detach]es, then its presenter lets it go.
     */
    internal fun recycle() {
        detach()
        presenter?.detach()
        presenter = null
    }

    /**
     * The holder's screen stops: it halts its costly work (e.g. a playing video), keeping what it
     * needs to take it up again.
     */
    open fun stop() {
    }

    /**
     * The holder is recycled: it drops all its runtime state. It still has its presenter here.
     */
    open fun detach() {
    }

    /**
     * Called by the adapter when the holder's view comes into view (true) or leaves it (false).
     */
    open fun onVisibilityChange(visible: Boolean) {
    }
}
