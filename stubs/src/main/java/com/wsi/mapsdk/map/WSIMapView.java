/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): the map's view, a
 * FrameLayout that holds its WSIMap and the markers, is painted in the map style's colour, and
 * turns long presses into MapLongTouchEvents. The app forwards its lifecycle; the map is ready
 * once created after initBeforeCreate, and authorized once an API key is set.
 */
package com.wsi.mapsdk.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.wsi.mapsdk.utils.WCameraPosition;
import com.wsi.mapsdk.utils.WLatLng;

public class WSIMapView extends FrameLayout {
    private static final String STATE_CAMERA = "WSIMapView.camera";

    private static String apiKey;
    private static boolean initialized;

    private final WSIMap wsiMap = new WSIMap(this);
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            wsiMap.longTouch(e.getX(), e.getY());
        }
    });
    private OnMapReadyCallback readyCallback;
    private boolean created;
    private boolean destroyed;

    /** Called once the map has been created. */
    public interface OnMapReadyCallback {
        void onMapReady(WSIMapView mapView);
    }

    public WSIMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setApiKey(Context context, String key) {
        apiKey = key;
    }

    /** Must run before a WSIMapView is created for the map to become ready. */
    public static void initBeforeCreate(Context context) {
        initialized = true;
    }

    public static boolean isAuthorized() {
        return apiKey != null && !apiKey.isEmpty();
    }

    public WSIMap getWsiMap() {
        return wsiMap;
    }

    public boolean isReady() {
        return initialized && created && !destroyed;
    }

    /** The callback runs on the next main-thread turn after the map is created. */
    public void setOnMapReadyCallback(OnMapReadyCallback callback) {
        readyCallback = callback;
        if (created) {
            postReady();
        }
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        created = true;
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(STATE_CAMERA) : null;
        if (camera != null) {
            wsiMap.moveCamera(WCameraPosition.newLatLngZoom(new WLatLng(camera[0], camera[1]), camera[2]));
        }
        if (readyCallback != null) {
            postReady();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        WCameraPosition camera = wsiMap.getCamera();
        outState.putDoubleArray(STATE_CAMERA,
                new double[] {camera.getTarget().getLatitude(), camera.getTarget().getLongitude(), camera.getZoom()});
    }

    /** Nothing to do in the stand-in: the loop plays while resumed. */
    public void onStart() {
    }

    public void onResume() {
        wsiMap.setRunning(true);
    }

    public void onPause() {
        wsiMap.setRunning(false);
    }

    /** Nothing to do in the stand-in: the loop plays while resumed. */
    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
        wsiMap.destroy();
    }

    /** Nothing to do in the stand-in: it caches no tiles. */
    public void onLowMemory() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        wsiMap.placeMarkers();
    }

    private void postReady() {
        wsiMap.handler.post(() -> {
            if (readyCallback != null && !destroyed) {
                readyCallback.onMapReady(this);
            }
        });
    }
}
