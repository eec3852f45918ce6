/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): whether the map plays
 * a layer's frames in a loop or shows one frame.
 */
package com.wsi.mapsdk.map;

public enum WSIMapRasterLayerDataDisplayMode {
    LOOPING,
    STATIC
}
