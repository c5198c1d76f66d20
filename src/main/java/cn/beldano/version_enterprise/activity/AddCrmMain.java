/*
 * Shows the four ways to add a customer: from contacts, by manual input, by taking a photo, or by
 * scanning a code. Each row opens its activity for a result with the inherited requestCode. The
 * menu then finishes as soon as any of them returns.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.toolkit.zxing.MipcaActivityCapture;

public class AddCrmMain extends BaseActivity implements OnClickListener{
	private AddCrmMain self;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcrm_main);
		self = this;
		initViews();
		bindClickListeners();
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes whatever the result code, so a cancelled child also closes this menu.
		finish();
	}
	private RelativeLayout contactLayout;
	private RelativeLayout inputLayout;
	private RelativeLayout scanLayout;
	private RelativeLayout scanCodeLayout;
	private TitleBar titleBar;
	
	private void bindClickListeners() {
		contactLayout.setOnClickListener(this);
		inputLayout.setOnClickListener(this);
		scanLayout.setOnClickListener(this);
		scanCodeLayout.setOnClickListener(this);
	}
	
	private void initViews() {
		titleBar = new TitleBar(self);
		titleBar.setTitle("添加客户");
		titleBar.leftButton.setText("我的客户");
		
		contactLayout = (RelativeLayout)this.findViewById(R.id.rl_contact);
		inputLayout = (RelativeLayout)this.findViewById(R.id.rl_input);
		scanLayout = (RelativeLayout)this.findViewById(R.id.rl_scan);
		scanCodeLayout = (RelativeLayout)this.findViewById(R.id.rl_scancode);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.rl_contact:
			intent = new Intent(context, AddCrmFromContact.class);
			startActivityForResult(intent, requestCode);
			break;
		case R.id.rl_input:
			intent = new Intent(context, AddCrmFromInput.class);
			startActivityForResult(intent, requestCode);
			break;
		case R.id.rl_scan:
			intent = new Intent(context, CrmMakePhotoActivity.class);
			// Marks CrmMakePhotoActivity as opened from this menu with the value 3.
			intent.putExtra("tag", 3);	//from addcrmmain
			startActivityForResult(intent, requestCode);
			break;
		case R.id.rl_scancode:
			intent = new Intent(context, MipcaActivityCapture.class);
			// Tells the capture activity that it is scanning a CRM code.
			intent.putExtra("isScanCrmCode", true);
			startActivityForResult(intent, requestCode);
			break;
		}
		
	}

}
