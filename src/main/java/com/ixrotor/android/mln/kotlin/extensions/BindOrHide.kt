package com.ixrotor.android.mln.kotlin.extensions

import android.view.View

/**
 * Hides the view (GONE) when [value] is null; otherwise shows it and runs [bind] on it with the value.
 */
inline fun <V : View, T : Any> V.bindOrHide(value: T?, bind: V.(T) -> Unit) {
    if (value == null) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        bind(value)
    }
}

/**
 * Binds a value into a view, given both.
 */
fun interface ViewBinder<V, T> {
    fun bind(view: V, value: T)
}

/**
 * As the other bindOrHide, with a binder that is given the view and the value.
 */
fun <V : View, T : Any> V.bindOrHide(value: T?, binder: ViewBinder<V, T>) = bindOrHide(value) { binder.bind(this, it) }
