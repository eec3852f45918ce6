/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): a weather layer drawn
 * over the map, with frames every intervalMinutes. Each name has the app's string wsi_Layer<name>.
 */
package com.wsi.mapsdk.map;

public class WSIMapRasterLayer {
    private final String name;
    final long intervalMillis;
    final int pastFrames;
    /** The legend drawable's name, or its stem when it has one per unit system ("_f" / "_c"). */
    private final String legend;
    private final boolean legendPerUnits;
    /** Percent, 0 opaque to 100 invisible. */
    int transparency;

    WSIMapRasterLayer(String name, int intervalMinutes, int pastFrames, String legend, boolean legendPerUnits) {
        this.name = name;
        this.intervalMillis = intervalMinutes * 60_000L;
        this.pastFrames = pastFrames;
        this.legend = legend;
        this.legendPerUnits = legendPerUnits;
    }

    public String getName() {
        return name;
    }

    /** The name of the legend drawable for this layer, or null when the layer has no legend. */
    public String getLegendName(WSIMapRasterLayerTimeDisplayMode mode, boolean englishUnits) {
        if (legend == null || !legendPerUnits) {
            return legend;
        }
        return legend + (englishUnits ? "_f" : "_c");
    }
}
