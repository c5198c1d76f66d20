/*
 * Lets the user add meeting participants to a member list received in the "list" extra, either
 * through a contact picker, an enterprise multi-select picker, or a dialog for typing a number.
 * Numbers typed in the dialog are appended to the held list itself, and a back press returns that
 * list with RESULT_OK. A RESULT_OK from the contact picker is passed straight back to this
 * screen's caller instead. A RESULT_OK from the enterprise picker is merged with the held members
 * and returned with result code 2. The list must be loaded in onCreate before any click handler
 * reads it.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.beldano.enterprise.db.bean.MeetMemberBean;
import cn.beldano.enterprise.view.VoIpDialog;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class AddVoIpMainActivity extends BaseActivity implements View.OnClickListener{

	private AddVoIpMainActivity act;

	private String clsName=null;
	private TitlePanel tp;

	private ArrayList<MeetMemberBean> list;
	private RelativeLayout rl_contact,rl_enterprise,rl_input;
	private VoIpDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addvoip_main);
		act=this;
		clsName=this.getClass().getSimpleName();

		// Every click path reads this list, so a missing extra leaves it null and breaks the
		// enterprise and typed-number paths.
		list = (ArrayList<MeetMemberBean>) getIntent().getSerializableExtra("list");

		initview();
		setAction();
	}

	private void setAction() {

		rl_contact.setOnClickListener(this);
		rl_enterprise.setOnClickListener(this);
		rl_input.setOnClickListener(this);

	}

	private void initview() {
		tp=new TitlePanel(act);
		tp.setTtile("添加参会人员");

		rl_contact=(RelativeLayout) findViewById(R.id.rl_contact);
		rl_enterprise=(RelativeLayout) findViewById(R.id.rl_enterprise);
		rl_input=(RelativeLayout) findViewById(R.id.rl_input);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_contact:
			Intent contactintent = new Intent(context,AddVoIpFromContact.class);
			contactintent.putExtra("list", list);
			// The request code RESULT_YES is what onActivityResult matches to forward this
			// picker's result unchanged.
			startActivityForResult(contactintent,RESULT_YES);
			break;

		case R.id.rl_enterprise:
			Intent intent2 = new Intent(context,EnterpriseMultiSelect.class);
			intent2.putExtra("mode", 25);
			// The current member count goes along as "size"; mode 25 is passed as given.
			intent2.putExtra("size", list.size());
			startActivityForResult(intent2,2);
			break;

		case R.id.rl_input:
			dialog=new VoIpDialog(context);
			final EditText editText = dialog.getEditText();
			// The positive button only closes the dialog, so nothing typed is kept on that path.
			dialog.setOnPositiveListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// The add itself runs on the negative button's listener.
			dialog.setOnNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only an entry of exactly 11 characters is accepted, with no digit check. A
					// 10-character entry shows the format toast, and the dialog stays open.
					if(editText.getText().toString().length()==11){
						MeetMemberBean meetMemberBean = new MeetMemberBean();
						// Typed entries get an empty name and umid 0, which is how they show up
						// later when converted to StaffInfoBean.
						meetMemberBean.setName("");
						meetMemberBean.setUmid(0);
						meetMemberBean.setNumber(editText.getText().toString());

						// The duplicate scan runs before the add. On a match it returns early,
						// leaving the dialog open and the list unchanged.
						for(MeetMemberBean b:list){
							if(b.getNumber().equals(editText.getText().toString())){
								UIToolKit.showToastShort(context, "已有此号码");
								return;
							}
						}

						list.add(meetMemberBean);
						UIToolKit.showToastShort(context, "添加成功");
						dialog.dismiss();
					}else{
						UIToolKit.showToastShort(context, "手机格式不正确");
					}
				}
			});
			dialog.show();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The result carries the held list with any typed numbers added. The target class in this
		// intent plays no part in returning it through setResult.
		Intent datat = new Intent(context,VoIpMeetActivity.class);
		datat.putExtra("list",list);
		this.setResult(RESULT_OK, datat);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The contact picker's data replaces this screen's list entirely, so typed numbers not
		// already in that result are not returned.
		if(requestCode == RESULT_YES &&resultCode==RESULT_OK){
			this.setResult(RESULT_OK, data);
			this.finish();
		}
		// This path finishes with result code 2, not RESULT_OK, and forwards the picker's staff
		// after the held members, typed numbers included, in the same StaffInfoBean form.
		if(requestCode==2&&resultCode==RESULT_OK){
			ArrayList<StaffInfoBean> picked = (ArrayList<StaffInfoBean>) data.getSerializableExtra("list");
			ArrayList<StaffInfoBean> all = new ArrayList<StaffInfoBean>();
			for(MeetMemberBean b:list){
				StaffInfoBean staff = new StaffInfoBean();
				staff.setName(b.getName());
				staff.setPhone(b.getNumber());
				staff.setUmid(b.getUmid());
				all.add(staff);
			}
			// With no picked staff in the result, only the held members are sent back.
			if(picked!=null){
				all.addAll(picked);
			}
			data.putExtra("list", all);
			this.setResult(2, data);
			this.finish();
		}
	}
}
