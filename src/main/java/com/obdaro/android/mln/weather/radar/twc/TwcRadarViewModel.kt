package com.obdaro.android.mln.weather.radar.twc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obdaro.android.mln.push.WeatherManager
import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.mlndata.weather.service.WeatherService

/**
 * The radar screen's state: whether the map is ready, the location shown, the units, and the loop
 * (play/pause, loading, frame progress) as the map reports it through [TwcMapDelegate].
 */
class TwcRadarViewModel : ViewModel() {
    private val ready = MutableLiveData<Boolean>()
    private val mutableLocation = MutableLiveData<Location>()
    private val mutableUnits = MutableLiveData<WeatherService.Units?>()
    private val mutableAnimationState = MutableLiveData(AnimationState.PAUSED)
    private val looping = MutableLiveData<Boolean>()
    private val mutableLoopProgress = MutableLiveData<LoopProgress>()
    private val locked = MutableLiveData(false)

    private var manager: WeatherManager? = null
    private var overrideChannelId: String? = null
    private var playRequested = false
    private var loading = false

    val isReady: LiveData<Boolean> = ready
    val location: LiveData<Location> = mutableLocation
    val units: LiveData<WeatherService.Units?> = mutableUnits
    val animationState: LiveData<AnimationState> = mutableAnimationState
    val isLooping: LiveData<Boolean> = looping
    val loopProgress: LiveData<LoopProgress> = mutableLoopProgress

    /** True while the screen shows an override channel rather than the user's own location. */
    val isLocked: LiveData<Boolean> = locked

    fun setReady(ready: Boolean) {
        this.ready.value = ready
    }

    fun setManager(manager: WeatherManager) {
        this.manager = manager
    }

    /** A channel to show instead of the state's, found through the manager; null for none. */
    fun setOverride(channelId: String?) {
        overrideChannelId = channelId
    }

    /**
     * Takes the state's units (given only when they change) and moves to the override channel, or
     * else to the state's channel when it has a place.
     */
    fun setWeatherState(state: CurrentWeatherState) {
        if (mutableUnits.value != state.temperatureUnit) {
            mutableUnits.value = state.temperatureUnit
        }
        val override = overrideChannelId?.let { manager?.getChannel(it) }
        locked.value = override != null
        val channel = override ?: state.channel
        val latitude = channel?.latitude
        val longitude = channel?.longitude
        if (latitude != null && longitude != null) {
            mutableLocation.value = Location(latitude, longitude, fromState = true)
        }
    }

    /** A point the user picked on the map. */
    fun setLocation(latitude: Double, longitude: Double) {
        mutableLocation.value = Location(latitude, longitude, fromState = false)
    }

    fun togglePlay() {
        playRequested = !playRequested
        updateAnimationState()
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
        updateAnimationState()
    }

    fun setIsLooping(isLooping: Boolean) {
        looping.value = isLooping
        updateAnimationState()
    }

    fun setProgress(frameMillis: Long?, frame: Int, totalFrames: Int, numPastFrames: Int?) {
        mutableLoopProgress.value = LoopProgress(frameMillis, frame, totalFrames)
    }

    /**
     * Play shows LOADING only while the map loads before its loop has started, so the screen
     * starts the loop once (on PLAYING) and loads during the loop do not restart it.
     */
    private fun updateAnimationState() {
        val state = when {
            !playRequested -> AnimationState.PAUSED
            loading && looping.value != true -> AnimationState.LOADING
            else -> AnimationState.PLAYING
        }
        if (mutableAnimationState.value != state) {
            mutableAnimationState.value = state
        }
    }

    data class Location(val latitude: Double, val longitude: Double, val fromState: Boolean)

    enum class AnimationState { PAUSED, PLAYING, LOADING }

    /** [frameMillis] is null when the frame has no time. */
    class LoopProgress(val frameMillis: Long?, val frame: Int, val totalFrames: Int)
}
