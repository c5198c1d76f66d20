/*
 * Shows the organisation management entries: editing organisation info, member management, member
 * review and the backend (both opened as web pages), and cancelling the organisation. The review
 * entry is shown only when the local database holds a "人员审核" item for the current org. Cancelling
 * asks for confirmation and then sends a GET request through app.http. The reply reaches
 * htmlListener, which onResume registers and onDestroy removes. The listener reads the JSON status
 * and posts it to hd, which shows a toast and, on 100, exits.
 */
package cn.beldano.enterprise.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.view.BacktagTipDialog;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageOrgActivity extends BaseActivity{
	private final static String TAG = "ManageOrgActivity";
	private ManageOrgActivity act;
	private LinearLayout ln_manageorg,ln_manage,ln_examine,ln_backstage;
	private TitlePanel tp;
	private Button cancelorg;
	private BacktagTipDialog dialog;
	List<UMTaxBean> localList = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_org);
		act = this;
		// The lookup decides whether initview shows the review entry, so it must run before
		// initview; it uses the inherited orgid.
		localList = MyApp.db.findAllByWhere(UMTaxBean.class,
				new StringBuffer("sCaption = '").append("人员审核")
						.append("' ").append("and orgid=")
						.append(orgid).toString());
		initview();
		setAction();
	}
	private void setAction() {
		//组织信息管理
		ln_manageorg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent next = new Intent(context,ConfigEnterpriseActivity1.class);
				next.putExtra("type", false);
				startActivity(next);
			}
		});
		//人员管理
		ln_manage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent next = new Intent(context, OrgInfo.class);
				next.putExtra("settings", true);
				context.startActivity(next);
			}
		});
		//人员审核
		ln_examine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The review page opens only when the lookup returned a list.
				if (localList!=null) {
					UMTaxBean umTaxBean = new UMTaxBean();
					umTaxBean.setSCaption("");
					umTaxBean.setEditmode(0);
					Recommend recommend = new Recommend();
					recommend.setTitle("审核申请");
					// The inherited orgid and umid are each wrapped in $ markers in the path.
					recommend.setUrlStr(HttpUtils.getBaseurl() + "umlxmanage/index.php?s=/Home/Orgmanage/getapplyorguserr/orgid/$"
							+ orgid + "$/umid/$" + umid + "$");
					
					Intent web = new Intent(context, UMWebBowser.class);
					web.putExtra("Recommend", recommend);
					web.putExtra("bean", umTaxBean);
					context.startActivity(web);
				}
			}
		});
		//后台管理
		ln_backstage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog = new BacktagTipDialog(context);
				dialog.show();
				// The listener is attached after show(); it is still in place before any button
				// can be pressed.
				dialog.setButtonListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent web = new Intent(context, UMWebBowser.class);
						Recommend rec = new Recommend();
						// The value of mySelf().key() is sent as the phone parameter, together
						// with the org id held by MyApp.
						String phone = DataManager.getInstance().mySelf().key();
						rec.setUrlStr("http://manage.example/umlxmanage/index.php?s=/home/user/login/orgid"
								+ "/" + MyApp.myApp.getOrgid() + "/phone/" + phone);
						UMTaxBean tax = new UMTaxBean();
						tax.setEditmode(0);
						web.putExtra("Recommend", rec);
						web.putExtra("bean", tax);
						context.startActivity(web);
					}
				});
				
			}
		});
		//注销组织
		cancelorg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCanceOrgDialog();
			}
		});
	}

	private void showCanceOrgDialog() {
		AlertDialog.Builder builder =new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
		builder.setTitle("警告")
				.setMessage("注销组织后将删除组织及数据，请慎重选择，是否注销？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// UMID and ORGID are sent as request parameters; this ORGID comes from
						// MConfiguration's login org, not from MyApp.
						String url = HttpUtils.getBaseurl() + "unregisterorg?GUID=YOUR_GUID";
						HashMap<String,String> map = new HashMap<>();
						map.put("UMID",""+DataManager.getInstance().mySelf().UMId());
						map.put("ORGID", ""+ MConfiguration.getInstance().getLoginOrgid());
						Log.i(TAG, "url拼接参数: "+map.toString());
						// The reply comes back through htmlListener, and only while it is
						// registered.
						app.http.request1(context, HTTPUtils.RequestType.HttpClientGet, url, map);
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("组织管理");
		ln_manage = (LinearLayout) findViewById(R.id.ln_manageaddress);
		ln_manageorg = (LinearLayout) findViewById(R.id.ln_manageorg);
		ln_examine = (LinearLayout) findViewById(R.id.ln_examine);
		ln_backstage = (LinearLayout) findViewById(R.id.ln_backstage);
		cancelorg = (Button) findViewById(R.id.cancelorg);
		if (localList!=null && localList.size()>0) {
			ln_examine.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered again on every resume but removed only in onDestroy.
		addProtocol();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeProtocol();
	}
	void addProtocol() {
		app.http.setListener(context, htmlListener);
	}

	void removeProtocol() {
		app.http.removeListener(context);
	}
	HTTPUtils.HTTPListener htmlListener = new HTTPUtils.HTTPListener(){
		@Override
		public void onHttpListener(int flag, WebPage page) {
			// A null page is dropped with no toast.
			if(page!=null){
				String result = page.getHtml();
				Log.i(TAG, "result-->"+result);
				int status = 0 ;
				try {
					JSONObject obj = new JSONObject(result);
					// optInt gives 0 when "status" is missing, so such a reply falls into hd's
					// default "操作异常" toast.
					status = obj.optInt("status");
					Log.i(TAG, "status-->"+status);
					hd.obtainMessage(1,status).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i(TAG, "JSONException-->"+e.getMessage());
					// status is still 0 here; message 2 ignores it and shows the generic error
					// toast.
					hd.obtainMessage(2,status).sendToTarget();
				}
			}
		}
	};
	Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1){
				// obj holds the boxed status posted by htmlListener.
				int status = (int) msg.obj;
				switch (status){
					case 100://注销成功
						UIToolKit.showToastShort(context,"注销成功！");
						// After a successful cancellation, exitIssues runs before this screen
						// finishes.
						MobileToolKit.exitIssues(act, null);
						finish();
						break;
					case 99://当前组织已经注销
						UIToolKit.showToastShort(context,"对不起，当前组织已经被注销！");
						break;
					case 98://当前组织不存在
						UIToolKit.showToastShort(context,"对不起，当前组织不存在！");
						break;
					case 97://没有权限操作
						UIToolKit.showToastShort(context,"对不起，您没有该权限！");
						break;
					default:
						UIToolKit.showToastShort(context,"操作异常！");
						break;
				}
			}else if(msg.what == 2){
				UIToolKit.showToastShort(context,"操作异常！");
			}
		}
	};
}
