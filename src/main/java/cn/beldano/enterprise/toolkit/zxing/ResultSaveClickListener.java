/*
 * Reads five text fields from the result screen and saves them in one of three ways, checked in
 * this order: first-login mode, CRM scan mode, then the phone's contacts app. If both flags are
 * set, first-login wins.
 */
package cn.beldano.enterprise.toolkit.zxing;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;

import java.util.UUID;

/**
 * The result screen's save button. On first login the scanned card becomes a member of the
 * chosen department (the reply comes to onModifyStaffResponse); from the CRM it becomes one of
 * my customers, queued for upload; otherwise it goes to the phone's contacts.
 */
public class ResultSaveClickListener implements View.OnClickListener {
	private ZXingCaputerResult activity;

	public ResultSaveClickListener(ZXingCaputerResult activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String name = activity.nameView.getText().toString();
		String phone = activity.phoneView.getText().toString();
		String tel = activity.telView.getText().toString();
		String org = activity.orgView.getText().toString();
		String email = activity.emailView.getText().toString();
		// A blank name stops here before any branch runs, so nothing is saved.
		if (StringToolKit.isBlank(name)) {
			UIToolKit.showToastShort(activity, "没有姓名");
			return;
		}
		if (activity.isFirstLogin) {
			StaffInfoBean bean = new StaffInfoBean();
			bean.setEnterpriseId(activity.app.company.getOrgId());
			bean.setName(name);
			bean.setPhone(phone);
			bean.setTel(tel);
			bean.setScompany(org);
			bean.setEmail(email);
			bean.setGroupNo(activity.firstLoginGroupNo);
			// Kept on the activity before the request is sent, and the creating dialog is shown.
			// Unlike the other two branches, this one does not finish the screen.
			activity.staffInfo = bean;
			activity.showCreatingDialog();
			activity.app.enterprise.editStaff.AddStaff(bean);
		} else if (activity.isScanCrmCode) {
			// A new random id, uppercased and wrapped in braces, such as
			// {6F9619FF-8B86-D011-B42D-00C04FC964FF}.
			String userid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
			// The database is opened, written and closed while holding app.crmLock.
			synchronized (activity.app.crmLock) {
				OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(activity);
				userDB.open();
				userDB.insertData(activity.orgid, activity.umid, userid, name, "", org, phone, tel, email, "", "",
						1, 0L, 0L, 0, 0, 0);
				userDB.close();
			}
			// The upload is queued only after the insert has finished, so the new row is already
			// stored when it runs.
			ThreadPool.runMethod(new UpLoadCrmThread(activity, 0));
			UIToolKit.showToastShort(activity, "添加成功");
			// RESULT_OK tells the screen that started this one that a customer was added.
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			// Hands the fields to the contacts app's insert screen and finishes at once, without
			// waiting to see if the contact was saved.
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, tel);
			intent.putExtra(ContactsContract.Intents.Insert.COMPANY, org);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
