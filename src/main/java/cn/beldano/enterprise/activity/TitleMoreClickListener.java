package cn.beldano.enterprise.activity;

import android.view.View;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.MobileToolKit;

/**
 * The title's "more" button: the admin or the member menu, under the button.
 */
public class TitleMoreClickListener implements View.OnClickListener {
	private AddressbookEMultiLevel activity;

	public TitleMoreClickListener(AddressbookEMultiLevel activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showPopupMenu(MyApp.myApp.isEnterpriseAdmin || MobileToolKit.isAdmain());
		activity.popupMenu.showAsDropDown(v);
	}
}
