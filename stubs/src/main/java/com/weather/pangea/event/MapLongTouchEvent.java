/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): posted on the map's
 * EventBus when the map is touched long; it carries the touched point.
 */
package com.weather.pangea.event;

import com.weather.pangea.geom.LatLng;

public class MapLongTouchEvent {
    private final LatLng centerLatLng;

    public MapLongTouchEvent(LatLng centerLatLng) {
        this.centerLatLng = centerLatLng;
    }

    public LatLng getCenterLatLng() {
        return centerLatLng;
    }
}
