package cn.beldano.enterprise.activity;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;

import java.util.List;

/**
 * Reads the company's departments and members (not deleted) from the local database off the UI
 * thread and hands them to EnterpriseAddressbook's dataHandler.
 */
public class RefreshRunnable implements Runnable {
	private EnterpriseAddressbook activity;

	public RefreshRunnable(EnterpriseAddressbook activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (MyApp.myApp.company == null)
			return;
		activity.isRefreshing = true;
		int orgId = MyApp.myApp.company.getOrgId();
		List<GroupInfoBean> groups = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId=" + orgId);
		List<StaffInfoBean> staffs = MyApp.db.findAllByWhere(StaffInfoBean.class,
				"enterpriseId=" + orgId + " and deleteTag==0");
		activity.dataHandler.obtainMessage(0, new Object[] { groups, staffs }).sendToTarget();
		activity.isRefreshing = false;
	}
}
