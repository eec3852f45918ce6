package com.ixrotor.android.mln.views.behavior

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.views.R

class BottomBannerBehavior : CoordinatorLayout.Behavior<View> {

    interface OnShowingListener {
        fun onShowing(behavior: BottomBannerBehavior, isShowing: Boolean)
    }

    /**
     * Weak references keep this behavior from holding the banner or scrolling view in memory.
     */
    private var childRef: View? by WeakRef()
    private var scrollViewRef: View? by WeakRef()

    private val rect: Rect = Rect()
    private val dodgeTag: String

    /**
     * Starts true because a fresh banner has translationY 0; syncBannerVisibility only acts when
     * the visible state differs from this.
     */
    private var lastVisibility: Boolean
    private var isShowing: Boolean = false
    private var isDodging: Boolean = false
    private var isDirty: Boolean = false

    private var hideAnimator: ObjectAnimator? = null

    /**
     * The only constructor needs an AttributeSet, so this behavior is set from layout XML.
     */
    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        dodgeTag = getDodgeTag(context)
        lastVisibility = true
    }

    /**
     * Returns `true` if a dodging view is in view.
     *
     * @see [recheckDodging]
     */
    fun isDodging(): Boolean = isDodging

    /**
     * Returns `true` if the banner is visible.
     *
     * See [isDodging] and [setShowing].
     */
    fun isBannerVisible(): Boolean = isShowing && !isDodging

    /**
     * Sets the showing state of the banner.
     *
     * The BottomBannerBehavior instance is discoverable via [getBehavior] on the
     * banner view.
     *
     * See [recheckDodging], [isDodging], and [isBannerVisible]
     *
     * @param showing Whether or not the banner is to be showing. Note that the banner may still
     * be hidden while dodging
     */
    fun setShowing(showing: Boolean) {
        this.isShowing = showing
        // Dodge state is refreshed before syncing so showing never slides the banner over a
        // visible dodge view.
        if (showing) {
            (childRef?.parent as? View)?.run(::checkForDodgeView)
        }
        syncBannerVisibility(true)
    }

    /**
     * Send the banner an update of accessories displayed, if they change and you don't want
     * to begin a completely new scroll gesture.
     *
     * @param animate whether to animate the banner to it's new visible/hidden state if the state
     * changed.
     */
    fun recheckDodging(animate: Boolean = true) {
        (childRef?.parent as? View)?.run(::checkForDodgeView)
        syncBannerVisibility(animate)
    }

    private fun checkForDodgeView(parent: View) {
        parent.findViewWithTag<View>(dodgeTag)?.run {
            // True when any part of the tagged view is on screen; rect is reused across calls.
            isDodging = getGlobalVisibleRect(rect)
        } ?: {
            isDodging = false
        }()
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        setChild(child)
        // False leaves the child's layout to CoordinatorLayout.
        return false
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View,
                                     directTargetChild: View, target: View, axes: Int,
                                     type: Int): Boolean {
        setChild(child)
        scrollViewRef = directTargetChild
        // Accepts every nested scroll so pre-scroll dodge checks always run.
        return true
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View,
                                   dx: Int, dy: Int, consumed: IntArray, type: Int) {
        val wasDodging = isDodging
        // findViewWithTag searches the coordinator, so the banner's siblings and the scrolling
        // target's descendants.
        checkForDodgeView(coordinatorLayout)
        // Syncing only on change avoids restarting the animator each scroll frame.
        if (wasDodging != isDodging) {
            syncBannerVisibility(true)
        }
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View,
                                dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int,
                                dyUnconsumed: Int, type: Int) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed,
                dyConsumed, dxUnconsumed, dyUnconsumed, type)
        // A layout requested by the last show is deferred until a scroll reaches an edge.
        if (dyUnconsumed != 0 && isDirty) {
            isDirty = false
            child.requestLayout()
        }
    }

    private fun setChild(child: View?) {
        if (childRef != child) {
            childRef = child
            // A new child is assumed visible, then snapped without animation to the real state.
            lastVisibility = true
            (child?.parent as? View)?.run(::checkForDodgeView)
            syncBannerVisibility(false)
        }
    }

    private fun syncBannerVisibility(animate: Boolean) {
        childRef?.run {
            // Unchanged state is a no-op, so a running animation always heads the opposite way and
            // can be reversed.
            if (lastVisibility != isBannerVisible()) {
                lastVisibility = isBannerVisible()
                val start: Float
                val end: Float
                val interpolator: Interpolator
                if (isBannerVisible()) {
                    // Slides in from its own height below: height 120 animates translationY 120 to
                    // 0.
                    start = measuredHeight.toFloat()
                    end = 0f
                    interpolator = DecelerateInterpolator()
                } else {
                    start = 0f
                    end = measuredHeight.toFloat()
                    interpolator = AccelerateInterpolator()
                }

                if (!animate) {
                    // Cancelled first so a running animation cannot overwrite the snapped value.
                    hideAnimator?.cancel()
                    translationY = end
                } else if (hideAnimator?.isRunning == true) {
                    hideAnimator?.reverse()
                } else {
                    hideAnimator = ObjectAnimator.ofFloat(this, "translationY", start, end).apply {
                        duration = 250L
                        this.interpolator = interpolator
                        start()
                    }
                }

                if (isBannerVisible()) {
                    // Flag banner as dirty for the next unconsumed nested scroll
                    this@BottomBannerBehavior.isDirty = true
                } else {
                    //Invalidate banner
                    requestLayout()
                }

                (this as? OnShowingListener)?.run { onShowing(this@BottomBannerBehavior, isBannerVisible()) }
            }
        }
    }

    companion object {

        private fun getDodgeTag(context: Context): String =
                context.getString(R.string.bottom_banner_behavior_dodge_me)

        /**
         * Gets the [BottomBannerBehavior] instance from the view's
         * [CoordinatorLayout.LayoutParams].
         */
        @JvmStatic
        fun getBehavior(view: View?): BottomBannerBehavior? =
            (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.let { clp ->
                clp.behavior as? BottomBannerBehavior
            }

        /**
         * Marks a view as something that will make the banner "get out of the way" by hiding
         * ASAP. This both sets that tag, and returns what was there previously, so you can put it
         * back if you so desire when your view is going away.
         *
         * You should probably make the view or the view group it belongs to the sibling of the
         * view to which this [BottomBannerBehavior] is attached.
         */
        @JvmStatic
        fun dodgeThisView(view: View): Any? = view.tag.also {
            // Overwrites any existing tag; the previous one is returned so the caller can restore
            // it.
            view.tag = getDodgeTag(view.context)
        }

    }
}
