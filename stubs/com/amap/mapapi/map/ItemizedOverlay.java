// Stand-in for the AutoNavi (AMap) map SDK's ItemizedOverlay: draws a marker at each item and
// reports which item was tapped.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable marker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        marker = defaultMarker;
    }

    /** Bounds the marker so that its bottom centre sits on the point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = Math.max(0, d.getIntrinsicWidth()), h = Math.max(0, d.getIntrinsicHeight());
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    /** Reads the items again through size() and createItem(). */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) items.add(createItem(i));
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || marker == null) return;
        Point p = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    boolean onTap(float x, float y, MapView mapView) {
        if (marker == null) return false;
        Point p = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), p);
            Rect r = new Rect(marker.getBounds());
            r.offset(p.x, p.y);
            if (r.contains((int) x, (int) y)) return onTap(i);
        }
        return false;
    }
}
