package cn.beldano.enterprise.activity;

import android.content.Intent;

import cn.beldano.umlx.data.backstage.DataListener;

/**
 * A member was edited (ReceiveEditStaff: "editType", "orgid", "userid"): the address book
 * refreshes.
 */
public class EditStaffDataListener implements DataListener {
	private AddressbookEMultiLevel multiLevel;

	public EditStaffDataListener(AddressbookEMultiLevel activity) {
		this.multiLevel = activity;
	}

	@Override
	public void onDataReceiver(Intent intent) {
		int orgid = intent.getIntExtra("orgid", 0);
		int editType = intent.getIntExtra("editType", -1);
		multiLevel.onStaffResponseExecute(0, orgid, 0, null, 0, editType);
	}
}
