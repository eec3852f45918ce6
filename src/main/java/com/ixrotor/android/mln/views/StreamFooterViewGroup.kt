/*
 * Wraps a TextView, created in code and added as a child when the frame is constructed, and
 * forwards the footer's text and text colour to it. Because the child is added at construction,
 * callers can set text or colour straight away.
 */
package com.ixrotor.android.mln.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt

/**
 * The footer line of a stream card.
 */
class StreamFooterViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val textView = TextView(context).also { addView(it) }

    var text: CharSequence?
        get() = textView.text
        set(value) {
            textView.text = value
        }

    fun setTextColor(@ColorInt color: Int) = textView.setTextColor(color)
}
