package com.obdaro.android.mln.application.loading

import com.obdaro.android.mln.app.injection.AppModules

/**
 * One loader's result: its name, the elapsed loading time it was started at, and how it joins the
 * app's modules.
 */
class LoadingResult(val name: String, val timeMs: Long, val applier: Applier) {

    fun interface Applier {
        fun apply(builder: AppModules.Builder)
    }
}
