/*
 * Shows contact fields from scanned text, received as the "result" extra, in name, mobile,
 * organisation, work phone and email views. parseResult handles MECARD text by dropping its
 * "MECARD:" prefix and splitting on ";", and other text by splitting on line breaks. It then
 * routes each piece by its upper-cased prefix. Two extras, isScanCrmCode and isFirstLogin, choose
 * the save button's label. In first-login mode the screen puts itself into
 * app.enterprise.editStaff.event under sceneKey and removes itself in onDestroy.
 * onModifyStaffResponse posts message 1 to ResultHandler, with arg1 set to 0 on success and 1 on
 * failure.
 */
package cn.beldano.enterprise.toolkit.zxing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

/**
 * 扫描结果界面
 * 
 */
public class ZXingCaputerResult extends BaseActivity implements Protocol_EditStaff.ModifyStaffListener {

	TextView nameView;
	TextView phoneView;
	TextView orgView;
	TextView telView;
	TextView emailView;
	private ProgressDialog progressDialog;
	private Button saveButton;

	private TitlePanel titleBar = null;
	private RelativeLayout telLayout;

	private IconPanel qrView = null;

	boolean isFirstLogin = false;
	boolean isScanCrmCode = false;

	/**
	 * The same key is used for put in onCreate and remove in onDestroy, so they pair up.
	 */
	private String sceneKey = getName(ZXingCaputerResult.class);

	/**
	 * onModifyStaffResponse calls setUmid on this when status is 0, so it must be assigned before
	 * a successful response arrives.
	 */
	StaffInfoBean staffInfo = null;

	String firstLoginGroupNo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_capture_result);
		// Views are bound first because parseResult writes straight into them.
		initViews();
		Intent intent = getIntent();
		if (intent != null) {
			String scanResult = intent.getStringExtra("result");
			isFirstLogin = intent.getBooleanExtra("isFirstLogin", false);
			isScanCrmCode = intent.getBooleanExtra("isScanCrmCode", false);
			if (isScanCrmCode) {
				saveButton.setText("添加到我的客户");
			} else {
				saveButton.setText("保存到通讯录");
			}

			if (isFirstLogin) {
				app.enterprise.editStaff.event.put(sceneKey,
						this);
				this.firstLoginGroupNo = intent.getStringExtra("firstLoginGroupNo");
			}
			Logger.debug("ZXingCaputerResult:"+scanResult);
			// Blank or missing text leaves every field empty.
			if (StringToolKit.notBlank(scanResult)) {
				parseResult(scanResult);
			}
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
		if (isFirstLogin) {
			app.enterprise.editStaff.event.remove(sceneKey);

		}
	}

	private void parseResult(String scanResult) {
		boolean isMeCard = false;
		// The marker may appear anywhere in the text, but the prefix is stripped only when the
		// text starts with it.
		if (scanResult.contains("MECARD")) {
			isMeCard = true;
		}

		if (isMeCard) {
			if (scanResult.startsWith("MECARD:")) {
				// For example, "MECARD:N:Li;TEL:123;;" becomes "N:Li;TEL:123;;". Splitting that on
				// ";" gives "N:Li" and "TEL:123", because split drops trailing empty strings.
				scanResult = scanResult.substring(7);
			}
		}

		String[] eles = scanResult.split("\n");
		if (isMeCard) {
			eles = scanResult.split(";");
		}

		if (eles != null && eles.length > 0) {
			int length = eles.length;
			for (int i = 0; i < length; i++) {
				String s = eles[i];
				// Only the upper-case copy is matched; values are taken from the original piece,
				// so their case is kept.
				String s1 = s.toUpperCase();
				// Both FN: and N: set the name, so whichever comes later in the text wins.
				if (s1.startsWith("FN:") || s1.startsWith("N:")) {
					String name = extractValue(s);
					nameView.setText(name);
					qrView.setIcon(name, 36);
				} else if (s1.startsWith("TEL:")) {
					// A plain "TEL:123" has neither marker and lands in the mobile field.
					if (s1.contains("CELL")) {
						phoneView.setText(extractValue(s));
					} else if (s1.contains("WORK")) {
						telView.setText(extractValue(s));
						telLayout.setVisibility(View.VISIBLE);
					} else {
						phoneView.setText(extractValue(s));
					}
				} else if (s1.startsWith("TEL;")) {
					// Typed vCard lines such as "TEL;TYPE=CELL:138" go to the mobile field, and
					// WORK or HOME to the work phone. Any other type is ignored.
					if (s1.contains("CELL")) {
						phoneView.setText(extractValue(s));
					} else if (s1.contains("WORK") || s1.contains("HOME")) {
						telView.setText(extractValue(s));
						telLayout.setVisibility(View.VISIBLE);
					}
				} else if (s1.startsWith("ORG:")) {
					orgView.setText(extractValue(s));
				} else if (s1.startsWith("EMAIL:")) {
					emailView.setText(extractValue(s));
				}
			}
		}

		// In first-login mode this label replaces the one onCreate chose.
		if (isFirstLogin) {
			saveButton.setText("添加");
		}

	}

	private String extractValue(String str) {
		String[] eles = str.split(":");
		return ((eles != null && eles.length > 1) ? eles[1] : "");
	}

	private void initViews() {
		titleBar = new TitlePanel(this);
		titleBar.setTtile("扫描结果");
		titleBar.doLeft(true);
		titleBar.doRight(false);
		qrView = new IconPanel(this);
		nameView = (TextView) findViewById(R.id.name);
		phoneView = (TextView) findViewById(R.id.phone);
		orgView = (TextView) findViewById(R.id.org);
		telView = (TextView) findViewById(R.id.tel);
		emailView = (TextView) findViewById(R.id.email);
		saveButton = (Button) findViewById(R.id.save);
		// This row is shown only when a work or home number is parsed.
		telLayout = (RelativeLayout) findViewById(R.id.telLayout);
		titleBar.left.setOnClickListener(new ResultBackClickListener(this));

		saveButton.setOnClickListener(new ResultSaveClickListener(this));
	}

	@Override
	public void onModifyStaffResponse(int cmd, int status, int orgid, int version, int umid) {
		if (status == 0) {
			staffInfo.setUmid(umid);
			// arg1 0 signals success to ResultHandler, and the umid from the response is stored on
			// staffInfo first.
			handler.obtainMessage(1, 0, 0).sendToTarget();
		} else {
			handler.obtainMessage(1, 1, 0).sendToTarget();
		}

	}

	Handler handler = new ResultHandler(this);

	/**
	 * A single dialog is created and reused for later saves.
	 */
	final void showCreatingDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在创建用户...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	final void dismissDialog() {
		// Does nothing when no dialog exists or it is already hidden.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	public void onResponse(int resultCode, String addr, long umid, int sceneType) {

	}
}
