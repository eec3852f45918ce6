/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): where the map looks:
 * a centre and a zoom level (0 shows the whole world in one 256-pixel tile, each level doubles
 * it).
 */
package com.wsi.mapsdk.utils;

public class WCameraPosition {
    private final WLatLng target;
    private final double zoom;

    private WCameraPosition(WLatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static WCameraPosition newLatLngZoom(WLatLng target, double zoom) {
        return new WCameraPosition(target, zoom);
    }

    public WLatLng getTarget() {
        return target;
    }

    public double getZoom() {
        return zoom;
    }
}
