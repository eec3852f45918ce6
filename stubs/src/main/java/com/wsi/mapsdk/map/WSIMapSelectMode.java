/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): how a requested time
 * picks a frame.
 */
package com.wsi.mapsdk.map;

public enum WSIMapSelectMode {
    /** The latest frame at or before the requested time. */
    FLOOR
}
