package cn.beldano.enterprise.activity;

import android.view.View;

/**
 * While a card is being recognised, the title button stops waiting and shows the form.
 */
public class CrmScanClickListener implements View.OnClickListener {
	private EditCrmPersonActivity activity;

	public CrmScanClickListener(EditCrmPersonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.recognizeHandler.removeMessages(1);
		activity.processLayout.setVisibility(View.GONE);
		activity.normalLayout.setVisibility(View.VISIBLE);
	}
}
