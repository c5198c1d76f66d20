/*
 * Finds the form's inputs in the activity's layout, wires the group row and the avatar to their
 * pickers, and fills the fields from a saved customer. The picker results come back to owner under
 * request codes 4100 and 4098. owner also holds the chosen group and loads the avatar.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.um3.ui.TakePhotoActivity;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

/**
 * The fields of EditCrmPersonActivity's customer form. The group row opens the CRM group picker
 * (result 4100) and the avatar the photo picker (result 4098).
 */
public class CrmPersonForm {
	public EditText nameInput;
	public EditText titleInput;
	public EditText telInput;
	public EditText mobileInput;
	public EditText companyInput;
	public IconPanel avatarView;
	public TextView groupText;
	private EditCrmPersonActivity owner;

	public CrmPersonForm(Activity activity, EditCrmPersonActivity owner) {
		this.owner = owner;
		nameInput = (EditText) activity.findViewById(R.id.et_name);
		titleInput = (EditText) activity.findViewById(R.id.et_post);
		telInput = (EditText) activity.findViewById(R.id.et_phone);
		mobileInput = (EditText) activity.findViewById(R.id.et_mobile);
		companyInput = (EditText) activity.findViewById(R.id.et_company);
		groupText = (TextView) activity.findViewById(R.id.crm_group);
		// The avatar panel is built on the activity here, not looked up by id like the inputs.
		avatarView = new IconPanel(activity);
		groupText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CrmPersonForm.this.owner, EnterpriseCrmGroupSelect.class);
				// The current choice goes along so the picker can start from it; it may be null.
				i.putExtra(EnterpriseCrmGroupSelect.Group_Str, CrmPersonForm.this.owner.selectedGroup);
				CrmPersonForm.this.owner.startActivityForResult(i, 4100);
			}
		});
		avatarView.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CrmPersonForm.this.owner, TakePhotoActivity.class);
				// The photo picker is given NewCrmActivity's edit-staff mode as the caller.
				i.putExtra("FromActivity", NewCrmActivity.EditStaffActivityMode);
				CrmPersonForm.this.owner.startActivityForResult(i, 4098);
			}
		});
	}

	/**
	 * p must not be null. The department is not shown here; it is set separately through
	 * setGroupTitle.
	 */
	public void setPerson(CrmPersonBean p) {
		nameInput.setText(p.getName());
		titleInput.setText(p.getJob());
		telInput.setText(p.getTel());
		mobileInput.setText(p.getPhone());
		companyInput.setText(p.getCompany());
		// Loading the avatar is left to owner.
		owner.loadAvatar(avatarView, p);
	}

	public void setGroupTitle(String title) {
		groupText.setText(title);
	}
}
