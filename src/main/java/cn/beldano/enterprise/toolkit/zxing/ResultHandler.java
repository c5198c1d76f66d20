package cn.beldano.enterprise.toolkit.zxing;

import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.toolKits.UIToolKit;

/**
 * Main-thread end of the add-member reply of ZXingCaputerResult: message 1 with arg1 0 (added,
 * the screen closes) or 1 (failed).
 */
public class ResultHandler extends Handler {
	private ZXingCaputerResult activity;

	public ResultHandler(ZXingCaputerResult activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != 1) {
			return;
		}
		activity.dismissDialog();
		if (msg.arg1 == 0) {
			UIToolKit.showToastShort(activity, "添加成功");
			activity.finish();
		} else {
			UIToolKit.showToastShort(activity, "添加失败");
		}
	}
}
