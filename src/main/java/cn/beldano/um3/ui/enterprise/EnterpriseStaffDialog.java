/*
 * Wraps the dialog_enterprise_staff layout and exposes its title, name, cell and phone fields as
 * plain string getters and setters. The cancel button only dismisses the dialog. btn_sure is
 * public so the caller can attach the confirm action, and isNew is a flag that callers set and
 * read; nothing in this class reads it.
 */
package cn.beldano.um3.ui.enterprise;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.umlxe.R;

public class EnterpriseStaffDialog extends InputDialog {
	public Button  btn_cancel,btn_sure;
	TextView title;
	EditText et_name,et_cell,et_phone;
	CheckBox isSave;
	private boolean isNew=true;
	/**
	 * getDialog must run before init, because each load call in init looks up views inside that
	 * dialog.
	 */
	public EnterpriseStaffDialog(Context context) {
		super(context);
		dialog = getDialog(R.layout.dialog_enterprise_staff);
		init();
	}
	
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	private void init(){
		title = (TextView)load(R.id.title);
		et_name = (EditText)load(R.id.name);
		et_cell = (EditText)load(R.id.cell);
		et_phone= (EditText)load(R.id.phone);
		isSave = (CheckBox)load(R.id.checkbox);
		btn_sure = (Button)load(R.id.btn_sure);
		btn_cancel = (Button)load(R.id.btn_cancel);
		// Cancel closes the dialog without reading any field, so all confirm handling belongs to
		// whatever listener is placed on btn_sure.
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
	}
	
	public String getTitle() {
		return title.getText().toString();
	}
	public void setTitle(String title_text) {
		this.title.setText(title_text);
	}
	/**
	 * Each getter returns the field's current text, which is an empty string when the field is
	 * blank.
	 */
	public String getName() {
		return et_name.getText().toString();
	}
	public void setName(String name) {
		this.et_name.setText(name);
	}
	public String getCell() {
		return et_cell.getText().toString();
	}
	public void setCell(String cell) {
		this.et_cell.setText(cell);
	}
	public String getPhone() {
		return et_phone.getText().toString();
	}
	public void setPhone(String phone) {
		this.et_phone.setText(phone);
	}
}
