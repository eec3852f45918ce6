/*
 * Draws a CircleMapView holding a full-size red child into a 100×100 bitmap using native graphics,
 * and checks that only pixels inside the circle keep the red. The centre (50,50) and the middle of
 * the top edge (50,2) lie inside a circle of radius 50 centred at (50,50). The corners (2,2) and
 * (97,97) are about 68 and 66 px from the centre, so they stay transparent.
 */
package com.obdaro.android.mln.app.onboarding

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.GoogleMapOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes drawing produce real pixels that getPixel can read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircleMapViewTest {
    @Test
    fun clipsItsDrawingToTheCircle() {
        val map = CircleMapView(RuntimeEnvironment.getApplication(), GoogleMapOptions())
        map.addView(View(map.context).apply { setBackgroundColor(Color.RED) },
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        map.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        // Measured and laid out by hand, because the view is never attached to a window.
        map.layout(0, 0, 100, 100)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        map.draw(Canvas(bitmap))

        assertEquals(Color.RED, bitmap.getPixel(50, 50))
        assertEquals(Color.RED, bitmap.getPixel(50, 2))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(2, 2))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(97, 97))
    }
}
