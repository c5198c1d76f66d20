// Stand-in for the AutoNavi (AMap) map SDK's MapView: a plain view with no map tiles. It keeps a
// centre and zoom, draws its overlays, pans when dragged (then tells its MapViewListener) and hands
// taps to the overlays.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    GeoPoint center = new GeoPoint(39904200, 116407400);
    int zoom = 12;
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private MapViewListener listener;
    private float downX, downY;
    private GeoPoint downCenter;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /** No zoom buttons are drawn. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void registerMapViewListener(MapViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay o : new ArrayList<Overlay>(overlays)) o.draw(canvas, this, false);
    }

    /**
     * Only one-finger dragging and taps are handled here; there is no pinch or double-tap zoom,
     * which the AMap SDK's own MapView offers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downY = e.getY();
                downCenter = center;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX, dy = e.getY() - downY;
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    return true;
                dragging = true;
                double size = Projection.worldSize(zoom);
                center = Projection.fromWorld(Projection.worldX(downCenter, size) - dx,
                        Projection.worldY(downCenter, size) - dy, size);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (listener != null) listener.onMapMoveFinish();
                } else {
                    for (int i = overlays.size() - 1; i >= 0; i--)
                        if (overlays.get(i).onTap(e.getX(), e.getY(), this)) return true;
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }
}
