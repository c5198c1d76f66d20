package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;

import java.util.List;

/**
 * Shows the departments and members RefreshRunnable read (obj: {groups, staff}) in the grouped
 * list and the flat list, and closes the progress dialog.
 */
public class DataHandler extends Handler {
	private EnterpriseAddressbook activity;

	public DataHandler(EnterpriseAddressbook activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		GroupStaffAdapter adapter = activity.adapter;
		if (msg.what != 0 || adapter == null)
			return;
		Object[] data = (Object[]) msg.obj;
		adapter.groups.clear();
		adapter.groups.addAll((List<GroupInfoBean>) data[0]);
		adapter.staffsByGroup.clear();
		for (StaffInfoBean staff : (List<StaffInfoBean>) data[1]) {
			adapter.addStaff(staff);
		}
		adapter.notifyDataSetChanged();
		activity.reloadStaffFromCache();
		activity.loaded = true;
		activity.dataReady = true;
		activity.dismissProgressDialog();
	}
}
