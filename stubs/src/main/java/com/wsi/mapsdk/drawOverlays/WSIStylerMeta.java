/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): the units the map
 * draws its layers in.
 */
package com.wsi.mapsdk.drawOverlays;

public final class WSIStylerMeta {
    /** Imperial units when true, metric otherwise. */
    public static boolean englishUnits;

    private WSIStylerMeta() {
    }
}
