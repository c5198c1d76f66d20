/*
 * Shows one CRM search result, passed in under "crmsearchbean", and saves it as a local CRM
 * contact. loadCustomer fills the text views, turning nulls into empty strings and masking the
 * mobile number. Save builds a CrmMember with a new id, inserts it through CrmMemberDao while
 * holding app.dbLock, starts a CrmSyncRequest on TaskRunner, shows a toast and closes the screen.
 */
package cn.beldano.version_enterprise.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.beldano.um3.data.CrmMemberDao;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.AvatarView;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.CrmMember;
import cn.beldano.version_enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.version_enterprise.protocol.request.crm.CrmSyncRequest;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import java.util.UUID;

/**
 * 添加CRM好友
 */
public class AddCrmCardActivity extends BaseActivity implements OnClickListener {
	private AddCrmCardActivity self;

	private TitleBar titleBar;
	private AvatarView dialog;
	private TextView nameText;
	private TextView linkmanText;
	private TextView partText;
	private TextView addressText;
	private TextView telText;
	private TextView mobileText;
	private Button saveButton;
	private CrmSearchCustomer customer;
	private String className = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_crmcard_activity);
		
		self = this;
		className = this.getClass().getSimpleName();

		this.initViews();
		loadCustomer();
		this.bindListeners();
	}

	private void bindListeners() {
		saveButton.setOnClickListener(this);
	}

	private void initViews() {
		dialog = new AvatarView(self);
		titleBar = new TitleBar(self);

		nameText = (TextView) this.findViewById(R.id.tv_name);
		linkmanText = (TextView) this.findViewById(R.id.tv_linkman);
		addressText = (TextView) this.findViewById(R.id.tv_address);
		partText = (TextView) this.findViewById(R.id.tv_part);
		telText = (TextView) this.findViewById(R.id.tv_tel);
		mobileText = (TextView) this.findViewById(R.id.tv_mobile);
		saveButton = (Button) this.findViewById(R.id.btn_save);
	}

	private void loadCustomer() {
		// Expects the CrmSearchCustomer that AccurateSearchCrmActivity puts under this key.
		customer = (CrmSearchCustomer) getIntent()
				.getSerializableExtra("crmsearchbean");
		// The linkman supplies the avatar name, the name and linkman rows, and the title.
		dialog.setName(customer.getLinkman()==null?"":customer.getLinkman());
		nameText.setText(customer.getLinkman()==null?"":customer.getLinkman());
		linkmanText.setText(customer.getLinkman()==null?"":customer.getLinkman());
		addressText.setText(customer.getOrgaddress()==null?"":customer.getOrgaddress());
		partText.setText(customer.getOrgname()==null?"":customer.getOrgname());
		// Masks characters 3 to 7, so an 11-digit number keeps its first and last three digits:
		// 13812345678 becomes 138*****678. A non-null phone shorter than eight characters is
		// shown as it is.
		mobileText.setText(customer.getPhone()==null?"":customer.getPhone().length()<8?customer.getPhone():customer.getPhone().substring(0, 3)+"*****"+customer.getPhone().substring(8, customer.getPhone().length()));
		titleBar.setTitle(customer.getLinkman()==null?"":customer.getLinkman());
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_save:
			
			CrmMember crmMember = new CrmMember();
			// The id is a random UUID in upper case wrapped in braces.
			String userId = "{" + UUID.randomUUID().toString().toUpperCase()
					+ "}";
			crmMember.setUserid(userId);
			crmMember.setUmname(nameText.getText().toString());
			// Stores the mobile text as displayed, so a masked number such as 138*****678 is what
			// gets saved. telText is never filled by loadCustomer.
			crmMember.setPhone(mobileText.getText().toString());
			crmMember.setTelephone(telText.getText().toString());
			crmMember.setCompany(customer.getOrgname()==null?"":customer.getOrgname());
			crmMember.setAddress(customer.getOrgaddress()==null?"":customer.getOrgaddress());
			crmMember.setIedittype(0);
			
			// open, insert and close all happen while holding app.dbLock, so other code that locks
			// it does not touch the database at the same time.
			synchronized (this.app.dbLock) {
				CrmMemberDao dao = new CrmMemberDao(this.context);
				dao.open();

				// 入库
				dao.insert(this.enterpriseId, this.userId, userId,
						crmMember.getUmname().toString(), "",
						crmMember.getCompany().toString(), crmMember.getPhone()
								.toString(), crmMember.getTelephone().toString(),
						"", crmMember.getAddress().toString(),
						"", 1,
						0L, 0L,
						0, 0,
						0);

				dao.close();
			}
			
			// Sync starts only after the insert, so the new row is already stored when it runs.
			TaskRunner.execute(new CrmSyncRequest(this.context,0));
			ToastUtils.show(this.context, "添加成功");
			
			finish();
			
			break;

		default:
			break;
		}
	}
}
