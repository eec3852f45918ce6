/*
 * Builds one of two bottom-sheet preference screens for a radar map, picked by an int argument.
 * The settings screen holds map style radio choices and an opacity percent. The layers screen
 * holds a layer radio group and overlay switches. Preferences are built in code through private
 * extension helpers, and user edits go to an activity-scoped view model. LiveData observers push
 * the view model's values back into the preferences, and layer and overlay lists are rebuilt
 * whenever the view model's available sets change, reapplying the previous selection.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import com.obdaro.android.mln.R
import com.obdaro.android.mln.views.BottomDialogFragment
import com.ixrotor.android.mln.views.preferences.CategoryPreference
import com.ixrotor.android.mln.views.preferences.ConfigurableSwitchPreference
import com.ixrotor.android.mln.views.preferences.PercentPreference
import com.ixrotor.android.mln.views.preferences.PreferenceConfig
import com.ixrotor.android.mln.views.preferences.RadioPreferenceGroup
import com.wsi.mapsdk.map.WSIMapType

class TwcRadarSettingsFragment : PreferenceFragmentCompat(), PercentPreference.OnPercentChangedListener {
    companion object {
        private const val ARG_PREF_TYPE = "ARG_PREF_TYPE"
        private const val ARG_PREF_TYPE_SETTINGS = 1
        private const val ARG_PREF_TYPE_LAYERS = 2

        /**
         * Reuses the builder's existing contentArgs bundle if there is one, and adds only the
         * screen type so other arguments survive.
         */
        fun forSettings(): BottomDialogFragment.Builder {
            return BottomDialogFragment.Builder(TwcRadarSettingsFragment::class.java).apply {
                contentArgs = (contentArgs ?: Bundle()).apply {
                    putInt(ARG_PREF_TYPE, ARG_PREF_TYPE_SETTINGS)
                }
            }
        }

        /**
         * Same as forSettings but selects the layers screen, and also calls
         * setOverridePeakHeight(false) on the builder.
         */
        fun forLayers(): BottomDialogFragment.Builder {
            return BottomDialogFragment.Builder(TwcRadarSettingsFragment::class.java).apply {
                contentArgs = (contentArgs ?: Bundle()).apply {
                    putInt(ARG_PREF_TYPE, ARG_PREF_TYPE_LAYERS)
                }
                setOverridePeakHeight(false)
            }
        }
    }

    private val viewModel: TwcRadarSettingsViewModel by activityViewModels()
    /**
     * These references are set only by the screen that owns them and stay null on the other
     * screen. The observers' safe calls then do nothing, so each observer is harmless on the wrong
     * screen.
     */
    private var mapTypeGroup: RadioPreferenceGroup<WSIMapType>? = null
    private var opacityPref: PercentPreference? = null
    private var layerCategory: PreferenceGroup? = null
    private var layerGroup: RadioPreferenceGroup<String>? = null
    private var overlayCategory: PreferenceGroup? = null
    private var overlayGroup: List<ConfigurableSwitchPreference>? = null
    /**
     * Null when the fragment is not hosted inside a BottomDialogFragment; picking a layer then
     * applies it without closing anything.
     */
    private val parentDialog
        get() = parentFragment as? BottomDialogFragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // parse arguments
        val args = requireArguments()

        val screen = preferenceManager.createPreferenceScreen(context)
        // Bundle lookup returns Any?, so a missing argument gives null and falls to the error
        // branch, which throws IllegalStateException.
        when (args[ARG_PREF_TYPE]) {
            ARG_PREF_TYPE_SETTINGS -> createSettingsScreen(screen)
            ARG_PREF_TYPE_LAYERS -> createLayerScreen(screen)
            else -> error("Unknown preference type")
        }
        preferenceScreen = screen
    }

    /**
     * Runs after onCreatePreferences has built the screen, so the preference references are
     * already assigned. Observing with viewLifecycleOwner drops the observers when the view is
     * destroyed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // observe map config settings
        viewModel.mapType
                .distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer {
                    mapTypeGroup?.setValue(it)
                })
        viewModel.opacity
                .distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer {
                    opacityPref?.value = it
                })
        // setup layers / overlays
        viewModel.availableLayers.observe(viewLifecycleOwner, Observer { changeAvailableLayers(it) })
        viewModel.layer
                .distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer {
                    // The radio group is keyed by the raw layer string, so the layer object's name
                    // is the value matched against it.
                    layerGroup?.setValue(it.name)
                })
        viewModel.availableOverlays.observe(viewLifecycleOwner, Observer { changeAvailableOverlays(it) })
        viewModel.overlays
                .distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer { overlays ->
                    overlayGroup?.forEach {
                        // Each switch ends up checked only when its key is in the set, so an empty
                        // set unchecks all of them.
                        it.isChecked = overlays.contains(it.key)
                    }
                })
    }

    private fun createSettingsScreen(screen: PreferenceScreen) {
        // Maps localized label to enum value. Types without a "wsi_MapType"+name string resource
        // are dropped, and because labels are the keys, two types sharing a label collapse to the
        // last one.
        val mapTypes = WSIMapType.values()
                .mapNotNull { type -> getLocalized("wsi_MapType", type.name)?.let { it to type } }
                .toMap()
        mapTypeGroup = screen.category(R.string.map_settings_pref_map_style_title).radioGroup(mapTypes) {
            config { isIconSpaceReserved = false }
            setOnChange(viewModel::setMapType)
        }

        val opacityCategory = screen.category(R.string.map_settings_pref_layer_opacity_title)
        // The fragment is the listener, so slider changes reach the view model through
        // onPercentChanged.
        opacityPref = PercentPreference(opacityCategory.context).also {
            opacityCategory.addPreference(it)
            it.setListener(this)
        }
    }

    override fun onPercentChanged(preference: PercentPreference, percent: Float) {
        viewModel.setOpacity(percent)
    }

    private fun createLayerScreen(screen: PreferenceScreen) {
        // Both categories start hidden and become visible only once a non-empty available set
        // arrives.
        layerCategory = screen.category(R.string.map_settings_cat_layer_title).apply { isVisible = false }
        overlayCategory = screen.category(R.string.map_settings_cat_overlay_title).apply { isVisible = false }
    }

    private fun changeAvailableLayers(layers: Set<String>) {
        layerCategory?.run {
            // store the preferred layer before recreating
            val previousValue = layerGroup?.selectedValue
            layerGroup = null // remove the previous group before clearing
            removeAll()

            // Layers with no localized string are dropped, so the category can end up empty and
            // hidden even when layers is non-empty.
            val layerMap = layers
                    .mapNotNull { layer -> getLocalized("wsi_Layer", layer)?.let { it to layer } }
                    .toMap()
            val group = radioGroup(layerMap) {
                config { isIconSpaceReserved = false }
                setOnChange {
                    viewModel.setLayer(it)
                    // Choosing a layer both applies it and closes the sheet.
                    parentDialog?.dismiss()
                }
            }
            // restore selection
            if (previousValue != null) {
                group.setValue(previousValue)
            }
            layerGroup = group
            // hide the layer category if there's no layers to display
            isVisible = group.preferences.isNotEmpty()
        }
    }

    private fun changeAvailableOverlays(overlays: Set<String>) {
        overlayCategory?.run {
            // retrieve the current overlays before recreating
            val previousValues = overlayGroup?.filter { it.isChecked }?.map { it.key }.orEmpty()
            overlayGroup = null // remove previous overlays before clearing
            removeAll()

            // The listener receives the full set of checked keys on every click, not just the
            // toggled one.
            val newGroup = switches(prefix = "wsi_Overlay",
                    options = overlays,
                    listener = viewModel::setOverlays)
            // restore selection
            newGroup.forEach { it.isChecked = previousValues.contains(it.key) }
            overlayGroup = newGroup
            // hide the category if there's no overlays to display
            isVisible = newGroup.isNotEmpty()
        }
    }

    /**
     * Creates a category, adds it to the receiver and returns it. applyConfig runs after the
     * default title size is set, so it can override it. isIconSpaceReserved is forced false
     * afterwards.
     */
    private fun PreferenceGroup.category(titleRes: Int? = null, applyConfig: (PreferenceConfig.() -> Unit)? = null): CategoryPreference {
        return CategoryPreference(context)
                .apply {
                    config.titleSize = resources.getDimension(R.dimen.bottom_sheet_category_title_size)
                    titleRes?.let { title = getString(it) }
                    applyConfig?.invoke(config)
                    isIconSpaceReserved = false
                }.also { addPreference(it) }
    }

    private fun <T> PreferenceGroup.radioGroup(options: Map<String, T>, configure: RadioPreferenceGroup<T>.() -> Unit): RadioPreferenceGroup<T> {
        val group = RadioPreferenceGroup(context, options)
        // configure runs before the radio preferences are added, so setup such as config and
        // setOnChange is in place when they join the group.
        group.configure()
        group.preferences.forEach { addPreference(it) }
        return group
    }

    /**
     * Each switch is keyed by the raw option and not persisted, so state lives only in the view
     * model. Options without a localized title get no switch.
     */
    private fun PreferenceGroup.switches(prefix: String, options: Iterable<String>, listener: (Set<String>) -> Unit): List<ConfigurableSwitchPreference> {
        val switchPrefs = options.mapNotNull { option ->
            getLocalized(prefix, option)?.let { localized ->
                ConfigurableSwitchPreference(context).apply {
                    title = localized
                    key = option
                    isPersistent = false
                    isIconSpaceReserved = false
                }
            }
        }
        switchPrefs.forEach { switchPref ->
            switchPref.setOnPreferenceClickListener {
                // report the keys of every checked switch
                val updatedSet = switchPrefs.asSequence()
                        .filter { it.isChecked }
                        .map { it.key }
                        .toSet()
                listener(updatedSet)
                // Returning true marks the click as handled.
                true
            }
            addPreference(switchPref)
        }
        return switchPrefs
    }

    private fun getLocalized(prefix: String, name: String): String? {
        // attempt to resolve localized text for the key
        val id = resources.getIdentifier(prefix + name, "string", requireContext().packageName)
        return if (id != 0) getString(id) else null
    }
}
