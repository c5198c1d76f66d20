/*
 * Runs the server staff search when the button is tapped. The keyboard closes first, blank text is
 * ignored, and the query runs on ThreadPool so it stays off the UI thread.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;

/**
 * The search button: hides the keyboard and asks the server for staff matching the text; the
 * answer comes back through AddressbookEMultiLevel.onStaffListResponse.
 */
public class AddressbookSearchClickListener implements View.OnClickListener {
	private AddressbookVPMain activity;

	public AddressbookSearchClickListener(AddressbookVPMain activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.searchEdit.getWindowToken(), 0);
		// Trimmed, so text of only spaces counts as empty and nothing is sent.
		final String keyword = activity.searchEdit.getText().toString().trim();
		if (keyword.length() == 0)
			return;
		// keyword is final so the Runnable can capture it. The user and org ids are read when the
		// task runs, not at the tap.
		ThreadPool.runMethod(new Runnable() {
			@Override
			public void run() {
				MyApp.myApp.enterprise.queryStaff.query(DataManager.getInstance().mySelf().UMId(),
						MyApp.myApp.getOrgid(), keyword);
			}
		});
	}
}
