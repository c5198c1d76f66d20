/*
 * Runs a modal form for adding, editing or inviting a contact. The constructor builds the Dialog
 * and picks its layout from the type, and init binds the views, sets the title or hint, and wires
 * the buttons. On confirm, the input is checked and, if it passes, packed into an AddContactBean,
 * handed to the ContactListener's onApply, and the dialog is closed. Cancel calls onCancel and
 * then closes it. Both buttons call the listener without a null check, so setContactListener must
 * be called before the dialog is shown.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlxe.R;

public class AddContactDialog {
	public EditText name, cellphone,company;
	Button sure, cancel;
	CheckBox setLocal;
	RelativeLayout rel_savetolocal,rel_name,rel_company;
	TextView text_savetolocal,title,text_name,text_name_m,text_phone_m,text_company;
	LinearLayout linelayout_all;
	Dialog dialog;
	Context context;
	/**
	 * Holds one of the Type constants. It selects the layout, the title or hint text, and which
	 * checks the confirm button applies.
	 */
	int type = 1;
	AddContactBean acb = null;
	ContactListener contactListener;
	/**
	 * Text inserted into the Add and Edit titles; the two-argument constructor replaces it.
	 */
	private String groupType = "圈子";
	
	public static class Type {
		public final static int Add = 1;
		public final static int Edit = 2;
		public final static int InviteAdd = 3;
	}

	public interface ContactListener {
		public void onApply(AddContactBean acb);

		public void onCancel();
	}

	/**
	 * getDialog always installs the circle layout first; InviteAdd then swaps in its own layout.
	 * This must happen before init, because init looks up every view in whatever content view is
	 * current.
	 */
	public AddContactDialog(Context context, int type) {
		this.context = context;
		this.type = type;
		dialog = getDialog();
		if(this.type == Type.InviteAdd) {
			dialog.setContentView(R.layout.invite_addcontact_dialog);
		}
		init();
	}
	public AddContactDialog(Context context, int type, String groupType) {
		this.context = context;
		this.type = type;
		// groupType is assigned before init because init builds the title from it.
		this.groupType = groupType;
		dialog = getDialog();
		if(this.type == Type.InviteAdd) {
			dialog.setContentView(R.layout.invite_addcontact_dialog);
		}
		init();
	}
	public void setTitle(String text) {
		title.setText(text);
	}

	/**
	 * A null bean leaves the fields as they are. Otherwise the name, phone, save flag and company
	 * are copied into the widgets, so confirming without edits sends the same values back.
	 */
	public void setData(AddContactBean acb) {
		this.acb = acb;
		if (acb != null) {
			name.setText(acb.getName());
			cellphone.setText(acb.getPhone());
			setLocal.setChecked(acb.isSave);
			company.setText(acb.getCompany());
		}
	}

	private void init() {
		name = (EditText) dialog.findViewById(R.id.name);
		cellphone = (EditText) dialog.findViewById(R.id.cell);
		setLocal = (CheckBox) dialog.findViewById(R.id.checkbox);
		text_savetolocal = (TextView) dialog.findViewById(R.id.log_tips);
		sure = (Button) dialog.findViewById(R.id.btn_sure);
		cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		title = (TextView) dialog.findViewById(R.id.title);
		company = (EditText) dialog.findViewById(R.id.company);

		
		// The cases match the Type constants by literal value. Case 3 falls through to default and
		// leaves the title from the layout, changing only the phone hint.
		switch (type) {
		case 1:
			title.setText("新增"+groupType+"成员");
			break;
		case 2:
			title.setText("编辑"+groupType+"成员");
			break;
		case 3:
			cellphone.setHint("请输入对方的手机号码");
		default:
			break;
		}

		// The soft keyboard is hidden whenever the name or phone field loses focus; the company
		// field does not get this listener.
		View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		};

		name.setOnFocusChangeListener(ofcl);
		cellphone.setOnFocusChangeListener(ofcl);

		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String inputName = name.getText().toString();
				String inputNumber = cellphone.getText().toString();
				// Invite mode checks only that the phone is not blank. It skips the format check,
				// and the bean it sends carries nothing but the phone.
				if (type == Type.InviteAdd) {
					if (StringToolKit.isBlank(inputNumber)) {
						UIToolKit.showToastShort(context, "手机号码不能为空");
					}else {
						AddContactBean acb = new AddContactBean();
						acb.setPhone(inputNumber);
						Logger.d("call back");
						contactListener.onApply(acb);
						dialog.dismiss();
					}
					
				} else {
					// Checks run in a fixed order: name, then blank phone, then phone format. The
					// first failure shows a toast and keeps the dialog open, so onApply fires only
					// with a named, well-formed number.
					if (StringToolKit.isBlank(inputName)) {
						UIToolKit.showToastShort(context, "请输入姓名");
					} else if (StringToolKit.isBlank(inputNumber)) {
						UIToolKit.showToastShort(context, "请输入手机号码");
					} else if (!StringToolKit.isMoblieNumber(inputNumber)) {
						UIToolKit.showToastShort(context, "手机号码格式不正确");
					} else {
						AddContactBean acb = new AddContactBean();
						acb.setName(inputName);
						acb.setPhone(inputNumber);
						acb.setSave(setLocal.isChecked());
						// The company is sent as typed and may be an empty string.
						acb.setCompany(company.getText().toString());
						Logger.d("call back");
						contactListener.onApply(acb);
						dialog.dismiss();
					}
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contactListener.onCancel();
				dialog.dismiss();
			}
		});
		
		// Tapping the label beside the checkbox flips the box, so the text acts as part of the
		// toggle.
		text_savetolocal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(setLocal.isChecked())
					setLocal.setChecked(false);
				else if(!setLocal.isChecked()){
					setLocal.setChecked(true);
				}
			}
		});
	}

	public void setContactListener(ContactListener contactListener) {
		this.contactListener = contactListener;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Each call makes a new Dialog with the circle layout. The constructor stores the first one,
	 * and later calls do not replace the field.
	 */
	public Dialog getDialog() {
		Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.circle_addcontact_dialog);
		return dialog;
	}

	/**
	 * A plain value holder passed to onApply. In invite mode only phone is filled, so name and
	 * company stay null and isSave stays false.
	 */
	public static class AddContactBean {
		private String name, phone,company;
		private boolean isSave;

		public String getCompany() {
			return company;
		}

		public void setCompany(String company) {
			this.company = company;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public boolean isSave() {
			return isSave;
		}

		public void setSave(boolean isSave) {
			this.isSave = isSave;
		}
	}
}
