package com.obdaro.android.mln.application.loading

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.android.mln.app.injection.AppModules
import com.obdaro.android.mln.app.injection.ComplianceModule
import com.obdaro.android.mln.app.onboarding.OnboardingActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.categoryviewer.CategoryViewerActivity
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * The launcher: runs the loaders on the app's settings, joins their results into the app's
 * modules, marks loading complete and goes on to the next screen.
 */
class AppLoadingActivity : AppCompatActivity() {
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadingStartMs = SystemClock.elapsedRealtime()
        val settings = MobileLocalNews.getSettingRetriever()
        val prefs = MobileLocalNews.getSharedPreferences(this)
        val hasShownCcpa = Persistence.hasShownCcpa(prefs)
        // The weather manager keeps its channels in memory: with push on, the saved channel is subscribed again.
        val channel = MobileLocalNews.getWeatherModule().state.channel
        if (channel != null && prefs.getBoolean(Persistence.KEY_PUSH_ENABLED, false)) {
            MobileLocalNews.getPushModule().pushManager.weatherManager.subscribe(channel)
        }
        val loaders = listOf(ComplianceModule.Loader.load(settings, hasShownCcpa))
        val builder = AppModules.Builder()
        subscription = Observable.merge(loaders)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    Timber.i("Loaded %s at %d ms", result.name, result.timeMs)
                    result.applier.apply(builder)
                }, { error ->
                    Timber.e(error, "Loading failed")
                    finish()
                }, {
                    MobileLocalNews.completeLoading(builder.build())
                    startActivity(nextScreen())
                    finish()
                })
    }

    // Onboarding on first run, else the main screen.
    private fun nextScreen(): Intent =
            if (Persistence.hasOnboarded(MobileLocalNews.getSharedPreferences(this))) mainScreen(this)
            else Intent(this, OnboardingActivity::class.java)

    override fun onDestroy() {
        subscription?.unsubscribe()
        super.onDestroy()
    }

    companion object {
        private var loadingStartMs = 0L

        /** The main screen, the category viewer. */
        @JvmStatic
        fun mainScreen(context: Context): Intent = CategoryViewerActivity.newIntent(context)

        /** The time since loading began. */
        @JvmStatic
        fun getElapsedMs(): Long = SystemClock.elapsedRealtime() - loadingStartMs
    }
}
