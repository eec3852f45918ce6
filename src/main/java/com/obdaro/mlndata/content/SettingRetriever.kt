package com.obdaro.mlndata.content

import java.io.InputStream
import java.util.Properties

/**
 * The app's settings: service addresses and switches, read from the settings file shipped with
 * the app (res/raw/app_settings). [setSetting] replaces one, e.g. to point a service elsewhere.
 */
class SettingRetriever(private val settings: MutableMap<String, String> = mutableMapOf()) {

    fun findSetting(key: String): String? = settings[key]

    fun setSetting(key: String, value: String?) {
        if (value == null) settings.remove(key) else settings[key] = value
    }

    companion object {
        @JvmStatic
        fun load(input: InputStream): SettingRetriever = input.use {
            val properties = Properties().apply { load(it) }
            SettingRetriever(properties.stringPropertyNames().associateWithTo(mutableMapOf()) { key ->
                properties.getProperty(key)
            })
        }
    }
}
