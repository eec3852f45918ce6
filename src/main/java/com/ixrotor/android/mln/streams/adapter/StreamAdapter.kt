package com.ixrotor.android.mln.streams.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter

/**
 * Shows a stream of [StreamData]. Each item becomes a [Cell] through the first [Extension] that
 * takes it; the extension's [ViewHolderFactory] makes its holders. Binding attaches the cell's
 * presenter to the holder (then runs the hooks), recycling detaches it, and holders are told when
 * they come into view and leave it.
 */
abstract class StreamAdapter(private val extensions: List<Extension<*, *, *, *, *, *>>) :
    HookableAdapter<RecyclerView.ViewHolder>() {

    abstract fun getCell(position: Int): Cell<*, *, *>

    /**
     * Throws IllegalArgumentException when no extension takes [data].
     */
    protected fun createCell(data: StreamData): Cell<*, *, *> =
        extensions.firstOrNull { it.accepts(data) }?.createCell(data)
            ?: throw IllegalArgumentException("No stream extension takes ${data.javaClass.name}")

    protected fun createCellsFromList(dataList: List<StreamData>): Collection<Cell<*, *, *>> = dataList.map(::createCell)

    override fun getItemId(position: Int): Long = getCell(position).data.getId().hashCode().toLong()

    override fun getItemViewType(position: Int): Int = extensions.indexOf(getCell(position).extension)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        extensions[viewType].viewHolderFactory.createViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getCell(position).attachTo(holder)
        super.onBindViewHolder(holder, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? PresentableViewHolder<*, *>)?.recycle()
        super.onViewRecycled(holder)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        (holder as? PresentableViewHolder<*, *>)?.onVisibilityChange(true)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        (holder as? PresentableViewHolder<*, *>)?.onVisibilityChange(false)
    }

    /**
     * Makes the presenter of a stream item, for the items it can take.
     */
    interface PresenterFactory<D : StreamData, V, P : ListPresenter<V>> {
        fun canCreate(data: D): Boolean

        fun createPresenter(data: D): P
    }

    /**
     * One kind of stream cell: the data class it takes, its presenters and its holders.
     */
    class Extension<D : StreamData, V, P : ListPresenter<V>, VH : PresentableViewHolder<V, P>,
            PF : PresenterFactory<D, V, P>, VHF : ViewHolderFactory<VH>>(
        val dataType: Class<D>,
        val presenterFactory: PF,
        val viewHolderFactory: VHF
    ) {
        internal fun accepts(data: StreamData) = dataType.isInstance(data) && presenterFactory.canCreate(dataType.cast(data))

        internal fun createCell(data: StreamData): Cell<D, V, P> =
            dataType.cast(data).let { Cell(it, presenterFactory.createPresenter(it), this) }
    }

    /**
     * A stream item with its presenter.
     */
    class Cell<D : StreamData, V, P : ListPresenter<V>> internal constructor(
        val data: D,
        val presenter: P,
        internal val extension: Extension<*, *, *, *, *, *>
    ) {
        @Suppress("UNCHECKED_CAST")
        internal fun attachTo(holder: RecyclerView.ViewHolder) {
            (holder as PresentableViewHolder<V, P>).attach(presenter)
        }
    }

    /**
     * A stream adapter whose items can be changed.
     */
    abstract class Mutable(extensions: List<Extension<*, *, *, *, *, *>>) : StreamAdapter(extensions) {
        abstract fun addData(position: Int, data: StreamData)

        abstract fun removeData(position: Int): StreamData

        abstract fun moveData(from: Int, to: Int)

        abstract fun setData(dataList: List<StreamData>)
    }
}
