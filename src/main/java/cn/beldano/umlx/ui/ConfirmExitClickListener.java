package cn.beldano.umlx.ui;

import android.content.DialogInterface;

import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.ToastUtil;

/**
 * "Confirm" of LXActivateActivity's exit dialog: leaves the app, as its exit menu item does.
 */
class ConfirmExitClickListener implements DialogInterface.OnClickListener {
	ConfirmExitClickListener(LXActivateActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ToastUtil.cancelToast();
		MobileToolKit.exitApp();
	}
}
