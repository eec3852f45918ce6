/*
 * Places a CoordinatorLayout child directly below the sibling whose id comes from the
 * layout_anchor_below attribute, centred horizontally on it. Each time that sibling changes,
 * onDependentViewChanged shifts the child by the gap and saves a target top and left.
 * onLayoutChild then places the child at that saved spot.
 */
package com.ixrotor.android.mln.views.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.ixrotor.android.mln.kotlin.extensions.getMargins
import com.ixrotor.android.mln.kotlin.extensions.getTop
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.views.R

class AnchorBelowBehavior @JvmOverloads constructor(
        context: Context? = null,
        attributeSet: AttributeSet? = null
) : CoordinatorLayout.Behavior<View>(context, attributeSet) {

    /**
     * Stays R.id.none unless the attribute sets it, and layoutDependsOn compares each sibling's id
     * with this value.
     */
    private var anchorId = R.id.none
    private var targetTop = 0
    private var targetLeft = 0

    init {
        // Both are needed to read the attribute, and the no-argument constructor passes neither.
        if (context != null && attributeSet != null) {
            attributeSet.styledAttributes(context, R.styleable.AnchorBelowBehavior) {
                anchorId = getResourceId(R.styleable.AnchorBelowBehavior_layout_anchor_below, anchorId)
            }
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean =
            dependency.id == anchorId

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View,
                                        dependency: View): Boolean {
        // If the dependency's bottom is 200 and the child's top is 150, the child moves down by
        // 50.
        val dy = dependency.bottom - child.top
        child.offsetTopAndBottom(dy)
        // The top margin goes into the saved target but not into the offset above.
        targetTop = dependency.bottom + child.getMargins().getTop()
        // For a dependency at left 0 with width 400 and a child with width 100, targetLeft is 150.
        targetLeft = dependency.left + (dependency.measuredWidth - child.measuredWidth) / 2
        // Reports a change only when the child actually moved.
        return dy != 0
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        // Before any dependency change both targets are 0, so the child is laid out at the
        // top-left corner.
        child.layout(
                targetLeft,
                targetTop,
                targetLeft + child.measuredWidth,
                targetTop + child.measuredHeight
        )
        // Returning true keeps CoordinatorLayout from running its own layout for this child.
        return true
    }

    companion object {
        /**
         * Returns the [AnchorBelowBehavior] instance associated with this view.
         */
        @JvmStatic
        fun getBehavior(view: View?): AnchorBelowBehavior? =
                (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.let { clp ->
                    clp.behavior as? AnchorBelowBehavior
                }
    }
}
