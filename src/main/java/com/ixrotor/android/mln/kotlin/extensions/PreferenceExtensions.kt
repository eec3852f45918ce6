/*
 * Connects preference screens and SharedPreferences to Kotlin code through two kinds of helper.
 * The first finds a preference in a PreferenceFragmentCompat by string resource id and fails fast
 * if it is missing. The second provides property delegates that store each value under the
 * property's own name. Every read goes to SharedPreferences, and every write goes through an
 * editor with apply, which updates memory at once and writes to disk in the background.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Throws IllegalStateException when the key is absent, and the message shows the resource entry
 * name rather than the resolved string.
 */
inline fun <reified PREF : Preference> PreferenceFragmentCompat.findPref(@StringRes key: Int): PREF =
        checkNotNull(findPreference<PREF>(getString(key))) {
            "Unable to find preference for ${resources.getResourceEntryName(key)}"
        }

/**
 * Same as `findPref<T>`, except immediately calls lambda and then
 * return the preference
 */
inline fun <reified PREF : Preference> PreferenceFragmentCompat.findPref(
    @StringRes key: Int,
    body: PREF.() -> Unit
): PREF {
    val pref = findPref<PREF>(key)
    // Runs the setup block on the found preference before returning it, so lookup and
    // configuration happen in one expression.
    body(pref)
    return pref
}

fun SharedPreferences.stringDelegate() = object : ReadWriteProperty<Any, String?> {
    override fun getValue(thisRef: Any, property: KProperty<*>): String? =
        getString(property.name, null)

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
        if (value == null) {
            // Assigning null removes the key, so a later read returns null again.
            edit().remove(property.name).apply()
        } else {
            edit().putString(property.name, value).apply()
        }
    }
}

fun <T> SharedPreferences.objDelegate(
    toValue: String.() -> T,
    toString: T.() -> String
) = object : ReadWriteProperty<Any, T?> {
    override fun getValue(thisRef: Any, property: KProperty<*>): T? {
        // The toValue parser runs only when a string is stored; an absent key reads as null.
        return getString(property.name, null)?.toValue()
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
        val text = if (value != null) toString(value) else null

        if (text == null) {
            edit().remove(property.name).apply()
        } else {
            edit().putString(property.name, text).apply()
        }
    }
}

fun SharedPreferences.setDelegate() = object : ReadWriteProperty<Any, Set<String>> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Set<String> {
        // An absent key reads as an empty set, so a missing entry and an empty stored set look the
        // same.
        return getStringSet(property.name, null).orEmpty()
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Set<String>) {
        edit().putStringSet(property.name, value).apply()
    }
}

fun SharedPreferences.floatDelegate() = object : ReadWriteProperty<Any, Float?> {
    // The contains check is needed because getFloat requires a default; without it, an absent key
    // would read as 0f instead of null.
    override fun getValue(thisRef: Any, property: KProperty<*>): Float? =
        if (contains(property.name)) getFloat(property.name, 0f) else null

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Float?) {
        if (value == null) {
            edit().remove(property.name).apply()
        } else {
            edit().putFloat(property.name, value).apply()
        }
    }
}
