package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.view.View;

/**
 * Goes back to the card camera for another photo; this form closes.
 */
public class CrmRephotoClickListener implements View.OnClickListener {
	private EditCrmPersonActivity activity;

	public CrmRephotoClickListener(EditCrmPersonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity, PersonCardCameraActivity.class);
		i.putExtra("mode", activity.addMode);
		i.putExtra("fromactivityto", 1);
		i.putExtra("gNo", activity.groupNo);
		activity.finish();
		activity.startActivity(i);
	}
}
