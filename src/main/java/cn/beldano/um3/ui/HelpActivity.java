/*
 * Shows the help page without a title bar. The back button and the back key both close it, and
 * pause and resume are reported to the analytics agent.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;

import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;

//帮助界面
public class HelpActivity extends Activity {

	private MyApp app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp) getApplication();		
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
		setContentView(R.layout.help);
		ImageButton backButton = (ImageButton)findViewById(R.id.backButton_help);
		//返回监听器
		backButton.setOnClickListener(new HelpBackClickListener(this));
		// super.onCreate runs after the layout and listener are set.
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause, paired with the resume report in onResume.
		com.mobclick.android.MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		// Records this screen as current before resuming.
		MyApp.currentActivity = this;
		super.onResume();
		com.mobclick.android.MobclickAgent.onResume(this);

	}

	/** The back button: leaves the help page. */
	static class HelpBackClickListener implements android.view.View.OnClickListener {
		private final Activity act;

		HelpBackClickListener(Activity act) {
			this.act = act;
		}

		@Override
		public void onClick(android.view.View v) {
			// finish() closes the page and returns to the screen below it in the task.
			act.finish();
		}
	}
}
