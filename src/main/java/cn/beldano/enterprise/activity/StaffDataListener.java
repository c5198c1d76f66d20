/*
 * Hands a staff-data broadcast to the address book screen that built the listener. Each
 * constructor sets exactly one of the three fields, and onDataReceiver checks them in field order.
 * Only orgid and editType come from the intent; the other arguments are passed as zeros and null.
 * The two EnterpriseAddressbook screens also reload their organisation afterwards.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;

import cn.beldano.umlx.data.backstage.DataListener;

/**
 * Staff data arrived on the DataBus: the address book (AddressbookEMultiLevel, EnterpriseAddressbook
 * or EnterpriseAddressbook_Ver1) takes it over and refreshes.
 */
public class StaffDataListener implements DataListener {
	/**
	 * At most one of these three fields is non-null, depending on the constructor used.
	 */
	private AddressbookEMultiLevel multiLevel;
	private EnterpriseAddressbook addressbook;
	private EnterpriseAddressbook_Ver1 addressbookVer1;

	public StaffDataListener(AddressbookEMultiLevel activity) {
		this.multiLevel = activity;
	}

	public StaffDataListener(EnterpriseAddressbook activity) {
		this.addressbook = activity;
	}

	public StaffDataListener(EnterpriseAddressbook_Ver1 activity) {
		this.addressbookVer1 = activity;
	}

	@Override
	public void onDataReceiver(Intent intent) {
		// A missing orgid extra reads as 0 and a missing editType as -1.
		int orgid = intent.getIntExtra("orgid", 0);
		int editType = intent.getIntExtra("editType", -1);
		if (multiLevel != null) {
			multiLevel.onStaffResponseExecute(0, orgid, 0, null, 0, editType);
		} else if (addressbook != null) {
			addressbook.onStaffResponse(0, 0, orgid, null, 0, editType);
			addressbook.refreshEnterprise();
		} else {
			// Reached only with the Ver1 constructor, since the other two fields then stay null.
			addressbookVer1.onStaffResponse(0, 0, orgid, null, 0, editType);
			addressbookVer1.refreshEnterprise();
		}
	}
}
