/*
 * Checks the form in order: connection state 2, then name, then a valid mobile number. It then
 * builds or updates the customer bean, shows a progress dialog and sends the request, and
 * CrmUploadHandler drops the 15 s timeout when the answer comes.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.view.View;

import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

/**
 * Saves the customer: checks the connection, name and mobile number, sends the add (new
 * customer) or edit request and waits 15 s for the answer (message 3 is the timeout).
 */
public class CrmSaveClickListener implements View.OnClickListener {
	private EditCrmPersonActivity activity;

	public CrmSaveClickListener(EditCrmPersonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		CrmPersonForm form = activity.editForm;
		// Any connection state other than 2 stops the save before anything is sent.
		if (activity.app.connNotificationState != 2) {
			UIToolKit.showToastShort(activity, activity.getString(R.string.no_net_contect));
			return;
		}
		String name = form.nameInput.getText().toString();
		String mobile = form.mobileInput.getText().toString();
		if (StringToolKit.isBlank(name)) {
			UIToolKit.showToastShort(activity, "请填写姓名");
			return;
		}
		if (StringToolKit.isBlank(mobile)) {
			UIToolKit.showToastShort(activity, "请填写手机");
			return;
		}
		if (!StringToolKit.isMoblieNumber(mobile)) {
			UIToolKit.showToastShort(activity, "手机号码格式不对");
			return;
		}
		CrmPersonBean p = activity.person;
		// A new bean is made when adding, or when editing with no loaded customer. Its user id is
		// the first of computeNextIds, and its org is the company's.
		if (activity.addMode || p == null) {
			p = new CrmPersonBean();
			p.setUserId(EditCrmPersonActivity.computeNextIds()[0] + "");
			p.setOrgId(activity.app.company.getOrgId());
		}
		p.setName(name);
		p.setPhone(mobile);
		p.setTel(form.telInput.getText().toString());
		String job = form.titleInput.getText().toString();
		// An empty job title is saved as the default customer title.
		p.setJob(job.length() > 0 ? job : "客户");
		p.setCompany(form.companyInput.getText().toString());
		// The "CRM" group is stored as an empty department number.
		String deptNo = activity.selectedGroup != null ? activity.selectedGroup.getDeptNo() : activity.groupNo;
		// For example, a null department number or "CRM" becomes "", while "D01" stays "D01".
		p.setDeptNo(deptNo == null || deptNo.equals("CRM") ? "" : deptNo);
		// Stored back so the avatar upload and retry in the handler see the bean just sent.
		activity.person = p;

		// An earlier dialog is closed before a new one is made, so only one shows.
		activity.dismissUploadDialog();
		activity.uploadDialog = new ProgressDialog(activity);
		activity.uploadDialog.setTitle("提示");
		activity.uploadDialog.setMessage(activity.addMode ? "正在创建客户..." : "正在修改客户...");
		activity.uploadDialog.show();
		// Operation 0 adds and 1 edits. The timeout is posted after sending, and message 3 fires
		// only if no reply has removed it within 15 s.
		activity.sendPersonOperation(p, activity.addMode ? 0 : 1);
		activity.uploadHandler.sendEmptyMessageDelayed(3, 15000);
	}
}
