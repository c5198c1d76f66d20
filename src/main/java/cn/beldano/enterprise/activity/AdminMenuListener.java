/*
 * Maps a row of the admin popup to the screen it opens. The department on screen goes into the
 * extras each screen reads, and the popup is dismissed first.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.beldano.um3.ui.enterprise.Enterprise_AddFromContact;

/**
 * The admin menu of the address book: add department, add member, add from contacts, scan a
 * card. The member is added to the department on screen.
 */
public class AdminMenuListener implements AdapterView.OnItemClickListener {
	private AddressbookEMultiLevel activity;

	public AdminMenuListener(AddressbookEMultiLevel activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.popupMenu.dismiss();
		// At the root there is no department on screen, so an empty group number is passed.
		String groupNo = activity.currentGroup == null ? "" : activity.currentGroup.getNo();
		Intent i = new Intent();
		switch (position) {
		case 0:
			// Add department passes no group, only the EnterpriseGroupSelect_isAddGroup flag.
			i.setClass(activity, EnterpriseGroupSelect.class);
			i.putExtra("EnterpriseGroupSelect_isAddGroup", true);
			break;
		case 1:
			i.setClass(activity, AddStaffFromInput.class);
			i.putExtra("groupid", groupNo);
			break;
		case 2:
			i.setClass(activity, Enterprise_AddFromContact.class);
			i.putExtra("newaddstaffactivity", 1);
			i.putExtra("gNo", groupNo);
			break;
		case 3:
			i.setClass(activity, PersonCardCameraActivity.class);
			i.putExtra("fromactivityto", 2);
			// The card camera gets the whole group bean, which is null at the root.
			i.putExtra("groupInfoBean", activity.currentGroup);
			break;
		default:
			// Any other row starts nothing.
			return;
		}
		activity.startActivity(i);
	}
}
