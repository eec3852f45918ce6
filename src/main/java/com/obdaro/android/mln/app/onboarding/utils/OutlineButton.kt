package com.obdaro.android.mln.app.onboarding.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatButton
import com.ixrotor.android.mln.kotlin.extensions.density

/**
 * A button drawn as a rounded outline on a clear background, in the colour given to [setColor].
 */
class OutlineButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatButton(context, attrs) {
    private val outline = GradientDrawable().apply {
        setColor(Color.TRANSPARENT)
        cornerRadius = 4 * context.density
    }

    init {
        background = outline
        setColor(currentTextColor)
    }

    fun setColor(@ColorInt color: Int) {
        outline.setStroke((2 * context.density).toInt(), color)
    }
}
