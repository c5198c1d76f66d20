/*
 * Finishes the hosting activity on any row tap, ignoring the position and id, so every row acts
 * the same.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on ExecutorView's row closes the viewer.
 */
public class ExecutorItemClickListener implements AdapterView.OnItemClickListener {
	private Activity activity;

	public ExecutorItemClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.finish();
	}
}
