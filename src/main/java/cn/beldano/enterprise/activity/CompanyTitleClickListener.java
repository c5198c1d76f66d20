package cn.beldano.enterprise.activity;

import android.view.View;

/**
 * The company title goes back to the root of the address book.
 */
public class CompanyTitleClickListener implements View.OnClickListener {
	private AddressbookEMultiLevel activity;

	public CompanyTitleClickListener(AddressbookEMultiLevel activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showGroup(null, true);
	}
}
