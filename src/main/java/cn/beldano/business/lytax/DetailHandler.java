package cn.beldano.business.lytax;

import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.toolKits.UIToolKit;

/**
 * Takes ManageModelDetailActivity's toggle results to the main thread: 1 the module's show state
 * changed, 0 the server refused.
 */
public class DetailHandler extends Handler {
	ManageModelDetailActivity act;

	public DetailHandler(ManageModelDetailActivity act) {
		this.act = act;
	}

	@Override
	public void handleMessage(Message msg) {
		if (act.progressDialog != null && act.progressDialog.isShowing()) {
			act.progressDialog.dismiss();
		}
		boolean shown = act.taxBean.getLocalShowState() == 0;
		if (shown) {
			act.presenter.showOn();
		} else {
			act.presenter.showOff();
		}
		act.presenter.setChecked(shown);
		UIToolKit.showToastShort(act, msg.what == 1 ? "设置成功" : "设置失败");
	}
}
