package com.obdaro.mlndata.compliance

/**
 * The privacy law area a device is in, as the geo-IP service tells it.
 */
enum class Compliance {
    CCPA,
    NONE,
    UNKNOWN
}
