package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.UIToolKit;

/**
 * EnterpriseAddressbook's list changes: 0 shows the text in obj; 1 and 2 add or replace the member
 * or department in obj; 12 and 14 remove them; staffDeleteWhat removes a deleted member from the
 * flat list; 3 reloads the address book; 11 asks the server again for an edit not yet received.
 */
public class MessageHandler extends Handler {
	private EnterpriseAddressbook activity;

	public MessageHandler(EnterpriseAddressbook activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		GroupStaffAdapter adapter = activity.adapter;
		switch (msg.what) {
		case 0:
			UIToolKit.showToastShort(activity, String.valueOf(msg.obj));
			return;
		case 3:
			activity.refreshEnterprise();
			return;
		case 11:
			if (activity.pendingStaffRetry) {
				MyApp.myApp.enterprise.getOrgUpdate.update(3, "", DataManager.getInstance().mySelf().key(), "");
			}
			return;
		}
		if (msg.obj == null)
			return;
		if (msg.what == activity.staffDeleteWhat) {
			activity.listAdapter.data.remove(msg.obj);
			activity.listAdapter.notifyDataSetChanged();
			return;
		}
		if (adapter == null)
			return;
		switch (msg.what) {
		case 1:
			adapter.addStaff((StaffInfoBean) msg.obj);
			break;
		case 2:
			adapter.addGroup((GroupInfoBean) msg.obj);
			break;
		case 12:
			adapter.removeStaff((StaffInfoBean) msg.obj);
			break;
		case 14:
			adapter.removeGroup((GroupInfoBean) msg.obj);
			break;
		default:
			return;
		}
		adapter.notifyDataSetChanged();
	}
}
