package cn.beldano.enterprise.activity;

import android.content.Intent;

import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.umlx.data.backstage.DataListener;
import cn.beldano.umlx.data.backstage.ReceiveEditDepartmentListener;

/**
 * Department data arrived on the DataBus: the address book refreshes.
 */
public class GroupDataListener implements DataListener {
	private AddressbookEMultiLevel multiLevel;

	public GroupDataListener(AddressbookEMultiLevel activity) {
		this.multiLevel = activity;
	}

	@Override
	public void onDataReceiver(Intent intent) {
		GroupInfoBean group = (GroupInfoBean) intent.getSerializableExtra(ReceiveEditDepartmentListener.EditedGroup);
		multiLevel.onGroupResponseExecute(0, group, intent.getIntExtra("orgid", 0), 0);
	}
}
