/*
 * Shows a one-button notice whose message comes from the fragment arguments, and finishes the
 * hosting activity whenever the dialog goes away.
 */
package cn.beldano.enterprise.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The trial-account notice of ExperAccountActivity: shows the given title; closing it closes the
 * screen.
 */
public class ExperAccountDialogFragment extends DialogFragment {

	/**
	 * The title goes in the arguments bundle rather than a field, so it is still there when the
	 * system recreates the fragment.
	 */
	public static ExperAccountDialogFragment newInstance(String title) {
		ExperAccountDialogFragment f = new ExperAccountDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("title"))
				.setPositiveButton("确定", null).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every dismissal ends here, the button with its null listener included; after detach
		// getActivity() is null, so the check skips finish.
		if (getActivity() != null) {
			getActivity().finish();
		}
	}
}
