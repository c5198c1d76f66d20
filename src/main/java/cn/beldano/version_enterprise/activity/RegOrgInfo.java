/*
 * Lists the organisations of the stored enterprise and offers to register a new one. onResume
 * reads the enterprise id from SettingsStore, registers this activity under TAG as the org-list
 * listener and requests the list; onPause removes the listener. A successful, non-null result is
 * posted to handler as message 0. showOrgList turns such a list into visible rows with item
 * clicks, or shows the empty tip. instance refers to the live activity from onCreate until
 * onDestroy.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.enterprise.OrgListListener;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.OrgListAdapter;
import cn.beldano.version_enterprise.db.settings.SettingsStore;

import java.util.List;

/**
 * 选择组织页面
 *        1.列出企业内组织
 *        2.可以进入注册流程创建新组织
 */
public class RegOrgInfo extends BaseActivity implements OnClickListener, OrgListListener {
	public static RegOrgInfo instance = null;

	private TitleBar titleBar;
	private TextView registerCompanyTip, noCompanyTip, searchButton,
			createOrgButton, noAddOrgButton;
	private ListView orgList;
	boolean resumed = false;
	private final String TAG = "RegOrgInfo";

	String enterpriseId;

	private Handler handler = new RegOrgInfoHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		initViews();
		setListeners();
	}

	private void initViews() {
		this.setContentLayout(R.layout.new_register_org_info);
		titleBar = new TitleBar(this);
		titleBar.setTitle("选择组织");
		titleBar.showLeftButton(true);
		titleBar.setRightButtonText("退出");
		// The exit button gets its text but starts hidden.
		titleBar.showRightButton(false);

		registerCompanyTip = (TextView) findViewById(R.id.registerCompanyTip);
		orgList = (ListView) findViewById(R.id.orgList);
		noCompanyTip = (TextView) findViewById(R.id.noCompanyTip);
		searchButton = (TextView) findViewById(R.id.search);
		createOrgButton = (TextView) findViewById(R.id.create_new_org);
		noAddOrgButton = (TextView) findViewById(R.id.no_add_org);
	}

	private void setListeners() {
		titleBar.leftButton.setOnClickListener(this);
		titleBar.rightButton.setOnClickListener(this);
		noCompanyTip.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		createOrgButton.setOnClickListener(this);
		noAddOrgButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		enterpriseId = SettingsStore.getInstance()
				.getEnterpriseId();
		orgId = SettingsStore.getInstance().getOrgId();

		app.enterpriseProtocols.orgListProtocol.listeners.put(TAG, this);
		// The list is requested again on every resume, so coming back to this screen refreshes it.
		app.enterpriseProtocols.orgListProtocol.request(enterpriseId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		app.enterpriseProtocols.orgListProtocol.listeners.remove(TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_left_button:
			// The left title button goes back to phone verification and closes this screen.
			startActivity(new Intent(RegOrgInfo.this, RegInfo.class));
			finish();
			break;
		// 注册新企业
		case R.id.create_new_org:
		case R.id.no_add_org:
			Intent backMail = new Intent(RegOrgInfo.this, RegProcess.class);
			// Only the no-add button sets addCompanyName to false; create-new-org starts
			// RegProcess without that extra.
			if (v.getId() == R.id.no_add_org) {
				backMail.putExtra("addCompanyName", false);
			}
			startActivity(backMail);
			break;
		}
	}

	private void showOrgList(List<EnterpriseSimpleBean> oraginzationLists) {
		if (oraginzationLists != null && oraginzationLists.size() > 0) {
			// Looks the list view up again if the field is null.
			if (orgList == null) {
				orgList = (ListView) findViewById(R.id.orgList);
			}
			orgList.setAdapter(new OrgListAdapter(
					oraginzationLists, RegOrgInfo.this));
			ToastUtils.setListViewHeight(orgList);
			// 设置显示
			orgList.setVisibility(View.VISIBLE);
			noCompanyTip.setVisibility(View.GONE);
			registerCompanyTip.setVisibility(View.VISIBLE);
			orgList.setOnItemClickListener(new OrgItemClickListener(
					this, oraginzationLists));
		} else {
			// For a null or empty list only the empty tip is shown; the list and the register tip
			// keep whatever visibility they had.
			noCompanyTip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onOrgListResult(int module_id, int status,
			List<EnterpriseSimpleBean> result, int action) {

		// A non-zero status or a null result is ignored, so nothing is posted for it.
		if (status == 0) {
			if (result != null) {
				handler.obtainMessage(
						0, result).sendToTarget();
			}

		}

	}
}
