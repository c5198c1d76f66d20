/*
 * Launch screen that first settles runtime permissions, then may switch back to the default
 * database and reads first-run and SIM state from the "UM2config" preferences. It then either
 * shows a swipeable guide page or goes straight to the enterprise login screen. On API 23 and
 * above, init runs from onCreate, from onRequestPermissionsResult, or after the user returns from
 * the app settings page. When the stored IMSI differs from the device's current one,
 * clearAllDBData wipes the SQLite tables and the FinalDb bean tables and resets the login fields
 * on MyApp. The static preference helpers keep the stored "isShowGuidePage" flag and
 * MyApp.isShowGuidePage in step.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.enterprise.db.dao.LoginAccountUtil;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMDBHelper;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeStatusBean;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.project.plan.RequestBean;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.bean.todo.LastDateBean;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.protocol.notepad.LXProtocol_NotePadUpdate;
import cn.beldano.umlx.utils.PermissionsUtils;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

/**
 * Implements OnViewChangeListener so the guide's scroll layout can report page changes to
 * OnViewChange, which moves the indicator dot.
 */
public class ActivateMainActivity extends Activity  implements OnViewChangeListener  {

	private MyScrollLayout mScrollLayout;
	/**
	 * One indicator ImageView per guide page, taken from pointLLayout by index; the dot for the
	 * current page is the one that is disabled.
	 */
	private ImageView[] imgs;
	/**
	 * Number of pages in mScrollLayout, which is also the exclusive upper bound for positions
	 * accepted by setcurrentPoint.
	 */
	private int count;
	private int currentItem;
	
	private LinearLayout pointLLayout;
	private ImageView startBtn,loginBtn;

	private MyApp myApp;

	/**打开应用设置页面的请求码*/
	private static final int REQUESTCODE_SET =0x200;
	/**是否退出登录的Intent参数名*/
	public static final String IS_QUIT_LOGIN="isQuitLogin";
	/** 是否是退出登录操作 */
	private boolean isQuitLogin=false;

	/**
	 * Set in onCreate and onResume and cleared in onDestroy, so it is null once this screen has
	 * been destroyed; other code can reach the live instance through it.
	 */
	public static ActivateMainActivity act;

	private static final String TAG="ActivateMainActivity";
	/**
	 * Becomes true in the permission callback when any result is not granted, which routes to the
	 * settings dialog instead of init.
	 */
	private boolean isDenied = false;

	private int isjump;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so this call comes ahead of
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		myApp=MyApp.myApp;

		act=this;
		Log.e(TAG,"onCreate()"+getTaskId()+":"+toString());
		// A plain background view stays on screen while permissions and init decide which screen
		// comes next.
		View v = new View(act);
		v.setBackgroundResource(R.drawable.auto_login_bg);
		setContentView(v);

		// When requestPermissions returns false, init runs at once; otherwise init is left to
		// onRequestPermissionsResult, and below API 23 it always runs directly.
		if(Build.VERSION.SDK_INT >= 23){
			boolean b = PermissionsUtils.getInstance().requestPermissions(this,17);
			if (!b){
				init();
			}
		}else {
			init();
		}
	}

	private void init() {
		// Defaults to false, so a normal launch skips the database switch and only a launch that
		// passes the flag switches back to the default database.
		isQuitLogin=getIntent().getBooleanExtra(IS_QUIT_LOGIN,false);
		Log.e(TAG,"onCreate()"+isQuitLogin);
		//数据库切换
		switchDatabase(isQuitLogin);
		Init_GuidePage(isQuitLogin);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i(TAG, "requestCode:-->" + requestCode + "\npermissions-->" + permissions + "\ngrantResults-->" + (grantResults.length > 0 ? grantResults[0] : ""));
		// Only the request code passed to requestPermissions in onCreate is handled; any other
		// code is ignored.
		switch (requestCode) {
			case 17: {
				Log.i(TAG, "length: 1"+grantResults.length);
				// Android delivers an empty array when the request is interrupted, and in that
				// case neither init nor the settings dialog runs, leaving the background view
				// showing.
				if (grantResults.length > 0) {
					Log.i(TAG, "onCreate: 1");
					// A single denial is enough: results {GRANTED, DENIED} stop at the second
					// entry with isDenied set.
					for (int gr : grantResults) {
						if (gr != PackageManager.PERMISSION_GRANTED) {
							isDenied = true;
							break;
						}
					}
					if (isDenied){
						Log.i(TAG, "onCreate: 2");
						AskForPermission();
					}else {
						Log.i(TAG, "onCreate: 3");
						init();
					}
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user has to choose a button; the settings button
	 * opens this app's details page with REQUESTCODE_SET, so onActivityResult knows to run init
	 * when the user returns.
	 */
	private void  AskForPermission(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("您拒绝了相关权限，将影响软件正常使用，请前往设置手动打开")
				.setCancelable(false)
				.setNegativeButton("", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent,REQUESTCODE_SET);
					}
				});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUESTCODE_SET:
				// Init runs on return from the settings page whatever the result code, without
				// asking for the permissions again.
				init();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.i(TAG+" onNewIntent");
	}

	@Override
	protected void onDestroy() {
		act=null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		act=this;
		super.onResume();
		Log.e(TAG,"onResume()"+getTaskId()+":"+toString());
	}

	private void guidePageInit() {
		// Switches to full screen and swaps the background view for the guide layout; the login
		// button marks the guide as seen and moves on to login.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.guide_page);

		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		pointLLayout = (LinearLayout) findViewById(R.id.llayout);
		startBtn = (ImageView) findViewById(R.id.startBtn);
		loginBtn = (ImageView) findViewById(R.id.loginBtn);

		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveShowGuidepage(true);
				jumpToLogin();
			}
		});

		// Dots are matched to pages by index, so pointLLayout must hold at least as many ImageView
		// children as there are pages; for example, three pages need dots 0 to 2.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}

		currentItem = 0;
		// Disabling the first dot marks page 0 as current before any scroll events arrive.
		imgs[currentItem].setEnabled(false);
		mScrollLayout.SetOnViewChangeListener(this);
	}

	private void setcurrentPoint(int position) {
		// Out-of-range positions and the current position change nothing. With count 3, position 3
		// is ignored, while a move from 0 to 2 re-enables dot 0 and disables dot 2.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}

		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}

	@Override
	public void OnViewChange(int view) {
		setcurrentPoint(view);
	}

	/**
	 * 返回键：确认后退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by returning true, so this screen is not finished; only the
		// confirm button leaves, calling showMainWindow and then exitApp.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(ActivateMainActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.prompt)
					.setMessage("你确定要退出系统吗？")
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {


								}
							})
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {//确定
									UIToolKit.showMainWindow();
									MobileToolKit.exitApp();
								}
							}).show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Has the same effect as the login button: the guide is marked as seen, then the login screen
	 * opens.
	 */
	public void scrollOnCreateInit(){
		saveShowGuidepage(true);
		jumpToLogin();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one that onMenuItemSelected matches to exit the app.
		menu.add(0, 0, 0, R.string.exit);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				UIToolKit.showMainWindow();
				MobileToolKit.exitApp();
				break;

		}
		return super.onMenuItemSelected(featureId, item);
	}
	/**启动服务*/
	private void initService() {
		Log.i(TAG, "initService: ");

		// Starts UMService only when its static instance is null, so a running service is not
		// started again.
		if(UMService.umService==null){
			Intent intent = new Intent(this,UMService.class);
			startService(intent);
		}
	}

	/**
	 * Missing preferences default to showing the guide, being activated and an empty stored IMSI;
	 * the IMSI check is skipped when nothing has been stored.
	 */
	private void Init_GuidePage(boolean isQuit) {
		//是否第一次进入
		SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
		myApp.isShowGuidePage = sp.getBoolean("isShowGuidePage", true);
		myApp.isActivated = sp.getBoolean("isActivated", true);
		myApp.IMSI = sp.getString("IMSI", "");
		Log.i(TAG, "myApp.isShowGuidePage-->: "+myApp.isShowGuidePage+"\n"+myApp.isActivated+"\nmyApp.IMSI-->"+myApp.IMSI);
		// A changed SIM resets UMId to 0 and clears all local data before the guide or login
		// decision is made.
		if(myApp.IMSI.length()>0 && ! myApp.IMSI.equals(MobileToolKit.getIMSI(ActivateMainActivity.this))){
			myApp.isActivated = true;
			DataManager.getInstance().mySelf().setUMId(0);
			/*******删除DB中所有数据，*****/
			clearAllDBData(myApp);
		}

		//判断用户有没有登录过界面不显示引导页面
		if (!myApp.isShowGuidePage && LoginAccountUtil.isHaveLoginAccounts()) {
			jumpToLogin();
		} else if(!myApp.isShowGuidePage){
			//数据库切换
			switchDatabase(isQuit);
			jumpToLogin();
		}else{
			//显示引导页面
			guidePageInit();
		}
		// This line runs in every branch, even after jumpToLogin, because finish only schedules
		// the end of the activity and this method carries on.
		initService();
	}

	public static void clearAllDBData(Context context){
		// A null context does nothing. Each delete with a null where clause removes every row of
		// its table, and the handle is closed before the FinalDb cleanup.
		if(context!=null){
			UMDBHelper helper = UMDBHelper.getUMDBHelper(context);
			SQLiteDatabase sqldb = helper.getWritableDatabase();
			sqldb.delete("circletable", null, null);
			sqldb.delete("circlemember", null, null);
			sqldb.delete(CircleMessagesDB.TABLE_NAME, null, null);
			sqldb.delete(ApplyMessageDetailDB.TABLE_NAME, null, null);
			sqldb.delete("messageTable", null, null);
			sqldb.delete("messageDetailTable", null, null);
			sqldb.delete("callLogTable", null, null);
			sqldb.delete("personalInfor", null, null);
			sqldb.delete("contactTable1", null, null);
			sqldb.delete("orgcrmmsg", null, null);
			sqldb.delete("orgcrmuserdb", null, null);
			sqldb.close();

			// Exceptions from the FinalDb cleanup are only printed, so the LastOrg reset below
			// still happens.
			try {
				clearAllFianalDB(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(MyApp.myApp!=null){
				MyApp.myApp.setLong("LastOrg", 0L);
			}
		}
	}

	private static void clearAllFianalDB(Context context) {
		// Removes every row stored for each listed bean class through the FinalDb instance. It
		// also sets the note pad protocol's last-request value back to 0 and clears company,
		// myName and isEnterprise on MyApp.
		FinalDb fdb = DBWorker.getInstance().initAfinalDB(context);
		// The dotted class name becomes an underscored name that is only logged. For example,
		// cn.beldano.um3.data.enterprise.EnterpriseInfoBean becomes
		// cn_beldano_um3_data_enterprise_EnterpriseInfoBean.
		String  fdb_tablename=EnterpriseInfoBean.class.getName().replace(".", "_");
		Logger.O("clearAllFianalDB "
				+ ">>>>>>fdb:" + fdb_tablename);
		fdb.deleteAll(EnterpriseInfoBean.class);

		fdb_tablename=EnterpriseSimpleBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(EnterpriseSimpleBean.class);

		fdb_tablename=GroupInfoBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(GroupInfoBean.class);

		fdb_tablename=StaffInfoBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(StaffInfoBean.class);

		fdb_tablename=ENoticeMsgBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(ENoticeMsgBean.class);

		fdb_tablename=ENoticeStatusBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(ENoticeStatusBean.class);

		//企业日志
		fdb_tablename=LXLogBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(LXLogBean.class);

		fdb_tablename=LXLogReViewBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(LXLogReViewBean.class);

		fdb_tablename=NotePadBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(NotePadBean.class);
		LXProtocol_NotePadUpdate.setLastRequest(0L);


		//企业项目计划
		fdb_tablename=LXProjectPlanBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(LXProjectPlanBean.class);

		fdb_tablename=LXProjectPlanCommitDetail.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(LXProjectPlanCommitDetail.class);


		fdb_tablename=RequestBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(RequestBean.class);

		//日程
		fdb_tablename=LXTodoBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(LXTodoBean.class);

		fdb_tablename=LXToDoCommitDetailBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(LXToDoCommitDetailBean.class);

		fdb_tablename=LastDateBean.class.getName().replace(".", "_");
		Logger.O("fdb:" + fdb_tablename);
		fdb.deleteAll(LastDateBean.class);

		//切换账户(清除之前登录账号信息)
		MyApp.myApp.company=null;
		MyApp.myApp.myName="";
		MyApp.myApp.isEnterprise=false;
	}

	private void jumpToLogin(){
		// Finishing after startActivity removes this screen from the back stack, so back from
		// login does not return here.
		Intent intent = new Intent(this, LoginEnterprise.class);
		startActivity(intent);
		finish();
	}

	public static void saveShowGuidepage(boolean issave){
		// Writes only while the guide is still flagged as shown, so a false argument, or a guide
		// already marked as seen, leaves the preferences untouched.
		if(issave){
			if(MyApp.myApp.isShowGuidePage){
				SharedPreferences sp1 = MyApp.myApp.getSharedPreferences("UM2config", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp1.edit();
				editor.putBoolean("isShowGuidePage", false);
				editor.putString("flagnouse", "asdfdsa");
				editor.commit();
				MyApp.myApp.isShowGuidePage = false;
			}
		}
	}

	public static void saveShowGuidePageStatus(boolean isNeedShowGuidePage){

		// Unlike saveShowGuidepage, this writes either value unconditionally, so passing true
		// makes the guide show again on the next launch.
		MyApp.myApp.isShowGuidePage = isNeedShowGuidePage;
		SharedPreferences sharedPreference = MyApp.myApp.getSharedPreferences("UM2config", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putBoolean("isShowGuidePage", isNeedShowGuidePage);
		editor.commit();
	}
	/**
	 * 退出登录时，若当前不是默认数据库则切换到默认数据库，最多尝试2次
	 */
	private void switchDatabase(boolean isQuitLoginSwitchDB) {
		// Each of the two passes checks MyApp.DB_NAME and calls resetDB while it is not
		// "INTEWORK_UM2.db"; finishing both passes without returning shows the error toast.
		if(isQuitLoginSwitchDB){
			Log.i(TAG, "switchDatabase: "+MyApp.DB_NAME+"--->"+"INTEWORK_UM2.db");
			for(int i=0;i<2;i++) {
				if (!MyApp.DB_NAME.equals("INTEWORK_UM2.db")) {
					//  切换到默认数据库
					DBWorker.getInstance().resetDB();
				} else {
					return;
				}
			}
			UIToolKit.showToastShort(myApp, "软件出错！");
		}
	}
}
