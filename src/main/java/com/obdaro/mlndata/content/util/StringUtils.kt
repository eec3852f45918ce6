package com.obdaro.mlndata.content.util

object StringUtils {
    /**
     * True for a whole number other than 0 (e.g. a setting's "1"); false for 0 or anything else.
     */
    @JvmStatic
    fun testIntegerTruth(value: String): Boolean = value.trim().toIntOrNull()?.let { it != 0 } ?: false
}
