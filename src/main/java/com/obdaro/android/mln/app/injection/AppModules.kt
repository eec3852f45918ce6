package com.obdaro.android.mln.app.injection

/**
 * The app's modules, built at start from the loaders' results (see AppLoadingActivity).
 */
class AppModules private constructor(val complianceModule: ComplianceModule) {

    class Builder {
        private var complianceModule: ComplianceModule? = null

        fun complianceModule(module: ComplianceModule) = apply { complianceModule = module }

        fun build() = AppModules(checkNotNull(complianceModule) { "No ComplianceModule loaded" })
    }
}
