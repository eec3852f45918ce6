/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): which frames of a
 * layer are shown.
 */
package com.wsi.mapsdk.map;

public enum WSIMapRasterLayerTimeDisplayMode {
    /** The frames up to the layer's tiles time. */
    PAST
}
