/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): makes marker icons
 * from drawables.
 */
package com.wsi.mapsdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Size;

import com.weather.pangea.model.overlay.Icon;

public final class DrawUtils {
    private DrawUtils() {
    }

    /** The icon has the given size in pixels, or the drawable's own size when size is null. */
    public static Icon getMarkerIconFromDrawableSized(Context context, int drawableRes, Size size) {
        Drawable drawable = context.getDrawable(drawableRes).mutate();
        int width = size != null ? size.getWidth() : Math.max(drawable.getIntrinsicWidth(), 0);
        int height = size != null ? size.getHeight() : Math.max(drawable.getIntrinsicHeight(), 0);
        drawable.setBounds(0, 0, width, height);
        return new Icon(drawable);
    }
}
