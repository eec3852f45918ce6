package com.obdaro.mlndata.compliance.geoip

import com.obdaro.mlndata.compliance.Compliance
import rx.Observable

/**
 * Finds the compliance area of this device's address.
 */
fun interface GeoIpLookup {
    /** Emits exactly one area; UNKNOWN when it cannot be determined. */
    fun lookupComplianceAreas(): Observable<Compliance>
}
