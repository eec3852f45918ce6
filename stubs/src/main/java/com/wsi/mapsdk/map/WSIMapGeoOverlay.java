/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): a geographic overlay
 * (lines and symbols) the map can show over its layers. Each name has the app's string
 * wsi_Overlay<name>.
 */
package com.wsi.mapsdk.map;

public class WSIMapGeoOverlay {
    private final String name;
    boolean on;

    WSIMapGeoOverlay(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Shows the overlay on the view's map; it loads and then reports itself updated. */
    public void turnOnOverlay(WSIMapView mapView) {
        if (!on) {
            on = true;
            mapView.getWsiMap().loadOverlay(this);
        }
    }

    public void turnOffOverlay(WSIMapView mapView) {
        on = false;
    }
}
