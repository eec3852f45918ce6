package com.ixrotor.android.mln.streams.adapter.hookable

import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * Pushes the stream's tint into every [Tintable] holder as it is bound.
 */
class StreamTintHook(@ColorInt private val tint: Int) :
    HookableAdapter.AdapterHook<RecyclerView.ViewHolder> by HookableAdapter.SimpleHook() {

    override fun onBindViewHolder(adapter: HookableAdapter<*>, holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? Tintable)?.setTint(tint)
    }

    interface Tintable {
        fun setTint(@ColorInt tint: Int)
    }
}
