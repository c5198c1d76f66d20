// Stand-in for the AutoNavi (AMap) map SDK's MapController: moves and zooms a MapView, and measures
// the distance between two points (haversine, metres).
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public class MapController {

    private static final double EARTH_RADIUS_M = 6371008.8;

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoom) {
        mapView.zoom = Math.max(1, Math.min(20, zoom));
        mapView.invalidate();
        return mapView.zoom;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Great-circle distance in metres. */
    public static double calculateDistance(GeoPoint p1, GeoPoint p2) {
        double lat1 = Math.toRadians(p1.getLatitudeE6() / 1e6), lat2 = Math.toRadians(p2.getLatitudeE6() / 1e6);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((p2.getLongitudeE6() - p1.getLongitudeE6()) / 1e6);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
