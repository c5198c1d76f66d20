package cn.beldano.enterprise.toolkit.zxing;

import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.toolKits.UIToolKit;

import com.google.zxing.Result;

/**
 * Main-thread end of DecodeImageTask: closes the progress dialog, then handles the code as a
 * camera scan (1) or tells that the picture holds none (0).
 */
public class CaptureScanHandler extends Handler {
	private MipcaActivityCapture activity;

	public CaptureScanHandler(MipcaActivityCapture activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.dismissProgress();
		if (msg.what == 1) {
			activity.handleDecode((Result) msg.obj, null);
		} else {
			UIToolKit.showToastShort(activity, "未发现二维码");
		}
	}
}
