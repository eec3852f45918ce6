/*
 * Keeps the radar map's settings for observers. Each LiveData starts from the saved values, and
 * each setter writes to the saved settings before it publishes. The layer is derived by a
 * MediatorLiveData from the chosen name, the opacity and the layers the map reports. It recomputes
 * whenever any of the three changes, and emits nothing until the map has given at least one layer.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.wsi.mapsdk.map.WSIMapType

/**
 * The map settings, shared by the radar screen and its settings sheets; each change is saved in
 * [TwcRadarSettings]. The layer is the saved one while the map offers it, otherwise the map's first.
 */
class TwcRadarSettingsViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = TwcRadarSettings.from(app)

    private val mutableMapType = MutableLiveData<WSIMapType?>(settings.mapType)
    private val mutableOpacity = MutableLiveData(settings.opacity ?: DEFAULT_OPACITY)
    private val layerName = MutableLiveData<String?>(settings.layer)
    private val mutableOverlays = MutableLiveData(settings.overlays)
    private val mutableAvailableLayers = MutableLiveData<Set<String>>()
    private val mutableAvailableOverlays = MutableLiveData<Set<String>>()

    val mapType: LiveData<WSIMapType?> = mutableMapType
    val opacity: LiveData<Float> = mutableOpacity
    val overlays: LiveData<Set<String>> = mutableOverlays
    val availableLayers: LiveData<Set<String>> = mutableAvailableLayers
    val availableOverlays: LiveData<Set<String>> = mutableAvailableOverlays

    /** Given once the map's layers are known. */
    val layer: LiveData<Layer> = MediatorLiveData<Layer>().apply {
        // Example: saved "radar" with available {"satellite", "radar"} gives Layer("radar",
        // opacity). With only {"satellite"} available it gives Layer("satellite", opacity), and
        // the saved name stays "radar". An empty set leaves the previous value in place. A missing
        // opacity falls back to 0.75.
        val update = Observer<Any?> {
            val available = mutableAvailableLayers.value.orEmpty()
            val name = layerName.value?.takeIf { it in available } ?: available.firstOrNull()
            if (name != null) {
                value = Layer(name, mutableOpacity.value ?: DEFAULT_OPACITY)
            }
        }
        addSource(layerName, update)
        addSource(mutableOpacity, update)
        addSource(mutableAvailableLayers, update)
    }

    fun setAvailableLayers(names: List<String>) {
        // toSet keeps the list's order and drops duplicates, so the first name in the list becomes
        // the fallback layer.
        mutableAvailableLayers.value = names.toSet()
    }

    fun setAvailableOverlays(names: List<String>) {
        mutableAvailableOverlays.value = names.toSet()
    }

    fun setMapType(mapType: WSIMapType) {
        settings.mapType = mapType
        mutableMapType.value = mapType
    }

    /** [opacity] runs from 0 (invisible) to 1 (opaque). */
    fun setOpacity(opacity: Float) {
        settings.opacity = opacity
        mutableOpacity.value = opacity
    }

    /**
     * A name the map does not offer is still saved. The layer then stays on the first available
     * name until the map offers the saved one.
     */
    fun setLayer(name: String) {
        settings.layer = name
        layerName.value = name
    }

    fun setOverlays(keys: Set<String>) {
        settings.overlays = keys
        mutableOverlays.value = keys
    }

    data class Layer(val name: String, val opacity: Float)

    private companion object {
        const val DEFAULT_OPACITY = 0.75f
    }
}
