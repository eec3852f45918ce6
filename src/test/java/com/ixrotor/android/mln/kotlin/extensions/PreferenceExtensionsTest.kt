/*
 * Checks two preference helpers under Robolectric: a lookup of a fragment's preference by
 * string-resource key, and property delegates that read and write a SharedPreferences file. The
 * first test hosts a one-preference fragment in a bare activity and expects the lookup to return
 * that preference, run its block on it, and throw for a key that is not on the screen. The second
 * test writes through the delegates, reads the raw file back, and expects assigning null to remove
 * each key.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.obdaro.android.mln.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceExtensionsTest {
    /**
     * Builds its screen in code with a single preference whose key is the text of
     * R.string.app_name, so a lookup by that resource succeeds and a lookup by any other resource
     * fails.
     */
    class Fragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceScreen = preferenceManager.createPreferenceScreen(requireContext()).apply {
                addPreference(Preference(requireContext()).apply { key = getString(R.string.app_name) })
            }
        }
    }

    @Test
    fun findPrefFindsByStringResourceAndNamesAMissingEntry() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = Fragment()
        // commitNow attaches the fragment synchronously, so onCreatePreferences has run and the
        // screen exists before findPref is called.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        var applied: Preference? = null
        val found = fragment.findPref<Preference>(R.string.app_name) { applied = this }
        assertEquals(activity.getString(R.string.app_name), found.key)
        assertEquals(found, applied)
        // The expected message names the resource's entry name, not its text, for the equality
        // below to hold.
        val error = assertThrows(IllegalStateException::class.java) {
            fragment.findPref<Preference>(R.string.bottom_banner_behavior_dodge_me)
        }
        assertEquals("Unable to find preference for bottom_banner_behavior_dodge_me", error.message)
    }

    /**
     * Each delegate takes its key from the property name; number goes through the two lambdas, so
     * 42 is written as the string "42" and parsed back to 42.
     */
    class Stored(prefs: android.content.SharedPreferences) {
        var name by prefs.stringDelegate()
        var size by prefs.floatDelegate()
        var tags by prefs.setDelegate()
        var number by prefs.objDelegate({ toInt() }, { toString() })
    }

    @Test
    fun delegatesStoreUnderThePropertyNameAndNullRemoves() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        val stored = Stored(prefs)
        // Before any write, the float reads as null, while the set reads as an empty set rather
        // than null.
        assertNull(stored.size)
        assertEquals(emptySet<String>(), stored.tags)

        stored.name = "a"
        stored.size = 1.5f
        stored.tags = setOf("x")
        stored.number = 42
        assertEquals("a", prefs.getString("name", null))
        assertEquals(1.5f, prefs.getFloat("size", 0f))
        assertEquals(setOf("x"), prefs.getStringSet("tags", null))
        assertEquals("42", prefs.getString("number", null))
        // A fresh Stored over the same prefs reads 42 back, so the value lives in the file and not
        // in the delegate instance.
        assertEquals(42, Stored(prefs).number)

        stored.name = null
        stored.size = null
        stored.number = null
        assertFalse(prefs.contains("name"))
        assertFalse(prefs.contains("size"))
        assertFalse(prefs.contains("number"))
    }
}
