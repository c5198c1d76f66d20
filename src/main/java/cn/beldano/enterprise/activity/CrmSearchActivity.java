/*
 * Lets the user type a keyword, sends a customer search through the shared CrmHttpRequest, and
 * lists the customers that come back. The activity puts itself into CrmHttpRequest.event under its
 * simple class name in onResume and takes that entry out in onPause. Tapping the search image
 * sends the request and shows a progress dialog. onCrmHttpRequest closes the dialog and, on status
 * 100, passes the list to the handler, which binds it to the ListView. Clearing the text empties
 * the list and shows the hint area again, and tapping a row opens AddCrmCardActivity with that
 * customer.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.SearchCrmAdapter;
import cn.beldano.enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.enterprise.http.CrmHttpRequest;
import cn.beldano.enterprise.http.CrmHttpRequest.CrmHttpListener;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

/**
 * 搜索Crm页面
 */
public class CrmSearchActivity extends BaseActivity implements
		CrmHttpListener, OnClickListener {

	private EditText et_search;
	private ImageView btn_search;
	private EditText et_orgname;
	private ListView lv_crm;
	/**
	 * Same object as this activity; onClick checks it before showing the progress dialog.
	 */
	private CrmSearchActivity act;
	private ArrayList<CrmSearchCustomer> list;
	private SearchCrmAdapter adapter;

	private TitlePanel tp;
	private ImageView iv_search_nocrm;
	/**
	 * Key for this activity in CrmHttpRequest.event. It is set in onCreate, so it already exists
	 * when onResume registers it.
	 */
	private String clsName = null;

	private ProgressDialog mProgressDialog = null;
	private LinearLayout rl_center;

	/**
	 * Only message 0 is handled. The adapter is rebuilt when a new result list arrives and only
	 * refreshed otherwise, so list changes reach the ListView on the handler's thread.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 列表
				// Compared by reference. A different list object replaces the field and forces a
				// new adapter, since the old adapter still holds the old list. The same object
				// means only its contents changed.
				if (msg.obj != list) {
					list = (ArrayList<CrmSearchCustomer>) msg.obj;
					adapter = null;
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new SearchCrmAdapter(list, context);
					lv_crm.setAdapter(adapter);
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_crm_activity);
		act = this;
		clsName = this.getClass().getSimpleName();

		initview();

		setAction();

	}

	private void setAction() {
		btn_search.setOnClickListener(this);
		tp.rightImg.setOnClickListener(this);
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				// An empty field clears the list in place, so the adapter that shares the list
				// object shows no rows and the ListView's empty view appears. Before any search,
				// list is still null and the adapter is built over null.
				if (et.toString().equals("")) {
					SetCanSearchImg(true);
					if (list!=null) {
						list.clear();
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new SearchCrmAdapter(list, context);
						lv_crm.setAdapter(adapter);
					}
					
				} else {
					SetCanSearchImg(false);
				}
			}
		});

		lv_crm.setOnItemClickListener(new OnItemClickListener() {

			// Kept on the listener and overwritten on every click.
			CrmSearchCustomer bean = null;

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {

				// position indexes the same list object the adapter displays.
				bean = list.get(position);
				Intent i = new Intent(context, AddCrmCardActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("crmsearchbean", bean);
				i.putExtras(bd);
				startActivity(i);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		addProtocol();
	}

	@Override
	protected void onPause() {
		super.onPause();

		removeProtocol();
	}

	private void removeProtocol() {
		CrmHttpRequest.event.remove(clsName);
	}

	private void addProtocol() {
		CrmHttpRequest.event.put(clsName, this);
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("搜客户");
		tp.setRightImg(R.drawable.selection);
		rl_center = (LinearLayout) findViewById(R.id.rl_center);
		et_search = (EditText) findViewById(R.id.et_search);
		btn_search = (ImageView) findViewById(R.id.btn_search);
		iv_search_nocrm = (ImageView) findViewById(R.id.iv_search_nocrm);
		lv_crm = (ListView) findViewById(R.id.lv_crm);
		// iv_search_nocrm is shown whenever the adapter has no rows.
		lv_crm.setEmptyView(iv_search_nocrm);
		et_orgname = (EditText) findViewById(R.id.et_orgname);
		btn_search.requestFocus();
	}

	/**
	 * 当用户没输入搜索词时显示中间提示区域，输入搜索词后隐藏
	 * 
	 * @param IsSee
	 *            是否显示
	 */
	private void SetCanSearchImg(boolean IsSee) {
		if (IsSee) {
			rl_center.setVisibility(View.VISIBLE);
		} else {
			rl_center.setVisibility(View.GONE);
		}

	}

	@Override
	public void onCrmHttpRequest(int status, int curcount,
			ArrayList<CrmSearchCustomer> list) {
		// Dismissed whatever the status, so a failed search also ends the progress dialog.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Only status 100 delivers a list. Any other status leaves the rows already shown.
		if (status == 100) {
			hd.obtainMessage(0, list).sendToTarget();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_search) {
			// The dialog is created once and reused for every later search.
			CrmHttpRequest.getInstance().requestSearchCrm(
					et_search.getText().toString());
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(context);
			}
			mProgressDialog.setTitle(null);
			mProgressDialog.setMessage("搜索中...");
			if (act != null) {
				mProgressDialog.show();
			}
			// Once a search has been made, the empty view shows the no-results picture.
			iv_search_nocrm.setImageResource(R.drawable.search_no_crm);
		} else if (id == R.id.titlebar_right_img) {
			Intent accurate = new Intent(context, AccurateSearchCrmActivity.class);
			startActivity(accurate);
		}
	}
}
