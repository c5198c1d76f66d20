package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.view.View;

/**
 * Runs the recognition again on the same photo, in a new form that replaces this one.
 */
public class CrmRescanClickListener implements View.OnClickListener {
	private EditCrmPersonActivity activity;

	public CrmRescanClickListener(EditCrmPersonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity, EditCrmPersonActivity.class);
		i.putExtra("mode", activity.addMode);
		i.putExtra("gNo", activity.groupNo);
		i.putExtra("FromActivity", 10);
		i.putExtra("CrimeCameraFragment.filename", activity.photoFileName);
		activity.finish();
		activity.startActivity(i);
	}
}
