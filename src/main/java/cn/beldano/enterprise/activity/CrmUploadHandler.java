package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.toolKits.UIToolKit;

/**
 * EditCrmPersonActivity's save and avatar messages: 0 saved (uploads a changed avatar, else
 * closes), 1 the text in obj, 3 save timeout, 5 avatar upload timeout, 8 save failed.
 */
public class CrmUploadHandler extends Handler {
	private EditCrmPersonActivity activity;

	public CrmUploadHandler(EditCrmPersonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			removeMessages(3);
			activity.dismissUploadDialog();
			// A customer without umid has no avatar to upload.
			if (activity.avatarChanged && activity.person != null && activity.person.getUmid() > 0) {
				activity.uploadAvatar(activity.avatarBitmap, activity.person.getUmid());
			} else {
				activity.finishWithResult();
			}
			break;
		case 1:
			removeMessages(3);
			UIToolKit.showToastShort(activity, String.valueOf(msg.obj));
			break;
		case 3:
			activity.dismissUploadDialog();
			activity.showTimeoutRetry();
			break;
		case 5:
			activity.dismissUploadDialog();
			UIToolKit.showToastShort(activity, "上传头像超时");
			break;
		case 8:
			removeMessages(3);
			activity.dismissUploadDialog();
			if (EditCrmPersonActivity.currentInstance != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("提示");
				builder.setMessage((activity.addMode ? "添加" : "编辑") + "客户失败，是否重试？");
				builder.setNegativeButton("取消", null);
				builder.setNeutralButton("重试", new CrmRetryClickListener(activity));
				builder.show();
			}
			break;
		}
	}
}
