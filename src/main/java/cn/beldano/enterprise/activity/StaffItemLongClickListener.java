/*
 * On a long press of a member, and only for a user who is an admin by either flag, it shows a
 * confirm dialog. Confirming records the member on the activity and passes it to the enterprise
 * edit service's DeleteStaff. The method returns true only when it showed the dialog.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.MobileToolKit;

/**
 * An admin's long press on a member of EnterpriseAddressbook_Ver1's list offers to remove the
 * member from the organisation; the answer comes back in onModifyStaffResponse.
 */
public class StaffItemLongClickListener implements AdapterView.OnItemLongClickListener {
	private EnterpriseAddressbook_Ver1 activity;

	public StaffItemLongClickListener(EnterpriseAddressbook_Ver1 activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Rows that are not members, and users who are not admins, get false, which leaves the
		// long press unconsumed.
		if (!(item instanceof StaffInfoBean) || !(MyApp.myApp.isEnterpriseAdmin || MobileToolKit.isAdmain()))
			return false;
		final StaffInfoBean staff = (StaffInfoBean) item;
		new AlertDialog.Builder(activity).setTitle("提示").setMessage("确定删除“" + staff.getName() + "”吗？")
				.setNegativeButton("取消", null)
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored on the activity before DeleteStaff is called, so it is in place
						// before the request starts.
						activity.deletingStaff = staff;
						MyApp.myApp.enterprise.editStaff.DeleteStaff(staff);
					}
				}).show();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
}
