package com.obdaro.android.mln.weather.search

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

/**
 * Searches weather channels by name. Until three characters are typed it offers the user's
 * location and the current channel; picking an entry makes it the weather state's channel and
 * finishes the activity with RESULT_OK.
 */
class WeatherSearchFragment : Fragment() {

    /**
     * The "my location" entry: weather for wherever the user is.
     */
    class UserLocationChannel(name: String) : WeatherContentChannel(ID, name) {
        companion object {
            const val ID = "user_location"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_weather_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val module = MobileLocalNews.getWeatherModule()
        val adapter = WeatherSearchAdapter(module.discovery)
        adapter.setDefaultChannels(listOfNotNull(UserLocationChannel(getString(R.string.weather_search_my_location)),
                module.state.channel?.takeUnless { it.id == UserLocationChannel.ID }))
        view.findViewById<AutoCompleteTextView>(R.id.weather_search_input).apply {
            threshold = 1
            setAdapter(adapter)
            setOnItemClickListener { _, _, position, _ ->
                module.state.channel = adapter.getItem(position) as WeatherContentChannel
                requireActivity().run {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }
}
