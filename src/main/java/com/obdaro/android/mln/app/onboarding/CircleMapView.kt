/*
 * Clips a Google MapView to a circle by rebuilding a rounded-rect path on every layout and
 * clipping the map's drawing to it. After the clip is removed, it draws selected overlay children
 * again so they can extend past the circle.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView

/**
 * MapView with a mask so it shows up circular.
 */
class CircleMapView : MapView {
    private val roundPath = Path()
    private val rect = RectF()

    @JvmOverloads
    constructor(context: Context, options: GoogleMapOptions = GoogleMapOptions()) : super(context, options)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The radii are half the width and height, so a 200 by 200 view gets radius 100 and a full
        // circle, while a non-square view gets an ellipse.
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        roundPath.reset()
        roundPath.addRoundRect(rect, width / 2f, height / 2f, Path.Direction.CW)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The save and restore limit the clip to the map content only.
        val count = canvas.save()
        canvas.clipPath(roundPath)
        super.dispatchDraw(canvas)
        // Restoring before drawing the container's second and third children lets the info window,
        // logo and attribution appear outside the circle.
        canvas.restoreToCount(count)

        // Draw the layouts with information that was intentionally outside the circle.
        val container : FrameLayout = getChildAt(0) as? FrameLayout ?: return
        (container.getChildAt(1) as? RelativeLayout)?.draw(canvas) // InfoWindow
        (container.getChildAt(2) as? RelativeLayout)?.draw(canvas) // Logo and Attribution text

    }



}
