package cn.beldano.enterprise.activity;

import android.view.View;

import cn.beldano.um3.data.MyApp;

/**
 * The address book title's right button: opens the department page's menu under it.
 */
public class AddressbookRightButtonListener implements View.OnClickListener {
	private AddressbookVPMain activity;

	public AddressbookRightButtonListener(AddressbookVPMain activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AddressbookEMultiLevel page = AddressbookEMultiLevel.instance;
		if (page != null) {
			page.showPopupMenu(MyApp.myApp.isEnterpriseAdmin);
			page.popupMenu.showAsDropDown(v);
		}
	}
}
