package cn.beldano.umlx.ui.login;

import android.content.Intent;
import android.view.View;

import cn.beldano.enterprise.activity.LoginEnterprise;

/**
 * Hands the login to the enterprise login screen, which signs in and opens the main screen.
 */
class LoginClickListener implements View.OnClickListener {
	LXActivityLogin activity;

	LoginClickListener(LXActivityLogin activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, LoginEnterprise.class));
		activity.finish();
	}
}
