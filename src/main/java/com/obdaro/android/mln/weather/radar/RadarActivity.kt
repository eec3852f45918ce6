package com.obdaro.android.mln.weather.radar

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.android.mln.weather.radar.twc.TwcRadarFragment

/**
 * Shows the weather radar with the map API key from the app's settings; the [EXTRA_CHANNEL_ID]
 * extra shows that channel's place instead of the user's.
 */
class RadarActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val apiKey = MobileLocalNews.getSettingRetriever().getSetting(API_KEY).orEmpty()
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TwcRadarFragment.newInstance(apiKey, intent.getStringExtra(EXTRA_CHANNEL_ID)))
                .commit()
        }
    }

    companion object {
        const val API_KEY = "WSI_MAP_API_KEY"
        const val EXTRA_CHANNEL_ID = "channelId"
    }
}
