/*
 * Turns WebMapActivity's messages into screen changes on the handler's thread. LocateRunnable and
 * MapTouchListener ask for a reload by sending what 0 after they update latitude, longitude or
 * zoomLevel.
 */
package cn.beldano.um3.ui.message;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.beldano.um3.toolKits.UIToolKit;

/**
 * WebMapActivity's messages: 0 loads the map around the current centre and zoom, 1 shows the text
 * in obj.
 */
public class MapHandler extends Handler {
	private WebMapActivity activity;

	public MapHandler(WebMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// The square is the screen width capped at 640 pixels: a 480-wide screen asks for
			// 480x480, and a 1080-wide one for 640x640.
			int size = Math.min(activity.screenWidth, 640);
			activity.mapUrl = "http://maps.google.com/maps/api/staticmap?center=" + activity.latitude + ","
					+ activity.longitude + "&zoom=" + activity.zoomLevel + "&size=" + size + "x" + size
					+ "&sensor=false";
			activity.webView.loadUrl(activity.mapUrl);
			if (activity.isFirstLocate) {
				activity.isFirstLocate = false;
				activity.marksImage.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			activity.progressDialog.dismiss();
			UIToolKit.showToastShort(activity, String.valueOf(msg.obj));
			break;
		}
	}
}
