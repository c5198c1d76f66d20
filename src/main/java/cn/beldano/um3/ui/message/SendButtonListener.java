package cn.beldano.um3.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.beldano.um3.data.MyApp;

/**
 * Returns the map centre and the last address text, under the keys LocationFromGaodeMap uses.
 */
public class SendButtonListener implements View.OnClickListener {
	private WebMapActivity activity;

	public SendButtonListener(WebMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent in = new Intent();
		in.putExtra("myLatitude", activity.latitude);
		in.putExtra("myLongitude", activity.longitude);
		in.putExtra("locationInfor", MyApp.myApp.getAddressInfor());
		activity.setResult(Activity.RESULT_OK, in);
		activity.finish();
	}
}
