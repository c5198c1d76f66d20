/*
 * Shows a static "我的电脑" guide screen with two text views from the enterprise_device_guide layout;
 * the title bar's left button is labelled with the "tagName" extra passed by the caller.
 */
package cn.beldano.version_enterprise.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

public class MyDeviceGuide extends BaseActivity {
	
	private TitleBar titleBar;
	private TextView topText;
	private TextView bottomText;
	private String tagName = "通讯录";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extra replaces the default label unconditionally, so if the caller leaves it out the
		// field becomes null.
		tagName = this.getIntent().getStringExtra("tagName");
		
		initView();
	}
	
	private void initView() {
		setContentLayout(R.layout.enterprise_device_guide);
		
		if(titleBar == null) {
			titleBar = new TitleBar(this);
		}
		
		titleBar.setTitle("我的电脑");
		titleBar.leftButton.setText(tagName);
		titleBar.setRightButtonVisible(false);
		
		topText = (TextView) findViewById(R.id.device_guide_top);
		bottomText = (TextView) findViewById(R.id.device_guide_bottom);
		
		// Only the top text is styled through ToastUtils.applyStyle; the bottom text is looked up
		// but left as the layout defines it.
		ToastUtils.applyStyle(topText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
