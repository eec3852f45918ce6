package com.ixrotor.android.mln.views.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

/**
 * Tints views and drawables with one colour (the app theme's, or a stream's). A minimal one for
 * the weather screens until the app core's full tinter lands.
 */
public class AppThemeTinter {
    @ColorInt
    private final int color;

    public AppThemeTinter(@ColorInt int color, boolean inverted) {
        this.color = color;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    /** The drawable painted in the colour; mutated, so other users of its resource keep theirs. */
    public static Drawable colorizeDrawable(Drawable drawable, @ColorInt int color) {
        Drawable colorized = drawable.mutate();
        colorized.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return colorized;
    }
}
