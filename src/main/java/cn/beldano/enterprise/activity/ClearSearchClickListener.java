/*
 * Empties the search box of EnterpriseAddressbook_Ver1. Any text watcher on the box sees this as a
 * change to empty text.
 */
package cn.beldano.enterprise.activity;

import android.view.View;

/**
 * The clear button of EnterpriseAddressbook_Ver1's search box.
 */
public class ClearSearchClickListener implements View.OnClickListener {
	private EnterpriseAddressbook_Ver1 activity;

	public ClearSearchClickListener(EnterpriseAddressbook_Ver1 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.searchBox.setText("");
	}
}
