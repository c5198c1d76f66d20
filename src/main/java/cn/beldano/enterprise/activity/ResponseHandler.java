package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.UIToolKit;

/**
 * EnterpriseAddressbook_Ver1's list changes: 0 shows the text in obj; 1 and 2 add or replace the
 * member or department in obj; 12 and 14 remove them; 16 stores the member in obj; 3 reloads the
 * address book; 15 refreshes the grouped list; 11 asks the server again for an edit not yet
 * received.
 */
public class ResponseHandler extends Handler {
	private EnterpriseAddressbook_Ver1 activity;

	public ResponseHandler(EnterpriseAddressbook_Ver1 activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		GroupStaffAdapter adapter = activity.groupAdapter;
		switch (msg.what) {
		case 0:
			UIToolKit.showToastShort(activity, String.valueOf(msg.obj));
			return;
		case 3:
			activity.refreshEnterprise();
			return;
		case 11:
			if (activity.awaitingStaffResponse) {
				MyApp.myApp.enterprise.getOrgUpdate.update(3, "", DataManager.getInstance().mySelf().key(), "");
			}
			return;
		case 15:
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		if (msg.obj == null || adapter == null)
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
		case 16:
			StaffInforBeanDao.save((StaffInfoBean) msg.obj);
			return;
		default:
			return;
		}
		adapter.notifyDataSetChanged();
	}
}
