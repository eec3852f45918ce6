/*
 * Builds the CCPA configuration during app loading and wraps it in a LoadingResult that installs a
 * ComplianceModule into the builder. The configuration comes from the CCPA_DOMAIN setting, or
 * becomes an error configuration when that setting is missing. When a geo-IP service is configured
 * and CCPA has not been shown yet, a live configuration that would show the warm welcome is
 * narrowed by the looked-up compliance area. The final configuration is zipped with the elapsed
 * loading time.
 */
package com.obdaro.android.mln.app.injection

import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.application.loading.LoadingResult
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.mlndata.compliance.Compliance
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.compliance.geoip.GeoIpLookup
import com.obdaro.mlndata.compliance.geoip.GeoIpLookupFactory
import com.obdaro.mlndata.content.SettingRetriever
import rx.Observable
import rx.Single

/**
 * In charge of caching compliance data, after loading from settings.
 */
class ComplianceModule constructor(
    val ccpaConfig: CcpaConfiguration
) {
    object Loader {
        /**
         * Loads CCPA data for compliance tasks.
         */
        @JvmStatic
        fun load(settings: SettingRetriever, hasShownCcpa: Boolean) : Observable<LoadingResult> {
            val networkService = MobileLocalNews.getNetworkService()
            val appId = MobileLocalNews.getAppId()

            // Single.just evaluates its argument immediately, so this is the elapsed time when
            // load is called, not when the configuration arrives.
            val last = Single.just(AppLoadingActivity.getElapsedMs())


            // A missing domain still yields a configuration, an error one, so the zip below always
            // gets a value for this branch.
            val ccpa = settings.getSetting("CCPA_DOMAIN")?.let {
                CcpaConfiguration.create(networkService, it, appId)
            } ?: Single.just(CcpaConfiguration.createErrorConfiguration(listOf("Loading: AppSettings.CCPA_DOMAIN not set for this app.")))


            val geoLookupService: GeoIpLookup? = settings.getSetting("GEOIP_SERVICE_CONFIG") { config ->
                GeoIpLookupFactory.create(networkService, config)
            }

            // The geo lookup runs only when CCPA has not been shown and a lookup service was built
            // from settings; otherwise the CCPA configuration passes through unchanged.
            val geoIp = if (!hasShownCcpa && geoLookupService != null) {
                ccpa.flatMap { ccpa ->
                    if (ccpa.isLive && ccpa.shouldShowWarmWelcome) {
                        geoLookupService.lookupComplianceAreas()
                                .map { compliance ->
                                    val shouldShowWarmWelcome = compliance == Compliance.CCPA || compliance == Compliance.UNKNOWN
                                    ccpa.copy(shouldShowWarmWelcome = shouldShowWarmWelcome)
                                }
                                .toSingle()
                    } else {
                        Single.just(ccpa)
                    }
                }
            } else {
                ccpa
            }

            // The zip waits for both the time and the configuration, then tags the result with
            // this class's simple name.
            return Single.zip(last, geoIp) { time, config ->
                    val module = ComplianceModule(config)
                    LoadingResult(ComplianceModule::class.java.simpleName, time, LoadingResult.Applier { builder ->
                        builder.complianceModule(module)
                    })
            }.toObservable()
        }

    }

}
