/*
 * Runs the invite screen: it shows the company short name and a QR code for an invite link, and
 * offers buttons to copy the link, share it as text and open a recommendation page in the app's
 * web view. Each link starts with the configured invite address cut just before its last
 * "umlxmanage", then adds a fixed path with the org id and user id. Admins also get a review
 * button that opens the invite address and clears its unread flag. The activity is registered for
 * app-push responses from onResume to onDestroy, and each response refreshes the unread dot
 * through handler.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.db.bean.PublicNumberMsgBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.apppushed.Protocol_AppPush;
import cn.beldano.enterprise.toolkit.zxing.ZXingUtil;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

/** 邀请加入页面 */
public class InvitePeopleMainActivity extends BaseActivity implements Protocol_AppPush.GetAppPushListener {
	/**
	 * Set in onCreate before initview, which passes it to TitlePanel as its context.
	 */
	private InvitePeopleMainActivity act;
	/**
	 * Key under which this activity registers as the app-push listener.
	 */
	private String clsName = getClass().getSimpleName();
	private TitlePanel titlePanel;
	//二维码图片
	public Bitmap codeBitmap;
	//复制粘贴板对象
	private ClipboardManager clipboard;
	private ImageView iv_qrcode;
	//邀请
	private TextView tv_invite;
	//复制操作
	private TextView tv_copy;
	//查看首页
	private TextView tv_recommend;
	//公司简称
	private TextView tv_name;
	private ProgressBar progressBar;
	private String website;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_people_main);
		act=this;
		clipboard=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
		// Every '/' of the website string becomes '_', e.g. "a/b" gives "a_b", so it stays one
		// path segment after "/link/" in the invite links.
		website=getResources().getString(R.string.website).replaceAll("/", "_");
		// setAction must come after initview, because initview's findViewById calls fill the
		// fields that the listeners are set on.
		initview();
		setAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again under the same key on every resume; removal happens only in onDestroy,
		// so the registration stays in place while the screen is paused.
		addProtocol();
	}

	@Override
	protected void onDestroy() {
		removeProtocol();
		super.onDestroy();
	}

	// 增加协议注册
	private void addProtocol() {
		app.enterprise.getmessagepush.event.put(clsName, this);
	}

	// 删除协议注册
	private void removeProtocol() {
		app.enterprise.getmessagepush.event.remove(clsName);
	}

	private void setAction() {
		tv_copy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String inviteaddress=MConfiguration.getInstance().getInviteAddress();
				if(!inviteaddress.equals("")){
					String invite=inviteaddress.substring(0, inviteaddress.lastIndexOf("umlxmanage"));
					clipboard.setText(invite+"umlxmanage/index.php?s=/Home/activity/invation/orgid/"+orgid+"/umid/"+umid+"/time/"+System.currentTimeMillis()/1000);
					UIToolKit.showToastShort(act,"复制成功");
				}
			}

		});
		tv_recommend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The recommendation link uses the invatuser path with only the org id and user
				// id, and it opens in UMWebBowser with edit mode 0.
				String inviteaddress=MConfiguration.getInstance().getInviteAddress();
				if(!inviteaddress.equals("")){
					String invite=inviteaddress.substring(0, inviteaddress.lastIndexOf("umlxmanage"));
					invite+="umlxmanage/index.php?s=/Home/Activity/invatuser/orgid/"+orgid+"/umid/"+umid;
					Intent webintent = new Intent(context, UMWebBowser.class);
					Recommend recommend = new Recommend();
					recommend.setUrlStr(invite);
					UMTaxBean bean = new UMTaxBean();
					bean.setEditmode(0);
					webintent.putExtra("Recommend", recommend);
					webintent.putExtra("bean", bean);
					context.startActivity(webintent);
				}
			}

		});
		titlePanel.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//清除未读标记
				if(!MConfiguration.getInstance().getInviteAddress().equals("")){
					
					// The unread flag is cleared before the page opens, and REQUESTCODE makes
					// onActivityResult redraw the dot on return.
					MConfiguration.getInstance().saveInviteIsRed(0);
					Intent webintent = new Intent(context, UMWebBowser.class);
					Recommend recommend = new Recommend();
					recommend.setUrlStr(MConfiguration.getInstance().getInviteAddress());
					UMTaxBean bean = new UMTaxBean();
					bean.setEditmode(0);
					webintent.putExtra("Recommend", recommend);
					webintent.putExtra("bean", bean);
				startActivityForResult(webintent,REQUESTCODE );
				
				}
			}

		});

		tv_invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享
				String name=StaffInforBeanDao.queryNameByUmid(umid);
				String inviteaddress=MConfiguration.getInstance().getInviteAddress();
				if(!inviteaddress.equals("")){
					String invite=inviteaddress.substring(0, inviteaddress.lastIndexOf("umlxmanage"));
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The share text holds the inviter's staff name, the company short name (or an
					// empty string) and the full link with its time and website parts; it is
					// offered through a chooser titled with this activity's title.
					intent.putExtra(Intent.EXTRA_TEXT,name+"邀请你加入"+(MyApp.myApp.company.getShortname() == null ? "" : MyApp.myApp.company.getShortname())+" "+invite+"umlxmanage/index.php?s=/Home/activity/invation/orgid/"+orgid+"/umid/"+umid+"/time/"+System.currentTimeMillis()/1000+"/link/"+website);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent, getTitle()));
				}
			}
		});
	}

	//二维码图片的异步查询
	private class CodeIconTask extends AsyncTask< String, Void , Bitmap >{
		private String url = null;
		/**
		 * Builds the QR bitmap from the URL on a background thread; onPostExecute runs on the main
		 * thread and, for a null bitmap, leaves the progress bar showing.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			return ZXingUtil.getCodeImageVCARD(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			if(bm!=null){
				progressBar.setVisibility(View.GONE);
				codeBitmap=bm;
				iv_qrcode.setImageBitmap(codeBitmap);
			}
		}
	}

	@Override
	public void OnGetPublicNumberMessageResponse(int umid, int orgid,
			ArrayList<PublicNumberMsgBean> arraylist) {

	}

	@Override
	public void OnGetAppPushResponse(int umid, int orgid, ArrayList<AppPushBean> list) {

		Log.i("OnGetAppPushResponse",": ---"+list.toString());
		// The handler was created with the activity on the main thread, so the red-dot update runs
		// there whatever thread delivers the response.
		handler.sendEmptyMessage(1);
	}

	private static final int REQUESTCODE=1;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				Log.i("OnGetAppPushResponse",": handler");
				
				Log.i("OnGetAppPushResponse",": "+MConfiguration.getInstance().getInviteIsRed());;
				setUnReadIsShow();
				break;
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("OnGetAppPushResponse",": onActivityResult");
		if (requestCode==REQUESTCODE){
			Log.i("OnGetAppPushResponse",": "+MConfiguration.getInstance().getInviteIsRed());;
			setUnReadIsShow();
			
		}
	}
	/**
	 * A stored flag of 1 shows the unread dot on the right title button; any other value hides it.
	 */
	private void setUnReadIsShow(){
		if(MConfiguration.getInstance().getInviteIsRed()==1){
		titlePanel.unreadNumright.setVisibility(View.VISIBLE);
			}else{
			titlePanel.unreadNumright.setVisibility(View.GONE);
			}
	}
	private void initview() {
		titlePanel = new TitlePanel(act) ;
		titlePanel.setTtile("邀请加入");
		titlePanel.setRightTitle("审核");
		// Only enterprise admins see the review button.
		if(MyApp.myApp.isEnterpriseAdmin){
			titlePanel.right.setVisibility(View.VISIBLE);//判断是不是管理员
		}else{
			titlePanel.right.setVisibility(View.GONE);
		}
		Log.i("OnGetAppPushResponse",": "+MConfiguration.getInstance().getInviteIsRed());;
		setUnReadIsShow();
		progressBar=(ProgressBar) findViewById(R.id.progressBar);
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_invite=(TextView) findViewById(R.id.tv_invite);
		tv_copy=(TextView) findViewById(R.id.tv_copy);
		tv_recommend=(TextView) findViewById(R.id.tv_recommend);
		iv_qrcode=(ImageView) findViewById(R.id.iv_qrcode);
		tv_name.setText(MyApp.myApp.company.getShortname()==null?"":MyApp.myApp.company.getShortname());
		// A new instance has no bitmap, so the code is generated; the else branch reuses a bitmap
		// that is already set.
		if(codeBitmap==null){
				progressBar.setVisibility(View.VISIBLE);
				String inviteaddress=MConfiguration.getInstance().getInviteAddress();
				if(!inviteaddress.equals("")){
					String invite=inviteaddress.substring(0, inviteaddress.lastIndexOf("umlxmanage"));
					new CodeIconTask().execute(invite+"umlxmanage/index.php?s=/Home/activity/invation/orgid/"+orgid+"/umid/"+umid+"/time/"+System.currentTimeMillis()/1000+"/link/"+website);
				}else{
					// Without a configured address, the QR link uses a fixed base instead.
					new CodeIconTask().execute("http://web.app.example/umlxmanage/index.php?s=/Home/activity/invation/orgid/"+orgid+"/umid/"+umid+"/time/"+System.currentTimeMillis()/1000+"/link/"+website);
				}
		}else{
			progressBar.setVisibility(View.GONE);
			iv_qrcode.setImageBitmap(codeBitmap);
		}
	}

}
