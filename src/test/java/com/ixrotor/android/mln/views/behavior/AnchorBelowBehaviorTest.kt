/*
 * Places a 100×50 child under AnchorBelowBehavior beneath a 400×300 anchor in a CoordinatorLayout
 * and checks where the child lands. The anchor is named through the layout_anchor_below attribute,
 * passed in a built attribute set.
 */
package com.ixrotor.android.mln.views.behavior

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obdaro.android.mln.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnchorBelowBehaviorTest {
    @Test
    fun laysTheChildOutBelowItsAnchorAndCentred() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val coordinator = CoordinatorLayout(activity)
        val anchor = View(activity).apply { id = R.id.container }
        coordinator.addView(anchor, CoordinatorLayout.LayoutParams(400, 300))
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.layout_anchor_below, "@id/container")
                .build()
        val behavior = AnchorBelowBehavior(activity, attrs)
        val child = View(activity)
        coordinator.addView(child, CoordinatorLayout.LayoutParams(100, 50).apply { this.behavior = behavior })
        activity.setContentView(coordinator)
        // The looper is idled, a layout is requested and the looper is idled again, so a full
        // layout pass runs after the views are attached.
        shadowOf(Looper.getMainLooper()).idle()
        child.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(behavior, AnchorBelowBehavior.getBehavior(child))
        // Top 300 is the anchor's bottom edge, and left 150 centres the child horizontally on the
        // anchor: (400 − 100) / 2 = 150.
        assertEquals(300, child.top)
        assertEquals(150, child.left)
    }
}
