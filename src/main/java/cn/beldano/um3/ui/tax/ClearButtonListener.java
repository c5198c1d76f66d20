/*
 * Passes a click on the clear button to Tax_Login.clearInputs; the listener keeps no state of its
 * own.
 */
package cn.beldano.um3.ui.tax;

import android.view.View;

/** Empties Tax_Login's user name and password. */
public class ClearButtonListener implements View.OnClickListener {
	private Tax_Login activity;

	public ClearButtonListener(Tax_Login activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.clearInputs();
	}
}
