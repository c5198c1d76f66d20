package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.beldano.um3.adapter.EnterpriseMemberAdapter;
import cn.beldano.um3.data.enterprise.StaffInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The address book's handler. Message 2 carries the staff found for the search text (from the
 * local index, or from the server through AddressbookEMultiLevel.onStaffListResponse) and shows
 * them in place of the pager.
 */
public class AddressbookHandler extends Handler {
	private AddressbookVPMain activity;

	public AddressbookHandler(AddressbookVPMain activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 2) {
			List<StaffInfoBean> found = (List<StaffInfoBean>) msg.obj;
			if (found == null)
				found = new ArrayList<StaffInfoBean>();
			activity.viewPager.setVisibility(View.GONE);
			activity.experAccountLayout.setVisibility(View.GONE);
			activity.listAdapter = new EnterpriseMemberAdapter(activity, found);
			activity.enterpriseSearchList.setAdapter(activity.listAdapter);
			activity.searchPanel1.setVisibility(found.isEmpty() ? View.GONE : View.VISIBLE);
			activity.searchPanel2.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
}
