package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;

import java.util.List;

/**
 * Shows the departments and members LoadRunnable read (obj: {groups, staff}) in
 * EnterpriseAddressbook_Ver1's grouped list, rebuilds the member list, and closes the dialog.
 */
public class StaffUpdateHandler extends Handler {
	private EnterpriseAddressbook_Ver1 activity;

	public StaffUpdateHandler(EnterpriseAddressbook_Ver1 activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		GroupStaffAdapter adapter = activity.groupAdapter;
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
		activity.loadStaffList();
		activity.isLoaded = true;
		activity.dismissProgress();
	}
}
