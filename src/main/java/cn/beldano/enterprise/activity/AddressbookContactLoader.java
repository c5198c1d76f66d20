package cn.beldano.enterprise.activity;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;

import java.util.List;

/**
 * Builds the address book's staff search index off the UI thread from the current org's staff.
 */
public class AddressbookContactLoader implements Runnable {
	private AddressbookVPMain activity;

	public AddressbookContactLoader(AddressbookVPMain activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		List<StaffInfoBean> staffs = StaffInforBeanDao.queryAllByOrgid(MyApp.myApp.getOrgid());
		activity.staffList = staffs;
		activity.buildStaffIndex(staffs);
	}
}
