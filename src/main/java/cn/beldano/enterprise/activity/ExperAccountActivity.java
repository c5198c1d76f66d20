/*
 * Shows an ExperAccountDialogFragment over a full-screen, untitled window. Its title comes from
 * the intent extra "title", so the intent must carry extras.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import cn.beldano.enterprise.view.ExperAccountDialogFragment;

public class ExperAccountActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ExperAccountDialogFragment f = ExperAccountDialogFragment
				.newInstance(getIntent().getExtras().getString(
						"title"));
		f.show(getSupportFragmentManager(), "dialog");
	}

}
