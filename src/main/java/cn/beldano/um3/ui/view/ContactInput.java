package cn.beldano.um3.ui.view;

import android.widget.CheckBox;
import android.widget.EditText;

/**
 * A contact as typed into a form: name, phone and whether to save it to the phone's contacts.
 */
public class ContactInput {
	private EditText name;
	private EditText phone;
	private CheckBox saveToContact;

	public ContactInput(EditText name, EditText phone, CheckBox saveToContact) {
		this.name = name;
		this.phone = phone;
		this.saveToContact = saveToContact;
	}

	public String getName() {
		return name.getText().toString().trim();
	}

	public String getPhone() {
		return phone.getText().toString().trim();
	}

	public boolean isSaveToContact() {
		return saveToContact != null && saveToContact.isChecked();
	}
}
