/*
 * Loads the CCPA compliance configuration from the stub server and checks what it holds. load()
 * runs the module's loader on the current settings, applies its result to a fresh AppModules
 * builder, and reads the CCPA configuration back. callerAddress() points the geo-IP lookup at a
 * chosen address. The tests cover a normal load, the geo-IP area deciding the warm welcome,
 * skipping the lookup once the page has been shown, a missing CCPA domain, and an app the server
 * does not know.
 */
package com.obdaro.android.mln.app.injection

import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.testing.StationServerRule
import com.obdaro.android.mln.testing.launchApp
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComplianceModuleTest {
    @get:Rule
    val station = StationServerRule()

    /**
     * A getter, so each use reads the retriever the app currently holds rather than one captured
     * at construction.
     */
    private val settings get() = MobileLocalNews.getSettingRetriever()

    private fun load(hasShownCcpa: Boolean): CcpaConfiguration {
        val builder = AppModules.Builder()
        // toBlocking().single() waits for exactly one result and fails if the loader emits none or
        // more than one.
        ComplianceModule.Loader.load(settings, hasShownCcpa).toBlocking().single().applier.apply(builder)
        return builder.build().complianceModule.ccpaConfig
    }

    /**
     * The address is passed as a query parameter, so the stub server answers as if the request
     * came from that IP.
     */
    private fun callerAddress(ip: String) =
            settings.setSetting("GEOIP_SERVICE_CONFIG", "${station.server.baseUrl}/geoip?ip=$ip")

    @Test
    fun loadsTheServersConfigurationOfThisApp() {
        val config = load(false)
        // 127.0.0.1, the caller here, lies in a CCPA range of the geo-IP table.
        assertTrue(config.isLive && config.shouldShowWarmWelcome)
        assertEquals("Your privacy choices", config.welcomeText.title)
        assertEquals("privacy@station.example", config.requestText.email)
        assertTrue(station.server.requests.any { it.startsWith("GET /ccpa/mln-demo") })
    }

    @Test
    fun geoIpAreaDecidesTheWarmWelcome() {
        callerAddress("127.1.2.3")
        assertFalse(load(false).shouldShowWarmWelcome)
        callerAddress("127.9.9.9") // in no range: UNKNOWN keeps it
        assertTrue(load(false).shouldShowWarmWelcome)
    }

    @Test
    fun onceShownTheAreaIsNotLookedUp() {
        callerAddress("127.1.2.3")
        // With hasShownCcpa true, the welcome stays on even for an address that would turn it off,
        // and no geo-IP request is made.
        assertTrue(load(true).shouldShowWarmWelcome)
        assertFalse(station.server.requests.any { it.contains("/geoip") })
    }

    @Test
    fun withoutCcpaDomainTheAppStillLoadsWithAnErrorConfiguration() {
        settings.setSetting("CCPA_DOMAIN", null)
        // The full app start is used here instead of load(), and the app must still come up with
        // an error configuration.
        launchApp()
        val config = MobileLocalNews.getComplianceModule().ccpaConfig
        assertFalse(config.isLive || config.shouldShowWarmWelcome)
        assertEquals(listOf("Loading: AppSettings.CCPA_DOMAIN not set for this app."), config.errors)
    }

    @Test
    fun anAppWithoutConfigurationOnTheServerGetsAnErrorConfiguration() {
        settings.setSetting("APP_ID", "no-such-app")
        val config = load(false)
        assertFalse(config.isLive)
        // The server's 404 for the unknown app id is carried into the single error text.
        assertTrue(config.errors.single().contains("404"))
    }
}
