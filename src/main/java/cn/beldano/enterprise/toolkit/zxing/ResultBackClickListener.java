/*
 * Click listener that finishes the Activity it was given, which closes that screen.
 */
package cn.beldano.enterprise.toolkit.zxing;

import android.app.Activity;
import android.view.View;

/**
 * The result screen's back button: closes it.
 */
public class ResultBackClickListener implements View.OnClickListener {
	private Activity activity;

	public ResultBackClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
