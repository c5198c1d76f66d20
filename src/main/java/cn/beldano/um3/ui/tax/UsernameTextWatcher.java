/*
 * Runs a lookup after every edit of the user name field; only afterTextChanged does any work.
 */
package cn.beldano.um3.ui.tax;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.List;

import cn.beldano.um3.data.tax.Tax_LoginBean;

/** When the typed name has a remembered password for the chosen type, fills it in. */
public class UsernameTextWatcher implements TextWatcher {
	private Tax_Login activity;

	public UsernameTextWatcher(Tax_Login activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The lookup uses the login type chosen at that moment, and only the first bean returned
		// is checked. An empty or null result leaves the password field as it is.
		List<Tax_LoginBean> beans = activity.findBeans(s.toString(), activity.loginStyle);
		if (beans != null && beans.size() > 0 && beans.get(0).getRememberType() == 1) {
			activity.fillPassword(beans.get(0).getPassword());
		}
	}
}
