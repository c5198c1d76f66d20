package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

import cn.beldano.enterprise.adapter.CrmEnclosureAdapter;

/**
 * Main-thread handler of AddCrmRecordActivity. Message 4: the enclosure list changed, so the
 * adapter is rebuilt over the current list (the list reference may have been replaced).
 */
public class CrmRecordHandler extends Handler {
	private AddCrmRecordActivity activity;

	public CrmRecordHandler(AddCrmRecordActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 4:
			activity.crmAdapter = new CrmEnclosureAdapter(activity, activity.enclosures, false);
			activity.lvEnclosure.setAdapter(activity.crmAdapter);
			break;
		default:
			break;
		}
	}
}
