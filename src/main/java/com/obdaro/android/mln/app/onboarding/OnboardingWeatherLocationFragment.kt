/*
 * Runs the onboarding weather-location page as the passive view of
 * OnboardingWeatherLocationPresenter. onCreate builds the presenter with channel-search, location
 * and permission interactors. onCreateView adds a CircleMapView and wires the location button to
 * the permission request and "next" to the presenter's complete. The presenter is attached once
 * the views exist and detached with them, and each lifecycle step is forwarded to the map. When
 * the presenter completes, the page hands its choice to OnboardingActivity and then asks it to
 * move on.
 */
package com.obdaro.android.mln.app.onboarding

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.onboarding.interactor.ChannelSearchInteractor
import com.obdaro.android.mln.app.onboarding.interactor.LocationInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

/**
 * Onboarding page choosing the weather channel: the location button finds the channels nearest
 * the device and selects the first, shown by name and on a circular map; "next" ends the page and
 * hands the choice to OnboardingActivity.
 */
class OnboardingWeatherLocationFragment : Fragment(), OnboardingWeatherLocationPresenter.View {
    /**
     * Kept as the concrete type so that onRequestPermissionsResult can pass the grant results on
     * to it.
     */
    private lateinit var permissions: PermissionInteractor.Impl
    private lateinit var presenter: OnboardingWeatherLocationPresenter
    private lateinit var mapView: CircleMapView
    private lateinit var channelView: TextView
    private lateinit var locationButton: Button
    private lateinit var loadingView: View
    private var completed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter keeps the interactors weakly (the permission one), so the fragment holds them.
        permissions = PermissionInteractor.Impl(this)
        presenter = OnboardingWeatherLocationPresenter(
                ChannelSearchInteractor.Impl(MobileLocalNews.getWeatherModule().discovery),
                LocationInteractor.Impl(requireContext()), permissions)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_onboarding_weather_location, container, false)
        mapView = CircleMapView(inflater.context)
        view.findViewById<ViewGroup>(R.id.map_container).addView(mapView)
        // The map view gets no saved state, so after recreation it starts fresh until setSelected
        // moves it.
        mapView.onCreate(null)
        channelView = view.findViewById(R.id.selected_channel)
        loadingView = view.findViewById(R.id.loading)
        locationButton = view.findViewById(R.id.location_button)
        locationButton.setOnClickListener { presenter.requestLocationPermission() }
        view.findViewById<View>(R.id.next_button).setOnClickListener { presenter.complete() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached only after every lateinit view above is set, since the presenter may call the
        // View methods from here on.
        presenter.attachView(this)
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        presenter.detach()
        mapView.onDestroy()
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the request code and grant results are passed on, and the interactor ignores
        // request codes other than its own.
        this.permissions.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun unableToGetLocation() {
        Toast.makeText(requireContext(), R.string.onboarding_location_unavailable, Toast.LENGTH_SHORT).show()
    }

    override fun complete() {
        // The presenter may complete again when a pending lookup ends; the page moves on once.
        if (completed) return
        completed = true
        // publishUpdate runs first, so setWeatherUpdate has stored the channel before
        // continueOnboarding can reach the activity's commit.
        presenter.publishUpdate()
        (requireActivity() as OnboardingActivity).continueOnboarding()
    }

    override fun enableLocationButton() {
        locationButton.isEnabled = true
    }

    override fun disableLocationButton() {
        locationButton.isEnabled = false
    }

    override fun showLoading(isLoading: Boolean) {
        loadingView.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun setSelected(channel: WeatherContentChannel?) {
        // With no channel the "no channel" text shows and the map stays where it was.
        channelView.text = channel?.name ?: getString(R.string.onboarding_no_channel)
        // A channel missing either coordinate also leaves the map unmoved.
        val latitude = channel?.latitude ?: return
        val longitude = channel.longitude ?: return
        // Once the map is ready, the camera centres on the channel at zoom level 8.
        mapView.getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 8f)) }
    }

    /** The selection, or the nearest channel found while finishing, is the page's choice. */
    override fun publishUpdate(location: Location?, selectedChannel: WeatherContentChannel?, enableAlerts: Boolean,
            resolvedChannel: WeatherContentChannel?) {
        (requireActivity() as OnboardingActivity).setWeatherUpdate(selectedChannel ?: resolvedChannel)
    }
}
