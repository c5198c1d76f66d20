/*
 * Opens RegisterEnterprise on top of the login screen; unlike the login button, it does not finish
 * the login screen, so pressing back returns to it.
 */
package cn.beldano.umlx.ui.login;

import android.content.Intent;
import android.view.View;

import cn.beldano.enterprise.activity.RegisterEnterprise;

/**
 * Opens the registration screen.
 */
class RegisterClickListener implements View.OnClickListener {
	LXActivityLogin activity;

	RegisterClickListener(LXActivityLogin activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, RegisterEnterprise.class));
	}
}
