package cn.beldano.enterprise.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * The search box of the organisation address book (EnterpriseAddressbook and its older
 * EnterpriseAddressbook_Ver1): shows the clear button while there is text and schedules a search
 * of the member list.
 */
public class SearchTextWatcher implements TextWatcher {
	private EnterpriseAddressbook addressbook;
	private EnterpriseAddressbook_Ver1 addressbookVer1;

	public SearchTextWatcher(EnterpriseAddressbook activity) {
		this.addressbook = activity;
	}

	public SearchTextWatcher(EnterpriseAddressbook_Ver1 activity) {
		this.addressbookVer1 = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		int visibility = s.length() > 0 ? View.VISIBLE : View.GONE;
		if (addressbook != null) {
			addressbook.del.setVisibility(visibility);
			addressbook.postReload();
		} else {
			addressbookVer1.deleteButton.setVisibility(visibility);
			addressbookVer1.scheduleSearch();
		}
	}
}
