/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): the picture a marker
 * shows.
 */
package com.weather.pangea.model.overlay;

import android.graphics.drawable.Drawable;

public class Icon {
    private final Drawable drawable;

    public Icon(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
