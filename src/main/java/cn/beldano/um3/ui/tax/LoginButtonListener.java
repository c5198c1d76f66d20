/*
 * Passes a click on the login button straight to Tax_Login.doLogin, holding only the activity
 * reference.
 */
package cn.beldano.um3.ui.tax;

import android.view.View;

/** Sends Tax_Login's login. */
public class LoginButtonListener implements View.OnClickListener {
	private Tax_Login activity;

	public LoginButtonListener(Tax_Login activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.doLogin();
	}
}
