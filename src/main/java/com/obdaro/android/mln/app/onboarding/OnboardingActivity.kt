package com.obdaro.android.mln.app.onboarding

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.onboarding.compliance.OnboardingCcpaFragment
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

/**
 * First-run pages, one after another: the weather location, push notifications, and the CCPA
 * notice when the compliance configuration asks for the warm welcome. After the last page the
 * choices are saved, onboarding is marked done and the main screen opens.
 */
class OnboardingActivity : AppCompatActivity() {

    /** A page that reports its choice when onboarding commits. */
    interface CommitListener {
        fun onCommitChanges(onboarding: OnboardingActivity)
    }

    private val listeners = linkedSetOf<CommitListener>()
    private lateinit var pages: List<() -> Fragment>
    private var page = 0

    private var pushUpdate: Pair<Boolean, Boolean>? = null
    private var canTrack: Boolean? = null
    private var weatherChannel: WeatherContentChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        val tint = MobileLocalNews.getAppThemeTinter().color
        // The app has alert channels when its settings name any.
        val hasChannels = !MobileLocalNews.getSettingRetriever().findSetting(PUSH_ALERT_CHANNELS).isNullOrBlank()
        val showCcpa = MobileLocalNews.getComplianceModule().ccpaConfig.shouldShowWarmWelcome
        pages = listOfNotNull(
                { OnboardingWeatherLocationFragment() },
                { OnboardingChannelPushFragment.newInstance(hasChannels, tint) },
                if (showCcpa) { { OnboardingCcpaFragment.newInstance(tint) } } else null)
        page = savedInstanceState?.getInt(KEY_PAGE) ?: 0
        if (savedInstanceState == null) showPage()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE, page)
    }

    fun addListener(listener: CommitListener) {
        listeners.add(listener)
    }

    /** Shows the next page, or commits after the last one. */
    fun continueOnboarding() {
        if (isFinishing) return
        page++
        if (page < pages.size) showPage() else commit()
    }

    fun setPushUpdate(enablePush: Boolean, hasChannels: Boolean) {
        pushUpdate = enablePush to hasChannels
    }

    fun setCcpaUpdate(canTrack: Boolean) {
        this.canTrack = canTrack
    }

    fun setWeatherUpdate(channel: WeatherContentChannel?) {
        weatherChannel = channel
    }

    private fun showPage() {
        supportFragmentManager.beginTransaction().replace(R.id.onboarding_content, pages[page]()).commit()
    }

    private fun commit() {
        listeners.forEach { it.onCommitChanges(this) }
        MobileLocalNews.getSharedPreferences(this).edit().apply {
            pushUpdate?.let { (enablePush, hasChannels) ->
                putBoolean(Persistence.KEY_PUSH_ENABLED, enablePush)
                putBoolean(Persistence.KEY_PUSH_ALERT_CHANNELS, enablePush && hasChannels)
            }
            canTrack?.let {
                putBoolean(Persistence.KEY_CCPA_CAN_TRACK, it)
                putBoolean(Persistence.KEY_CCPA_SHOWN, true)
            }
            putBoolean(Persistence.KEY_ONBOARDED, true)
        }.apply()
        weatherChannel?.let {
            MobileLocalNews.getWeatherModule().state.channel = it
            // With push on, this install gets the channel's weather alerts.
            if (pushUpdate?.first == true) MobileLocalNews.getPushModule().pushManager.weatherManager.subscribe(it)
        }
        startActivity(AppLoadingActivity.mainScreen(this))
        finish()
    }

    companion object {
        /** The setting naming the app's alert (push) channels, comma-separated. */
        const val PUSH_ALERT_CHANNELS = "PUSH_ALERT_CHANNELS"
        private const val KEY_PAGE = "OnboardingActivity.page"
    }
}
