/*
 * Lists customers near the device's location through the shared CrmHttpRequest, with an optional
 * search text and distance. While resumed, the activity registers itself in CrmHttpRequest.event
 * under its simple class name and receives results in onCrmHttpRequest, which stores them in the
 * static list and has hd rebuild the adapter. The first successful result is kept, so clearing the
 * search box restores it. Searches run on create, on the search button and after returning from
 * SelectDistanceActivity; each shows a progress dialog that is dismissed about a second after a
 * response.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.CrmNearbyAdapter;
import cn.beldano.enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.enterprise.http.CrmHttpRequest;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class CrmNearbyActivity extends BaseActivity implements
		CrmHttpRequest.CrmHttpListener, View.OnClickListener {

	private TitlePanel tp;

	private ListView lv_crm;
	private CrmNearbyAdapter adapter;

	private String clsName = null;
	private EditText et_search;
	private ImageView btn_search;
	private LinearLayout rl_center;

	/**
	 * Set in onCreate and onResume and cleared in onPause; the progress dialog is only shown while
	 * it is set.
	 */
	private CrmNearbyActivity act;
	/**
	 * The result shown: the latest successful one, or the first again once the search text is
	 * cleared. Item clicks look up entries in this list by position.
	 */
	public static ArrayList<CrmSearchCustomer> list;
	/**
	 * Replaced, not filled, by the first response with status 100; later responses leave it alone.
	 */
	private ArrayList<CrmSearchCustomer> firstlist = new ArrayList<CrmSearchCustomer>();

	boolean isFirst = true;
	/**
	 * Radius sent with each request; static, so it keeps its value across instances of this
	 * activity.
	 */
	public static String distance = "500";

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_nearby_activity);
		act = this;
		clsName = this.getClass().getSimpleName();
		initview();
		setAction();
		// The first search uses empty text and the current radius; coordinates are read from MyApp
		// at call time and sent as strings, longitude first.
		CrmHttpRequest.getInstance().requestCrmNearby(
				"" + MyApp.myApp.getLontitude(),
				"" + MyApp.myApp.getLatitude(), "", distance);

		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle(null);
		mProgressDialog.setMessage("搜索中...");
		if (act != null) {
			mProgressDialog.show();
		}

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
				// An empty box shows rl_center and brings back the first result set; any other
				// text hides rl_center and does not search until the button is pressed.
				if (et.toString().equals("")) {
					SetCanSearchImg(true);
					list = firstlist;
					adapter = new CrmNearbyAdapter(firstlist, context);
					lv_crm.setAdapter(adapter);

				} else {
					SetCanSearchImg(false);
				}
			}
		});

		lv_crm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			CrmSearchCustomer bean = null;

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				bean = list.get(position);

				// The chosen customer goes whole, as a serializable extra, to AddCrmCardActivity.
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
		// Registration lasts from onResume to onPause, so this activity is listed in
		// CrmHttpRequest.event only while it is in front.
		addProtocol();
		act = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		act = null;
		removeProtocol();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the location client of the live CrmActivity when one exists.
		if (CrmActivity.act != null) {
			CrmActivity.act.mLocationClient.stop();
		}
	}

	private void removeProtocol() {
		CrmHttpRequest.event.remove(clsName);
	}

	private void addProtocol() {
		CrmHttpRequest.event.put(clsName, this);
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("周边");
		tp.setRightImg(R.drawable.selection);
		lv_crm = (ListView) findViewById(R.id.lv_crm);
		rl_center = (LinearLayout) findViewById(R.id.rl_center);
		et_search = (EditText) findViewById(R.id.et_search);
		btn_search = (ImageView) findViewById(R.id.btn_search);
		btn_search.requestFocus();
		// adapter is still null here, so the list stays empty until the first result arrives.
		lv_crm.setAdapter(adapter);
	}

	private void SetCanSearchImg(boolean isSee) {
		if (isSee) {
			rl_center.setVisibility(View.VISIBLE);
		} else {
			rl_center.setVisibility(View.GONE);
		}

	}

	private int SELECTDISTANCE = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs on every return whatever the request or result code, so a cancelled distance choice
		// still repeats the search with the current text and distance.
		CrmHttpRequest.getInstance().requestCrmNearby(
				"" + MyApp.myApp.getLontitude(),
				"" + MyApp.myApp.getLatitude(), et_search.getText().toString(),
				distance);

		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle(null);
		mProgressDialog.setMessage("搜索中...");
		if (act != null) {
			mProgressDialog.show();
		}
	}

	@Override
	public void onCrmHttpRequest(int status, int curcount,
			ArrayList<CrmSearchCustomer> list) {
		// A dismiss is scheduled one second after every response, successful or not.
		if (mProgressDialog != null) {
			hd.sendEmptyMessageDelayed(1, 1000);
		}
		// Only status 100 updates the lists; other statuses leave the previous result on screen.
		if (status == 100) {
			if (isFirst) {
				isFirst = false;
				firstlist = list;
			}
			CrmNearbyActivity.list = list;
			hd.sendEmptyMessage(0);

		}
	}

	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :
					// Each result gets its own adapter, so rows and item clicks use the same list.
					adapter = new CrmNearbyAdapter(
							CrmNearbyActivity.list, context);
					lv_crm.setAdapter(adapter);
					break;
				case 1 :
					mProgressDialog.dismiss();
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_search) {

			CrmHttpRequest.getInstance().requestCrmNearby(
					"" + MyApp.myApp.getLontitude(),
					"" + MyApp.myApp.getLatitude(),
					et_search.getText().toString(), distance);

			if (mProgressDialog == null)
				mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setTitle(null);
			mProgressDialog.setMessage("搜索中...");
			if (act != null) {
				mProgressDialog.show();
			}
		} else if (id == R.id.titlebar_right_img) {
			Intent select = new Intent(context, SelectDistanceActivity.class);
			// RESULT_YES serves as the request code here; onActivityResult does not check it.
			startActivityForResult(select, RESULT_YES);
		}
	}

}
