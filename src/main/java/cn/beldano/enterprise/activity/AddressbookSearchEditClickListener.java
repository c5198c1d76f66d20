package cn.beldano.enterprise.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The search box is kept unfocusable (onResume) so the keyboard does not open by itself; a tap
 * makes it focusable and opens the keyboard.
 */
public class AddressbookSearchEditClickListener implements View.OnClickListener {
	private AddressbookVPMain activity;

	public AddressbookSearchEditClickListener(AddressbookVPMain activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.searchEdit.setFocusable(true);
		activity.searchEdit.setFocusableInTouchMode(true);
		activity.searchEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(activity.searchEdit, 0);
	}
}
