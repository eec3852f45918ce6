package com.obdaro.mlndata.compliance.geoip

import com.obdaro.mlndata.compliance.Compliance
import com.obdaro.mlndata.network.NetworkService
import org.json.JSONObject

object GeoIpLookupFactory {
    /**
     * A lookup asking the geo-IP service at [config] (the GEOIP_SERVICE_CONFIG setting, the
     * service's address); null when the setting is blank.
     */
    @JvmStatic
    fun create(factory: NetworkService, config: String): GeoIpLookup? {
        val url = config.trim().takeIf { it.isNotEmpty() } ?: return null
        return GeoIpLookup {
            factory.get(url)
                    .map { body ->
                        val area = JSONObject(body).optString("compliance")
                        Compliance.values().firstOrNull { it.name == area } ?: Compliance.UNKNOWN
                    }
                    .onErrorReturn { Compliance.UNKNOWN }
                    .toObservable()
        }
    }
}
