// Stand-in for the AutoNavi (AMap) map SDK's PoiOverlay: a layer of POI search results.
package com.amap.mapapi.map;

import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.PoiItem;

import java.util.List;

public class PoiOverlay extends ItemizedOverlay<PoiItem> {

    private final List<PoiItem> pois;
    private MapView mapView;

    public PoiOverlay(Drawable marker, List<PoiItem> pois) {
        super(boundCenterBottom(marker));
        this.pois = pois;
        populate();
    }

    @Override
    protected PoiItem createItem(int i) {
        return pois.get(i);
    }

    @Override
    public int size() {
        return pois.size();
    }

    public void addToMap(MapView mapView) {
        this.mapView = mapView;
        mapView.getOverlays().add(this);
        mapView.invalidate();
    }

    public void removeFromMap() {
        if (mapView == null) return;
        mapView.getOverlays().remove(this);
        mapView.invalidate();
        mapView = null;
    }

    /** Centres the map on the index-th POI; false when there is none. */
    public boolean showPopupWindow(int index) {
        if (mapView == null || index < 0 || index >= pois.size()) return false;
        mapView.getController().animateTo(pois.get(index).getPoint());
        return true;
    }
}
