/*
 * Lets the user edit a profile form and sends it to a server as one colon-separated string.
 * onCreate reads the profile from the "personalInfor" extra and a mobile number from the
 * "mobilephone" extra, fills the form and wires the save button. onResume registers this activity
 * as the save handler under "PersonalInfor_Edit", and onDestroy removes it. A save also posts a
 * timeout message ten seconds ahead. The server callback cancels that timeout and reports the
 * outcome through the Handler, which finishes the screen on failure, on timeout, or on success
 * with code 1.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.protocol.Protocol_savePersonalInforToServer;
import cn.beldano.umlxe.R;

public class PersonalInfor_Edit extends Activity implements Protocol_savePersonalInforToServer.EventHandler {

	private EditText nameEdit,jobEdit,companyEdit,addressEdit,mobileEdit,phoneEdit,mailboxEdit,othersEdit;
	EditText sexEdit;
	private Button saveButton;
	private static final TextView tv = null;
	PersonalInforDB infoStore;
	private String mobilePhone;
	Handler h;
	PersonalInfor p;
	MyApp app;
	/**
	 * Outcome tags carried in Message.arg1. The handler dispatches on arg1.
	 */
	private static final int HANDLER_SAVE_FAILURE = 1;
	private static final int HANDLER_SAVE_SUCCESS = 0;
	private static final int HANDLER_TIMEOUT = 5;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.personalinfor_edit);
		
		app = (MyApp) getApplication();
		infoStore = new PersonalInforDB(this);
		
		Bundle extras = this.getIntent().getExtras();

		// The launching intent must carry extras, or this line throws. The profile itself may be
		// absent, which fillForm handles.
		this.p = (PersonalInfor) extras.get("personalInfor");
		Intent intent=  this.getIntent();

		// Prefills the mobile field whether or not a profile was passed.
		this.mobilePhone=(String) intent.getCharSequenceExtra("mobilephone");
		ImageButton imgbtn_back =  (ImageButton)findViewById(R.id.personalInfor_edit_imgbtn_back);
		imgbtn_back.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v) {
				PersonalInfor_Edit.this.finish();
			}
		});

		h = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.arg1){
				case HANDLER_SAVE_FAILURE:
					Toast.makeText(PersonalInfor_Edit.this, "保存到服务器失败", Toast.LENGTH_LONG).show();
					PersonalInfor_Edit.this.finish();
					break;
				case HANDLER_SAVE_SUCCESS:
					
					// A success is acted on only when the server code is 1. Any other code keeps
					// the screen open.
					if(msg.arg2 == 1){
						PersonalInfor_Edit.this.finish();
					}
					break;
				case HANDLER_TIMEOUT:
					Toast.makeText(PersonalInfor_Edit.this, "保存到服务器失败", Toast.LENGTH_LONG).show();
					PersonalInfor_Edit.this.finish();
					break;
				}
				
				super.handleMessage(msg);
			}
			
		};
		
		
		this.nameEdit=(EditText) this.findViewById(R.id.personalinfor_edit_edittext_name);
		this.sexEdit=(EditText) this.findViewById(R.id.personalinfor_edit_edittext_sex);
		// Default shown before fillForm, which replaces it only with a stored value of 男 or 女.
		sexEdit.setText("男");
		this.jobEdit=(EditText) this.findViewById(R.id.personalinfor_edit_edittext_job);
		this.companyEdit=(EditText) this.findViewById(R.id.personalinfor_edit_edittext_company);
		this.addressEdit=(EditText) this.findViewById(R.id.personalinfor_edit_edittext_address);
		this.mobileEdit=(EditText) this.findViewById(R.id.personalinfor_edit_edittext_mobile);
		this.phoneEdit=(EditText) this.findViewById(R.id.personalinfor_edit_edittext_phone);
		this.mailboxEdit=(EditText) this.findViewById(R.id.personalinfor_edit_edittext_mailbox);
		this.othersEdit=(EditText) this.findViewById(R.id.personalinfor_edit_edittext_others);
		this.saveButton = (Button) this.findViewById(R.id.personalinfor_edit_btn_savetoserver);

		addressEdit.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				Intent intent=new Intent(PersonalInfor_Edit.this,Province_City_Select.class);
				startActivity(intent);
				// Finishing here drops any unsaved edits on this form.
				PersonalInfor_Edit.this.finish();
			}
		});
		
		saveButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				String text = buildInfoText();
				// An empty result means validation failed, and buildInfoText has already shown the
				// toast.
				if(text.equals("")){
					return;
				}
				app.savePersonalInforToServer.savePersonalInforToServer(0, text);
				// time out if the server does not answer
				Message msg = h.obtainMessage(HANDLER_TIMEOUT);
				msg.arg1 = HANDLER_TIMEOUT;
				h.sendMessageDelayed(msg, 1*10*1000);
			}
			
		});
		
		
		sexEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Preselects index 1 when the field reads 女, and index 0 for anything else.
				showSexChoiceDialog("女".equals(sexEdit.getText().toString()) ? 1 : 0);
			}
		});

		
		fillForm(p);

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {

		this.app.savePersonalInforToServer.ehMap.remove("PersonalInfor_Edit");
		super.onDestroy();

	}

	@Override
	protected void onResume() {

		// Stays registered while the screen is paused and is removed only in onDestroy.
		this.app.savePersonalInforToServer.ehMap.put("PersonalInfor_Edit", this);
		super.onResume();

	}
	
	private void showSexChoiceDialog(int current){
		
		new AlertDialog.Builder(this)
		.setTitle("请选择")
		.setSingleChoiceItems(new String[]{"男","女"
		}, current,
		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				switch(which){
				
				case 0:
					sexEdit.setText("男");
					break;
				case 1:
					sexEdit.setText("女");
					break;
				}
				dialog.dismiss();

			}

		}
		).show();
	}

	@Override
	public void onSavePersonalInforToServer(int session, int result, int code,
			int msgid_return) {
		
		// Cancelled first so that a late timeout cannot toast a failure after the real reply has
		// been handled.
		h.removeMessages(HANDLER_TIMEOUT);

		if(result == 0){
			
			Message msg = this.h.obtainMessage();
			msg.arg1 = HANDLER_SAVE_SUCCESS;
			msg.arg2 = code;
			msg.sendToTarget();
			
			return;
		}else{
			
			Message msg = this.h.obtainMessage();
			msg.arg1 = HANDLER_SAVE_FAILURE;
			msg.sendToTarget();
			return;
		}
		
	}
	
	/**
	 * Replaces p with a fresh PersonalInfor, then joins name, sex, job, company, address, mobile,
	 * phone, mailbox and remark with ':', stripping ':' from every field except sex. With name A,
	 * sex 男, mobile 123 and the rest empty, the result is A:男::::123:::. An empty mobile returns
	 * "" after a toast, leaving p only partly filled.
	 */
	final String buildInfoText() {
		this.p=new PersonalInfor();
		
		StringBuffer buffer = new StringBuffer();
		String name = nameEdit.getText().toString().replaceAll(":", "");
		p.setName(name);
		buffer.append(name);

		String sex = sexEdit.getText().toString();
		p.setSex(sex);
		buffer.append(":" + sex);

		String job = jobEdit.getText().toString().replaceAll(":", "");
		p.setJob(job);
		buffer.append(":" + job);

		String company = companyEdit.getText().toString().replaceAll(":", "");
		p.setCompany(company);
		buffer.append(":" + company);

		String address = addressEdit.getText().toString().replaceAll(":", "");
		p.setAddress(address);
		buffer.append(":" + address);

		String mobile = mobileEdit.getText().toString().replaceAll(":", "");
		p.setMobile(mobile);
		buffer.append(":" + mobile);
		
		if(mobile.equals("")){
			
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return "";
		}
		
		String phone = phoneEdit.getText().toString().replaceAll(":", "");
		p.setPhone(phone);
		buffer.append(":" + phone);

		String mailbox = mailboxEdit.getText().toString().replaceAll(":", "");
		p.setEmail(mailbox);
		buffer.append(":" + mailbox);

		String others = othersEdit.getText().toString().replaceAll(":", "");
		p.setRemark(others);
		buffer.append(":" + others);
		
		String s=buffer.toString();
		System.out.println("content：" + s);
		return s;
	}

	/**
	 * The mobile extra is written first. A null profile stops there, and each non-null profile
	 * field then overwrites its default, including the mobile field's neighbours.
	 */
	private void fillForm(PersonalInfor p2) {
		this.mobileEdit.setText(mobilePhone);
		
		if (p2 == null) {
			return;
		}

		if (p2.getName() != null) {
			this.nameEdit.setText(p2.getName());
		}

		if (p2.getAddress() != null) {
			this.addressEdit.setText(p2.getAddress());
		}

		if (p2.getJob() != null) {
			this.jobEdit.setText(p2.getJob());
		}

		if (p2.getCompany() != null) {
			this.companyEdit.setText(p2.getCompany());
		}

		if (p2.getEmail() != null) {
			this.mailboxEdit.setText(p2.getEmail());
		}

		if (p2.getPhone() != null) {
			this.phoneEdit.setText(p2.getPhone());
		}

		if (p2.getLocation() != null && tv != null) {
			this.tv.setText(p2.getLocation());
		}
		// Values other than exactly 男 or 女 leave the default chosen in onCreate.
		if(p2.getSex()!=null){
			if(p2.getSex().equals("女")){
				this.sexEdit.setText("女");
			}else if(p2.getSex().equals("男")){
				this.sexEdit.setText("男");
			}
		}
		if(p2.getRemark()!=null){
			this.othersEdit.setText(p2.getRemark());
		}
	}

	

}
