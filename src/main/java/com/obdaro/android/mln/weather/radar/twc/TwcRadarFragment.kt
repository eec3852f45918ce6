/*
 * Hosts a WSI map view in a fragment, passes each fragment lifecycle call on to it, and drives it
 * from two view models. The fragment-scoped view model holds readiness, location, units and
 * animation and loop state, and the activity-scoped settings model holds map type, layer and
 * overlays. The view is inflated with its controls hidden. When the map's ready callback marks the
 * view model ready, the controls appear, a delegate is installed and the layer and overlay names
 * are published. Long presses reach onMapLongTouch through the map's event bus while the fragment
 * is started, and they set a new location that feeds a conditions presenter.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.databinding.FragmentTwcRadarBinding
import com.obdaro.android.mln.weather.location.ChannelSelectionActivity
import com.obdaro.android.mln.weather.radar.ConditionsInteractor
import com.obdaro.android.mln.weather.radar.conditions.RadarConditionsView
import com.obdaro.android.mln.weather.radar.conditions.RadarConditionsViewHolder
import com.obdaro.android.mln.weather.radar.conditions.WeatherConditionsPresenter
import com.obdaro.android.tools.view.ScaleVisibilityAnimator
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.lifecycle.gate
import com.weather.pangea.event.MapLongTouchEvent
import com.wsi.mapsdk.drawOverlays.WSIStylerMeta
import com.wsi.mapsdk.map.WSIMap
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode
import com.wsi.mapsdk.map.WSIMapRasterLayerTimeDisplayMode
import com.wsi.mapsdk.map.WSIMapSelectMode
import com.wsi.mapsdk.map.WSIMapType
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.utils.WCameraPosition
import com.wsi.mapsdk.utils.WLatLng
import java.text.SimpleDateFormat
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

/**
 * Fragment wrapping the TWC mapping sdk
 */
class TwcRadarFragment : Fragment(), RadarConditionsView.ConditionsListener {

    /**
     * Fragment-scoped and kept across view recreation; it is also handed to the TwcMapDelegate
     * installed when the map reports ready.
     */
    private val viewModel: TwcRadarViewModel by viewModels()
    /**
     * Shared through the host activity, so other fragments of that activity asking for this type
     * with activityViewModels get the same map type, layer and overlay values.
     */
    private val settingsModel: TwcRadarSettingsViewModel by activityViewModels()

    /**
     * Produces text like "Tue 03:45 PM EST"; the fixed US locale keeps day names and AM/PM in
     * English.
     */
    private val timeStampFormat = SimpleDateFormat("EEE hh:mm a zz", Locale.US)
    /**
     * Set in onCreateView and cleared in onDestroyView; mapView and wsiMap are read through it, so
     * both are null whenever no view exists.
     */
    private var binding: FragmentTwcRadarBinding? = null
    private val mapView: WSIMapView?
        get() = binding?.mapView
    private val wsiMap: WSIMap?
        get() = mapView?.wsiMap

    private var progressVisibilityAnimator: ScaleVisibilityAnimator? = null
    private var conditionsPresenter: WeatherConditionsPresenter? = null
    private var conditionsViewHolder: RadarConditionsViewHolder? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context

        // The view model outlives the view, so readiness is reset here; a recreated view waits for
        // its own map's ready callback instead of reusing the old state.
        viewModel.setReady(false)

        // newInstance always stores a key, so this throws only for a fragment built without it.
        val apiKey = (requireArguments().getString(ARG_API_KEY)
            ?: throw IllegalStateException("Must specify an api key"))
        // Both static calls run before the layout that contains the map view is inflated.
        WSIMapView.setApiKey(context, apiKey)
        WSIMapView.initBeforeCreate(context)

        val binding = FragmentTwcRadarBinding.inflate(inflater, container, /* attachToParent= */ false)
        // WSIMapView needs its lifecycle passed in by hand; the matching start, resume, pause,
        // save, stop, low memory and destroy calls are in the fragment callbacks below.
        binding.mapView.onCreate(savedInstanceState)
        // onMapReady marks the view model ready only when the map is ready and also authorized.
        binding.mapView.setOnMapReadyCallback(this::onMapReady)

        progressVisibilityAnimator = ScaleVisibilityAnimator(binding.controls.animationProgress)

        // The holder reports widget clicks back to this fragment, which implements
        // ConditionsListener.
        conditionsViewHolder = RadarConditionsViewHolder(binding.controls.conditionsWidget, TwcMapMarkerManager(binding.mapView)).apply {
            setListener(this@TwcRadarFragment)
        }
        // Init hidden until the map reports ready
        binding.controls.root.visibility = View.GONE

        this.binding = binding
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observers are tied to viewLifecycleOwner, so they are removed with the view and added
        // again for a new one.
        viewModel.isReady.observe(viewLifecycleOwner, Observer(this::onReadyChanged))
        viewModel.location.observe(viewLifecycleOwner, Observer(this::onLocationChanged))
        viewModel.units.observe(viewLifecycleOwner, Observer(this::onUnitsChanged))
        // distinctUntilChanged stops repeated equal values from resetting looping or the button
        // icon again.
        viewModel.animationState.distinctUntilChanged().observe(viewLifecycleOwner, Observer(this::onAnimationStateChanged))
        viewModel.isLooping.distinctUntilChanged().observe(viewLifecycleOwner, Observer(this::onLoopingChanged))
        viewModel.loopProgress.observe(viewLifecycleOwner, Observer(this::onLoopProgressChanged))

        // Map type, layer and overlays are combined with readiness through gate; onLayerChanged
        // throws when the map or view is null, so it relies on being called only while both exist.
        viewModel.isReady.gate(settingsModel.mapType).observe(viewLifecycleOwner, Observer(this::onMapTypeChanged))
        viewModel.isReady.gate(settingsModel.layer).observe(viewLifecycleOwner, Observer(this::onLayerChanged))
        viewModel.isReady.gate(settingsModel.overlays).observe(viewLifecycleOwner, Observer(this::onOverlaysChanged))

        // Until app loading is complete, the presenter stays null and the view model gets no
        // manager, channel override or weather state; calls on conditionsPresenter then do
        // nothing.
        if (MobileLocalNews.isLoadingComplete()) {
            val weatherModule = MobileLocalNews.getWeatherModule()
            val weatherState = weatherModule.state
            val weatherManager = MobileLocalNews.getPushModule().pushManager.weatherManager

            val themeTinter = MobileLocalNews.getAppThemeTinter()
            binding?.let {
                it.controls.apply {
                    actionButton.supportImageTintList = ColorStateList.valueOf(themeTinter.color)
                    actionButton.rippleColor = themeTinter.color
                    layerButton.supportImageTintList = ColorStateList.valueOf(themeTinter.color)
                    layerButton.rippleColor = themeTinter.color
                    animationProgress.progressDrawable.setColorFilter(themeTinter.tintFilter())
                }
            }

            // Created here, but attached to the view holder only in onReadyChanged once the map is
            // ready.
            conditionsPresenter = WeatherConditionsPresenter(
                ConditionsInteractor.Impl(weatherModule.discovery, weatherModule.service), weatherState
            )
            viewModel.setManager(weatherManager)
            // This may be null, because newInstance accepts a null channel id.
            viewModel.setOverride(arguments?.getString(ARG_CHANNEL_ID))
            viewModel.setWeatherState(weatherState)
        }

        // A locked state hides the conditions widget, and an unlocked state shows it.
        viewModel.isLocked.observe(viewLifecycleOwner, Observer {
            conditionsViewHolder?.showing = !it
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        context?.let { context ->
            val icon = ContextCompat.getDrawable(context, R.drawable.icon_menu_settings)
            icon?.colorFilter = MobileLocalNews.getAppThemeTinter().invertibleColorFilter()
            menu.add(0, R.id.weather_radar_settings, 0, R.string.weather_fragment_radar_settings)
                .setIcon(icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass handles the item first; only the settings item is handled here, by
        // opening the settings dialog.
        return super.onOptionsItemSelected(item) || when (item.itemId) {
            R.id.weather_radar_settings -> {
                TwcRadarSettingsFragment.forSettings().build().show(childFragmentManager, "SETTINGS")
                true
            }
            else -> false
        }
    }

    private fun onReadyChanged(isReady: Boolean) {
        Timber.i("Map reports ready = $isReady (activity = ${activity != null})")

        // The settings menu item is shown only while the map is ready.
        setHasOptionsMenu(isReady)

        binding?.let { binding ->
            if (isReady) {
                binding.controls.root.visibility = View.VISIBLE
                // A new delegate is set on each change to ready; onDestroyView clears it before
                // the map is destroyed.
                wsiMap?.setDelegate(TwcMapDelegate(viewModel))
                conditionsViewHolder?.let { conditionsPresenter?.attach(it) }

                // Names go to the settings model; onLayerChanged and onOverlaysChanged later match
                // choices back to map objects by these names.
                settingsModel.setAvailableLayers(
                    binding.mapView.wsiMap.availableRasterLayers.map { it.name }
                )
                settingsModel.setAvailableOverlays(
                    binding.mapView.wsiMap.allGeoOverlays.map { it.name }
                )
            }
        }
    }

    private fun onLocationChanged(location: TwcRadarViewModel.Location) {
        // Only locations taken from the weather state move the camera. A long-press location
        // leaves the camera where it is, and the presenter gets true as its second argument for
        // it.
        if (location.fromState) {
            Timber.d("Setting camera to %s", location)
            val position = WCameraPosition.newLatLngZoom(
                WLatLng(location.latitude, location.longitude),
                DEFAULT_LOCATION_ZOOM
            )
            wsiMap?.moveCamera(position)
        }
        conditionsPresenter?.setLocation(LatLng(location.latitude, location.longitude), !location.fromState)
    }

    /**
     * englishUnits is a static on WSIStylerMeta, and updateLegend reads it again to choose the
     * legend; null units count as not imperial.
     */
    private fun onUnitsChanged(units: WeatherService.Units?) {
        // Reload the current layer with new units
        WSIStylerMeta.englishUnits = units == WeatherService.Units.IMPERIAL
        // Setting the active layer again reloads it with the new units.
        mapView?.let { reloadLayer(it) }

        // Update the weather widget
        conditionsPresenter?.refreshUnits()
    }

    private fun onAnimationStateChanged(state: TwcRadarViewModel.AnimationState) {
        Timber.d("Animation state is now $state")

        // The when picks a drawable for the action button; for example, PLAYING starts looping and
        // shows the pause icon, while LOADING leaves the map alone.
        when (state) {
            TwcRadarViewModel.AnimationState.PAUSED -> {
                mapView?.let { setLooping(it, false) }
                R.drawable.icon_radar_play
            }
            TwcRadarViewModel.AnimationState.PLAYING -> {
                mapView?.let { setLooping(it, true) }
                R.drawable.icon_radar_pause
            }
            TwcRadarViewModel.AnimationState.LOADING -> R.drawable.hourglass_empty_white_24
        }.let {
            binding?.controls?.actionButton?.setImageResource(it)
        }
    }

    private fun onLoopingChanged(isLooping: Boolean) {
        // When turning looping off, switch back to real time
        if (!isLooping) {
            wsiMap?.setActiveRasterLayerTilesTime(System.currentTimeMillis(), WSIMapSelectMode.FLOOR)
        }

        // The progress bar is shown only while looping.
        progressVisibilityAnimator?.setVisibility(if (isLooping) View.VISIBLE else View.GONE)

        binding?.let { updateLegend(it) }
    }

    private fun onLoopProgressChanged(progress: TwcRadarViewModel.LoopProgress) {
        binding?.let {
            // With no frame time the label shows "--:--".
            it.timestamp.text = progress.frameMillis?.let(timeStampFormat::format) ?: "--:--"
            it.controls.animationProgress.apply {
                // max and secondaryProgress both equal totalFrames, so the secondary bar fills the
                // whole track; for frame 3 of 10 the primary bar fills 30%.
                max = progress.totalFrames
                secondaryProgress = progress.totalFrames
                setProgress(progress.frame)
            }
        }
    }

    private fun onMapTypeChanged(mapType: WSIMapType?) {
        Timber.d("Setting map type to %s", mapType)
        wsiMap?.setMapType(mapType)
    }

    private fun onLayerChanged(layer: TwcRadarSettingsViewModel.Layer) {
        val wsiMap = wsiMap
        val mapView = mapView

        if (wsiMap == null || mapView == null) {
            throw IllegalStateException("Attempting to set active layer without a configured map")
        }

        // The layer is swapped only when its name differs, so a change to opacity alone neither
        // reloads the layer nor resets its time. first throws NoSuchElementException when no
        // available layer has that name.
        if (layer.name != wsiMap.activeRasterLayer?.name) {
            Timber.i("Updating layer to ${layer.name}")
            val layerObject = wsiMap.availableRasterLayers.first { it.name == layer.name }
            wsiMap.setActiveRasterLayer(layerObject, mapView)
            wsiMap.setActiveRasterLayerTilesTime(System.currentTimeMillis(), WSIMapSelectMode.FLOOR)
        }

        // The map takes a transparency percentage while the layer setting is an opacity
        val transparency = (100 * (1 - layer.opacity)).toInt()
        // For example, opacity 0.75 gives 100 * 0.25 = 25. toInt truncates, so opacity 0.333 gives
        // 66, not 67.
        Timber.i("Setting layer transparency to $transparency")
        wsiMap.activeRasterLayer?.let { wsiMap.setActiveRasterLayerTransparency(it, transparency) }

        binding?.let { updateLegend(it) }
    }

    private fun onOverlaysChanged(active: Set<String>) {
        val mapView = mapView ?: return
        val wsiMap = wsiMap ?: return
        // Each overlay is turned on or off explicitly, so the set describes the full state; an
        // empty set turns all of them off.
        wsiMap.allGeoOverlays.forEach {
            if (it.name in active) {
                it.turnOnOverlay(mapView)
            } else {
                it.turnOffOverlay(mapView)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
        // Registering with the map's bus lets onMapLongTouch receive events; onStop unregisters
        // it.
        wsiMap?.eventBus?.register(this)
        // Listeners are set here and cleared in onStop, so taps do nothing while the fragment is
        // stopped.
        binding?.controls?.actionButton?.setOnClickListener { viewModel.togglePlay() }
        binding?.controls?.layerButton?.setOnClickListener {
            TwcRadarSettingsFragment.forLayers().build().show(childFragmentManager, "LAYERS")
        }
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        binding?.controls?.actionButton?.setOnClickListener(null)
        binding?.controls?.layerButton?.setOnClickListener(null)
        mapView?.onStop()
        wsiMap?.eventBus?.unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The presenter and holder are torn down before the delegate is cleared and the map
        // destroyed. binding is nulled last, so the mapView and wsiMap getters still work during
        // these calls.
        conditionsPresenter?.detach()
        conditionsPresenter = null
        conditionsViewHolder?.onDestroy()
        conditionsViewHolder = null
        wsiMap?.setDelegate(null)
        mapView?.onDestroy()
        binding = null
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After any activity result the weather state is read again, including after the channel
        // selection started by onSelectLocationClick; requestCode and resultCode are not checked.
        if (MobileLocalNews.isLoadingComplete()) {
            viewModel.setWeatherState(MobileLocalNews.getWeatherModule().state)
        }
    }

    private fun onMapReady(mapView: WSIMapView) {
        // The callback can arrive before authorization. In that case readiness stays false and
        // only a warning is logged.
        if (mapView.isReady() && WSIMapView.isAuthorized()) {
            Timber.w("Map view onMapReady was called")
            viewModel.setReady(true)
        } else {
            Timber.w("Ready called before ready mapView.ready = ${mapView.isReady()}, authorized = ${WSIMapView.isAuthorized()} ")
        }
    }

    /**
     * EventBus calls this public method by reflection once the fragment is registered in onStart,
     * which is why the unused warning is suppressed.
     */
    @SuppressWarnings("unused")
    @Subscribe
    fun onMapLongTouch(event: MapLongTouchEvent) {
        event.centerLatLng.run {
            viewModel.setLocation(latitude, longitude)
        }
    }

    private fun reloadLayer(mapView: WSIMapView) {
        val wsiMap = mapView.wsiMap
        // Passing the current active layer back in reloads it in place.
        wsiMap.setActiveRasterLayer(wsiMap.activeRasterLayer, mapView)
        binding?.let { updateLegend(it) }
    }

    private fun updateLegend(binding: FragmentTwcRadarBinding) {
        val mapView = binding.mapView
        val resources = mapView.resources
        val context = mapView.context

        // The legend name depends on the time display mode and the units. A missing layer, a null
        // or empty name, or a name with no drawable (getIdentifier returns 0) hides the legend.
        val resourceId = mapView.wsiMap.activeRasterLayer?.let { activeLayer ->
            activeLayer.getLegendName(
                mapView.wsiMap.activeRasterLayerTimeDisplayMode,
                WSIStylerMeta.englishUnits
            )?.takeIf(String::isNotEmpty)?.let { legendName ->
                resources.getIdentifier(legendName, "drawable", context.packageName)
            }
        }

        // Animate the legend in and out
        (binding.root as ViewGroup).let { container ->
            val slide = Slide(Gravity.RIGHT)
            slide.setDuration(120L)
            slide.setInterpolator(AccelerateDecelerateInterpolator())
            // The transition starts before the visibility changes below, so those changes slide in
            // or out over 120 ms.
            TransitionManager.beginDelayedTransition(container, slide)
        }

        if (resourceId != null && resourceId != 0) {
            binding.legend.setImageResource(resourceId)
            binding.legend.visibility = View.VISIBLE
            binding.legendBacking.visibility = View.VISIBLE
        } else {
            binding.legendBacking.visibility = View.GONE
            binding.legend.visibility = View.GONE
        }
    }

    private fun setLooping(mapView: WSIMapView, isLooping: Boolean) {
        Timber.d("Setting map looping to $isLooping")

        // The tile time is reset to now before the display modes are set, and both playing and
        // paused use the PAST time mode.
        mapView.wsiMap.setActiveRasterLayerTilesTime(System.currentTimeMillis(), WSIMapSelectMode.FLOOR)
        mapView.wsiMap.apply {
            setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.PAST)
            setFrameLimitForLooping(0)
            setActiveRasterLayerDataDisplayMode(
                if (isLooping) WSIMapRasterLayerDataDisplayMode.LOOPING
                else WSIMapRasterLayerDataDisplayMode.STATIC
            )
        }
    }

    override fun onSelectLocationClick() {
        context?.let {
            // Request code 1 is not checked when the result comes back in onActivityResult.
            startActivityForResult(ChannelSelectionActivity.newIntent(it), /* requestCode = */1)
        }
    }

    override fun onConditionsClick() {
        conditionsPresenter?.openCurrentConditions()
    }


    companion object {
        /**
         * Used only when the camera moves to a location taken from the weather state.
         */
        private const val DEFAULT_LOCATION_ZOOM: Double = 7.0

        /**
         * Keys start with the class's simple name, keeping them apart from other extras in the
         * same Bundle.
         */
        private val ARG_CHANNEL_ID = TwcRadarFragment::class.java.simpleName + ".ARG_CHANNEL_ID"
        private val ARG_API_KEY = TwcRadarFragment::class.java.simpleName + ".ARG_API_KEY"

        @JvmStatic
        fun newInstance(apiKey: String, channelId: String?): TwcRadarFragment {
            return TwcRadarFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_API_KEY, apiKey)
                    putString(ARG_CHANNEL_ID, channelId)
                }
            }
        }
    }
}
