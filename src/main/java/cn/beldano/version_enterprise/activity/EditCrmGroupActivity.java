/*
 * Adds or edits a CRM department group for the current org. The "type" extra picks add mode (true
 * when absent), and in edit mode the "no" extra selects the stored CrmGroupBean, which is loaded
 * from FinalDb into a CrmGroupEditor; a missing number or row finishes the activity. The title
 * bar's confirm button is handled by EditCrmGroupConfirmListener, and computeNextNumbers derives
 * the next free department number and order from the stored rows.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.CrmGroupBean;

import com.afinal.FinalDb;

import java.util.List;

public class EditCrmGroupActivity extends BaseActivity {

	public static EditCrmGroupActivity instance;

	TitleBar titleBar;
	
	CrmGroupEditor groupView = null;

	boolean isAddMode = true;

	CrmGroupBean editGroup;

	FinalDb db = MyApp.db;

	int orgId;

	String parentNode = "";

	String groupNo;

	private String className = this.getClass().getSimpleName();

	private int userId = AppContext.getInstance().getAccount().getUmid();

	ProgressDialog progressDialog;

	Handler handler = new CrmGroupHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = this.getIntent();
		if (it != null) {
			isAddMode = it.getBooleanExtra("type", true);
			parentNode = it.getStringExtra("parentNode");
			groupNo = it.getStringExtra("no");
		}

		orgId = getOrgId();

		setContentLayout(R.layout.crm_group_operation);
		initViews();

		if (!isAddMode) {
			// finish() does not end onCreate, so the focus and keyboard steps below still run.
			if (DateRangeUtils.isEmpty(groupNo)) {
				finish();
			} else {
				// quotes are doubled so the number stays a literal in the where clause
				List<CrmGroupBean> list = db.findAllByWhere(CrmGroupBean.class,
						"orgId=" + orgId + " and deptNo='" + groupNo.replace("'", "''") + "'");
				// Only the first matching row is used; an empty result or a null first element
				// closes the screen.
				if (list.size() > 0) {
					CrmGroupBean bean = list.get(0);
					if (bean != null) {
						editGroup = bean;
						groupView.setGroup(editGroup);
					} else
						finish();
				} else {
					finish();
				}
			}
		}

		groupView.bindInput(groupView.orderInput);

		// The name field takes focus and the soft keyboard is opened so typing can start at once.
		groupView.nameInput.setFocusable(true);
		groupView.nameInput.setFocusableInTouchMode(true);
		groupView.nameInput.requestFocus();
		setSoftInputVisible(groupView.nameInput, true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The keyboard is hidden after the default back handling.
		if (inputManager != null)
			inputManager.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		instance = this;
		onResumeHook();
		super.onResume();
	}

	@Override
	protected void onPause() {
		onPauseHook();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	private void initViews() {
		titleBar = new TitleBar(this);
		
		groupView = new CrmGroupEditor(this, this);

		titleBar.setTitle(isAddMode ? "添加部门" : "编辑部门");
		titleBar.setRightBtnText("确定");
		titleBar.rightButton.setOnClickListener(new EditCrmGroupConfirmListener(this));
	}

	// builds the JSON body of a group edit and logs it
	private void operateCrmGroup(CrmGroupBean bean, int editType) {
		// For editType 1, parent "0", number "3", name "Sales" and order "2" it logs
		// {"count":1,"data":[{"edittype":1,"parentno":"0","deptno":"3","name":"Sales","order":2}]};
		// values are appended without escaping, and order is not quoted.
		StringBuilder sBuilder = new StringBuilder(
				"{\"count\":1,\"data\":[{\"edittype\":");
		sBuilder.append(editType).append(",\"parentno\":\"")
				.append(bean.getParentNo()).append("\",\"deptno\":\"")
				.append(bean.getDeptNo()).append("\",\"name\":\"")
				.append(bean.getName()).append("\",\"order\":")
				.append(bean.getGroupOrder()).append("}]}");
		Logger.debug("operateCrmPerson:" + sBuilder.toString());
	}

	private void onResumeHook() {
	}

	private void onPauseHook() {
	}

	/**
	 * Only numeric values below 999 count. For numbers "1", "5", "999" and "A" the max is 5,
	 * giving 6; for orders "2" and "998" it gives 999. With no enterprise or no rows, the result
	 * is {1, 1}.
	 */
	final long[] computeNextNumbers() {
		long maxNo = 0;
		long maxOrder = 0;
		if (app.enterprise != null) {
			List<CrmGroupBean> list = db.findAllByWhere(CrmGroupBean.class,
					"orgId=" + orgId);
			for (CrmGroupBean bean : list) {
				String no = bean.getDeptNo();
				if (DateRangeUtils.isNumeric(no)) {
					long lNo = Long.parseLong(no);
					if (lNo >= maxNo && lNo < 999)
						maxNo = lNo;
				}
				String order = bean.getGroupOrder();
				if (DateRangeUtils.isNumeric(order)) {
					long lOrder = Long.parseLong(order);
					if (lOrder >= maxOrder && lOrder < 999)
						maxOrder = lOrder;
				}
			}
		}
		return new long[] { maxNo + 1, maxOrder + 1 };
	}

	/**
	 * Does nothing when the dialog was never created or is not showing.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
