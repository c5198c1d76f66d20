/*
 * Drives WebMapActivity's map from raw touch events and keeps the gesture state in the activity's
 * fields (touchMode, downX, lastY, lastTouchTime, pinchSpacing). A drag is applied only when the
 * finger lifts, through a what 0 reload message.
 */
package cn.beldano.um3.ui.message;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gestures on WebMapActivity's map: a double tap zooms in, a pinch zooms in or out, a drag moves
 * the centre by the dragged distance (256 * 2^zoom pixels span 360 degrees).
 */
public class MapTouchListener implements View.OnTouchListener {
	private WebMapActivity activity;

	public MapTouchListener(WebMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		WebMapActivity a = activity;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			a.touchMode = WebMapActivity.MODE_DRAG;
			a.downX = a.lastX = (int) event.getX();
			a.lastY = (int) event.getY();
			long now = System.currentTimeMillis();
			if (now - a.lastTouchTime < 300) {
				a.changeZoom(true);
			}
			a.lastTouchTime = now;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			a.pinchSpacing = a.getSpacing(event);
			if (a.pinchSpacing > 10f) {
				a.touchMode = WebMapActivity.MODE_ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (a.touchMode == WebMapActivity.MODE_ZOOM && event.getPointerCount() > 1) {
				float spacing = a.getSpacing(event);
				// Each zoom step resets the reference spacing. Spreading from 100 to 151 px zooms
				// in once, and the fingers must spread a further 1.5 times for the next level.
				if (spacing > a.pinchSpacing * 1.5f) {
					a.changeZoom(true);
					a.pinchSpacing = spacing;
				} else if (spacing < a.pinchSpacing / 1.5f) {
					a.changeZoom(false);
					a.pinchSpacing = spacing;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (a.touchMode == WebMapActivity.MODE_DRAG) {
				int dx = (int) event.getX() - a.downX;
				int dy = (int) event.getY() - a.lastY;
				if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
					// At zoom 10 a pixel is 360 / 262144, about 0.00137 degrees, so a 100-pixel
					// drag to the right moves the centre about 0.137 degrees west.
					double degrees = 360.0 / (256 * Math.pow(2, a.zoomLevel));
					a.longitude -= dx * degrees;
					a.latitude += dy * degrees * Math.cos(Math.toRadians(a.latitude));
					a.handler.obtainMessage(0).sendToTarget();
				}
			}
			a.touchMode = WebMapActivity.MODE_NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			a.touchMode = WebMapActivity.MODE_NONE;
			break;
		}
		// Consuming every event keeps the rest of the gesture's move and up events coming to this
		// listener.
		return true;
	}
}
