/*
 * Passes a department intent to whichever of three address book screens this listener was built
 * with. Each constructor sets exactly one activity field, and that field decides the branch.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;

import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.umlx.data.backstage.DataListener;
import cn.beldano.umlx.data.backstage.ReceiveEditDepartmentListener;

/**
 * Department data arrived on the DataBus (an edited department comes under "editGroup"): the
 * address book (AddressbookEMultiLevel, EnterpriseAddressbook or EnterpriseAddressbook_Ver1) takes
 * it over and refreshes.
 */
public class GroupDataListener implements DataListener {
	private AddressbookEMultiLevel multiLevel;
	private EnterpriseAddressbook addressbook;
	private EnterpriseAddressbook_Ver1 addressbookVer1;

	public GroupDataListener(AddressbookEMultiLevel activity) {
		this.multiLevel = activity;
	}

	public GroupDataListener(EnterpriseAddressbook activity) {
		this.addressbook = activity;
	}

	public GroupDataListener(EnterpriseAddressbook_Ver1 activity) {
		this.addressbookVer1 = activity;
	}

	@Override
	public void onDataReceiver(Intent intent) {
		GroupInfoBean group = (GroupInfoBean) intent.getSerializableExtra(ReceiveEditDepartmentListener.EditedGroup);
		// A missing orgid extra reads as 0.
		int orgid = intent.getIntExtra("orgid", 0);
		// Checked in this order: an instance built for EnterpriseAddressbook_Ver1 has both earlier
		// fields null, so the last branch runs.
		if (multiLevel != null) {
			multiLevel.onGroupResponseExecute(0, group, orgid, 0);
		} else if (addressbook != null) {
			addressbook.onGroupResponse(0, group, orgid, 0);
			addressbook.refreshEnterprise();
		} else {
			// This screen gets the group's edit type in place of orgid, or -1 when the intent
			// carries no group.
			addressbookVer1.onGroupResponse(0, group, group == null ? -1 : group.getEditType(), 0);
			addressbookVer1.refreshEnterprise();
		}
	}
}
