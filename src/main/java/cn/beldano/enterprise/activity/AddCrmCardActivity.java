/*
 * Shows a read-only card for a CRM search result taken from the intent, and on save stores it as a
 * new local CRM contact. onCreate binds the views, fills them from the bean, then hooks the save
 * button. Saving builds a CrmMember from the displayed texts and the bean and inserts a row while
 * holding app.crmLock. It then queues an upload thread, shows a toast and closes the screen.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.UUID;

public class AddCrmCardActivity extends BaseActivity implements View.OnClickListener{

	private AddCrmCardActivity act;
	private String clsName = null;
	private IconPanel iconPanel;
	private TitlePanel tp;
	private TextView tv_name;
	private TextView tv_linkman;
	private TextView tv_address;
	private TextView tv_part;
	private TextView tv_tel;
	private TextView tv_mobile;
	private Button btn_save;
	private CrmSearchCustomer bean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_crmcard_activity);
		act = this;
		clsName = this.getClass().getSimpleName();
		initview();
		// getData writes into the views, so initview must run first.
		getData();
		setAction();
	}
	private void setAction() {
		btn_save.setOnClickListener(this);
	}
	private void initview() {
		iconPanel = new IconPanel(act);
		tp = new TitlePanel(act);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_linkman = (TextView) findViewById(R.id.tv_linkman);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_part = (TextView) findViewById(R.id.tv_part);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		tv_mobile = (TextView) findViewById(R.id.tv_mobile);
		btn_save = (Button) findViewById(R.id.btn_save);
	}
	private void getData() {
		// The intent must carry a CrmSearchCustomer under "crmsearchbean"; the bean is used
		// without a null check.
		bean = (CrmSearchCustomer) getIntent().getSerializableExtra("crmsearchbean");
		// Every field that is null is shown as an empty string.
		iconPanel.setIcon(bean.getLinkman()==null?"":bean.getLinkman());
		tv_name.setText(bean.getLinkman() == null?"":bean.getLinkman());
		tv_linkman.setText(bean.getLinkman() == null?"":bean.getLinkman());
		tv_address.setText(bean.getOrgaddress() == null?"":bean.getOrgaddress());
		tv_part.setText(bean.getOrgname() == null?"":bean.getOrgname());
		// Masks the middle of the phone number: "13812345678" becomes "138*****678". A number
		// shorter than 8 characters is shown as it is.
		tv_mobile.setText(bean.getPhone() == null?"":bean.getPhone().length() < 8?bean.getPhone():bean.getPhone().substring(0, 3) + "*****" + bean.getPhone().substring(8, bean.getPhone().length()));
		tp.setTtile(bean.getLinkman() == null?"":bean.getLinkman());
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_save:
			CrmMember crmMember = new CrmMember();
	        // Yields a new id such as "{" followed by an upper-case random UUID and "}".
	        String userid = "{"+UUID.randomUUID().toString().toUpperCase()+"}";
	        crmMember.setUserid(userid);
			crmMember.setUmname(tv_name.getText().toString());
	        crmMember.setPhone(tv_mobile.getText().toString());
	        crmMember.setTelephone(tv_tel.getText().toString());
	        crmMember.setCompany(bean.getOrgname() == null?"":bean.getOrgname());
	        crmMember.setAddress(bean.getOrgaddress() == null?"":bean.getOrgaddress());
	        crmMember.setIedittype(0);
	        // Open, insert and close run under the shared app.crmLock, so other code synchronizing
	        // on the same lock does not use the CRM table at the same time.
	        synchronized (app.crmLock) {
				OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(context);
		        userDB.open();
		        // orgid and umid are inherited from BaseActivity; the generated userid links this
		        // row to crmMember.
		        userDB.insertData(orgid, umid, userid, crmMember.getUmname().toString(), "",
						   crmMember.getCompany().toString(), crmMember.getPhone().toString(),
						   crmMember.getTelephone().toString(), "", 
						   crmMember.getAddress().toString(), "", 1, 0L, 0L, 0, 0, 0);
		        userDB.close();
			}
	        // The upload is queued only after the row is inserted and the lock released.
	        ThreadPool.runMethod(new UpLoadCrmThread(context, 0));
	        UIToolKit.showToastShort(context, "添加成功");
	        // Closes the card right after the toast, so each press of save adds at most one
	        // contact from this screen.
	        finish();
			break;
		}
	}
}
