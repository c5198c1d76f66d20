package cn.beldano.umlx.data.backstage;

import android.content.Intent;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the other screens that this client edited a department or a member itself (the
 * address-book screens call it after the server confirms a delete). It broadcasts on the
 * DataBus the same event a pushed edit gives: ReceiveEditDepartment with the group under
 * "editGroup", or ReceiveEditStaff with "editType", "orgid" and "userid" (the staff number).
 * Edited members are also kept as pending local edits until a list takes them over
 * (getPendingStaff).
 */
public class ChangeNotifier {

	private static List<StaffInfoBean> pendingStaff = new ArrayList<StaffInfoBean>();

	/**
	 * The live list: a caller that takes an entry over removes it.
	 */
	public static List<StaffInfoBean> getPendingStaff() {
		return pendingStaff;
	}

	public static void notifyChange(Object bean, int editType) {
		Intent boast = new Intent(DataBus.getFilterString());
		if (bean instanceof GroupInfoBean) {
			GroupInfoBean group = (GroupInfoBean) bean;
			group.setEditType(editType);
			boast.putExtra("dtype", DataBus.Type.ReceiveEditDepartment);
			boast.putExtra(ReceiveEditDepartmentListener.EditedGroup, group);
		} else if (bean instanceof StaffInfoBean) {
			StaffInfoBean staff = (StaffInfoBean) bean;
			pendingStaff.add(staff);
			boast.putExtra("dtype", DataBus.Type.ReceiveEditStaff);
			boast.putExtra("editType", editType);
			boast.putExtra("orgid", staff.getEnterpriseId());
			boast.putExtra("userid", staff.getStaffNo());
			boast.putExtra("isMyself", false);
		} else {
			return;
		}
		MyApp.myApp.sendBroadcast(boast, DataBus.getFilterString());
	}
}
