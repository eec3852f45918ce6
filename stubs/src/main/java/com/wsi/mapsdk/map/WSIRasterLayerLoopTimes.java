/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): the frame times of
 * the active layer's loop, oldest first.
 */
package com.wsi.mapsdk.map;

public class WSIRasterLayerLoopTimes {
    final long[] times;

    WSIRasterLayerLoopTimes(long[] times) {
        this.times = times;
    }

    public int getNumPastFrames() {
        return times.length;
    }
}
