/*
 * Stand-in for the WSI/TWC map SDK (a map renderer that cannot be had here): a marker on the map:
 * a view inside the map view, placed at its position's screen location (the icon's bottom centre
 * on the point).
 */
package com.wsi.mapsdk.markers;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weather.pangea.geom.LatLng;
import com.wsi.mapsdk.map.WSIMapView;
import com.wsi.mapsdk.utils.WLatLng;

public class WSIMarkerView extends ImageView {
    private WLatLng position;

    public WSIMarkerView(Context context, WSIMarkerViewOptions options) {
        super(context);
        Rect size = options.getIcon().getDrawable().getBounds();
        setLayoutParams(new FrameLayout.LayoutParams(size.width(), size.height()));
        setImageDrawable(options.getIcon().getDrawable());
        position = options.getPosition();
    }

    public WLatLng getPosition() {
        return position;
    }

    /** Moves the marker; it is placed again whenever the map's camera or size changes. */
    public void setPosition(WLatLng position) {
        this.position = position;
        if (getParent() instanceof WSIMapView) {
            PointF point = ((WSIMapView) getParent()).getWsiMap()
                    .convertToScreenLocation(new LatLng(position.getLatitude(), position.getLongitude()));
            setTranslationX(point.x - getLayoutParams().width / 2f);
            setTranslationY(point.y - getLayoutParams().height);
        }
    }

    /** 1 is opaque, 0 invisible (an animator may drive it as the "opacity" property). */
    public void setOpacity(float opacity) {
        setAlpha(opacity);
    }
}
