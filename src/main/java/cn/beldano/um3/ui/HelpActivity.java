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
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(app.statsMode == 0){
			com.mobclick.android.MobclickAgent.onPause(this);
		}
	}
	@Override
	protected void onResume() {
		// Records this screen as current before resuming. Analytics run only when statsMode is 0,
		// paired with onPause.
		app.currentActivity = this;
		super.onResume();
		if(app.statsMode == 0){
			com.mobclick.android.MobclickAgent.onResume(this);
		}

	}
}
