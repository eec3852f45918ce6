/*
 * Drives the onboarding step that finds the user's location and picks a nearby weather channel. It
 * chains three asynchronous steps, each started by a helper and answered by a receiver callback:
 * permission request, then location lookup, then geographic channel search. `userIntent` records
 * whether the user has asked to finish. Once it is ENDING, each callback that ends the chain
 * completes the view instead of updating the selection. The view and permission interactor are
 * held weakly, so view calls are skipped while no view is attached. `detach()` cancels the
 * location lookup and channel search.
 */
package com.obdaro.android.mln.app.onboarding

import android.location.Location

import com.obdaro.android.mln.app.onboarding.interactor.ChannelSearchInteractor
import com.obdaro.android.mln.app.onboarding.interactor.LocationInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionState
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import timber.log.Timber

class OnboardingWeatherLocationPresenter(
        private val channelSearch: ChannelSearchInteractor,
        private val locationLookup: LocationInteractor,
        permissionInteractor: PermissionInteractor) : ChannelSearchInteractor.Receiver, LocationInteractor.Receiver, PermissionInteractor.Receiver {
    interface View {
        fun unableToGetLocation()
        fun complete()
        fun enableLocationButton()
        fun disableLocationButton()
        fun showLoading(isLoading: Boolean)
        fun setSelected(channel: WeatherContentChannel?)
        fun publishUpdate(location: Location?, selectedChannel: WeatherContentChannel?, enableAlerts: Boolean, resolvedChannel: WeatherContentChannel?)
    }

    /**
     * ENDING is set by `complete()` and stays set, so every later callback treats its result as
     * the last step of the flow.
     */
    internal enum class UserIntent {
        IDLE, CHOOSING, ENDING,
    }

    /**
     * Permission state is never cached: the getter below asks the interactor on each read, so
     * checks in one method can see different values over time.
     */
    private val permissionInteractor: PermissionInteractor by CheckedWeakRef(permissionInteractor)

    private val permissionState: PermissionState
        get() = permissionInteractor.permissionState()

    private var location: Location? = null
    private var selectedChannel: WeatherContentChannel? = null
    /**
     * Weak reference, so every view call goes through `?.` and does nothing once the view is
     * cleared or collected.
     */
    private var viewRef: View? by WeakRef(null)

    private var enableAlerts = false
    private var isLoadingLocation = false
    private var isLoadingChannels = false
    private var userIntent = UserIntent.IDLE

    /**
     * Replaced wholesale by each search result; its first entry is what `publishUpdate()` sends as
     * the resolved channel.
     */
    private var nearbyList = listOf<WeatherContentChannel>()

    /**
     * Replays the current selection and loading indicator to a newly attached view. If the user
     * already asked to finish, the flow completes here only when nothing is still pending to
     * complete it later.
     */
    fun attachView(view: View) {
        viewRef = view
        view.setSelected(selectedChannel)
        publishLoadingState()
        when (userIntent) {
            UserIntent.ENDING -> {
                // If we have permission already granted, there is probably a lookup happening (this presenter has probably already asked for one), if so then wait for it to end.
                val isGrantedAndHasLoadingActions = (permissionState == PermissionState.GRANTED && (isLoadingLocation || isLoadingChannels))
                // If we are still requesting permission then wait until the requested permission returns with a result.
                val isWaitingForPermission = (permissionState == PermissionState.REQUESTED)
                // For example, with GRANTED and a channel search still running, this waits for
                // `onChannelsFound`. With NONE and nothing loading, it completes at once.
                if (!isWaitingForPermission && !isGrantedAndHasLoadingActions) {
                    view.complete()
                }
            }
            else -> {}
        }
    }

    fun detach() {
        viewRef = null
        locationLookup.cancel()
        channelSearch.cancel()
    }

    /**
     * Only NONE starts a request and only GRANTED starts a lookup; `getPermission()` and
     * `getLocation()` throw on any other state. With REQUESTED, the button is just disabled while
     * the pending result is awaited.
     */
    fun requestLocationPermission() {
        if (permissionState == PermissionState.NONE) {
            getPermission()
        } else if (permissionState == PermissionState.GRANTED) {
            getLocation()
        }
        viewRef?.disableLocationButton()
    }

    /**
     * Sets ENDING before anything else so the permission or lookup callbacks that follow see it
     * and complete the flow. With NONE, permission is asked first, and `onPermissionResult`
     * finishes the flow.
     */
    fun complete() {
        userIntent = UserIntent.ENDING
        if (permissionState == PermissionState.NONE) {
            getPermission()
        } else if (permissionState != PermissionState.REQUESTED && !isLoadingLocation && !isLoadingChannels) {
            // A pending permission request or lookup completes the flow when it returns.
            viewRef?.complete()
        }
    }

    /**
     * The resolved channel is null when the last search returned nothing or no search has run.
     */
    fun publishUpdate() {
        viewRef?.publishUpdate(location, selectedChannel, enableAlerts, nearbyList.firstOrNull())
    }

    /**
     * An empty list yields a null resolved channel, which clears the selection in IDLE or
     * CHOOSING.
     */
    override fun onChannelsFound(channels: List<WeatherContentChannel>) {
        nearbyList = channels
        isLoadingChannels = false
        val resolvedChannel = channels.firstOrNull()
        Timber.d("onChannelsFound(${channels.size}) - $resolvedChannel")
        when (userIntent) {
            UserIntent.IDLE -> {
                enableAlerts = true
                viewRef?.setSelected(resolvedChannel)
                selectedChannel = resolvedChannel
            }
            UserIntent.CHOOSING -> {
                viewRef?.setSelected(resolvedChannel)
                enableAlerts = true
                selectedChannel = resolvedChannel
            }
            // The selection and alerts are left as they were; finishing takes priority.
            UserIntent.ENDING -> {
                viewRef?.complete()
            }
        }
        publishLoadingState()
    }

    /**
     * A non-null location continues the chain with a channel search. A null one ends it: ENDING
     * completes, IDLE shows an error and re-enables the button so the user can retry.
     */
    override fun onLocation(location: Location?) {
        this.location = location
        isLoadingLocation = false
        Timber.d("onLocation - $location")
        if (location != null) {
            getChannels(location)
        } else {
            when (userIntent) {
                UserIntent.CHOOSING -> {}
                UserIntent.ENDING -> {
                    viewRef?.complete()
                }
                else -> {
                    viewRef?.apply {
                        unableToGetLocation()
                        enableLocationButton()
                    }
                }
            }
        }
    }

    /**
     * A denial outside ENDING changes nothing but the loading indicator, and the location button
     * stays disabled.
     */
    override fun onPermissionResult(granted: Boolean) {
        Timber.d("onPermissionResult($granted)")
        if (granted) {
            getLocation()
        } else if (userIntent == UserIntent.ENDING) {
            viewRef?.complete()
        }
        publishLoadingState()
    }

    private fun getPermission() {
        check(permissionState == PermissionState.NONE) { "Attempted to request permission when a request was already made" }
        Timber.d("Get permission")
        permissionInteractor.requestPermission(this)
        publishLoadingState()
    }

    /**
     * Sets the loading flag before starting the lookup, so a callback arriving during the call
     * sees it cleared, not re-set.
     */
    private fun getLocation() {
        check(permissionState == PermissionState.GRANTED) { "Attempted to request location without having permission" }
        Timber.d("getLocation")
        isLoadingLocation = true
        publishLoadingState()
        locationLookup.getLocation(this)
    }

    private fun getChannels(location: Location) {
        Timber.d("getChannels(%s)", location)
        isLoadingChannels = true
        publishLoadingState()
        channelSearch.searchByGeo(location, this)
    }

    /**
     * The indicator shows only that the user is waiting to finish. In IDLE, a running lookup still
     * shows no loading.
     */
    private fun publishLoadingState() {
        val isLoading = userIntent == UserIntent.ENDING
        viewRef?.showLoading(isLoading)
    }
}
