/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): the base map styles.
 * Each name has the app's string wsi_MapType<name>.
 */
package com.wsi.mapsdk.map;

import android.graphics.Color;

public enum WSIMapType {
    LIGHT(Color.rgb(0xEE, 0xEE, 0xE8)),
    DARK(Color.rgb(0x24, 0x28, 0x30)),
    SATELLITE(Color.rgb(0x3A, 0x4E, 0x3A));

    /** The colour the stand-in paints the map's background with. */
    final int background;

    WSIMapType(int background) {
        this.background = background;
    }
}
