package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.toolKits.UIToolKit;

/**
 * AddressbookEMultiLevel's UI messages: 0 shows the text in obj, refreshMsg shows the current
 * department (or the root) again from the local database.
 */
public class UiHandler extends Handler {
	private AddressbookEMultiLevel activity;

	public UiHandler(AddressbookEMultiLevel activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			UIToolKit.showToastShort(activity, String.valueOf(msg.obj));
		} else if (msg.what == activity.refreshMsg && activity.isActivityLive) {
			activity.dismissProgress();
			activity.showGroup(activity.currentGroup, activity.currentGroup == null);
		}
	}
}
