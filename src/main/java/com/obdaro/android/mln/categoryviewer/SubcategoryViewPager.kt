/*
 * Feeds the pager from a list of subcategories, building each page's view on demand through the
 * caller's factory and dropping it when the pager lets it go.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.obdaro.mlndata.content.Subcategory

/**
 * Pages through a category's subcategories.
 */
class SubcategoryViewPager @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * Shows a page for each of [subcategories], made by [createPage] each time it comes near the screen.
     */
    fun setSubcategories(subcategories: List<Subcategory>, createPage: (Subcategory) -> View) {
        // Each call installs a new adapter over the given list.
        adapter = object : PagerAdapter() {
            override fun getCount() = subcategories.size

            override fun getPageTitle(position: Int) = subcategories[position].name

            // The page object is the view itself, so identity matches views to pages.
            override fun isViewFromObject(view: View, page: Any) = view === page

            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                createPage(subcategories[position]).also { container.addView(it) }

            // A removed page's view is discarded, and a later visit calls createPage again.
            override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)
        }
    }
}
