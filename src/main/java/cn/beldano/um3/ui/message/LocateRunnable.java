package cn.beldano.um3.ui.message;

import cn.beldano.um3.data.MyApp;

/**
 * Waits up to ten seconds for the Baidu client's next result (MyApp sets move when one arrives),
 * then centres WebMapActivity's map on the stored coordinates.
 */
public class LocateRunnable implements Runnable {
	private WebMapActivity activity;

	public LocateRunnable(WebMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		MyApp app = MyApp.myApp;
		try {
			for (int i = 0; i < 20 && !app.isMove(); i++) {
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			return;
		}
		if (app.isMove()) {
			activity.latitude = app.getLatitude();
			activity.longitude = app.getLontitude();
			activity.handler.obtainMessage(0).sendToTarget();
		} else {
			activity.handler.obtainMessage(1, "定位失败").sendToTarget();
		}
	}
}
