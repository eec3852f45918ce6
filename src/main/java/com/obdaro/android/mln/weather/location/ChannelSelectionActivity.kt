/*
 * Builds the weather location screen from a stream adapter that holds a single unit selector item.
 * The adapter maps WeatherUnitStreamData to a presenter bound to the shared weather state, with
 * this activity as the location adder. Rows are tinted with the app theme colour. When the
 * presenter asks to add a location, the search fragment goes into its container on the back stack,
 * so Back returns to the list.
 */
package com.obdaro.android.mln.weather.location

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.weather.location.items.WeatherUnitPresenter
import com.obdaro.android.mln.weather.location.items.WeatherUnitStreamData
import com.obdaro.android.mln.weather.location.items.WeatherUnitViewHolder
import com.obdaro.android.mln.weather.search.WeatherSearchFragment

/**
 * The weather locations screen: a stream with the unit selector row, whose "add location" opens
 * the channel search. Finishes with RESULT_OK once a channel is picked.
 */
class ChannelSelectionActivity : AppCompatActivity(), WeatherUnitPresenter.LocationAdder {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_selection)
        val state = MobileLocalNews.getWeatherModule().state
        // One extension is enough because the data list holds only the WeatherUnitStreamData
        // object.
        val adapter = StreamDataListAdapter(listOf(StreamAdapter.Extension(WeatherUnitStreamData::class.java,
                WeatherUnitPresenter.Factory(state, this), WeatherUnitViewHolder.Factory())))
        adapter.addHook(StreamTintHook(MobileLocalNews.getAppThemeTinter().color))
        adapter.setData(listOf(WeatherUnitStreamData))
        findViewById<RecyclerView>(R.id.channel_stream).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
    }

    override fun addLocation() {
        // replace swaps out a search fragment that is already shown, and addToBackStack lets Back
        // remove it again.
        supportFragmentManager.beginTransaction()
                .replace(R.id.weather_search_container, WeatherSearchFragment())
                .addToBackStack(null)
                .commit()
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, ChannelSelectionActivity::class.java)
    }
}
