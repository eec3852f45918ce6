/*
 * Shows a seek bar for a fraction that is kept in memory only, because the preference is not
 * persisted. Setting value to a new fraction calls notifyChanged so the row is bound again. Each
 * bind writes the fraction into the bar as a progress from 0 to 100, then listens for the user's
 * drags.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.widget.SeekBar
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.ixrotor.android.mln.views.R
import kotlin.math.roundToInt

/**
 * A slider from 0 to 100 percent; [value] is the fraction, 0 to 1. The listener hears the user's
 * changes only.
 */
class PercentPreference(context: Context) : Preference(context) {

    interface OnPercentChangedListener {
        fun onPercentChanged(preference: PercentPreference, percent: Float)
    }

    private var listener: OnPercentChangedListener? = null
    private var percent = 0f

    var value: Float
        get() = percent
        set(value) {
            if (percent != value) {
                percent = value
                notifyChanged()
            }
        }

    init {
        layoutResource = R.layout.preference_percent
        isPersistent = false
        isSelectable = false
    }

    fun setListener(listener: OnPercentChangedListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.percent_seek_bar) as SeekBar).apply {
            setOnSeekBarChangeListener(null)
            max = 100
            // For example, a value of 0.456 shows as progress 46, and a drag to 46 then stores
            // 0.46.
            progress = (percent * 100).roundToInt()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        // Writes the field, not value, so a user's change calls no notifyChanged.
                        percent = progress / 100f
                        listener?.onPercentChanged(this@PercentPreference, percent)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
    }
}
