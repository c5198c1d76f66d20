/*
 * Entry screen for adding a customer that offers four sources: phone contacts, manual input, a
 * card photo, or a scanned code. Each row starts its own screen for a result with request code
 * RESULT_YES, and results are only passed to the base class.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import cn.beldano.enterprise.toolkit.zxing.MipcaActivityCapture;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

/**
 * 添加客户入口页面
 */
public class AddCrmMain  extends BaseActivity implements OnClickListener{

	private AddCrmMain act;
	private TitlePanel tp;
	private RelativeLayout rl_contact,rl_input,rl_scan,rl_scancode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcrm_main);
		act = this;
		
		initview();
		setAction();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the four child screens are not handled here beyond the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setAction() {
		rl_contact.setOnClickListener(this);	
		rl_input.setOnClickListener(this);
		rl_scan.setOnClickListener(this);
		rl_scancode.setOnClickListener(this);	
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("添加客户");
		tp.left.setText("我的客户");
		rl_contact = (RelativeLayout) findViewById(R.id.rl_contact);
		rl_input = (RelativeLayout) findViewById(R.id.rl_input);
		rl_scan = (RelativeLayout) findViewById(R.id.rl_scan);
		rl_scancode = (RelativeLayout) findViewById(R.id.rl_scancode);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rl_contact) {
			Intent contact = new Intent(context,AddCrmFromContact.class);
			startActivityForResult(contact, RESULT_YES);
		} else if (id == R.id.rl_input) {
			Intent input = new Intent(context,AddCrmFromInput.class);
			startActivityForResult(input, RESULT_YES);
		} else if (id == R.id.rl_scan) {
			Intent scan = new Intent(context,CrmMakePhotoActivity.class);
			// Tag 3 tells the photo screen that this capture is for a new customer card.
			scan.putExtra("tag", 3);
			startActivityForResult(scan, RESULT_YES);
		} else if (id == R.id.rl_scancode) {
			Intent scancode = new Intent(context,MipcaActivityCapture.class);
			// Marks the scan as a customer code rather than a general one.
			scancode.putExtra("isScanCrmCode", true);
			startActivityForResult(scancode, RESULT_YES);
		}
	}
	
}
