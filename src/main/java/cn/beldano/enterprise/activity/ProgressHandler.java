package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

import cn.beldano.enterprise.toolkit.ThreadPool;

/**
 * EnterpriseAddressbook's loading: 1 shows the progress dialog and loads the address book from the
 * local database; progressDialogWhat (9) closes the dialog when the load times out.
 */
public class ProgressHandler extends Handler {
	private EnterpriseAddressbook activity;

	public ProgressHandler(EnterpriseAddressbook activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			activity.ensureProgressDialog();
			activity.showProgressWithTimeout();
			ThreadPool.runMethod(activity.refreshRunnable);
		} else if (msg.what == EnterpriseAddressbook.progressDialogWhat) {
			activity.dismissProgressDialog();
		}
	}
}
