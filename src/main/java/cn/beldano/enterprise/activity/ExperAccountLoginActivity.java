/*
 * Hosts ExperAccountLoginFragment through SingleFragmentActivity, requesting no title before
 * super.onCreate, since window features must be requested before content is added.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import cn.beldano.enterprise.view.ExperAccountLoginFragment;

public class ExperAccountLoginActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment createFragment() {
		return new ExperAccountLoginFragment();
	}

}
