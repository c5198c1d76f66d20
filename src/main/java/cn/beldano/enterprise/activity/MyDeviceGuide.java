/*
 * Sets up a guide screen: it loads its layout, titles the bar, labels the left title button with
 * the caller's tag or the default, and makes links in the top text clickable.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class MyDeviceGuide extends BaseActivity {

	private TitlePanel tp;
	private TextView top,bottom;
	/**
	 * Default label for the left button, used when the launching intent carries no "tagName"
	 * extra.
	 */
	private String tagString="通讯录";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default label only when the "tagName" extra is present,
		// so tagString is never null for the title bar.
		String tag = this.getIntent().getStringExtra("tagName");
		if(tag!=null)tagString = tag;
		initPageAndViews();
	}
	
	private void initPageAndViews(){
		layout(R.layout.enterprise_device_guide);
		
		// Keeps an existing title panel rather than building a second one if this runs again.
		if(tp==null)tp = new TitlePanel(this);
		tp.setTtile("我的电脑");
		tp.left.setText(tagString);
		tp.doRight(false);
		
		top = (TextView)this.findViewById(R.id.device_guide_top);
		bottom = (TextView)this.findViewById(R.id.device_guide_bottom);
		UIToolKit.AutoLink(top);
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
