// Stand-in for the AutoNavi (AMap) map SDK's Projection: converts between map points and MapView
// pixels (Web Mercator, 256-pixel tiles, around the view's centre at its zoom).
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        double size = worldSize(mapView.zoom);
        out.x = (int) Math.round(worldX(in, size) - worldX(mapView.center, size) + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(in, size) - worldY(mapView.center, size) + mapView.getHeight() / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double size = worldSize(mapView.zoom);
        return fromWorld(worldX(mapView.center, size) + x - mapView.getWidth() / 2.0,
                worldY(mapView.center, size) + y - mapView.getHeight() / 2.0, size);
    }

    static double worldSize(int zoom) {
        return 256.0 * (1 << zoom);
    }

    static double worldX(GeoPoint p, double size) {
        return (p.getLongitudeE6() / 1e6 + 180) / 360 * size;
    }

    static double worldY(GeoPoint p, double size) {
        double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, p.getLatitudeE6() / 1e6)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
    }

    static GeoPoint fromWorld(double x, double y, double size) {
        double lon = x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
    }
}
