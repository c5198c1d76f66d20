/*
 * Lets the user choose a department before adding a contact, then passes the chosen department
 * number to Enterprise_AddFromContact. The isCrmGroup intent extra fixes one of two modes: a CRM
 * group picker, or a plain enterprise group picker backed by the local FinalDb table. The
 * selection can come from the launching intent, from a picker result in onActivityResult, or, in
 * plain mode only, from NewEditStaffActivity.lastStaff on each resume. Whatever is chosen is
 * mirrored into the three text fields.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.beldano.enterprise.activity.EnterpriseCrmGroupSelect;
import cn.beldano.enterprise.activity.EnterpriseGroupSelect;
import cn.beldano.enterprise.activity.NewEditStaffActivity;
import cn.beldano.enterprise.db.bean.CrmGroupBean;
import cn.beldano.enterprise.db.dao.CrmDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.Iterator;
import java.util.List;

public class EnterpriseSelectAddDedpartment extends BaseActivity {
	/**
	 * These request codes tell onActivityResult which picker is answering, so the two must stay
	 * distinct.
	 */
	private static final int Request_Group_Code = 0x1004;
	private static final int Request_CrmGroup_Code = 0x1005;
	private EditText edit_name;
	private EditText edit_no, edit_sortNo;
	private TitlePanel tp;
	/**
	 * Holds the current organization's groups and is reloaded on every resume in plain mode.
	 * setGroup scans this list, so it must be loaded before setGroup runs.
	 */
	private List<GroupInfoBean> blist = null;
	private FinalDb db = DBWorker.getInstance().initAfinalDB(context);

	/**
	 * Only one of group and crmGroup is used, depending on isCrmGroup. A null value means nothing
	 * is selected yet and blocks the next step.
	 */
	private GroupInfoBean group = null;
	private CrmGroupBean crmGroup = null;
	private boolean isCrmGroup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_addcontact1);
		edit_name = (EditText) findViewById(R.id.input);
		edit_no = (EditText) findViewById(R.id.input_no);
		edit_sortNo = (EditText) findViewById(R.id.index_no);
		if (Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10) {
			edit_name.setText("请选择所属部门");
		}
		tp = new TitlePanel(EnterpriseSelectAddDedpartment.this);
		tp.setTtile("选择部门");
		tp.setRightTitle("下一步");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				jumpToAddContact();
			}
		});
		// Tapping the name field opens a picker instead of letting the user type.
		edit_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setAction();
			}
		});

		// The mode is read once here, and every later method branches on it.
		isCrmGroup = getIntent().getBooleanExtra("isCrmGroup", false);
		if (isCrmGroup) {
			crmGroup = (CrmGroupBean) getIntent().getSerializableExtra("group");
			if (crmGroup != null) {
				edit_name.setText(crmGroup.getName());
				edit_no.setText("" + crmGroup.getDeptNo());
				edit_sortNo.setText("" + crmGroup.getGroupOrder());
			}
		} else {
			group = (GroupInfoBean) getIntent()
					.getSerializableExtra("group");
			if (group != null) {
				edit_name.setText(group.getName());
				edit_no.setText("" + group.getNo());
				// For plain groups the remark is shown in the sort-number box, while CRM groups
				// show their group order there.
				edit_sortNo.setText("" + group.getRemark());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isCrmGroup) {
			// Builds the where clause by concatenating the current organization id, so only that
			// organization's groups load.
			blist = db.findAllByWhere(GroupInfoBean.class,
					"enterpriseId==" + getCurOrgid_Base());
			// Android calls onActivityResult before onResume, so while lastStaff is set, the staff
			// member's group applied here replaces a group just returned from the picker.
			setGroup();
		}
	}

	private void jumpToAddContact() {
		if (isCrmGroup) {
			if (crmGroup != null) {
				Intent intent = new Intent(context,
						Enterprise_AddFromContact.class);
				// CRM mode sends the department number with a true isCrmGroup flag, while plain
				// mode below sends only gNo. The finish() call removes this screen, so going back
				// skips it.
				intent.putExtra("gNo", crmGroup.getDeptNo());
				intent.putExtra("isCrmGroup", true);
				startActivity(intent);
				finish();
			} else {
				UIToolKit.showToastShort(context,
						"你还没有选择部门");
			}
		} else {
			if (group != null) {
				Intent intent = new Intent(context,
						Enterprise_AddFromContact.class);
				intent.putExtra("gNo", group.getNo());
				startActivity(intent);
				finish();
			} else {
				UIToolKit.showToastShort(context,
						"你还没有选择部门");
			}
		}
	}

	private void setAction() {
		if (isCrmGroup) {
			// The CRM picker opens only when the organization has child groups under its root.
			// Otherwise a toast reports that this is the only department.
			if (CrmDao.isHasRootChildGroup(getCurOrgid_Base())) {
				Intent mIntent = new Intent();
				mIntent.setClass(EnterpriseSelectAddDedpartment.this,
						EnterpriseCrmGroupSelect.class);
				mIntent.putExtra("fromWhichActivity", 1);
				mIntent.putExtra("EnterpriseCrmGroupSelect", crmGroup);
				startActivityForResult(mIntent, Request_CrmGroup_Code);
			} else {
				UIToolKit.showToastShort(context,
						"当前只有这一个部门！");
			}
		} else {
			// The intent is prepared and started
			Intent mIntent = new Intent();
			mIntent.setClass(EnterpriseSelectAddDedpartment.this,
					EnterpriseGroupSelect.class);
			mIntent.putExtra("fromWhichActivity", 1);
			// The current selection goes out under the same key that onActivityResult reads the
			// picker's answer from.
			mIntent.putExtra("EnterpriseGroupSelect", group);
			startActivityForResult(mIntent, Request_Group_Code);
		}
	}

	private void setGroup() {
		// Pre-fills the department of the last staff member edited, provided that member belongs
		// to the current organization.
		StaffInfoBean staff = NewEditStaffActivity.lastStaff;
		if (staff != null) {
			// A remembered staff member from another organization is discarded, which also stops
			// later resumes from using it. This check runs only while a company is loaded.
			if (MyApp.myApp.company != null
					&& MyApp.myApp.getOrgid() != staff.getEnterpriseId()) {
				NewEditStaffActivity.lastStaff = null;
			}
			if (NewEditStaffActivity.lastStaff != null) {
				// Groups are matched by group number, and if none matches the current selection
				// stays as it was.
				for (GroupInfoBean g : blist) {
					if (g.getNo().equals(staff.getGroupNo())) {
						group = g;
						edit_name.setText(group.getName());
						edit_no.setText("" + group.getNo());
						edit_sortNo.setText("" + group.getRemark());
						return;
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker that returns no data intent, such as one the user backed out of, leaves the
		// current selection untouched.
		if (data != null) {
			switch (requestCode) {
			case Request_Group_Code:
				if (resultCode == Activity.RESULT_OK) {
					group = (GroupInfoBean) data
							.getSerializableExtra("EnterpriseGroupSelect");
					if (group != null) {
						edit_name.setText(group.getName());
						edit_no.setText("" + group.getNo());
						edit_sortNo.setText("" + group.getRemark());
					}
				}
				break;
			case Request_CrmGroup_Code:
				if (resultCode == Activity.RESULT_OK) {
					crmGroup = (CrmGroupBean) data
							.getSerializableExtra("EnterpriseCrmGroupSelect");
					if (crmGroup != null) {
						edit_name.setText(crmGroup.getName());
						edit_no.setText("" + crmGroup.getDeptNo());
						edit_sortNo.setText("" + crmGroup.getGroupOrder());
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
