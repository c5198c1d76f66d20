/*
 * Shows a form for applying to join an organisation and submits it through ApplyToOrgHttpRequest.
 * The organisation's id and name come from intent extras, and the phone comes from MConfiguration.
 * The activity registers itself as the request's listener while resumed. The result callback posts
 * to hd, which shows a full-screen confirmation popup for code 100 and a toast for any other code.
 * Pressing the popup's button closes the activity.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.http.ApplyToOrgHttpRequest;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class ApplyToOrgActivity extends BaseActivity implements View.OnClickListener,ApplyToOrgHttpRequest.ApplyToOrgHttpListener{
	private ApplyToOrgActivity act;
	private TitlePanel tp;
	private View rootView = null;
	private String  name,phone,clsName;
	private int orgid;
	private Button submit;
	private TextView org,tel;
	private EditText et_name,et_remark,et_part;//申请人姓名 备注 部门
	private PopupWindow pop;
	private TextView iknow,pop_org,pop_name,pop_phone;
	/**
	 * Built together with the activity, so handleMessage runs on that thread's looper. Message
	 * what 0 shows the popup, and what 1 carries the error code in obj.
	 */
	private Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					pop.showAtLocation(rootView, Gravity.CENTER, 0, 0);
					break;
				case 1:
					int error=(Integer)msg.obj;
					// Codes 101, 102 and 103 each get their own toast. Any other code, unknown
					// ones included, falls through to the last message.
					if(error==101)
						UIToolKit.showToastShort(context, "操作异常");
					else if(error==102)
						UIToolKit.showToastShort(context, "组织不存在");
					else if(error==103)
						UIToolKit.showToastShort(context, "用户已存在");
					else
						UIToolKit.showToastShort(context, "已经申请等待审核");
					break;
				default:
					break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in rootView because the popup is anchored to it when shown.
		rootView = LayoutInflater.from(context).inflate(
				R.layout.activity_applytoorg, null);
		setContentView(rootView);
		
		act = this;
		clsName = this.getClass().getSimpleName();
		// Falls back to 0 when the extra is absent.
		orgid = getIntent().getIntExtra("orgid", 0);
		name = getIntent().getStringExtra("name");
		phone = MConfiguration.getInstance().getRegisterPhone();
		
		initView();
		setAction();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		addProtocol();
		
		act = this;
	}

	/**
	 * Keyed by the simple class name and paired with removeProtocol in onPause, so the entry
	 * exists only between onResume and onPause.
	 */
	private void addProtocol() {
		ApplyToOrgHttpRequest.event.put(clsName, this);
	}
	private void removeProtocol() {
		ApplyToOrgHttpRequest.event.remove(clsName);
	}

	@Override
	protected void onPause() {
		super.onPause();
	
		removeProtocol();
		
		act = null;
	}


	private void setAction() {
		submit.setOnClickListener(this);
		iknow.setOnClickListener(this);
		
	}

	private void initView() {
		org = (TextView) findViewById(R.id.org);
		tel = (TextView) findViewById(R.id.tel);
		et_name = (EditText) findViewById(R.id.et_name);
		et_remark = (EditText) findViewById(R.id.et_remark);
		et_part = (EditText) findViewById(R.id.et_part);
		submit = (Button) findViewById(R.id.submit);
		
		tp = new TitlePanel(act);
		tp.setTtile("申请信息");
		
		org.setText(name);
		tel.setText(phone);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.apply_success_tip,null);
		pop = new PopupWindow(context);
		pop.setContentView(v);
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.MATCH_PARENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		// -1 selects PopupWindow's default animation, and focusable lets the popup take key
		// events.
		pop.setAnimationStyle(-1);
		pop.setFocusable(true);
		iknow = (TextView) v.findViewById(R.id.iknow);
		pop_name = (TextView) v.findViewById(R.id.name);
		pop_org = (TextView) v.findViewById(R.id.org);
		pop_phone = (TextView) v.findViewById(R.id.phone);
		pop_name.setText("组织名称："+name);
		pop_org.setText("组  织  号："+orgid);
		pop_phone.setText("手机号："+phone);
		
	}



	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.submit) {
			// Only the name field is checked. The phone shown in tel, orgid, the name and the
			// remark are sent with a fixed second argument, and et_part is not read.
			if(!et_name.getText().toString().equals("")){
				//申请加入企业的请求接口
				ApplyToOrgHttpRequest.getInstance().requestApplyToOrg(tel.getText().toString(),"123456",orgid,et_name.getText().toString(),et_remark.getText().toString());
			}else
				UIToolKit.showToastShort(context, "姓名不能为空");
		} else if (id == R.id.iknow) {
			// The activity closes only through this button while the popup is showing.
			if(pop.isShowing()){
				pop.dismiss();
				finish();
			}
		}
	}

	@Override
	public void onApplyToOrgHttpRequest(int error) {
		// Goes through hd instead of touching views here, so the popup and toasts run on hd's
		// thread whichever thread calls this.
		if(error==100){
			hd.sendEmptyMessage(0);
		}else{
			Message msg =new Message();
			msg.what=1;
			msg.obj=error;
			hd.sendMessage(msg);
		}
	}
}
