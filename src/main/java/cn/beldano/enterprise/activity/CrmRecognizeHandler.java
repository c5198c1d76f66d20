package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Card recognition on EditCrmPersonActivity: message 1 is the 10 s timeout, message 2 the result
 * (obj, JSON). Both show the form.
 */
public class CrmRecognizeHandler extends Handler {
	private EditCrmPersonActivity activity;

	public CrmRecognizeHandler(EditCrmPersonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.processText.setText("识别超时！");
			break;
		case 2:
			removeMessages(1);
			activity.handleRecognitionResult((String) msg.obj);
			break;
		default:
			return;
		}
		activity.processLayout.setVisibility(View.GONE);
		activity.normalLayout.setVisibility(View.VISIBLE);
	}
}
