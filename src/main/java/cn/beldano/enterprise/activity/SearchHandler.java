package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Message 0 searches EnterpriseAddressbook_Ver1's member list for the text in the search box.
 */
public class SearchHandler extends Handler {
	private EnterpriseAddressbook_Ver1 activity;

	public SearchHandler(EnterpriseAddressbook_Ver1 activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0 && activity.staffAdapter != null) {
			activity.staffAdapter.addressbookQuery(activity.searchBox.getText().toString().trim(), false);
		}
	}
}
