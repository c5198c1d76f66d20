/*
 * Starts UserAgreementActivity on tap without finishing the activation screen, so pressing back
 * returns the user to the activation form.
 */
package cn.beldano.umlx.ui;

import android.content.Intent;
import android.view.View;

import cn.beldano.um3.ui.UserAgreementActivity;

/**
 * Opens the user agreement.
 */
class AgreementClickListener implements View.OnClickListener {
	private LXActivateActivity activity;

	AgreementClickListener(LXActivateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, UserAgreementActivity.class));
	}
}
