/*
 * Tests that LocationUtils.fuzLocationToPrecision returns a rounded copy and leaves its input
 * untouched. It expects rounding to the nearest value at any precision from zero places up, and an
 * IllegalStateException for a negative precision.
 */
package com.obdaro.android.tools.data

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationUtilsTest {
    private fun location(lat: Double, lng: Double) = Location("test").apply {
        latitude = lat
        longitude = lng
    }

    @Test
    fun roundsACopyToThePrecision() {
        val input = location(37.7749, -122.4194)
        val fuzzed = LocationUtils.fuzLocationToPrecision(input, 2)
        assertEquals(37.77, fuzzed.latitude, 1e-9)
        // Truncating would give -122.41, while rounding to the nearest value gives -122.42.
        assertEquals(-122.42, fuzzed.longitude, 1e-9)
        assertEquals(37.7749, input.latitude, 1e-9)
        val fine = LocationUtils.fuzLocationToPrecision(location(47.60621235, -122.33207891), 8)
        // Both inputs have eight decimals, so eight places leaves them as given.
        assertEquals(47.60621235, fine.latitude, 1e-9)
        assertEquals(-122.33207891, fine.longitude, 1e-9)
    }

    @Test
    fun precisionZeroRoundsToWholeDegreesAndNegativeThrows() {
        val fuzzed = LocationUtils.fuzLocationToPrecision(location(37.7749, -122.5194), 0)
        assertEquals(38.0, fuzzed.latitude, 1e-9)
        // -122.5194 lies past the half, so it rounds to -123 rather than -122.
        assertEquals(-123.0, fuzzed.longitude, 1e-9)
        assertThrows(IllegalStateException::class.java) {
            LocationUtils.fuzLocationToPrecision(location(1.0, 1.0), -1)
        }
    }
}
