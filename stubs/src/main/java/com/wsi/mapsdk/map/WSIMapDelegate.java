/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): what the map reports
 * to the app.
 */
package com.wsi.mapsdk.map;

public interface WSIMapDelegate {
    void onDataStartLoading();

    void onDataCompleted();

    void onDataFailed(String message);

    void onTimeChanged(String date, long time);

    void onGeoOverlayUpdateFailed(WSIMapGeoOverlay geoOverlay);

    void onActiveRasterLayerTilesFrameChanged(int currentImageIndex, int totalImages, long currentImageTime,
            long currentFrameTime, WSIRasterLayerLoopTimes loopTimes);

    void onActiveRasterLayerTilesUpdateFailed(String message);

    void onGeoOverlayUpdated(WSIMapGeoOverlay geoOverlay);

    void onActiveRasterLayerChanged(WSIMapRasterLayer layer);

    void onActveRasterLayerLoopTimesChanged(WSIRasterLayerLoopTimes loopTimes);

    void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode displayMode);

    void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode displayMode);
}
