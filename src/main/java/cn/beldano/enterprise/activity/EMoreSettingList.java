/*
 * Runs the enterprise settings screen. Its header shows the signed-in staff member's name,
 * organisation, UM number, avatar and QR business card, and each row below opens another screen,
 * offers a hotline call or logs out. onResume registers this activity with two protocol listeners
 * under the clsName key, loads the own staff record from the local DAO and fills the header.
 * onPause removes those listeners. Protocol callbacks post to mHandler as message 0 (avatar
 * bitmap) or 1 (fetched person info), and it touches views only while isActivityAlive. The QR
 * bitmap comes from an app-wide cache keyed by umid or is built by CodeIconTask and then cached.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.orginfo.Protocol_QueryPersonInfo;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.zxing.MipcaActivityCapture;
import cn.beldano.enterprise.toolkit.zxing.ZXingUtil;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.AboutActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.FeedBackActivity;
import cn.beldano.um3.ui.FlowStatActivity2;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.PersonalInfor_Edit_New3_Enter;
import cn.beldano.um3.ui.UMQRCodeDownload;
import cn.beldano.um3.ui.UMSystemSetting_New;
import cn.beldano.um3.ui.UmRecommend;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.enterprise.StaffCheckEnterpriseActivity1;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCardPersonalCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlx.utils.PermissionsUtils;
import cn.beldano.umlxe.R;

public class EMoreSettingList extends BaseActivity implements Protocol_GetGrouperIcon.GetGrouperIconListener,Protocol_QueryPersonInfo.QueryPersonInfoListener{

	/**
	 * Static handle to the current instance: set in onCreate and onResume, cleared in onPause. The
	 * scan button passes it to the permission request, and jumpToInvite uses it as the Intent
	 * context.
	 */
	public static EMoreSettingList act=null;
	private TitlePanel tp;
	private IconPanel iconPanel;

	private LinearLayout lookupcompany;
	private LinearLayout emore_manage_org;
	private LinearLayout layout_modifyPassWord;
	private LinearLayout layout_customer_tel;
	private RelativeLayout layout_myInfo;
	private LinearLayout layout_systemSet;
	private LinearLayout emore_set_invite;
	private LinearLayout layout_feedback;
	private LinearLayout layout_flowStatus;

	private LinearLayout layout_rec_other;
	private LinearLayout layout_rec_download;
	private LinearLayout layout_about;
	private LinearLayout layout_exit;

	private TextView tv_name;
	private TextView tv_isAdmin;// 管理员
	private TextView tv_enterpriseId;
	private TextView tv_umid;
	private View v_manage;
	private ImageView code;
	private PopupWindow codePop;

	private String myName = "";
	private int myOrgid;
	private int mySelfUmid;
	/**
	 * One key for both put and remove in addProtocol/removeProtocol, so each registration can be
	 * undone by name.
	 */
	private String clsName = getMyName();
	/**
	 * True only between onResume and onPause; mHandler and CodeIconTask.onPostExecute check it and
	 * drop their results while the screen is paused.
	 */
	private boolean isActivityAlive = false;
	/**
	 * Null when the local DAO has no record for this umid and org; replaced by the fetched record
	 * in mHandler message 1.
	 */
	private StaffInfoBean curStaff = null;
	/**
	 * The QR image shown in the popup and sent as an extra to the edit screen; it stays null until
	 * the cache or CodeIconTask supplies one.
	 */
	private Bitmap codeBitmap = null;
	/**
	 * Once an avatar is found through iconLoader it is kept here, and later refreshes reuse it
	 * instead of asking again.
	 */
	private Bitmap iconBitmap = null;

	private TextView popName;
	private TextView popMobile;
	private TextView popPhone;
	private TextView popPosition;
	private TextView popCompany;
	private TextView popEmail;
	private ImageView popImage = null;

	private View rootView = null;

	private IconPanel iconPanelPop = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		// Kept in a field because showCodePop anchors the popup on this root view.
		rootView = LayoutInflater.from(context).inflate(R.layout.systemsetting_enterprise, null);
		setContentView(rootView);
		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		app.currentActivity = this;
		isActivityAlive = true;
		act = this;
		// Listeners are registered before setUmidAndName may send the person-info request, so the
		// reply has a receiver.
		addProtocol();
		myOrgid = MyApp.myApp.getOrgid();
		mySelfUmid = DataManager.getInstance().mySelf().UMId();
		IconLoader.updateIconState(mySelfUmid, true);

		// Looked up by both umid and org id; on a miss myName keeps its old value, which is empty
		// on first launch, so setUmidAndName sends a network query.
		curStaff = StaffInforBeanDao.queryOneByUmid(mySelfUmid, myOrgid);

		if(curStaff != null){
			this.getCodeImage(curStaff);
			myName = curStaff.getName();
		}

		app.myName = myName;
		setMyPhoto(iconPanel);
		setUmidAndName();
		if(MainActivity.act != null){
			MainActivity.act.setviewvisible(true);
		}
	}

	private void getCodeImage(StaffInfoBean bean){
		// When the app-wide flag marks the code as stale, the image is regenerated. Otherwise the
		// cache keyed by the umid string is used, and a build starts only on a cache miss.
		// CodeIconTask clears the flag after a successful build.
		if(MyApp.myApp.isNeedUpdateCode){
			new CodeIconTask().execute(bean);
		}else{
			codeBitmap = MyApp.myApp.getCodeIcon("" + bean.getUmid());
			if(codeBitmap == null){
				new CodeIconTask().execute(bean);
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// The flag is cleared first, so handler messages and task results that arrive after this
		// point are ignored.
		isActivityAlive = false;
		removeProtocol();
		act = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		codeBitmap = null;
	}

	private void addProtocol() {
		app.enterprise.getGrouperIcon.event.put(clsName, this);
		app.enterprise.queryPersonInfo.event.put(clsName, this);
	}

	private void removeProtocol() {
		app.enterprise.getGrouperIcon.event.remove(clsName);
		app.enterprise.queryPersonInfo.event.remove(clsName);
	}

	private void initViews() {
		tp = new TitlePanel(this);
		// Fully transparent title bar.
		tp.main.setBackgroundColor(0x00000000);
		tp.setTtile(TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.setting));
		tp.title.setTextColor(getResources().getColor(R.color.white));
		tp.doLeft(false);
		tp.setRightImg(R.drawable.scan_img_white);
		tp.rightImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From API 23 camera access is a runtime permission. A false return from
				// requestCamerAPermissions is taken to mean no request is pending, so the scanner
				// opens at once. Otherwise it opens from onRequestPermissionsResult with request
				// code 19.
				if (Build.VERSION.SDK_INT >= 23) {
					if (!PermissionsUtils.getInstance().requestCamerAPermissions(EMoreSettingList.act, 19)) {
						startMipca();
					}
				} else {
					startMipca();
				}
			}
		});

		iconPanel = new IconPanel(this);
		v_manage = load(R.id.v_manage);
		layout_myInfo = (RelativeLayout) load(R.id.rel_myinfor);
		lookupcompany = (LinearLayout) load(R.id.lookupcompany);
		emore_manage_org = (LinearLayout) load(R.id.emore_manage_org);
		layout_systemSet = (LinearLayout) load(R.id.emore_set_systemsetting);
		emore_set_invite = (LinearLayout) load(R.id.emore_set_invite);
		layout_customer_tel = (LinearLayout) load(R.id.emore_set_customer_tel);
		layout_modifyPassWord = (LinearLayout) load(R.id.emore_set_myfile);
		layout_flowStatus = (LinearLayout) load(R.id.emore_set_flowstatus);

		layout_feedback = (LinearLayout) load(R.id.emore_set_feedback);
		layout_rec_other = (LinearLayout) load(R.id.emore_set_recommend_other);
		layout_rec_download = (LinearLayout) load(R.id.emore_set_rec_download);
		layout_about = (LinearLayout) load(R.id.emore_set_about);
		layout_exit = (LinearLayout) load(R.id.emore_set_exit);

		tv_name = (TextView) load(R.id.name);
		tv_isAdmin = (TextView) load(R.id.isAdmin);
		tv_enterpriseId = (TextView) load(R.id.enterpriseId);
		tv_umid = (TextView) load(R.id.umid);
		code = (ImageView) load(R.id.code);

		initViewAction();
	}

	private void startMipca(){
		Intent intent = new Intent(context, MipcaActivityCapture.class);
		startActivity(intent);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 19 must match the request code passed by the scan button. grantResults can be empty when
		// the request is cancelled, hence the length check before indexing.
		if (requestCode == 19) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startMipca();
			} else {
				Toast.makeText(EMoreSettingList.this, "权限被拒绝，扫描功能将不能正常使用", Toast.LENGTH_SHORT).show();
			}
		}
		// Passed on to the superclass so other request codes are still handled.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void initViewAction() {
		// Every row shares one dispatch class that branches on the clicked view's id; the
		// instances hold no state.
		layout_myInfo.setOnClickListener(new LayoutClickListener());
		lookupcompany.setOnClickListener(new LayoutClickListener());
		emore_manage_org.setOnClickListener(new LayoutClickListener());
		layout_systemSet.setOnClickListener(new LayoutClickListener());
		emore_set_invite.setOnClickListener(new LayoutClickListener());
		layout_customer_tel.setOnClickListener(new LayoutClickListener());
		layout_modifyPassWord.setOnClickListener(new LayoutClickListener());
		layout_flowStatus.setOnClickListener(new LayoutClickListener());

		layout_feedback.setOnClickListener(new LayoutClickListener());
		layout_rec_other.setOnClickListener(new LayoutClickListener());
		layout_rec_download.setOnClickListener(new LayoutClickListener());
		layout_about.setOnClickListener(new LayoutClickListener());
		layout_exit.setOnClickListener(new LayoutClickListener());
		code.setOnClickListener(new LayoutClickListener());

	}

	private void jumpToMyFile() {
		Intent intent = new Intent(context, FileExplorerNext.class);
		intent.putExtra("filetag", 0);
		intent.putExtra("isonlycheck", true);
		startActivity(intent);
	}

	private void jumpToMyPersoanl_Card() {
		// Builds a minimal StaffInfoBean from the own name, phone key and umid, and passes the
		// Intent to MultiCardUtils.goCard instead of starting it here.
		StaffInfoBean staff = new StaffInfoBean();
		staff.setName(myName);
		staff.setPhone(DataManager.getInstance().mySelf().key());
		staff.setUmid(DataManager.getInstance().mySelf().UMId());
		Intent info = new Intent(context, LXMultiCardPersonalCard.class);
		info.putExtra(LXMultiCardPersonalCard.TARGET, "enterprise");
		info.putExtra("phone", DataManager.getInstance().mySelf().key());
		info.putExtra("staff", staff);
		info.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.setting));
		MultiCardUtils.goCard(context, info, MyApp.myApp.myName, DataManager.getInstance().mySelf().key(), DataManager.getInstance().mySelf().UMId());
	}

	private void jumpToEditMyPersoanl_Card() {
		Intent intent = new Intent(context, PersonalInfor_Edit_New3_Enter.class);
		intent.putExtra("mobilephone", DataManager.getInstance().mySelf().key());
		// May carry null if no QR image has been loaded yet.
		intent.putExtra("codeBitmap", codeBitmap);
		startActivity(intent);
	}

	private void jumpToUMSystemSet() {
		Intent intent = new Intent(context, UMSystemSetting_New.class);
		startActivity(intent);
	}

	private void jumpToFeedBack() {
		Intent intent = new Intent(context, FeedBackActivity.class);
		startActivity(intent);
	}

	private void jumpToFlowStatistic() {
		Intent intent = new Intent(context, FlowStatActivity2.class);
		startActivity(intent);
	}

	private void jumpToUmRecommend() {
		Intent intent = new Intent(context, UmRecommend.class);
		startActivity(intent);
	}

	private void jumpToUMQRCodeDownload() {
		Intent intent = new Intent(context, UMQRCodeDownload.class);
		startActivity(intent);
	}

	private void jumpToAbout() {
		Intent intent = new Intent(context, AboutActivity.class);
		startActivity(intent);
	}

	private void setMyPhoto(IconPanel panel) {
		// Umid 800 always gets a fixed drawable. For any other umid without a stored bitmap, a
		// placeholder is drawn from the name with size 40, then replaced by the iconLoader bitmap
		// if one exists, and that bitmap is kept in iconBitmap.
		if(800 == mySelfUmid) {
			panel.setIcon(R.drawable.umservice_photo);
		} else {
			if (iconBitmap == null) {
				panel.setIcon(myName, 40);
				Bitmap target = app.iconLoader.getIcon(mySelfUmid);
				if (target != null) {
					panel.setIcon(target);
					iconBitmap = target;
				}
			}else{
				panel.setIcon(iconBitmap);
			}
		}
	}

	private void setUmidAndName() {
		// A blank name means no local record was found, so the profile is requested. The reply
		// reaches OnQueryPersonInfo and then mHandler message 1, which fills tv_name.
		if (StringToolKit.isBlank(myName)) {
			app.enterprise.queryPersonInfo.sendPersonInfoRequest(mySelfUmid, myOrgid);
		}else{
			tv_name.setText(myName);
		}
		// Admin-only views are made visible here but never hidden again in this class.
		if (MyApp.myApp.isEnterpriseAdmin || MobileToolKit.isAdmain()) {
			tv_isAdmin.setVisibility(View.VISIBLE);
			v_manage.setVisibility(View.VISIBLE);
			emore_manage_org.setVisibility(View.VISIBLE);
		}
		if (MyApp.myApp != null)
			tv_enterpriseId.setText(MyApp.myApp.getOrgName() + " " + myOrgid);
		// For umid 12345 this shows "UM号:12345".
		tv_umid.setText("UM号:" + mySelfUmid);
	}

	private void jumpToInvite() {
		Intent invite = new Intent(act, InvitePeopleMainActivity.class);
		startActivity(invite);
	}

	private class LayoutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Ids not listed here fall through and do nothing.
			int target = v.getId();
			if (target == R.id.emore_set_customer_tel) {
				jumptocall();
			} else if (target == R.id.rel_myinfor) {
				jumpToEditMyPersoanl_Card();
			} else if (target == R.id.lookupcompany) {
				jumpToCompanyCard();
			} else if (target == R.id.emore_manage_org) {
				jumpToOrg();
			} else if (target == R.id.emore_set_systemsetting) {
				jumpToUMSystemSet();
			} else if (target == R.id.emore_set_myfile) {
				JumpToEnterpriseModifyPwd();
			} else if (target == R.id.emore_set_flowstatus) {
				jumpToFlowStatistic();
			} else if (target == R.id.emore_set_feedback) {
				jumpToFeedBack();
			} else if (target == R.id.emore_set_recommend_other) {
				jumpToUmRecommend();
			} else if (target == R.id.emore_set_rec_download) {
				jumpToUMQRCodeDownload();
			} else if (target == R.id.emore_set_about) {
				jumpToAbout();
			} else if (target == R.id.emore_set_exit) {
				// Logout is delegated to MobileToolKit.exitIssues with no extra data.
				MobileToolKit.exitIssues(context, null);
			} else if(target == R.id.code) {
				showCodePop();
			}else if(target == R.id.emore_set_invite){
				jumpToInvite();
			}
		}

		private void jumpToOrg() {
			Intent next = new Intent(context, ManageOrgActivity.class);
			context.startActivity(next);
		}

		private void jumptocall() {
			new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog).setTitle("提示").setMessage("欢迎拨打客服热线4000-000-000").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// ACTION_CALL dials at once. When CALL_PHONE is not granted on API 23 and
					// above, ACTION_DIAL is used instead, which only opens the dialer with the
					// number filled in and needs no permission.
					String action = "android.intent.action.CALL";
					if (Build.VERSION.SDK_INT >= 23 && EMoreSettingList.this.checkSelfPermission("android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
						action = Intent.ACTION_DIAL;
					}
					Intent intent = new Intent(action,Uri.parse("tel:4000000000"));
					startActivity(intent);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.cancel();
				}
			}).show();
		}
	}

	private void showCodePop() {
		// The popup and its child views are built on the first show and then reused; their text is
		// refreshed on every show.
		if(codePop == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = layoutInflater.inflate(R.layout.setting_code_pop, null);
			popImage = (ImageView) v.findViewById(R.id.codeImgPop);
			popName = (TextView) v.findViewById(R.id.popName);
			popMobile = (TextView) v.findViewById(R.id.popMobile);
			popPhone = (TextView) v.findViewById(R.id.popPhone);
			popPosition = (TextView) v.findViewById(R.id.popPosition);
			popCompany = (TextView) v.findViewById(R.id.popCompany);
			popEmail = (TextView) v.findViewById(R.id.popEmail);
			codePop = new PopupWindow(context);
			codePop.setContentView(v);
			codePop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			codePop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// A non-null background lets the focusable popup react to back presses and outside
			// touches on older platform versions.
			codePop.setBackgroundDrawable(new BitmapDrawable());
			// -1 selects the platform's default popup animation.
			codePop.setAnimationStyle(-1);
			codePop.setFocusable(true);
			// The popup fills the screen, so a tap anywhere on its content closes it.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(codePop != null && codePop.isShowing()) {
						codePop.dismiss();
					}
				}
			});
		}
		popName.setText(myName);
		// The phone row appears only when the own key is non-blank.
		if (!StringToolKit.isBlank(DataManager.getInstance().mySelf().key())) {
			popMobile.setText("手机:" + DataManager.getInstance().mySelf().key());
			popMobile.setVisibility(View.VISIBLE);
		}else{
			popMobile.setVisibility(View.GONE);
		}

		// curStaff is null when the user had no local record. The catch then hides these four
		// fields.
		try {
			if (!StringToolKit.isBlank(curStaff.getTel())) {
				popPhone.setText("电话:" + curStaff.getTel());
				popPhone.setVisibility(View.VISIBLE);
			}else{
				popPhone.setVisibility(View.GONE);
			}
			if (!StringToolKit.isBlank(curStaff.getJob())) {
				popPosition.setText(curStaff.getJob());
				popPosition.setVisibility(View.VISIBLE);
			}else{
				popPosition.setVisibility(View.GONE);
			}
			if (!StringToolKit.isBlank(curStaff.getScompany())) {
				popCompany.setText("单位:" + curStaff.getScompany());
				popCompany.setVisibility(View.VISIBLE);
			}else{
				popCompany.setVisibility(View.GONE);
			}
			if (!StringToolKit.isBlank(curStaff.getEmail())) {
				popEmail.setText("邮箱:" + curStaff.getEmail());
				popEmail.setVisibility(View.VISIBLE);
			}else{
				popEmail.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
			popPhone.setVisibility(View.GONE);
			popPosition.setVisibility(View.GONE);
			popCompany.setVisibility(View.GONE);
			popEmail.setVisibility(View.GONE);
		}
		// With no bitmap yet, the image view keeps whatever it showed before.
		if(codeBitmap != null){
			popImage.setImageBitmap(codeBitmap);
		}
		// Prevents a second showAtLocation call while the popup is already on screen.
		if(!codePop.isShowing()) {
			codePop.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		}
	}

	private void jumpToCompanyCard() {
		Intent next = new Intent(context, StaffCheckEnterpriseActivity1.class);
		context.startActivity(next);
	}

	private void JumpToEnterpriseModifyPwd() {
		String myPhone = DataManager.getInstance().mySelf().key();
		// If no staff record matches this phone and org, getStaffNo throws below; the catch turns
		// that into a short toast instead of opening the screen.
		StaffInfoBean myBean = StaffInforBeanDao.queryOneByPhone(myPhone, getCurOrgid_Base());
		try {
			Intent next = new Intent(context, ModifyPassword.class);
			next.putExtra("mode", ModifyPassword.TAG_Myself_USER);
			next.putExtra("id", myBean.getStaffNo());
			context.startActivity(next);
		} catch (Exception e) {
			e.printStackTrace();
			UIToolKit.showToastShort(context, "数据异常！");
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while paused are dropped, not queued for later.
			if(isActivityAlive) {
				switch (msg.what) {
					case 0:
						Bitmap curBitMap = (Bitmap) msg.obj;
						if (curBitMap != null) {
							iconPanel.setIcon(curBitMap);
						}
						break;
					case 1:
						// Adopts the fetched record as curStaff and app name, redraws the avatar
						// with the same rules as setMyPhoto, then loads or builds the QR image for
						// it.
						StaffInfoBean staff = (StaffInfoBean) msg.obj;
						if (staff != null && tv_name != null) {
							tv_name.setText(staff.getName());
							myName = staff.getName();
							curStaff = staff;
							app.myName = myName;
							if (iconBitmap == null) {
								iconPanel.setIcon(staff.getName(), 40);
								Bitmap target = app.iconLoader.getIcon(mySelfUmid);
								if (target != null) {
									iconPanel.setIcon(target);
									iconBitmap = target;
								}
							} else {
								iconPanel.setIcon(iconBitmap);
							}
							getCodeImage(staff);
						}

						break;
				}
			}
		};
	};

	@Override
	public void onGetGrouperIconResponse(int umid, int orgid, int getumid, int packid, int version, Bitmap bitmap) {
		// Replies for other umids or without a bitmap are ignored; the bitmap is handed over as
		// message 0.
		if (bitmap != null && mySelfUmid == getumid) {
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			msg.obj = bitmap;
			msg.sendToTarget();
		}
	}

	@Override
	public void OnQueryPersonInfo(int result, StaffInfoBean data) {
		// Only result 0 with data is used; the record is saved to the local DAO with version set
		// to 0 before the UI is updated through message 1.
		if (result == 0 && data != null) {
			data.setVersion(0);
			StaffInforBeanDao.save(data);
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			msg.obj = data;
			msg.sendToTarget();
		}
	}

	// 1: open the QR code popup, 2: open the download recommendation page
	public void clickAction(int actionCode) {
		// Replays a user tap through performClick so the same listener runs. Code 1 acts only
		// while the QR view is visible, and other codes do nothing.
		switch (actionCode) {
			case 1:
				if(code != null && code.getVisibility() == View.VISIBLE) {
					code.performClick();
				}
				break;

			case 2:
				layout_rec_download.performClick();
				break;

			default:
				break;
		}
	}

	/**
	 * Builds a vCard QR bitmap for a staff record in the background and remembers that record so
	 * onPostExecute can cache the image under its umid. A null result, or one that arrives while
	 * the screen is paused, is discarded and isNeedUpdateCode stays unchanged, so the next
	 * getCodeImage call can try again.
	 */
	private class CodeIconTask extends AsyncTask<StaffInfoBean, Void, Bitmap> {
		private StaffInfoBean staff = null;
        @Override
		protected Bitmap doInBackground(StaffInfoBean... params) {
			staff = params[0];
			return ZXingUtil.getCodeImageVCARD(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			if(isActivityAlive && bm != null) {
				codeBitmap = bm;
				MyApp.myApp.saveCodeIcon("" + staff.getUmid(), codeBitmap);
				MyApp.myApp.isNeedUpdateCode = false;
			}
		}
	}

}
