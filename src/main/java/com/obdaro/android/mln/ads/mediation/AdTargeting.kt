package com.obdaro.android.mln.ads.mediation

import android.location.Location
import com.obdaro.mlndata.content.Subcategory

/**
 * Whom an ad is for: the page's [category] and [subcategory], the user's [location] and the ad's [size].
 */
data class AdTargeting(
    val category: String,
    val subcategory: String,
    val location: Location?,
    val size: Size? = null
) {
    /** An ad's size in pixels. */
    data class Size(val width: Int, val height: Int)

    companion object {
        @JvmStatic
        fun fromSubcategory(subcategory: Subcategory, location: Location?) =
            AdTargeting(subcategory.parent.id, subcategory.id, location)
    }
}
