/*
 * Lets the user edit the server address and port stored in MConfiguration, prefilling both fields
 * from the stored values. On Save both fields are validated, and only when both pass are they
 * stored. The saved last umid and organization values are then reset to 0 and the leaf server
 * lookup is run again, with any exception from it only printed.
 */
package cn.beldano.enterprise.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class RegSearchInfo extends BaseActivity implements  View.OnClickListener{

	private TitlePanel titlePanel;
	private EditText enterprise_net_address;
	private EditText enterprise_net_port;
	private MConfiguration config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPageAndViews();
		setViewsListener();
	}

	private void initPageAndViews() {
		layout(R.layout.new_register_search_info);
		if (titlePanel == null) {
			titlePanel = new TitlePanel(this);
		}
		titlePanel.setTtile("网络设置");
		titlePanel.setRightTitle("保存");
		enterprise_net_address = (EditText) findViewById(R.id.enterprise_net_address);
		enterprise_net_port = (EditText) findViewById(R.id.enterprise_net_port);
		
		if(config==null)config=MConfiguration.getInstance();
		enterprise_net_address.setText(config.getIpAddress());
		Editable etext=enterprise_net_address.getText();
		// Puts the cursor after the prefilled address so typing appends to it.
		enterprise_net_address.setSelection(etext.length());
		enterprise_net_port.setText(""+config.getPort());
		
	}

	private void setViewsListener() {
		if (titlePanel != null) {
			titlePanel.left.setOnClickListener(this);
			titlePanel.right.setOnClickListener(this);
		}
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
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_left_button:
			finish();
			break;

		case R.id.titlebar_right_button:
			if (isInputedCorrect()) {
				if(config==null)config=MConfiguration.getInstance();
				config.saveIpAddress(enterprise_net_address.getText().toString());
				// parseInt cannot fail here because isInputedCorrect already parsed the same text
				// within range.
				config.savePort(Integer.parseInt(enterprise_net_port.getText().toString()));
				app.setLong("LastUmid", 0);
				app.setLong("LastOrg", 0);
				app.setLong("LastLoginOrg", 0);
				try{
					MyApp.myApp.getLeafServer.getLeafServer();
				} catch(Exception e){
					e.printStackTrace();
				}
				UIToolKit.showToastShort(this, "设置成功");
				jumpToAnotherActivity(LoginEnterprise.class);
			}
			break;
		}
	}

	private void jumpToAnotherActivity(Class<?> mClass) {
	}

	/** 
	 * 是否正确输入了服务器地址
	 */
	private boolean isInputedCorrect() {
		// Counts failing fields; both fields are checked even after the first fails, so every
		// error is marked at once.
		int umcompleteFlag = 0;
		String address = enterprise_net_address.getText().toString();
		if (address.length() == 0) {
			setEditTextStatus(enterprise_net_address, "网址或IP地址为空");
			umcompleteFlag++;
		} else if (!StringToolKit.isIpAddress(address)) {
			setEditTextStatus(enterprise_net_address, "网址或IP地址格式不正确");
			umcompleteFlag++;
		}
		String port_str=enterprise_net_port.getText().toString();
		if(port_str.length()==0){
			setEditTextStatus(enterprise_net_port, "端口号为空");
			umcompleteFlag++;
		} else {
			int port;
			try {
				port=Integer.parseInt(port_str);
			} catch (NumberFormatException e) {
				// Non-numeric text, or a number too large for an int, becomes -1 so the range
				// check rejects it: "8080" passes, "70000" and "abc" fail.
				port=-1;
			}
			if(port<0 || port >65535) {
				setEditTextStatus(enterprise_net_port, "端口号不正确");
				umcompleteFlag++;
			}
		}
		return umcompleteFlag == 0;
	}
	
	/**
	 * Erases the bad value and shows the message as a red hint in its place.
	 */
	private void setEditTextStatus(EditText inputEdiText, String str) {
		inputEdiText.setText("");
		inputEdiText.setHint(str);
		inputEdiText.setHintTextColor(Color.RED);
	}
	
}
