/*
 * Edits the server address and port kept in SettingsStore: the fields open filled with the stored
 * values, and Save validates both, writes them back, zeroes three stored ids, resets the client
 * and shows a toast. A field that fails validation is cleared and shows a red hint.
 */
package cn.beldano.version_enterprise.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.dao.SettingsStore;

public class RegSearchInfo extends BaseActivity implements View.OnClickListener {
	private TitleBar titleBar;

	private EditText addressInput, portInput;
	private SettingsStore settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		bindListeners();
	}

	private void initViews() {
		setContentLayout(R.layout.new_register_search_info);

		if (null == titleBar) {
			titleBar = new TitleBar(this);
		}

		titleBar.setTitle("网络设置");
		titleBar.setRightText("保存");

		addressInput = (EditText) findViewById(R.id.enterprise_net_address);
		portInput = (EditText) findViewById(R.id.enterprise_net_port);

		if (null == settings) {
			settings = SettingsStore.getInstance();
		}

		addressInput.setText(settings.getAddress());
		Editable editable = addressInput.getText();
		// Moves the cursor to the end of the loaded address.
		addressInput.setSelection(editable.length());
		portInput.setText("" + settings.getPort());

	}

	private void bindListeners() {
		if (null != titleBar) {
			titleBar.leftButton.setOnClickListener(this);
			titleBar.rightButton.setOnClickListener(this);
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

			case R.id.titlebar_right_button:// 验证信息，保存输入值；弹出Toast提示
				if (validateInputs()) {
					if (null == settings) {
						settings = SettingsStore.getInstance();
					}

					settings.setAddress(addressInput.getText().toString());
					// Cannot throw here, because validateInputs has just parsed the same text into
					// a number in range.
					settings.setPort(Integer.parseInt(portInput.getText().toString()));
					// Zeroes the stored last user, org and login-org ids so the new server starts
					// without them.
					GlobalState.putLong("LastUmid", 0L);
					GlobalState.putLong("LastOrg", 0L);
					GlobalState.putLong("LastLoginOrg", 0L);

					// Any exception from the reset is printed and ignored, so the toast and
					// navigation still run.
					try {
						MyApp.instance.client.reset();
					} catch (Exception e) {
						e.printStackTrace();
					}

					ToastUtils.showMessage(this, "设置成功");
					openPage(LoginEnterprise.class);
				}
				break;

			default:
				break;
		}
	}

	private void openPage(Class<?> target) {}

	private boolean validateInputs() {

		String netAddress = addressInput.getText().toString();
		boolean b1 = false;
		if (netAddress.length() == 0) {
			showInputError(addressInput, "网址或IP地址为空");
			b1 = true;
		} else if(!DateRangeUtils.isValidHost(netAddress)){
			showInputError(addressInput, "网址或IP地址格式不正确");
			b1 = true;
		}

		// The port is checked even when the address failed, so both fields can show their errors
		// at once.
		String net_port = portInput.getText().toString();
		int b2 = 0;
		if(net_port.length() == 0){
			showInputError(portInput, "端口号为空");
			b2++;
		}else{
			int port;
			try {
				port = Integer.parseInt(net_port);
			} catch (NumberFormatException e) {
				// Text that is not a number or does not fit an int becomes -1 and fails the range
				// check, e.g. "80a".
				port = -1;
			}
			if(port < 0 || port > 65535){
				showInputError(portInput, "端口号不正确");
				b2++;
			}
		}

		// True only when neither field was flagged.
		return b1 || b2 != 0 ?  false : true;
	}

	private void showInputError(EditText view, String errorMsg) {
		// Clearing the text makes the red error hint visible in place of the rejected input.
		view.setText("");
		view.setHint(errorMsg);
		view.setHintTextColor(Color.RED);
	}
}
