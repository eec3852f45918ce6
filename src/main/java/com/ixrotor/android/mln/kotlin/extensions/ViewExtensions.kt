package com.ixrotor.android.mln.kotlin.extensions

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

val RecyclerView.ViewHolder.context: Context
    get() = itemView.context

/**
 * Reads [attrs] from this set, runs [block] on them and recycles the array.
 */
inline fun AttributeSet.styledAttributes(context: Context, attrs: IntArray, block: TypedArray.() -> Unit) {
    val array = context.obtainStyledAttributes(this, attrs)
    try {
        array.block()
    } finally {
        array.recycle()
    }
}

/**
 * The view's margins as a rect; all zero when its layout params carry none.
 */
fun View.getMargins(): Rect = (layoutParams as? ViewGroup.MarginLayoutParams)
        ?.let { Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) } ?: Rect()

fun Rect.getTop(): Int = top
