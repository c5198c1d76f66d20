/*
 * Shows a screen for editing the server address and port held in the shared MConfiguration, checks
 * the input, and saves it. The view setup fills both fields from the configuration, and every
 * click lands in one handler that branches on the view id. Saving zeroes the stored last-login
 * ids, applies the new address and port, refreshes the leaf server, and then opens the login
 * screen. Reset restores the configuration defaults, and a link opens a help page in the in-app
 * web viewer.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class EnterpriseNetSetting extends BaseActivity implements View.OnClickListener{
	private MConfiguration config;
	private TitlePanel titlePanel;
	private EditText enterprise_net_address;
	private EditText enterprise_net_port;
	private Button save_button;
	private TextView reset_default;
	private TextView urlClick;
	private final String CloudTipsUrl = "http://www.private-cloud.example/icloud";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The views must be found before setViewsListener attaches handlers to them, so this order
		// matters.
		initPageAndViews();
		setViewsListener();
	}
	
	private void initPageAndViews(){
		// The layout has to be set before any findViewById call, or those lookups return null.
		layout(R.layout.enterprise_net_setting);
		
		if(titlePanel == null){
			titlePanel = new TitlePanel(this);
		}
		titlePanel.setTtile("私有云设置");
		titlePanel.setRightTitle("保存");
		
		enterprise_net_address = (EditText)this.findViewById(R.id.enterprise_net_address);
		enterprise_net_port = (EditText)this.findViewById(R.id.enterprise_net_port);
		save_button = (Button)this.findViewById(R.id.save_button);
		reset_default = (TextView)this.findViewById(R.id.reset_default);
		urlClick = (TextView)this.findViewById(R.id.url_click_tv);
		
		if(config == null){
			config = MConfiguration.getInstance();
		}
		
		enterprise_net_address.setText(config.getIpAddress());
		Editable cca_Content = enterprise_net_address.getText();
		// Places the cursor after the loaded address so typing continues at its end.
		enterprise_net_address.setSelection(cca_Content.length());
		enterprise_net_port.setText(""+config.getPort());
	}
	
	private void setViewsListener(){
		if(titlePanel != null){
			titlePanel.left.setOnClickListener(this);
			titlePanel.doRight(false);
		}
		save_button.setOnClickListener(this);
		urlClick.setOnClickListener(this);
		reset_default.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The save button and the title bar's right button fall through to the same save path.
		case R.id.save_button:
		case R.id.titlebar_right_button:

			if(isInputedCorrect()){
				if(config == null){
					config = MConfiguration.getInstance();
				}			
				config.saveIpAddress(enterprise_net_address.getText().toString());
				// This parse cannot throw, because isInputedCorrect has already parsed the same
				// text and checked that it is between 0 and 65535.
				config.savePort(Integer.parseInt(enterprise_net_port.getText().toString()));
								

				// the saved login state belongs to the previous server
				app.setLong("LastUmid", 0);
				app.setLong("LastOrg", 0);
				app.setLong("LastLoginOrg", 0);
	
				// Errors from applying the settings or refreshing the server are only printed, so
				// the success toast and the move to login still happen.
				try {
					config.setIpAndPort();
					MyApp.myApp.getLeafServer.getLeafServer();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				UIToolKit.showToastShort(EnterpriseNetSetting.this, "设置成功");
				// The jump also finishes this screen, so going back does not return to these
				// settings.
				jumpToAnotherActivity(LoginEnterprise.class);
			}
			break;
		case R.id.titlebar_left_button:
			finish();
			break;
		case R.id.reset_default:
			if(config==null){
				config = MConfiguration.getInstance();
			}
			// The fields are reloaded only when the reset reports success, but the server refresh
			// below runs either way.
			if(config.resetConfig(this)){
				UIToolKit.showToastShort(this, "已恢复默认值");			
				enterprise_net_address.setText(config.getIpAddress());
				enterprise_net_port.setText(""+config.getPort());
			}
			try {
				MyApp.myApp.getLeafServer.getLeafServer();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case R.id.url_click_tv:
				UMTaxBean bean = new UMTaxBean();
				bean.setSCaption("搭建联信私有云网址");
				bean.setEditmode(0);
				
				Recommend rc = new Recommend();
				rc.setTitle("搭建联信私有云");
				rc.setUrlStr(CloudTipsUrl);
				
				// Opens the web viewer, passing the page title and address in a Recommend object
				// and the page caption in a UMTaxBean.
				Intent i = new Intent(context,UMWebBowser.class);
				i.putExtra("Recommend", rc);
				i.putExtra("bean", bean);
				context.startActivity(i);
			break;
		}
	}
	
	private void jumpToAnotherActivity(Class<?> mClass){
		Intent i = new Intent(this,mClass);
		startActivity(i);
		finish();
	}
	
	/**
	 * Both fields are always checked, even when the first one fails, so each bad field shows its
	 * own red hint. For example, port "70000" parses but fails the range check, "abc" becomes -1
	 * and fails, and "0" passes.
	 */
	private boolean isInputedCorrect(){
		int umcompleteFlag = 0;
		String ipAddressStr = enterprise_net_address.getText().toString();
		if(ipAddressStr.length()==0){
			setEditTextStatus(enterprise_net_address, "网址或IP地址为空");
			umcompleteFlag++;
		}else{
			if(!StringToolKit.isIpAddress(ipAddressStr)){
				setEditTextStatus(enterprise_net_address, "网址或IP地址不正确");
				umcompleteFlag++;
			}
		}
		
		String portNumStr = enterprise_net_port.getText().toString();
		if(portNumStr.length()==0){			
			setEditTextStatus(enterprise_net_port, "端口号为空");
			umcompleteFlag++;
		}else{
			int portNum;
			try {
				portNum = Integer.parseInt(portNumStr);
			} catch (NumberFormatException e) {
				portNum = -1;
			}
			if(portNum < 0 || portNum > 65535){
				setEditTextStatus(enterprise_net_port, "端口号不正确");
				umcompleteFlag++;
			}
		}
		if(umcompleteFlag == 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Clearing the text is what makes the red hint visible, but it also throws away what the user
	 * typed.
	 */
	private void setEditTextStatus(EditText inputEdiText, String hintStr){
		inputEdiText.setText("");
		inputEdiText.setHint(hintStr);
		inputEdiText.setHintTextColor(Color.RED);
	}
	
}
