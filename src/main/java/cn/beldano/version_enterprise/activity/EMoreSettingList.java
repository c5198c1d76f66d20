/*
 * Runs the enterprise settings screen, which shows the staff name, admin tag, enterprise name with
 * staff id, umid, avatar and a code image, plus rows that open other screens. On each resume it
 * registers itself under pageKey with the code and staff protocols, reads the staff record from
 * StaffDao, and either loads the code bitmap or asks the server for staff info when no name is
 * known. The onCodeBitmap and onStaffInfo callbacks post messages to a Handler, and the views
 * change only in handleMessage. Listeners are removed on pause, so results arrive only between
 * onResume and onPause. The static instance and performShortcut let other code open the code popup
 * or the download row.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.callback.CodeBitmapListener;
import cn.beldano.um3.service.ServiceHelper;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.AboutActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.FeedBackActivity;
import cn.beldano.um3.ui.FlowStatActivity2;
import cn.beldano.um3.ui.PersonalInfor_Edit_New3_Enter;
import cn.beldano.um3.ui.UMQRCodeDownload;
import cn.beldano.um3.ui.UMSystemSetting_New;
import cn.beldano.um3.ui.UmRecommend;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.enterprise.StaffCheckEnterpriseActivity1;
import cn.beldano.um3.ui.view.AvatarView;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.dao.StaffDao;
import cn.beldano.version_enterprise.protocol.callback.StaffInfoListener;
import cn.beldano.version_enterprise.toolkit.TabInfoUtil;
import cn.beldano.version_enterprise.toolkit.TabInfoUtil.TabTAG;

public class EMoreSettingList extends BaseActivity implements
		CodeBitmapListener, StaffInfoListener {

	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is null while the screen is
	 * paused.
	 */
	public static EMoreSettingList instance = null;

	private TitleBar titleBar;
	AvatarView avatarView;
	private RelativeLayout myInfoLayout;
	private LinearLayout lookupCompanyLayout;
	private LinearLayout systemSettingLayout;
	private LinearLayout myFileLayout;
	private LinearLayout flowStatusLayout;
	private LinearLayout feedbackLayout;
	private LinearLayout recommendLayout;
	private LinearLayout recDownloadLayout;
	private LinearLayout aboutLayout;
	private LinearLayout exitLayout;

	private TextView umidView;
	TextView nameView;
	private TextView isAdminView;

	private TextView enterpriseIdView;
	
	int userId;
	private int staffId;
	private String staffName="";
	/**
	 * Computed once at construction; the same key is used to put and remove this page in both
	 * protocol listener maps, so it must not change for the life of the instance.
	 */
	private String pageKey = getListenerKey();

	boolean resumed = false;

	private ImageView codeView = null;

	private StaffInfoBean staffBean = null;

	/**
	 * Filled by the handler's message 0 or from the stored bitmap in loadStaffInfo; passed to the
	 * personal info screen and shown in the popup, and may still be null at either point.
	 */
	Bitmap codeBitmap = null;
	
	/**
	 * Remembered after the first avatar cache hit, so later resumes reuse it instead of querying
	 * avatarCache again.
	 */
	Bitmap avatarBitmap = null;

	/**
	 * Built on the first showCodePopup call and reused afterwards; the pop* views below are set at
	 * that moment and are null until then.
	 */
	PopupWindow popupWindow;

	private ImageView popCodeImage = null;
	private TextView popName, popMobile, popPhone, popPosition, popCompany,
			popEmail;

	private View rootView = null;
	
	private AvatarView popAvatarView = null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// The inflated root is kept because showCodePopup anchors the popup window to it.
		rootView = LayoutInflater.from(context).inflate(
				R.layout.systemsetting_enterprise, null);

		setContentView(rootView);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onDestroy clears this only if it still points to this instance, so a newer instance
		// stays registered.
		MyApp.settingActivity = this;

		resumed = true;
		instance = this;
		// Registration comes before loadStaffInfo and refreshInfo so that replies to the requests
		// they start can reach this page.
		registerListeners();
		staffId = MyApp.config.getOrgId();
		userId = AppContext.getInstance().getAccount().getUmid();
		
		ServiceHelper.start(userId, true);

		// With no stored record, staffName keeps its previous value ("" on first use), and
		// refreshInfo then requests the record from the server.
		staffBean = StaffDao.find(userId, staffId);
		if (staffBean != null) {
			loadStaffInfo(staffBean);
			staffName = staffBean.getName();
		}
		
		app.userName = staffName;
		showAvatar(avatarView);
		refreshInfo();
	}

	/**
	 * When online, a new LoadCodeTask starts on every call, even if a bitmap is already held.
	 */
	private void loadStaffInfo(StaffInfoBean sBean) {
		if (MyApp.config.online) {
			new LoadCodeTask(this).execute(sBean);
		} else {
			// use the stored code bitmap, load it only when missing
			codeBitmap = MyApp.config.getCodeBitmap(sBean.getUmid() + "");
			if (codeBitmap == null) {
				new LoadCodeTask(this).execute(sBean);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		unregisterListeners();
		instance = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (MyApp.settingActivity == this) {
			MyApp.settingActivity = null;
		}
		codeBitmap = null;
	}

	private void registerListeners() {
		// Both maps take this page under the same pageKey; unregisterListeners removes exactly
		// these two entries.
		app.protocols.codeProtocol.listeners.put(pageKey, this);
		app.protocols.staffProtocol.listeners.put(pageKey, this);
	}

	private void unregisterListeners() {
		app.protocols.codeProtocol.listeners.remove(pageKey);
		app.protocols.staffProtocol.listeners.remove(pageKey);
	}

	private void initViews() {
		titleBar = new TitleBar(this);
		// A color value of 0 is fully transparent ARGB, so the layout behind shows through the
		// title bar.
		titleBar.rootLayout.setBackgroundColor(0);
		titleBar.setTitle(TabInfoUtil.getTabNameByTag(TabTAG.setting));
		titleBar.titleText.setTextColor(getResources().getColor(R.color.white));
		titleBar.setMainMenuVisibility(false);
		titleBar.setRightImage(R.drawable.scan_img_white);
		titleBar.rightImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, QRScan.class);
				startActivity(i);
			}
		});

		// The avatar view is created in code rather than found in the layout; showAvatar draws
		// into it.
		avatarView = new AvatarView(this);

		myInfoLayout = (RelativeLayout) findView(R.id.rel_myinfor);
		lookupCompanyLayout = (LinearLayout) findView(R.id.lookupcompany);
		systemSettingLayout = (LinearLayout) findView(R.id.emore_set_systemsetting);
		myFileLayout = (LinearLayout) findView(R.id.emore_set_myfile);
		flowStatusLayout = (LinearLayout) findView(R.id.emore_set_flowstatus);
		feedbackLayout = (LinearLayout) findView(R.id.emore_set_feedback);
		recommendLayout = (LinearLayout) findView(R.id.emore_set_recommend_other);
		recDownloadLayout = (LinearLayout) findView(R.id.emore_set_rec_download);
		aboutLayout = (LinearLayout) findView(R.id.emore_set_about);
		exitLayout = (LinearLayout) findView(R.id.emore_set_exit);

		nameView = (TextView) findView(R.id.name);
		isAdminView = (TextView) findView(R.id.isAdmin);
		enterpriseIdView = (TextView) findView(R.id.enterpriseId);

		umidView = (TextView) findView(R.id.umid);

		codeView = (ImageView) findView(R.id.code);

		setClickListeners();
	}

	private void setClickListeners() {
		myInfoLayout.setOnClickListener(clickListener);
		lookupCompanyLayout.setOnClickListener(clickListener);
		systemSettingLayout.setOnClickListener(clickListener);
		myFileLayout.setOnClickListener(clickListener);
		flowStatusLayout.setOnClickListener(clickListener);
		feedbackLayout.setOnClickListener(clickListener);
		recommendLayout.setOnClickListener(clickListener);
		recDownloadLayout.setOnClickListener(clickListener);
		aboutLayout.setOnClickListener(clickListener);
		exitLayout.setOnClickListener(clickListener);

		codeView.setOnClickListener(clickListener);
	}

	/**
	 * Created as a field initializer, so it exists before onCreate calls setClickListeners. It
	 * dispatches on the clicked view's id: the exit row only shows a toast, and the code image
	 * opens the popup.
	 */
	OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rel_myinfor:
				openPersonalInfo();
				break;
			case R.id.lookupcompany:
				openStaffCheck();
				break;
			case R.id.emore_set_systemsetting:
				openSystemSetting();
				break;
			case R.id.emore_set_rec_download:
				openQrDownload();
				break;
			case R.id.emore_set_about:
				openAbout();
				break;
			case R.id.emore_set_flowstatus:
				openFlowStat();
				break;
			case R.id.emore_set_recommend_other:
				openRecommend();
				break;
			case R.id.emore_set_feedback:
				openFeedback();
				break;
			case R.id.emore_set_myfile:
				openModifyPassword();
				break;
			case R.id.emore_set_exit:
				ToastUtils.show(context, "暂未开通");
				break;
			case R.id.code:
				showCodePopup();
				break;
			}
		}
	};

	/**
	 * The bitmap extra is null if no code bitmap has arrived yet.
	 */
	final void openPersonalInfo() {
		Intent i = new Intent(context, PersonalInfor_Edit_New3_Enter.class);
		i.putExtra("mobilephone", AppContext.getInstance().getAccount().getMobile());
		i.putExtra("codeBitmap", codeBitmap);
		startActivity(i);
	}

	final void openSystemSetting() {
		Intent i = new Intent(context, UMSystemSetting_New.class);
		startActivity(i);
	}

	final void openFeedback() {
		Intent i = new Intent(context, FeedBackActivity.class);
		startActivity(i);
	}

	final void openFlowStat() {
		Intent i = new Intent(context, FlowStatActivity2.class);
		startActivity(i);
	}

	final void openRecommend() {
		Intent i = new Intent(context, UmRecommend.class);
		startActivity(i);
	}

	final void openQrDownload() {
		Intent i = new Intent(context, UMQRCodeDownload.class);
		startActivity(i);
	}

	final void openAbout() {
		Intent i = new Intent(context, AboutActivity.class);
		startActivity(i);
	}

	/**
	 * For userId 800 a fixed drawable is shown. Otherwise, on a cache miss only the name text
	 * (size 40) is drawn, and the cache is tried again on the next resume; once a bitmap is found
	 * it is kept in avatarBitmap and reused.
	 */
	private void showAvatar(AvatarView avatar){
		if(userId==800){
			avatar.setDefaultImage(R.drawable.umservice_photo);
		}else{
			if(avatarBitmap == null){
				avatar.setNameText(staffName, 40);
				Bitmap bitmap = app.avatarCache.getAvatar(userId);
				if(bitmap!=null){
					avatar.setAvatar(bitmap);
					avatarBitmap = bitmap;
				}
			}else{
				avatar.setAvatar(avatarBitmap);
			}
		}
	}
	
	/**
	 * An empty name triggers a server request, and nameView is then filled by the handler's
	 * message 1. The admin tag is only ever made visible here, never hidden, and the enterprise
	 * label is the name, a space and staffId, e.g. "<name> 12".
	 */
	private void refreshInfo() {
		if(DateRangeUtils.isEmpty(staffName))
			app.protocols.staffProtocol.requestStaffInfo(userId, staffId);
		else{		
			nameView.setText(staffName);
		}
		
		if (MyApp.config.isAdmin || NetworkUtil.isManager())
			isAdminView.setVisibility(View.VISIBLE);
		
	
		if (MyApp.config != null) {
			enterpriseIdView.setText(MyApp.config.getEnterpriseName() + " "
					+ staffId);
		}

		umidView.setText("UM号:" + userId);
	}

	/**
	 * The window is filled with content and made focusable. Each call refills the texts from the
	 * current staffName, account and staffBean, so the popup shows the latest data.
	 */
	final void showCodePopup() {
		if (popupWindow == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View linearlayout = mLayoutInflater.inflate(
					R.layout.setting_code_pop, null);

			popCodeImage = (ImageView) linearlayout
					.findViewById(R.id.codeImgPop);
			popName = (TextView) linearlayout.findViewById(R.id.popName);
			popMobile = (TextView) linearlayout.findViewById(R.id.popMobile);
			popPhone = (TextView) linearlayout.findViewById(R.id.popPhone);
			popPosition = (TextView) linearlayout.findViewById(R.id.popPosition);
			popCompany = (TextView) linearlayout.findViewById(R.id.popCompany);
			popEmail = (TextView) linearlayout.findViewById(R.id.popEmail);

			popupWindow = new PopupWindow(context);
			popupWindow.setContentView(linearlayout);
			popupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setAnimationStyle(-1);
			popupWindow.setFocusable(true);

			// With the content filling the screen, a tap anywhere on it closes the popup.
			linearlayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			});
		}

		popName.setText(staffName);

		if (!DateRangeUtils.isEmpty(AppContext.getInstance().getAccount().getMobile())) {
			popMobile.setText("手机:" + AppContext.getInstance().getAccount().getMobile());
			popMobile.setVisibility(View.VISIBLE);
		} else {
			popMobile.setVisibility(View.GONE);
		}

		// If staffBean is null the first getter throws; the exception is logged, and the phone,
		// position, company and email rows keep the state they had before.
		try {
			if (!DateRangeUtils.isEmpty(staffBean.getTel())) {
				popPhone.setText("电话:" + staffBean.getTel());
				popPhone.setVisibility(View.VISIBLE);
			} else {
				popPhone.setVisibility(View.GONE);
			}
			if (!DateRangeUtils.isEmpty(staffBean.getJob())) {
				popPosition.setText(staffBean.getJob());
				popPosition.setVisibility(View.VISIBLE);
			} else {
				popPosition.setVisibility(View.GONE);
			}
			if (!DateRangeUtils.isEmpty(staffBean.getScompany())) {
				popCompany.setText("单位:" + staffBean.getScompany());
				popCompany.setVisibility(View.VISIBLE);
			} else {
				popCompany.setVisibility(View.GONE);
			}
			if (!DateRangeUtils.isEmpty(staffBean.getEmail())) {
				popEmail.setText("邮箱:" + staffBean.getEmail());
				popEmail.setVisibility(View.VISIBLE);
			} else {
				popEmail.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With no bitmap, the image view keeps whatever it showed before.
		if (codeBitmap != null) {
			popCodeImage.setImageBitmap(codeBitmap);
		}

		// The check stops a second click from showing an already visible popup again.
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		}
	}

	final void openStaffCheck() {
		Intent intent = new Intent(context, StaffCheckEnterpriseActivity1.class);
		context.startActivity(intent);
	}

	/**
	 * If no staff record matches the account mobile and org id, sBean is null; the exception
	 * thrown at getStaffNo is caught and a toast is shown instead of opening the screen.
	 */
	final void openModifyPassword() {
		StaffInfoBean sBean = StaffDao.findByMobile(AppContext.getInstance().getAccount().getMobile(),
				getOrgId());
		try {
			Intent intent = new Intent(context, ModifyPassword.class);
			intent.putExtra("mode", ModifyPassword.MODE_MODIFY);
			intent.putExtra("id", sBean.getStaffNo());
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show(context, "数据异常！");
		}
	}
	
	/**
	 * Null bitmaps and bitmaps for any other user are dropped; the rest go to the handler as
	 * message 0 so the view is touched only in handleMessage.
	 */
	@Override
	public void onCodeBitmap(int type, int subType, int userId, int groupId, int length,
			Bitmap codeBitmap) {
		if (codeBitmap == null)
			return;

		if (this.userId != userId)
			return;

		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.obj = codeBitmap;
		msg.sendToTarget();
	}

	/**
	 * Only result 0 with a non-null staff is acted on: the version is set to 0, the record is
	 * saved, and it is posted as message 1. Any other result leaves the screen unchanged.
	 */
	@Override
	public void onStaffInfo(int result, StaffInfoBean staff) {
		if (result == 0 && staff != null){
			staff.setVersion(0);
			StaffDao.save(staff);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = staff;
			msg.sendToTarget();
		}
	}
	
	/**
	 * Message 0 shows the code bitmap and keeps it. Message 1 replaces staffBean, starts another
	 * code load through loadStaffInfo, and updates the name.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Bitmap codeBitmap = (Bitmap) msg.obj;
				codeView.setImageBitmap(codeBitmap);
				EMoreSettingList.this.codeBitmap = codeBitmap;
				break;
			case 1:
				StaffInfoBean sInfoBean = (StaffInfoBean) msg.obj;
				// With no name, the umid is shown instead and staffName is left as it was.
				if (sInfoBean != null) {
					staffBean = sInfoBean;
					loadStaffInfo(sInfoBean);
				}
				if( sInfoBean == null || DateRangeUtils.isEmpty(sInfoBean.getName()))
					nameView.setText(userId+"");
				else {
					staffName = sInfoBean.getName();
					nameView.setText(sInfoBean.getName() +"");
				}

			}
		}
		
	};
	
	/**
	 * Group 1 clicks the code image only when it is visible, which opens the popup; group 2 clicks
	 * the download row; any other value does nothing. recDownloadLayout is set only in initViews,
	 * so onCreate must have run first.
	 */
	public void performShortcut(int group) {
		switch(group){
		case 1:
			if(codeView!=null && codeView.getVisibility() == View.VISIBLE){
				codeView.performClick();
			}
			break;
		case 2:
			recDownloadLayout.performClick();
			break;
		}
	}
}
