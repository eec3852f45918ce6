/*
 * Checks the behaviour attached to the category viewer's ad banner: it slides the banner in and
 * out by translationY, and keeps it hidden while a view registered to be dodged is in the
 * coordinator. The banner is inflated from its stub and given a fixed height of 120 px in init, so
 * 120 is the hidden offset and 0 is the shown one. idle() runs the main looper 500 ms ahead so
 * that slides complete before the assertions.
 */
package com.ixrotor.android.mln.views.behavior

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obdaro.android.mln.databinding.CategoryviewerLayoutBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BottomBannerBehaviorTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val binding = CategoryviewerLayoutBinding.inflate(activity.layoutInflater)
    private val banner: View

    init {
        activity.setContentView(binding.root)
        // Inflated after the root is set as content, so the banner sits in the live hierarchy
        // whose behaviour getBehavior reads.
        banner = binding.adStub.inflate()
        banner.layoutParams.height = 120
        banner.requestLayout()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun slidesTheBannerInAndOut() {
        val behavior = BottomBannerBehavior.getBehavior(banner)!!
        behavior.setShowing(true)
        idle()
        assertTrue(behavior.isBannerVisible())
        assertEquals(0f, banner.translationY)

        behavior.setShowing(false)
        idle()
        assertFalse(behavior.isBannerVisible())
        assertEquals(120f, banner.translationY)
    }

    @Test
    fun hidesWhileADodgingViewIsOnScreen() {
        val behavior = BottomBannerBehavior.getBehavior(banner)!!
        behavior.setShowing(true)
        idle()
        // A sibling of the banner in the coordinator, while the pager scrolls.
        val dodging = View(activity)
        binding.contentLayout.addView(dodging, CoordinatorLayout.LayoutParams(100, 100))
        BottomBannerBehavior.dodgeThisView(dodging)
        idle()

        // A nested pre-scroll from the pager is the event that makes the behaviour check for
        // dodged views; dy of 10 is a downward scroll.
        behavior.onNestedPreScroll(binding.contentLayout, banner, binding.pager, 0, 10, IntArray(2), 0)
        idle()
        assertTrue(behavior.isDodging())
        assertFalse(behavior.isBannerVisible())
        assertEquals(120f, banner.translationY)

        // The banner is checked only after a further pre-scroll, the event this test uses to make
        // the behaviour see that the view is gone.
        binding.contentLayout.removeView(dodging)
        behavior.onNestedPreScroll(binding.contentLayout, banner, binding.pager, 0, 10, IntArray(2), 0)
        idle()
        assertTrue(behavior.isBannerVisible())
        assertEquals(0f, banner.translationY)
    }
}
