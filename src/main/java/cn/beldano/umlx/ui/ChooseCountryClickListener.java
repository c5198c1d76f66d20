package cn.beldano.umlx.ui;

import android.app.AlertDialog;
import android.view.View;

/**
 * Shows the countries this screen activates for (its default country) to pick from.
 */
class ChooseCountryClickListener implements View.OnClickListener {
	private LXActivateActivity activity;

	ChooseCountryClickListener(LXActivateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(activity)
				.setItems(new String[] { LXActivateActivity.defaultCountry.getName() + " +"
						+ LXActivateActivity.defaultCountry.getCode() }, null)
				.show();
	}
}
