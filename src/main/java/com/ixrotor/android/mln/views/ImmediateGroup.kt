package com.ixrotor.android.mln.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

/**
 * A constraint Group whose views take its visibility at once, as in ConstraintLayout 2. The Group of the
 * ConstraintLayout 1.1 that the app builds with passes it on only at the next layout, so a view read right after
 * its group was shown or hidden would still have its old visibility.
 */
class ImmediateGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Group(context, attrs) {
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        (parent as? ConstraintLayout)?.let(::updatePreLayout)
    }
}
