/*
 * Shows the guide pages inside a MyScrollLayout and marks the visible page by disabling its dot in
 * the pointLLayout row. The layout reports page changes through OnViewChange, and the login button
 * only closes the screen.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import cn.beldano.umlxe.R;

/**
 * The welcome pages opened from About: the launcher's guide pages, left with the login button.
 */
public class GuidePageActivity extends Activity implements OnViewChangeListener {

	private LinearLayout pointLLayout;
	private int currentItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page);
		pointLLayout = (LinearLayout) findViewById(R.id.llayout);
		((MyScrollLayout) findViewById(R.id.ScrollLayout)).SetOnViewChangeListener(this);
		findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Page 0 is shown first, and currentItem starts at 0 to match.
		pointLLayout.getChildAt(0).setEnabled(false);
	}

	@Override
	public void OnViewChange(int view) {
		// Re-enables the old page's dot, then disables the new one; this expects a dot child for
		// every page index.
		pointLLayout.getChildAt(currentItem).setEnabled(true);
		pointLLayout.getChildAt(view).setEnabled(false);
		currentItem = view;
	}
}
