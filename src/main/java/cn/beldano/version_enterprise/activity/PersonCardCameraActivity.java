/*
 * Hosts PersonCardCameraFragment full screen with no title, and makes the back key open
 * MainActivity instead of leaving this screen.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.beldano.um3.ui.MainActivity;
import cn.beldano.version_enterprise.view.PersonCardCameraFragment;

public class PersonCardCameraActivity extends FragmentHostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Both window settings come before super.onCreate, since a window feature must be
		// requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		super.onCreate(savedInstanceState);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent mainActivityIntent = new Intent();

			mainActivityIntent.setClass(getApplicationContext(),
					MainActivity.class);
			mainActivityIntent.putExtra("currentActivity", 1);
					
			startActivity(mainActivityIntent);
			// Returning true consumes the back key, so the default handling that would finish this
			// activity does not run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Fragment createFragment() {
		return new PersonCardCameraFragment();
	}

}
