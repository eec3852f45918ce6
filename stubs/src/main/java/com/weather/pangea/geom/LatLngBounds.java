/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): the area a map shows
 * on screen.
 */
package com.weather.pangea.geom;

public class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getNortheast() {
        return northeast;
    }
}
