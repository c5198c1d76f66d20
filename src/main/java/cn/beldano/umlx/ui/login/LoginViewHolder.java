/*
 * Looks up the login screen's check box and three buttons once, so the listeners can reach them
 * without searching the layout again.
 */
package cn.beldano.umlx.ui.login;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;

import cn.beldano.umlxe.R;

/**
 * The views of LXActivityLogin (layout lx_acitvity_login).
 */
class LoginViewHolder {
	CheckBox rememberCheckBox;
	Button loginButton, registerButton, moreButton;
	Context context;

	LoginViewHolder(Activity activity, Context context) {
		this.context = context;
		rememberCheckBox = (CheckBox) activity.findViewById(R.id.remember_check_lx_login);
		loginButton = (Button) activity.findViewById(R.id.login_button_lx_login);
		registerButton = (Button) activity.findViewById(R.id.register_button_lx_login);
		moreButton = (Button) activity.findViewById(R.id.more_button_lx_login);
		// Starts the box from the stored remember choice. The activity's content view must already
		// be set, or findViewById returns null and this call throws.
		rememberCheckBox.setChecked(RememberCheckedChangeListener.isRemembered());
	}
}
