// Stand-in for the AutoNavi (AMap) map SDK's OverlayItem: a marked point with a title and snippet.
package com.amap.mapapi.core;

public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }
}
