/*
 * Binds the unit selector row: a Fahrenheit button, a Celsius button and an add-location button.
 * Taps are forwarded to the bound presenter. The presenter calls setUnits back, and setUnits
 * restyles the two unit buttons so that one reads as selected. setTint swaps in recoloured
 * backgrounds for the selected unit and for the location button.
 */
package com.obdaro.android.mln.weather.location.items

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.density
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter

class WeatherUnitViewHolder(itemView: View) : PresentableViewHolder<WeatherUnitPresenter.View, WeatherUnitPresenter>(itemView), WeatherUnitPresenter.View, StreamTintHook.Tintable {

    private val fahrenheitButton: TextView

    private val celsiusButton: TextView

    private val addLocation: TextView

    private val activeColor = Color.WHITE

    private val inactiveColor = Color.parseColor("#B2B2B2")

    /**
     * This is a var because setTint replaces it with a tinted drawable. The next setUnits call
     * gives that drawable to the selected button.
     */
    private var activeUnitBackground: Drawable = context.findDrawable(R.drawable.draw_2dp_round_rect)

    // 20% opacity for the unselected unit
    private val inactiveUnitBackground = context.findDrawable(R.drawable.draw_2dp_round_rect).mutate().apply {
        // 255 * 0.2 is 51.0, which becomes an alpha of 51. mutate() comes first so that this alpha
        // is not shared with the other drawables loaded from the same resource.
        alpha = (255 * 0.2).toInt()
    }

    private var locationBackground: Drawable = context.findDrawable(R.drawable.draw_2dp_round_rect)

    override fun setTint(tint: Int) {
        activeUnitBackground = AppThemeTinter.colorizeDrawable(activeUnitBackground, tint)
        locationBackground = AppThemeTinter.colorizeDrawable(locationBackground, tint)
    }

    /**
     * Each lookup must find a TextView, or construction fails with an exception that names the
     * missing resource entry. presenter is read with ?. so taps made before a presenter is bound
     * do nothing.
     */
    init {
        fahrenheitButton = (itemView.findViewById<View>(R.id.button_fahrenheit) as? TextView)?.also {
            it.setOnClickListener {
                // The button is not restyled here. Styling waits until the presenter calls
                // setUnits.
                presenter?.setUnits(WeatherService.Units.IMPERIAL)
            }
        } ?: throw IllegalStateException("Unable to find " +
                "view with id ${itemView.resources.getResourceEntryName(R.id.button_fahrenheit)} " +
                "and type ${TextView::class.java.simpleName}")
        celsiusButton = (itemView.findViewById<View>(R.id.button_celsius) as? TextView)?.also {
            it.setOnClickListener {
                presenter?.setUnits(WeatherService.Units.METRIC)
            }
        } ?: throw IllegalStateException("Unable to find " +
                "view with id ${itemView.resources.getResourceEntryName(R.id.button_celsius)} " +
                "and type ${TextView::class.java.simpleName}")
        addLocation = (itemView.findViewById<View>(R.id.button_add_location) as? TextView)?.also {
            it.setOnClickListener {
                presenter?.addLocation()
            }
            // Uses the location drawable as it stands at construction time.
            it.background = locationBackground
        } ?: throw IllegalStateException("Unable to find " +
                "view with id ${itemView.resources.getResourceEntryName(R.id.button_add_location)} " +
                "and type ${TextView::class.java.simpleName}")
    }

    /**
     * Picks the selected and the unselected button from the unit. The selected one gets a content
     * description built from the "selected" format string and its unit name. The other gets only
     * its unit name. Both cases assign both values, so the when covers both units.
     */
    override fun setUnits(unit: WeatherService.Units) {
        val selectedButton: TextView
        val unselectedButton: TextView
        when (unit) {
            WeatherService.Units.IMPERIAL -> {
                selectedButton = fahrenheitButton
                fahrenheitButton.contentDescription = fahrenheitButton.context.getString(R.string.cd_weather_unit_selected_with_unit, fahrenheitButton.context.getString(R.string.fahrenheit))
                unselectedButton = celsiusButton
                celsiusButton.contentDescription = celsiusButton.context.getString(R.string.celsius)
            }
            WeatherService.Units.METRIC -> {
                selectedButton = celsiusButton
                celsiusButton.contentDescription = celsiusButton.context.getString(R.string.cd_weather_unit_selected_with_unit, celsiusButton.context.getString(R.string.celsius))
                unselectedButton = fahrenheitButton
                fahrenheitButton.contentDescription = fahrenheitButton.context.getString(R.string.fahrenheit)
            }
        }
        selectedButton.setTextColor(activeColor)
        selectedButton.background = activeUnitBackground
        unselectedButton.setTextColor(inactiveColor)
        unselectedButton.background = inactiveUnitBackground

        // Elevation exists only from Lollipop on. On older devices the two buttons differ only in
        // colour and background. For example, at a density of 3.0 the selected button is raised by
        // 6 px, which is 2 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            selectedButton.elevation = context.density * 2
            unselectedButton.elevation = 0f
        }
    }

    class Factory : ViewHolderFactory<WeatherUnitViewHolder> {

        override fun createViewHolder(parent: ViewGroup): WeatherUnitViewHolder {
            // Passing parent with false takes its layout parameters without adding the view, so
            // attaching it is left to the caller.
            return WeatherUnitViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.wsf_unit_selector, parent, false))
        }

        override fun getViewHolderType(): Class<WeatherUnitViewHolder> = WeatherUnitViewHolder::class.java

    }
}
