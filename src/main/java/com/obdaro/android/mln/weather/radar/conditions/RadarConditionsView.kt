package com.obdaro.android.mln.weather.radar.conditions

import com.obdaro.android.mln.weather.radar.ConditionsInteractor

/**
 * The radar screen's current-conditions widget.
 */
interface RadarConditionsView {
    /** The point whose conditions come next; [userChosen] is true for a point picked on the map. */
    fun showLocation(latitude: Double, longitude: Double, userChosen: Boolean)

    /** null when they could not be had. */
    fun showConditions(conditions: ConditionsInteractor.Conditions?)

    /** Opens the conditions' details in the widget. */
    fun showDetails(conditions: ConditionsInteractor.Conditions)

    interface ConditionsListener {
        fun onSelectLocationClick()

        fun onConditionsClick()
    }
}
