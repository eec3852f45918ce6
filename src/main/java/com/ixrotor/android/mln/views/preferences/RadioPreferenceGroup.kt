package com.ixrotor.android.mln.views.preferences

import android.content.Context
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import com.ixrotor.android.mln.views.R

/**
 * Single-choice preferences, one per option (title to value, in the map's order), for the caller
 * to add to a group. Tapping one checks it alone and reports its value; [setValue] checks one
 * without reporting.
 */
class RadioPreferenceGroup<T>(context: Context, options: Map<String, T>) {
    private val values = options.values.toList()
    private var listener: ((T) -> Unit)? = null

    val preferences: List<CheckBoxPreference> = options.keys.mapIndexed { index, title ->
        CheckBoxPreference(context).apply {
            this.title = title
            isPersistent = false
            widgetLayoutResource = R.layout.preference_widget_radio
            setOnPreferenceChangeListener { _, checked ->
                // A tap on the checked one leaves it checked; the group sets every check itself.
                if (checked == true) {
                    select(index)
                    listener?.invoke(values[index])
                }
                false
            }
        }
    }

    val selectedValue: T?
        get() = preferences.indexOfFirst { it.isChecked }.takeIf { it >= 0 }?.let { values[it] }

    fun setValue(value: T?) = select(values.indexOf(value))

    fun setOnChange(listener: (T) -> Unit) {
        this.listener = listener
    }

    fun config(block: Preference.() -> Unit) = preferences.forEach(block)

    private fun select(index: Int) = preferences.forEachIndexed { i, preference ->
        preference.isChecked = i == index
    }
}
