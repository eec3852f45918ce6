/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): the map behind a
 * WSIMapView. It draws no tiles; it keeps the map's state (style, camera, active layer and its
 * frames, overlays, markers), projects points with Web Mercator onto the view, reports loading and
 * frames to its delegate on the main thread as a map would, and posts long touches on its
 * EventBus.
 */
package com.wsi.mapsdk.map;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.weather.pangea.event.MapLongTouchEvent;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.wsi.mapsdk.markers.WSIMarkerView;
import com.wsi.mapsdk.markers.WSIMarkerViewOptions;
import com.wsi.mapsdk.utils.WCameraPosition;
import com.wsi.mapsdk.utils.WLatLng;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class WSIMap {
    /** How long the loop shows each frame. */
    private static final long FRAME_MILLIS = 500L;
    /** Pixels of the whole world's width at zoom 0. */
    private static final int TILE_SIZE = 256;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final WSIMapView view;
    private final EventBus eventBus = new EventBus();
    private final List<WSIMapRasterLayer> rasterLayers = Arrays.asList(
            new WSIMapRasterLayer("Radar", 5, 12, "legend_radar", false),
            new WSIMapRasterLayer("Satellite", 15, 8, null, false),
            new WSIMapRasterLayer("Temperature", 60, 6, "legend_temperature", true));
    private final List<WSIMapGeoOverlay> geoOverlays = Arrays.asList(
            new WSIMapGeoOverlay("Lightning"),
            new WSIMapGeoOverlay("StormTracks"),
            new WSIMapGeoOverlay("Warnings"));

    private WSIMapDelegate delegate;
    private WCameraPosition camera = WCameraPosition.newLatLngZoom(new WLatLng(0, 0), 1);
    private WSIMapRasterLayer activeLayer;
    private long tilesTime = System.currentTimeMillis();
    private WSIMapRasterLayerTimeDisplayMode timeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
    private WSIMapRasterLayerDataDisplayMode dataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
    private int frameLimit;
    private WSIRasterLayerLoopTimes loopTimes = new WSIRasterLayerLoopTimes(new long[0]);
    private int frameIndex;
    /** Tile loads under way; the delegate hears one start and one completion around them. */
    private int loads;
    /** True while the view is resumed: only then does the loop play. */
    private boolean running;
    private final Runnable nextFrame = this::nextFrame;

    WSIMap(WSIMapView view) {
        this.view = view;
        view.setBackgroundColor(WSIMapType.LIGHT.background);
    }

    public void setDelegate(WSIMapDelegate delegate) {
        this.delegate = delegate;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public List<WSIMapRasterLayer> getAvailableRasterLayers() {
        return rasterLayers;
    }

    public List<WSIMapGeoOverlay> getAllGeoOverlays() {
        return geoOverlays;
    }

    /** Null shows the default style. */
    public void setMapType(WSIMapType mapType) {
        view.setBackgroundColor((mapType != null ? mapType : WSIMapType.LIGHT).background);
        load();
    }

    WCameraPosition getCamera() {
        return camera;
    }

    public void moveCamera(WCameraPosition position) {
        camera = position;
        placeMarkers();
        load();
    }

    public WSIMapRasterLayer getActiveRasterLayer() {
        return activeLayer;
    }

    /** Shows the layer (null shows none); setting the active layer again reloads its tiles. */
    public void setActiveRasterLayer(WSIMapRasterLayer layer, WSIMapView mapView) {
        activeLayer = layer;
        if (delegate != null) {
            delegate.onActiveRasterLayerChanged(layer);
        }
        load();
        framesChanged();
    }

    /** Percent, 0 opaque to 100 invisible. */
    public void setActiveRasterLayerTransparency(WSIMapRasterLayer layer, int percent) {
        layer.transparency = percent;
    }

    /** The layer shows the frame the mode picks for the time; its loop ends there. */
    public void setActiveRasterLayerTilesTime(long time, WSIMapSelectMode mode) {
        tilesTime = time;
        framesChanged();
        long[] times = loopTimes.times;
        if (delegate != null && times.length > 0) {
            long frameTime = times[times.length - 1];
            delegate.onTimeChanged(new Date(frameTime).toString(), frameTime);
        }
        load();
    }

    public WSIMapRasterLayerTimeDisplayMode getActiveRasterLayerTimeDisplayMode() {
        return timeDisplayMode;
    }

    public void setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode) {
        timeDisplayMode = mode;
        if (delegate != null) {
            delegate.onActiveRasterLayerTimeDisplayModeChanged(mode);
        }
        framesChanged();
    }

    /** At most this many frames loop; 0 loops all of the layer's past frames. */
    public void setFrameLimitForLooping(int limit) {
        frameLimit = limit;
        framesChanged();
    }

    public void setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode mode) {
        dataDisplayMode = mode;
        if (delegate != null) {
            delegate.onActiveRasterLayerDataDisplayModeChanged(mode);
        }
        framesChanged();
    }

    public WSIMarkerView addMarker(WSIMarkerViewOptions options) {
        WSIMarkerView marker = new WSIMarkerView(view.getContext(), options);
        view.addView(marker);
        marker.setPosition(options.getPosition());
        return marker;
    }

    public void removeMarker(WSIMarkerView marker) {
        view.removeView(marker);
    }

    /** The area on screen, or null before the view has a size. */
    public LatLngBounds getScreenBounds() {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        return new LatLngBounds(fromScreenLocation(0, view.getHeight()), fromScreenLocation(view.getWidth(), 0));
    }

    /** The point's pixel position in the view. */
    public PointF convertToScreenLocation(LatLng point) {
        double world = worldSize();
        WLatLng center = camera.getTarget();
        return new PointF(
                (float) ((mercatorX(point.getLongitude()) - mercatorX(center.getLongitude())) * world + view.getWidth() / 2.0),
                (float) ((mercatorY(point.getLatitude()) - mercatorY(center.getLatitude())) * world + view.getHeight() / 2.0));
    }

    void longTouch(float x, float y) {
        eventBus.post(new MapLongTouchEvent(fromScreenLocation(x, y)));
    }

    void loadOverlay(WSIMapGeoOverlay overlay) {
        load();
        handler.post(() -> {
            if (overlay.on && delegate != null) {
                delegate.onGeoOverlayUpdated(overlay);
            }
        });
    }

    void placeMarkers() {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof WSIMarkerView) {
                WSIMarkerView marker = (WSIMarkerView) child;
                marker.setPosition(marker.getPosition());
            }
        }
    }

    void setRunning(boolean running) {
        this.running = running;
        handler.removeCallbacks(nextFrame);
        if (running && dataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING && loopTimes.times.length > 0) {
            handler.postDelayed(nextFrame, FRAME_MILLIS);
        }
    }

    void destroy() {
        running = false;
        loads = 0;
        handler.removeCallbacksAndMessages(null);
    }

    /** Loads happen on the next main-thread turn. */
    private void load() {
        if (loads++ == 0 && delegate != null) {
            delegate.onDataStartLoading();
        }
        handler.post(() -> {
            if (--loads == 0 && delegate != null) {
                delegate.onDataCompleted();
            }
        });
    }

    /**
     * Works out the active layer's past frames up to the tiles time (floored to the layer's
     * interval), then restarts the loop from its first frame, or shows the last frame when static.
     * With no layer there are no frames, reported as frame 0 of 0 at time 0.
     */
    private void framesChanged() {
        long[] times = new long[0];
        if (activeLayer != null) {
            long interval = activeLayer.intervalMillis;
            long last = tilesTime - Math.floorMod(tilesTime, interval);
            int count = frameLimit > 0 ? Math.min(frameLimit, activeLayer.pastFrames) : activeLayer.pastFrames;
            times = new long[count];
            for (int i = 0; i < count; i++) {
                times[i] = last - (count - 1 - i) * interval;
            }
        }
        loopTimes = new WSIRasterLayerLoopTimes(times);
        if (delegate != null) {
            delegate.onActveRasterLayerLoopTimesChanged(loopTimes);
        }
        handler.removeCallbacks(nextFrame);
        frameIndex = dataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING ? 0 : Math.max(times.length - 1, 0);
        nextFrame();
    }

    private void nextFrame() {
        long[] times = loopTimes.times;
        long time = times.length > 0 ? times[frameIndex] : 0L;
        if (delegate != null) {
            delegate.onActiveRasterLayerTilesFrameChanged(frameIndex, times.length, time, time, loopTimes);
        }
        if (dataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING && times.length > 0) {
            frameIndex = (frameIndex + 1) % times.length;
            if (running) {
                handler.postDelayed(nextFrame, FRAME_MILLIS);
            }
        }
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, camera.getZoom());
    }

    private LatLng fromScreenLocation(float x, float y) {
        double world = worldSize();
        WLatLng center = camera.getTarget();
        double mercX = mercatorX(center.getLongitude()) + (x - view.getWidth() / 2.0) / world;
        double mercY = mercatorY(center.getLatitude()) + (y - view.getHeight() / 2.0) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercY)))), mercX * 360 - 180);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
