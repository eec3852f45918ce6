/*
 * Checks the generated view-binding classes against their layouts. Each layout is inflated with no
 * parent, and each bound view must hang under the binding's root, either at any depth or at the
 * exact depth the layout gives it. It also checks that binding an empty FrameLayout fails with a
 * NullPointerException naming the first missing ID.
 */
package com.obdaro.android.mln.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /**
     * The app theme is set on the application context before the inflater is made from it, so
     * attributes the layouts take from the theme resolve during inflation.
     */
    private val context = RuntimeEnvironment.getApplication().apply { setTheme(com.obdaro.android.mln.R.style.AppTheme) }
    private val inflater = LayoutInflater.from(context)

    @Test
    fun inflateGivesEveryView() {
        val article = ActivityArticleStreamBinding.inflate(inflater)
        // generateSequence climbs the parent chain while each parent is a View, so last() is the
        // topmost View ancestor, which must be the binding's root.
        listOf(article.adStub, article.audioDashFrame, article.container, article.coordinatorLayout, article.toolbarStub)
                .forEach { assertSame(article.root, generateSequence(it) { v -> v.parent as? android.view.View }.last()) }
        val banner = BannerAdLayoutBinding.inflate(inflater)
        assertSame(banner.root, banner.adView)
        val viewer = CategoryviewerLayoutBinding.inflate(inflater)
        assertSame(viewer.root, viewer.container)
        listOf(viewer.adStub, viewer.audioDashFrame, viewer.contentLayout, viewer.pager, viewer.toolbarStub)
                .forEach { assertSame(viewer.root, generateSequence(it) { v -> v.parent as? android.view.View }.last()) }
        val login = FragmentBasicAuthLoginBinding.inflate(inflater)
        // Each of these views must sit exactly two levels below the root, so adding or removing a
        // wrapper in the layout fails here.
        listOf(login.appIcon, login.appTitle, login.assistText, login.loginButton, login.paywallPassword,
                login.paywallUsername, login.progressBar).forEach { assertSame(login.root, it.parent.parent) }
        val meter = FragmentPaywallMeterBinding.inflate(inflater)
        assertSame(meter.root, meter.paywallDialog.parent)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val error = assertThrows(NullPointerException::class.java) {
            CategoryviewerLayoutBinding.bind(FrameLayout(context))
        }
        // The message shows that adStub is the first ID looked up; for the second layout only the
        // exception type is checked.
        assertEquals("Missing required view with ID: com.obdaro.android.mln:id/adStub", error.message)
        assertThrows(NullPointerException::class.java) { FragmentPaywallMeterBinding.bind(FrameLayout(context)) }
    }
}
