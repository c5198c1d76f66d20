package cn.beldano.umlx.ui;

import android.content.DialogInterface;

/**
 * "Cancel" of LXActivateActivity's exit dialog: stays on the screen.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
	CancelClickListener(LXActivateActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
