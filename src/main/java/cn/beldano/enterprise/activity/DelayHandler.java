package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

/**
 * AddressbookEMultiLevel's delayed jobs: the progress dialog's timeout, and the reload that asks
 * the server for the organisation's changes and shows the local data again.
 */
public class DelayHandler extends Handler {
	private AddressbookEMultiLevel activity;

	public DelayHandler(AddressbookEMultiLevel activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == activity.dialogTimeoutMsg) {
			activity.dismissProgress();
		} else if (msg.what == activity.reloadMsg) {
			activity.requestStaffSync();
			activity.uiHandler.sendEmptyMessage(activity.refreshMsg);
		}
	}
}
