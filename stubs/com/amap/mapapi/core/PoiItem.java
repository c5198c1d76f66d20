// Stand-in for the AutoNavi (AMap) map SDK's PoiItem: a point of interest found by PoiSearch.
package com.amap.mapapi.core;

public class PoiItem extends OverlayItem {

    public PoiItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }
}
