/*
 * Sets a preference category's title to the pixel size in its config each time its row is bound.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * A preference category whose title follows its [config].
 */
class CategoryPreference(context: Context) : PreferenceCategory(context) {
    val config = PreferenceConfig()

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val title = holder.findViewById(android.R.id.title) as? TextView
        // Runs after the super call has bound the row; a null titleSize, or a row whose title
        // isn't a TextView, keeps the theme's size.
        config.titleSize?.let { title?.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
    }
}
