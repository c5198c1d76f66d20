/*
 * Saves the checkbox state under KEY as "1" or "0" through MyApp. isRemembered reads it back, so
 * any other value, including an unset one, counts as not remembered.
 */
package cn.beldano.umlx.ui.login;

import android.widget.CompoundButton;

import cn.beldano.um3.data.MyApp;

/**
 * Stores whether LXActivityLogin remembers the account.
 */
class RememberCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	static final String KEY = "LXActivityLoginRemember";
	LXActivityLogin activity;

	RememberCheckedChangeListener(LXActivityLogin activity) {
		this.activity = activity;
	}

	static boolean isRemembered() {
		return "1".equals(MyApp.myApp.getString(KEY));
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		MyApp.myApp.setString(KEY, isChecked ? "1" : "0");
	}
}
