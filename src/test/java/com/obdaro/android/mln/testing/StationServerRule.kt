package com.obdaro.android.mln.testing

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.stubserver.StationServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import java.util.Properties

/**
 * Starts the stub station server on a free loopback port and points every app setting that
 * names the shipped address (127.0.0.1:8790) at it.
 */
class StationServerRule : ExternalResource() {
    lateinit var server: StationServer

    override fun before() {
        server = StationServer.start(0)
        val shipped = Properties().apply {
            RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.app_settings).use { load(it) }
        }
        val address = "http://127.0.0.1:${StationServer.DEFAULT_PORT}"
        for (key in shipped.stringPropertyNames()) {
            val value = shipped.getProperty(key)
            if (value.contains(address)) {
                MobileLocalNews.getSettingRetriever().setSetting(key, value.replace(address, server.baseUrl))
            }
        }
    }

    override fun after() {
        server.stop()
    }
}
