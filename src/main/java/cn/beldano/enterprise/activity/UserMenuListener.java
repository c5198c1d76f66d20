/*
 * Handles a tap in the member popup menu. The popup is closed first. Row 0 then opens the password
 * change and row 1 starts StaffCheckEnterpriseActivity1; any other row only closes the menu.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.beldano.um3.ui.enterprise.StaffCheckEnterpriseActivity1;

/**
 * The member menu of the address book: change password, look up organisations.
 */
public class UserMenuListener implements AdapterView.OnItemClickListener {
	private AddressbookEMultiLevel activity;

	public UserMenuListener(AddressbookEMultiLevel activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismissed before acting, so the menu does not stay over the next screen.
		activity.popupMenu.dismiss();
		if (position == 0) {
			activity.openModifyPassword();
		} else if (position == 1) {
			activity.startActivity(new Intent(activity, StaffCheckEnterpriseActivity1.class));
		}
	}
}
