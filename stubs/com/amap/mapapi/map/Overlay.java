// Stand-in for the AutoNavi (AMap) map SDK's Overlay: a layer MapView draws over the map.
package com.amap.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap at view pixel (x, y); true when the overlay took it. */
    boolean onTap(float x, float y, MapView mapView) {
        return false;
    }
}
