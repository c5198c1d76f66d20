package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.toolKits.UIToolKit;

/**
 * Main-thread end of ResetLoginPassword: 0 = changed (back to the login screen), 1 = refused,
 * 2 = no answer within 15 s. The first of these that arrives ends the wait.
 */
public class ResetHandler extends Handler {
	private ResetLoginPassword activity;

	public ResetHandler(ResetLoginPassword activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		removeMessages(2);
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		switch (msg.what) {
		case 0:
			UIToolKit.showToastShort(activity, (String) msg.obj);
			activity.startActivity(new Intent(activity, LoginEnterprise.class));
			activity.finish();
			break;
		case 1:
			UIToolKit.showToastShort(activity, (String) msg.obj);
			break;
		case 2:
			UIToolKit.showToastShort(activity, "操作超时");
			break;
		}
	}
}
