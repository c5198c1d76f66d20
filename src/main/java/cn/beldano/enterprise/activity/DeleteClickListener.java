/*
 * Empties EnterpriseAddressbook's search box by setting its text to an empty string; the
 * activity's searchBox must already be set.
 */
package cn.beldano.enterprise.activity;

import android.view.View;

/**
 * The clear button of EnterpriseAddressbook's search box.
 */
public class DeleteClickListener implements View.OnClickListener {
	private EnterpriseAddressbook activity;

	public DeleteClickListener(EnterpriseAddressbook activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.searchBox.setText("");
	}
}
