package com.obdaro.mlndata.compliance.ccpa

import com.obdaro.mlndata.network.NetworkService
import org.json.JSONObject
import rx.Single

/**
 * The app's CCPA setup from the station's server: whether it is live, whether the warm welcome
 * (the onboarding notice) shows, its texts, and the policy shown by the policy page.
 */
data class CcpaConfiguration(
    val isLive: Boolean,
    val shouldShowWarmWelcome: Boolean,
    val welcomeText: WelcomeText,
    val requestText: RequestText,
    val policy: String,
    val errors: List<String> = emptyList()
) {
    data class WelcomeText(
        val title: String,
        val body: String,
        val disclaimer: String,
        val privacyButtonText: String,
        val acceptButtonText: String
    )

    /** The request form's texts and the station's address that requests are mailed to. */
    data class RequestText(
        val email: String,
        val preferenceLabel: String,
        val accessLabel: String,
        val deleteLabel: String
    )

    companion object {
        /**
         * Fetches the configuration of [appId] from the CCPA server at [domain]; a failed fetch
         * gives an error configuration, so loading still finishes.
         */
        @JvmStatic
        fun create(factory: NetworkService, domain: String, appId: String): Single<CcpaConfiguration> =
                factory.get("${domain.trimEnd('/')}/ccpa/$appId")
                        .map { parse(JSONObject(it)) }
                        .onErrorReturn { createErrorConfiguration(listOf("Loading: CCPA configuration failed: ${it.message}")) }

        /** Not live, no welcome, no texts; carries what went wrong. */
        @JvmStatic
        fun createErrorConfiguration(errors: List<String>): CcpaConfiguration =
                CcpaConfiguration(false, false, WelcomeText("", "", "", "", ""), RequestText("", "", "", ""), "", errors)

        private fun parse(json: JSONObject): CcpaConfiguration {
            val welcome = json.getJSONObject("welcome")
            val request = json.getJSONObject("request")
            return CcpaConfiguration(
                    json.getBoolean("live"),
                    json.getBoolean("showWarmWelcome"),
                    WelcomeText(welcome.getString("title"), welcome.getString("body"), welcome.getString("disclaimer"),
                            welcome.getString("privacyButton"), welcome.getString("acceptButton")),
                    RequestText(request.getString("email"), request.getString("preferenceLabel"),
                            request.getString("accessLabel"), request.getString("deleteLabel")),
                    json.getString("policy"))
        }
    }
}
