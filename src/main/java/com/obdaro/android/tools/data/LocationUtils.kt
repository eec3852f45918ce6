package com.obdaro.android.tools.data

import android.location.Location
import kotlin.math.pow
import kotlin.math.roundToLong

object LocationUtils {

    /**
     * Fuzzes latitude and longitude by rounding them to a certain decimal point
     *
     * @param decimalPrecision decimal point to round to
     */
    @JvmStatic fun fuzLocationToPrecision(location: Location, decimalPrecision: Int): Location {
        // Zero rounds to whole degrees; only a negative precision is rejected.
        check(decimalPrecision >= 0) { "don't freakin call fuz with a negative precision you ass." }

        // Works on a copy, so the caller's location keeps its exact coordinates.
        val fuzLocation = Location(location)
        val multiplier = 10.0.pow(decimalPrecision.toDouble())
        fuzLocation.apply {
            // With precision 2, latitude 37.7749 becomes 3777.49, which rounds to 3777 and gives
            // 37.77.
            latitude = (latitude * multiplier).roundToLong() / multiplier
            longitude = (longitude * multiplier).roundToLong() / multiplier
        }
        return fuzLocation
    }
}
