package cn.beldano.umlx.ui;

import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

/**
 * Outcome of ActivationTimerTask on the UI thread: 1 activated (the form is shown again with the
 * service running), 0 timed out (the button may be used again).
 */
class ActivateResultHandler extends Handler {
	private LXActivateActivity activity;

	ActivateResultHandler(LXActivateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.activating = false;
		activity.activateButton.setText(R.string.activate);
		if (msg.what == 1) {
			UIToolKit.showToastShort(activity, "激活成功");
			activity.startUMServiceIfNeeded();
		} else {
			UIToolKit.showToastShort(activity, "激活超时，请重试");
		}
	}
}
