package cn.beldano.enterprise.activity;

import android.content.DialogInterface;

/**
 * "Retry" after a failed or timed-out save presses the save button again.
 */
public class CrmRetryClickListener implements DialogInterface.OnClickListener {
	private EditCrmPersonActivity activity;

	public CrmRetryClickListener(EditCrmPersonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.titleBar.right.performClick();
	}
}
