package cn.beldano.enterprise.activity;

import android.os.Handler;
import android.os.Message;

import cn.beldano.enterprise.toolkit.ThreadPool;

/**
 * EnterpriseAddressbook: message 0 searches the member list for the text in the search box.
 * EnterpriseAddressbook_Ver1: message 1 shows the progress dialog and loads the address book from
 * the local database, MSG_DISMISS_PROGRESS closes the dialog when the load times out.
 */
public class ReloadHandler extends Handler {
	private EnterpriseAddressbook addressbook;
	private EnterpriseAddressbook_Ver1 addressbookVer1;

	public ReloadHandler(EnterpriseAddressbook activity) {
		this.addressbook = activity;
	}

	public ReloadHandler(EnterpriseAddressbook_Ver1 activity) {
		this.addressbookVer1 = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (addressbook != null) {
			if (msg.what == 0 && addressbook.listAdapter != null) {
				addressbook.listAdapter.addressbookQuery(addressbook.searchBox.getText().toString().trim(), false);
			}
		} else if (msg.what == 1) {
			addressbookVer1.createProgressDialog();
			addressbookVer1.showProgress();
			ThreadPool.runMethod(addressbookVer1.loadRunnable);
		} else if (msg.what == EnterpriseAddressbook_Ver1.MSG_DISMISS_PROGRESS) {
			addressbookVer1.dismissProgress();
		}
	}
}
