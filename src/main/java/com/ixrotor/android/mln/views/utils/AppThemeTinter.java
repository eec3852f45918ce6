package com.ixrotor.android.mln.views.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * Tints views, drawables and icons with one colour (the app theme's, or a stream's).
 */
public class AppThemeTinter {
    private static final int RIPPLE_ALPHA = 0x40;
    private static final int DARKEN = 0x66000000;

    @ColorInt
    private final int color;
    private final boolean inverted;

    /**
     * @param inverted true when the colour is the background behind icons, which are then drawn
     *                 white by {@link #invertibleColorFilter()}.
     */
    public AppThemeTinter(@ColorInt int color, boolean inverted) {
        this.color = color;
        this.inverted = inverted;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    /** Paints a drawable's shape in the colour. */
    public ColorFilter tintFilter() {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Lays the colour at [alpha] (0..1) over a drawable. */
    public ColorFilter alphaTintFilter(float alpha) {
        return new PorterDuffColorFilter(ColorUtils.setAlphaComponent(color, Math.round(alpha * 255)), PorterDuff.Mode.SRC_ATOP);
    }

    /** The colour, or white when the tinter is inverted. */
    public ColorFilter invertibleColorFilter() {
        return inverted ? new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) : tintFilter();
    }

    public Drawable tintDrawable(Drawable drawable) {
        return colorizeDrawable(drawable, color);
    }

    /** Gives the view a touch ripple in the colour over its content. */
    public void tintForeground(View view) {
        Drawable ripple = new RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(color, RIPPLE_ALPHA)),
                null, new ColorDrawable(Color.WHITE));
        if (view instanceof FrameLayout) {
            ((FrameLayout) view).setForeground(ripple);
        } else if (Build.VERSION.SDK_INT >= 23) {
            view.setForeground(ripple);
        }
    }

    public static Drawable getDrawable(Context context, int drawableRes, @ColorInt int color) {
        return colorizeDrawable(ContextCompat.getDrawable(context, drawableRes), color);
    }

    /** Darkens an image, e.g. behind white text. */
    public static ColorFilter darkenFilter() {
        return new PorterDuffColorFilter(DARKEN, PorterDuff.Mode.SRC_ATOP);
    }

    /** The drawable painted in the colour; mutated, so other users of its resource keep theirs. */
    public static Drawable colorizeDrawable(Drawable drawable, @ColorInt int color) {
        Drawable colorized = drawable.mutate();
        colorized.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return colorized;
    }
}
