package com.obdaro.android.mln.kotlin

import com.obdaro.mlndata.content.SettingRetriever

/**
 * The setting's value, or null when the app has none.
 */
fun SettingRetriever.getSetting(key: String): String? = findSetting(key)

/**
 * The setting turned into a value by [transform]; null when the app has no such setting.
 */
fun <T> SettingRetriever.getSetting(key: String, transform: (String) -> T?): T? =
        findSetting(key)?.let(transform)
