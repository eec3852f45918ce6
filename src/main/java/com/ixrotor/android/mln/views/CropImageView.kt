package com.ixrotor.android.mln.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.squareup.picasso.Picasso
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * An image as tall as its width times a height-over-width ratio, cropped to fill. As a card's
 * preview ([setPreviewPercent] 1) it shows a centred band no taller than 2:1; fully open (0) the
 * whole ratio, and the steps between in between.
 */
class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs) {
    private var ratio = 0f
    private var previewPercent = 0f

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    /**
     * Shows the image at [url] at [ratio] (height over width, 0.5625 for 16:9).
     */
    fun loadImage(url: String?, ratio: Float) {
        this.ratio = ratio
        requestLayout()
        Picasso.get().load(url).into(this)
    }

    fun setPreviewPercent(percent: Float) {
        previewPercent = percent
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val shown = ratio - (ratio - min(ratio, PREVIEW_RATIO)) * previewPercent
        setMeasuredDimension(width, (width * shown).roundToInt())
    }

    private companion object {
        const val PREVIEW_RATIO = 0.5f
    }
}
