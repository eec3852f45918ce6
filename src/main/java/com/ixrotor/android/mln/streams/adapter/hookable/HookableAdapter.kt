package com.ixrotor.android.mln.streams.adapter.hookable

import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter whose binding can be extended by hooks, run in the order added after the adapter's
 * own binding.
 */
abstract class HookableAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    private val hooks = mutableListOf<AdapterHook<in VH>>()

    fun addHook(hook: AdapterHook<in VH>) {
        hooks.add(hook)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        hooks.forEach { it.onBindViewHolder(this, holder, position) }
    }

    override fun onViewRecycled(holder: VH) {
        hooks.forEach { it.onViewRecycled(this, holder) }
    }

    interface AdapterHook<VH : RecyclerView.ViewHolder> {
        fun onBindViewHolder(adapter: HookableAdapter<*>, holder: VH, position: Int)

        fun onViewRecycled(adapter: HookableAdapter<*>, holder: VH)
    }

    /**
     * A hook that does nothing; hooks delegate the calls they don't handle to it.
     */
    open class SimpleHook<VH : RecyclerView.ViewHolder> : AdapterHook<VH> {
        override fun onBindViewHolder(adapter: HookableAdapter<*>, holder: VH, position: Int) {
        }

        override fun onViewRecycled(adapter: HookableAdapter<*>, holder: VH) {
        }
    }
}
