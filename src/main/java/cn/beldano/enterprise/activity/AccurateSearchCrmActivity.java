/*
 * Searches for a customer by organization name and a picked area, then opens AddCrmCardActivity
 * with the first match. The request goes through the shared CrmHttpRequest, which can call
 * onCrmHttpRequest back only while this activity is resumed and registered in its event map. The
 * outcome is passed through a Handler, so the toast or next screen is started from the thread that
 * created it.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.enterprise.http.CrmHttpRequest;
import cn.beldano.enterprise.view.CrmCitySelectDialog;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

/**
 * 精准搜索
 */

public class AccurateSearchCrmActivity extends BaseActivity implements View.OnClickListener,CrmHttpRequest.CrmHttpListener{
	private AccurateSearchCrmActivity act;
	private TitlePanel tp;
	private RelativeLayout rl_area;
	private EditText et_orgname;
	private Button btn_ok;
	private TextView tv_area;
	private CrmSearchCustomer bean;
	private CrmCitySelectDialog dialog;
	private String area;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Key under which this activity registers in CrmHttpRequest.event; it is set in onCreate,
	 * before onResume first uses it.
	 */
	private String clsName = null;//关键字
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accurate_searchcrm_acitivity);
		act = this;
		clsName = getClass().getSimpleName();
		initview();
		setAction();
	}
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		addProtocol();
	}
	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		// act works as a resumed flag: onClick shows the progress dialog only while act is
		// non-null.
		act = null;
	}
	private void removeProtocol() {
		CrmHttpRequest.event.remove(clsName);
	}
	private void addProtocol() {
		CrmHttpRequest.event.put(clsName, this);
	}
	private void setAction() {
		rl_area.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
	}
	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("筛选搜客户");
		rl_area = (RelativeLayout) findViewById(R.id.rl_area);
		tv_area = (TextView) findViewById(R.id.tv_area);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		et_orgname = (EditText) findViewById(R.id.et_orgname);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_ok) {
			// The area sent is whatever text tv_area holds, and that text only changes when a city
			// is confirmed in the dialog.
			CrmHttpRequest.getInstance().requestSearchCrm(et_orgname.getText().toString(), tv_area.getText().toString(), "");
			if(mProgressDialog == null){
				mProgressDialog = new ProgressDialog(context);
			}
			mProgressDialog.setTitle(null);
			mProgressDialog.setMessage("搜索中...");
	        if (act != null) { 
	        	mProgressDialog.show(); 
	        }
		} else if (id == R.id.rl_area) {
			dialog = new CrmCitySelectDialog(context);
			Button btn_sure = dialog.getButton();
			btn_sure.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Province and city are joined with no separator, so province "A" and city "B"
					// show as "AB".
					area = dialog.getprovince() + dialog.getcity();
					tv_area.setText(area);
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}
	/**
	 * what 0 opens AddCrmCardActivity with the chosen bean under "crmsearchbean"; what 1 shows a
	 * no-result toast.
	 */
	Handler hd  = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				Intent i = new Intent(context, AddCrmCardActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("crmsearchbean", bean);
				i.putExtras(bd);
				startActivity(i);
				break;
			case 1:
				UIToolKit.showToastShort(context, "未搜索到结果");
				break;
			}
		}
	};
	@Override
	public void onCrmHttpRequest(int status, int curcount, ArrayList<CrmSearchCustomer> list) {
		if(mProgressDialog != null){
            mProgressDialog.dismiss();
		}
	// Only status 100 posts a message, and any other status ends once the dialog is closed. Of
	// several matches, only the first is used.
	if (status == 100) { 
		if (list != null && list.size() != 0) {
			bean = list.get(0);
			hd.sendEmptyMessage(0);
		} else {
			hd.sendEmptyMessage(1);
			}
		}
	}
}
