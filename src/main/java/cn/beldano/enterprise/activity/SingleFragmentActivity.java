/*
 * Sets the shared single-container layout and fills it with the fragment the subclass returns from
 * createFragment, on first creation only.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import cn.beldano.umlxe.R;

/**
 * Hosts the one fragment that a subclass creates, filling the screen.
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager has already restored the earlier
		// fragment into the container, so a new one is made only while the container is empty;
		// without this check two fragments would stack.
		if (fm.findFragmentById(R.id.fragmentContainer) == null) {
			fm.beginTransaction().add(R.id.fragmentContainer, createFragment()).commit();
		}
	}
}
