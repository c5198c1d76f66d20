/*
 * Shows the organization the signed-in user belongs to: full and short name, id, the creator's
 * contact details and the logo, all read from the local database row for the current org. On
 * resume the screen registers itself for logo and staff-edit responses and requests the logo on a
 * worker thread, and on pause it unregisters. A logo response goes through a Handler, which shows
 * the bitmap, saves it to the SD card and stores its md5 code for the next request. Tapping the
 * card opens the creator's personal card, and a confirmed leave request logs the user off and
 * exits when it succeeds.
 */
package cn.beldano.um3.ui.enterprise;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.protocol.enterprise.Protocol_GetEnterpriseLogo;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.TakePhotoActivity;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.List;

public class StaffCheckEnterpriseActivity1 extends BaseActivity implements Protocol_GetEnterpriseLogo.GetEnterpriseLogoListener,Protocol_EditStaff.ModifyStaffListener{

	RelativeLayout enter_card;
	LinearLayout layout_main;
	
	private Button cancelorg;
	
	/**
	 * Holds the views the screen fills; its constructor looks them up at once, so it can only be
	 * built after the layout is set.
	 */
	public class Panel {

		private RelativeLayout mRLayoutLogo;
		private IconPanel mIconLogo;
		
		private TextView full_name;
		private TextView short_name;
		private TextView companyId;
		private TextView admin;
		private TextView tel;
		private TextView phone;
		
		public Panel() {
			init();
		}

		public void init() {
			mRLayoutLogo = (RelativeLayout) load(R.id.logo_rlayout_activity_staffcheck_enterprise1);
			mIconLogo = new IconPanel(mRLayoutLogo);
			
			full_name = (TextView) load(R.id.et_fullname);
			
			short_name = (TextView) load(R.id.et_shortname);
			
			companyId = (TextView) load(R.id.et_company_id);
			
			admin = (TextView) load(R.id.et_admin);
			
			phone = (TextView) load(R.id.et_phone);
			
			tel = (TextView) load(R.id.et_tel);
		}

	}

	Panel panel;
	TitlePanel titlePanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init() looks up views; buildData() fills the panel created
		// in init(), and setAciton() attaches listeners to views found there, so the order
		// matters.
		this.layout(R.layout.activity_staffcheck_enterprise1);
		init();
		buildData();
		setAciton();
	}

	@Override
	protected void onResume() {
		// Registering before the request is sent lets the response reach this activity; entries
		// are keyed by getMyName(), so registering again replaces the earlier entry instead of
		// adding one.
		addProtocol();
		ThreadPool.runMethod(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.i("发起获取企业logo请求");
					// The md5 code stored by the Handler after the last logo is sent with each
					// request.
					String strPicMd5Code = app.getString("enterpriseLogoMd5Code");
					app.enterprise.getEnterpriseLogo.getEnterpriseLogo(umid, orgid, strPicMd5Code);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		super.onResume();
	}

	@Override
	protected void onPause() {
		// After this, responses that arrive while the screen is paused are not delivered to it.
		removeProtocol();
		View v = getWindow().getDecorView();
		if (v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		super.onPause();
	}

	private void addProtocol() {
		app.enterprise.editStaff.event.put(getMyName(), this);
		app.enterprise.getEnterpriseLogo.event.put(getMyName(), this);
	}

	private void removeProtocol() {
		app.enterprise.getEnterpriseLogo.event.remove(getMyName());
		app.enterprise.editStaff.event.remove(getMyName());
	}

	private void setAciton() {

		enter_card.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String name = panel.admin.getText().toString();
				String phone = panel.phone.getText().toString();
				int umid = StaffInforBeanDao.queryUmidByPhoneAndName(phone, name, MyApp.myApp.company.getOrgId());
				// A result of 0 counts as not found, so the lookup is retried by phone alone.
				if (umid == 0){
					umid = StaffInforBeanDao.queryUmidByPhone(phone, MyApp.myApp.company.getOrgId());
				}
				StaffInfoBean staff = StaffInforBeanDao.queryOneByPhone(phone, MyApp.myApp.company.getOrgId());
				
				Intent intent = new Intent(context,Personal_Card.class);
				intent.putExtra(Personal_Card.TARGET, "enterprise");
				intent.putExtra("phone", phone);
				intent.putExtra("staff", staff);
				intent.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.setting));
				MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Card, name, phone, umid, "enterprise", false);
			}
		});
		
		
		cancelorg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						StaffCheckEnterpriseActivity1.this,
						R.style.Theme_AppCompat_Light_Dialog);
				builder.setTitle(R.string.prompt);
				builder.setMessage("退出后，将无法登录该组织");
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// This uses the activity's own umid, not the one looked up for the
								// card, so the staff logged off is the current user.
								StaffInfoBean staff = StaffInforBeanDao.queryOneByUmid(umid, MyApp.myApp.company.getOrgId());
								// The outcome arrives later in onModifyStaffResponse.
								app.enterprise.editStaff.logOffStaff(staff);
							}
						});
				builder.setNegativeButton(R.string.cancel,null );
				builder.show();
			}
		});
		
		
		
	}

	private void buildData() {

		initBean();
		
		// This key matches the one the Handler saves under; for example, orgid 1024 gives
		// "1024_logo".
		String strLogoId = String.valueOf(orgid) + "_logo";
		Bitmap bmLogo = null;
		// When initBean() finds no row, nothing on the screen is filled.
		if (bean != null) {
			try {
				bmLogo = app.iconLoader.getUMIcon4SD(strLogoId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bmLogo == null) {

				// When no cached logo exists, userType 0 gets the add-logo image and the other
				// types get the default one.
				if (bean.getUserType() == 0){
					panel.mIconLogo.setIcon(R.drawable.enterprise_logo_add);
				} else {
					panel.mIconLogo
							.setIcon(R.drawable.enterprise_logo_default);
				}

			} else {
				panel.mIconLogo.setIcon(bmLogo);
			}

			// Only userType 0 can tap the logo to pick a new image.
			if (bean.getUserType() == 0) {
				panel.mRLayoutLogo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (MobileToolKit.isSDCardEnable()) {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									context,
									R.style.Theme_AppCompat_Light_Dialog);
							builder.setTitle("提示");
							builder.setMessage("请选择头像来源");

							builder.setNeutralButton("从相册选一张",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent takePhoto = new Intent(
													context, TakePhotoActivity.class);
											takePhoto.putExtra("select", true);
											// Both choices open the same activity with
											// FromActivity 0; only the album choice adds
											// select=true.
											takePhoto.putExtra("FromActivity", 0);
											startActivity(takePhoto);
										}
									});

							builder.setNegativeButton("从相机拍一张",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent takePhoto = new Intent(
													context, TakePhotoActivity.class);
											takePhoto.putExtra("FromActivity", 0);
											startActivity(takePhoto);
										}
									});

							builder.show();

						} else {
							UIToolKit.showToastShort(context, "需要SD卡支持但是您的系统没有SD卡");
						}

					}
				});
			}

			setText(panel.full_name, bean.getName());
			setText(panel.short_name, bean.getShortname());
			setText(panel.companyId, bean.getOrgId() + "");

			String admin = bean.getCreateName();
			String tel = bean.getCreateTel();
			String phone = bean.getCreatePhone();
			String exStr[] = new String[5];
			// the remark holds fallback values "admin:tel:phone"
			String exG = bean.getRemark();
			Logger.e("yyy", "ooooo" + exG);
			// Each of the first three remark parts is used only when the matching bean field is
			// blank. For example, "Li:010-1:138" with a blank creator name shows admin Li, and tel
			// and phone fall back only if blank. String.split drops trailing empty parts, so
			// "Li::" has length 1 and only the admin is set.
			String getex[] = exG.split(":");
			int len = getex.length;

			for (int i = 0; i < len && i < exStr.length; i++) {
				exStr[i] = getex[i];
				Logger.e("yyyy", ">>>>>>>>>>>>>" + exStr[i]);

				switch (i) {
				case 0:
					setText(panel.admin, cStr(admin, exStr[0]));
					panel.admin.setTextColor(Color.BLACK);
					break;

				case 1:
					setText(panel.tel, cStr(tel, exStr[1]));
					break;

				case 2:
					setText(panel.phone, cStr(phone, exStr[2]));
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * Returns str1 when it is not blank, otherwise str2 when it is not blank, otherwise "". For
	 * example, cStr("", "Li") returns "Li" and cStr("Ann", "Li") returns "Ann".
	 */
	private String cStr(String str1, String str2) {
		if (!StringToolKit.notBlank(str1)) {
			if (StringToolKit.notBlank(str2)) {
				str1 = str2;
			} else {
				str1 = "";
			}
		}
		return str1;
	}

	private void init() {

		enter_card = (RelativeLayout)load(R.id.rl_enter_card);
		layout_main=(LinearLayout)load(R.id.layout_main);

		cancelorg = (Button) load(R.id.cancelorg);
		// Only this package name changes the logo label text.
		if (MyApp.myApp.getPackageName().equals("cn.beldano.umfuyuantong")){
			((TextView)load(R.id.logo_text_activity_staffcheck_enterprise1)).setText("组织LOGO");
		}

		panel = new Panel();
		titlePanel = new TitlePanel(this);
		titlePanel.setTtile("所在组织");
		
		// Admins get no leave button; everyone else sees it.
		if (MyApp.myApp.isEnterpriseAdmin){
			cancelorg.setVisibility(View.GONE);
		} else {
			cancelorg.setVisibility(View.VISIBLE);
		}
	}

	EnterpriseInfoBean bean;
	boolean isNew = true;

	/**
	 * The Handler is created with the activity, so handleMessage runs on that thread and can touch
	 * views, whichever thread delivered the logo response.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:{
				String strLogoId = String.valueOf(orgid) + "_logo";
				Bitmap bitmap = (Bitmap) msg.obj;
				String strPicMd5Code = msg.getData().getString("picmd5code");
				if (bitmap != null){
					panel.mIconLogo.setIcon(bitmap);
					// The bitmap is saved under the same key buildData() reads from, so the next
					// visit shows it without a request.
					MyApp.saveUMIcon2SD(strLogoId, bitmap);
				}
				// Storing the code makes the next onResume request send it.
				app.setString("enterpriseLogoMd5Code", strPicMd5Code);
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public void onModifyStaffResponse(int type, int result, int orgid,
			int version, int umid) {
		// Result 0 means the log-off succeeded; both toasts go through runOnUiThread because the
		// callback thread is not assumed to be the UI thread.
		if (result == 0){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(StaffCheckEnterpriseActivity1.this, "退出成功", Toast.LENGTH_SHORT).show();
					initLoginData();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(StaffCheckEnterpriseActivity1.this, "退出失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void initLoginData() {
		// After the exit handling, this screen is closed as well.
		MobileToolKit.exitIssues(this, null);
		finish();
	}
	
	

	private void initBean(){
		
		if(MyApp.myApp.company != null){
			int orgid = MyApp.myApp.getOrgid();
			// Only the first matching row is used; bean stays null if the company is null or no
			// row matches.
			List<EnterpriseInfoBean> list = MyApp.db.findAllByWhere(EnterpriseInfoBean.class, "orgId=" + orgid);
			if (list.size() > 0) {
				bean = list.get(0);
			}
		}
	}
	
	/**
	 * Null-guarded so a view that was not found is skipped instead of throwing.
	 */
	private void setText(TextView tv, String text){
		if (tv != null){
			tv.setText(text);
		}
	}
	
	@Override
	public void onGetEnterpriseLogoResponse(int umid, int orgid, int packid,
			int result, String strPicName, Bitmap bitmap) {
		// Only a successful response with a bitmap and a non-empty name is forwarded; anything
		// else leaves the current icon and the stored md5 code unchanged.
		if (result == 0 && bitmap != null && !strPicName.isEmpty()) {

			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			msg.arg1 = orgid;
			msg.obj = bitmap;
			Bundle b = new Bundle();
			b.putString("picmd5code", strPicName);
			msg.setData(b);
			msg.sendToTarget();

		}
	}

}
