/*
 * Static helpers for the Android UI layer: unit conversion from screen density, toasts (including
 * ones posted to the main thread from services), the exit dialog and jump to the home screen,
 * network checks, and first-use page tips. Page-tip state lives in the shared MConfiguration
 * singleton, which each tip method re-reads before deciding and saves only when it changes
 * something. Password helpers read and write the first EnterpriseInfoBean row matching an orgId
 * through MyApp.db. The exit flow fans out to every ExitAppListener registered in eventCallback
 * before going home and leaving the enterprise session.
 */
package cn.beldano.um3.toolKits;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.view.MyPopupWindow;
import cn.beldano.enterprise.view.PopTipCallBack;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIToolKit {
	/**
	 * Listeners to notify on exit, keyed by string so a caller can replace or remove its own
	 * entry; isExitingApp calls every value with true.
	 */
	public static HashMap<String, ExitAppListener> eventCallback = new HashMap<String, UIToolKit.ExitAppListener>();

	public interface ExitAppListener {
		void isExitApp(boolean isExit);
	}


	public static void isExitingApp() {
		// An empty map simply notifies no one.
		if (eventCallback.size() > 0) {
			for (ExitAppListener exit : eventCallback.values()) {
				exit.isExitApp(true);
			}
		}
	}

	public static void AutoLink(TextView tv) {
		// Only web URLs are linked, and only when the text is non-blank, so empty views are left
		// untouched.
		if (tv != null && StringToolKit.notBlank(tv.getText().toString())) {
			Linkify.addLinks(tv, Linkify.WEB_URLS);
		}
	}

	public static boolean checkNet(Context context) {
		boolean b = false;
		// Both conditions must hold: the app-level connection state must equal 2 and the device
		// must report a connection; otherwise the no-network toast is shown.
		if (MyApp.myApp.connNotificationState == 2
				&& MobileToolKit.isNetworkConnected(context)) {
			b = true;
		} else {
			String tips = context.getString(R.string.no_net_contect);
			showToastShort(context,tips);
			b = false;
		}
		return b;
	}

	/**
	 * Same test as checkNet(Context), but the toast is optional so background checks can fail
	 * silently.
	 */
	public static boolean checkNet(Context context, boolean istips) {
		boolean b = false;
		if (MyApp.myApp.connNotificationState == 2
				&& MobileToolKit.isNetworkConnected(context)) {
			b = true;
		} else {
			if (istips) {
				String tips = context.getString(R.string.no_net_contect);
				showToastShort(context,tips);
			}
			b = false;
		}
		return b;
	}

	public static void bg(View v, int resId) {
		v.setBackgroundResource(resId);
	}

	/**
	 * Decodes the resource and tiles it in both directions, for use as a repeating background
	 * instead of a stretched one.
	 */
	public static BitmapDrawable getRepeatDrawable(Context context, int drawable) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				drawable);
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return bd;
	}

	public static Animation getAnimation(Context context, int xml) {
		return AnimationUtils.loadAnimation(context, xml);
	}

	public static int dip2px(Context context, float dipValue) {
		// A null context falls back to the current activity, so this can be called before a
		// context is at hand.
		if(context == null){
			context = MyApp.currentActivity;
		}
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 5dip gives 7.5
		// + 0.5 = 8px.
		return (int) (dipValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		if(context == null){
			context = MyApp.currentActivity;
		}
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds the same way: at density 1.5, 25px gives 16.67 + 0.5 truncated to 17dip.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int GetScale(Context context) {
		// Truncates the density, so 1.5 becomes 1 and 0.75 becomes 0; use GetScaleFloat when the
		// fraction matters.
		return (int) context.getResources().getDisplayMetrics().density;
	}

	public static float GetScaleFloat(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int GetScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int GetScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * 长时间显示Toast提示   
	 * @param context  Context: Activit的Context
	 * @param info  String :显示的信息
	 */
	public static void showToastLong(Context context, String info) {
		// Unlike the short variants, an empty string still shows an empty toast here; only null is
		// rejected.
		if (context != null && info != null) {
			Toast toast = Toast.makeText(context, info, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	/**
	 * 短时间显示Toast提示   
	 * @param context  Context: Activit的Context
	 * @param info  String :显示的信息
	 */
	public static void showToastShort(Context context, String info) {
		if (context != null && info != null && !"".equals(info)) {
			Toast mToast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
			mToast.show();	
		}
	}
	/**
	 * 短时间显示Toast提示   
	 * @param context  Context: Activit的Context
	 * @param stringId  int :显示的信息在string.xml文件中的id
	 */
	public static void showToastShort(Context context, int stringId) {
		// Negative ids are rejected before the resource lookup; any other invalid id still reaches
		// getString.
		if (context != null && stringId >= 0) {
			String info = context.getResources().getString(stringId);
			if(info != null && !"".equals(info)){
				Toast mToast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
				mToast.show();	
			}
		}
	}
	
	/**
	 * 用自定义toast短时间显示提示信息
	 * @param context  Context: Activit的Context
	 * @param info  String :显示的信息
	 */
	public static void showCustemToastShort(Context context, String info){
		if (context != null && info != null && !"".equals(info)) {
			Toast mToast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
			// The custom_toast layout replaces the default view, and its mycustom_toast TextView
			// must exist or setText fails.
			View mView = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
			TextView mTextView = (TextView) mView.findViewById(R.id.mycustom_toast);
			mTextView.setText(info);
			mToast.setView(mView);
			mToast.show();	
		}
	}
	
	/**
	 * service类内部使用该方法在主线程短时间弹出toast通知
	 * @param context  Context: service的Context
	 * @param info String: 显示的信息
	 */
	public static void ServiceToastShort(final Context context,final String info){
		if (context != null && info != null) {
			// Posting to the main looper lets services and worker threads show toasts, which must
			// be created on a thread with a Looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The application context is used so the toast does not depend on the service
					// still running when the post executes.
					Toast.makeText(context.getApplicationContext(), info, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * service类内部使用该方法在主线程长时间弹出toast通知
	 * @param context  Context: service的Context
	 * @param info String: 显示的信息
	 */
	public static void ServiceToastLong(final Context context,final String info){
		if (context != null && info != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context.getApplicationContext(), info, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	/**
	 * 显示退出app对话框
	 * @param context
	 */
	public static void showExitDialog(final Context context) {
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.prompt);
			builder.setMessage(R.string.exit_prompt);
			builder.setPositiveButton(R.string.noreceive,new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positive button notifies every exit listener, sends the user
							// home, then leaves the enterprise session; the negative button only
							// goes home and leaves the app running.
							UIToolKit.isExitingApp();
							UIToolKit.showMainWindow();
							MobileToolKit.exitEnterprise(context, null);
						}
					});
			builder.setNegativeButton(R.string.receive,new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							UIToolKit.showMainWindow();
						}
					});
			builder.show();
		}
	}

	public static void showMainWindow() {
		// Launches the launcher home screen; FLAG_ACTIVITY_NEW_TASK is needed because the start
		// comes from the application context, not an Activity.
		Intent startMain = new Intent(Intent.ACTION_MAIN);   
		startMain.addCategory(Intent.CATEGORY_HOME);  
		startMain.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK); 
		MyApp.myApp.startActivity(startMain);
	}

	private static boolean isExitIncomplete = false;
	/**
	 * Marks the exit as incomplete and sends the user to the home screen without notifying
	 * listeners or leaving the session.
	 */
	public static void exitIncomplete(Context context) {
		isExitIncomplete = true;
		if (isExitIncomplete) {
			showMainWindow();
		}
	}

	public static void jumpToSendSMS(Context context, String number, String content) {
		// Opens the SMS composer with the number and text prefilled through the address and
		// sms_body extras.
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.putExtra("address", number);
		it.putExtra("sms_body", content);
		it.setType("vnd.android-dir/mms-sms");
		context.startActivity(it);
	}

	/**
	 * 判断个人信息是否完善
	 * 
	 * @return 0 : 已完善 1：帐号待验证 2：用户名未完善
	 */
	public static int isPersonalInforEnable() {
		int result = 0;
		// The pending-verification marker in the account key wins over a missing name, so an
		// unverified account with no name returns 1, not 2.
		if (DataManager.getInstance().mySelf().key().contains("待验证")) {
			result = 1;
		} else {
			if (MyApp.myApp.myName == null || MyApp.myApp.myName.length() == 0) {
				result = 2;
			}
		}

		return result;
	}

	/**
	 * 判断APP是否在前台
	 * @param context Context:ActivityContext
	 * @return true:APP在前台 false:APP不在前台
	 */
	public static boolean isAppOnForeground(Context context) {
		if (context == null) {
			return false;
		}
		boolean isForeground = false;
		// Checks whether a running process named after this package has foreground importance; a
		// null process list counts as background.
		ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Returns a list of application processes that are running on the device
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

		if (appProcesses == null) {
			return isForeground;
		}
		String packageName = context.getApplicationContext().getPackageName();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return isForeground;
	}

	public static boolean isNeedToShowPageTips(Context mContext,int pageFlag){
		MConfiguration config = MConfiguration.getInstance();
		config.readConfig(mContext);
		boolean bRetValue = false;
		// Once the global switch is off, no page tip is shown and no per-page flag is touched.
		if(config.isOpenedPageTips == false){
			return bRetValue;
		}
		// Each pageFlag from 0 to 4 has its own shown flag; the first call for a page returns true
		// and marks it, later calls return false, and any other value returns false.
		switch (pageFlag) {
			case 0://主页左边功能面板
				if(!config.isHaveShownMainpageLeftTips){
					config.isHaveShownMainpageLeftTips = true;
					bRetValue = true;
				}
			break;
			case 1://主页右边功能面板
				if(!config.isHaveShownMainpageRightTips){
					config.isHaveShownMainpageRightTips = true;
					bRetValue = true;
				}
			break;
			case 2://通讯录
				if(!config.isHaveShownAddressBookTips){
					config.isHaveShownAddressBookTips = true;
					bRetValue = true;
				}
			break;
			case 3://工作面板
				if(!config.isHaveShownWorkPanelTips){
					config.isHaveShownWorkPanelTips = true;
					bRetValue = true;
				}
			break;
			case 4://消息界面
				if(!config.isHaveShownMessageTips){
					config.isHaveShownMessageTips = true;
					bRetValue = true;
				}
			break;
		}
		//五个界面中都弹出过pageTips，则设置isOpenedPageTips为false，不再弹出pageTips
		if(bRetValue == true){
			// Non-short-circuit & evaluates all five flags; only when every page has shown its tip
			// is the global switch turned off for good.
			if(config.isHaveShownMainpageLeftTips & config.isHaveShownMainpageRightTips & config.isHaveShownAddressBookTips & config.isHaveShownWorkPanelTips & config.isHaveShownMessageTips){
				config.isOpenedPageTips = false;
			}
			// Saving only when a flag changed avoids rewriting the configuration on every call.
			config.saveConfig(mContext);
		}
		return bRetValue;
	}

	/**
	 * 配置中保存的字符串形如   {"PageShowTips":[{"umid":"10000","pageFlag":"10000"},{"umid":"20000","pageFlag":"111111"},{...}]}
	 * 帐号由当前 umid 与 orgid 拼接而成
	 * @param mContext   context
	 * @param pageFlag 参数0代表 主页左边功能面板   参数1代表 主页右边功能面板  参数2代表  通讯录  参数3代表    工作面板 参数4代表    消息界面
	 * @param changeValue 是否把查询后的结果 0 改为 1
	 * @return 是否需要弹出对应界面的引导页
	 */
	public static boolean isNeedToShowPageTipsAccordingAccount(Context mContext,int pageFlag,boolean changeValue) throws JSONException {
		MConfiguration config = MConfiguration.getInstance();
		config.readConfig(mContext);
		
		boolean bRetValue = false;
		// While global tips are on, the account-independent method decides (and records), and
		// changeValue is ignored; per-account tracking only starts after all five pages have shown
		// their tips once.
		if(config.isOpenedPageTips){
			bRetValue = isNeedToShowPageTips(mContext,pageFlag);
		}else{
			//取配置文件中的存放引导页区分帐号的参数
			String accountStr = config.loginAccountJsonString;
			int currentUmid = DataManager.getInstance().mySelf().UMId();
			int orgid = MyApp.myApp.getOrgid();
			// The account key is the UMId followed by the orgid as text, e.g. UMId 1234 and orgid
			// 5 give "12345".
			String umidString = currentUmid+""+orgid;
					
			//参数直接为空时
			if("".equals(accountStr)){
				if(changeValue && currentUmid > 0){
					StringBuilder s = new StringBuilder();
					s.append("{\"PageShowTips\":[");
					s.append("{\"umid\":\"").append(umidString).append("\",\"pageFlag\":");
					// Each account stores a five-character flag string indexed by pageFlag; the
					// current page is written as '1' because its tip is shown by this call, e.g.
					// pageFlag 2 gives "00100".
					switch (pageFlag) {
						case 0://主页左边功能面板
							s.append("\"10000\"}");
						break;
						case 1://主页右边功能面板
							s.append("\"01000\"}");
						break;
						case 2://通讯录
							s.append("\"00100\"}");
						break;
						case 3://工作面板
							s.append("\"00010\"}");
						break;
						case 4://消息界面
							s.append("\"00001\"}");
						break;
					}
					s.append("]}");
					config.loginAccountJsonString = s.toString();
					config.saveConfig(mContext);
				}
				return true;
			}
			
			//参数存在时，数据全空或者不包含现在登录帐号
			JSONObject jObj=new JSONObject(accountStr);
			JSONArray jArr=jObj.getJSONArray("PageShowTips");
			if(jArr.length()>0){
				JSONObject one;
				String accountPageFlag;
				for(int i=0;i<jArr.length();i++){
					one = jArr.getJSONObject(i);
					if(umidString.equals(one.getString("umid"))){//若存在当前帐号信息
						accountPageFlag = one.getString("pageFlag");
						// A '0' at index pageFlag means the tip is still due; pageFlag must be 0
						// to 4 to index the five-character string.
						if(accountPageFlag.charAt(pageFlag) == '0'){//需要弹出对应界面的引导页
							if(changeValue){//将0 改为1
								String s = umidString+"";
								int len = s.length();
								// Adding 8 skips the eight characters of "umid":" so start points
								// at the first character of the account key.
								int start = accountStr.indexOf("\"umid\":\"" + s + "\"") + 8;
								char[] strArray = accountStr.toCharArray();
								// This offset arithmetic only holds for the compact layout this
								// method writes itself, with no spaces between keys and values;
								// e.g. if start is 22 and the key is "12345", pageFlag 3 changes
								// index 22 + 5 + 14 + 3 = 44.
								int flagIndex = start+len+14+pageFlag;//len等于帐号长度，14 是帐号之后到 pageFlag 值首位的字符数，再按 pageFlag 索引到对应的"0"改为"1"
								strArray[flagIndex] = '1';
								config.loginAccountJsonString = String.valueOf(strArray);	
								config.saveConfig(mContext);
							}
							return true;
						}else{
							return false;
						}
					}else{//不存在当前帐号信息
						// An entry that does not match only matters on the last iteration, where
						// it means the account is absent and a new entry is appended.
						if(i == jArr.length()-1){//直到遍历到最后一个都没有找到，帐号不存在，则添加，并返回弹出
							if(changeValue && currentUmid > 0){
								StringBuilder s = new StringBuilder();
								s.append(",");
								s.append("{\"umid\":\"").append(umidString).append("\",\"pageFlag\":");
								switch (pageFlag) {
									case 0://主页左边功能面板
										s.append("\"10000\"}");
									break;
									case 1://主页右边功能面板
										s.append("\"01000\"}");
									break;
									case 2://通讯录
										s.append("\"00100\"}");
									break;
									case 3://工作面板
										s.append("\"00010\"}");
									break;
									case 4://消息界面
										s.append("\"00001\"}");
									break;
								}
								s.append("]}");
								// Appends by replacing the closing "]}" with the new entry plus
								// "]}", which relies on that pair appearing only at the end of the
								// stored text.
								config.loginAccountJsonString = accountStr.replace("]}", s.toString());
								config.saveConfig(mContext);
							}
							return true;
						}
					}
				}
			}else{//参数解析为空时
				//不弹出
				return false;
			}
		}
		return bRetValue;
	}
	
	/**
	 * 弹出自定义提示弹窗，api 14 以下使用PopupWindow，api 14 及其以上版本使用MyPopupWindow
	 * 
	 * @param mContext
	 *            上下文对象
	 * 
	 * @param layoutID
	 *            提示框布局id
	 * 
	 * @param backgroundResource
	 *            背景图片id
	 * 
	 * @param parentView
	 *            父布局
	 */
	public static void showPopupWindowPageTip(final Context mContext,
			int layoutID, int backgroundResource, final PopTipCallBack callBack,View parentView) {
		// Below API 14 a plain PopupWindow is built here; from API 14 the work is handed to
		// MyPopupWindow with the same layout, background and callback.
		if (Build.VERSION.SDK_INT < 14) {
			if (mContext != null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (inflater != null) {
					View mView = inflater.inflate(layoutID, null);
					if (mView != null) {
						final PopupWindow popup = new PopupWindow(mContext);
						popup.setContentView(mView);
						popup.setWidth(LayoutParams.MATCH_PARENT);
						popup.setHeight(LayoutParams.MATCH_PARENT);
						ImageView image = (ImageView) mView.findViewById(R.id.pagetips_imagview);
						if(image != null){
							image.setImageResource(backgroundResource);
							// Alpha 30 out of 255 shows the tip image almost transparent over the
							// layout.
							image.setAlpha(30);
						}	
						popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
						mView.setOnTouchListener(new OnTouchListener() {
		
							@Override
							public boolean onTouch(View view, MotionEvent event) {
								switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
										// The first touch-down anywhere on the tip closes it and
										// runs the callback; returning false leaves the event
										// unconsumed.
										popup.dismiss();
										if(callBack != null){
											callBack.dismiss();
										}	
										break;
									default:
										break;
								}
								return false;
							}
						});
					}
				}
			}
		} else {
			MyPopupWindow popup = new MyPopupWindow(mContext, layoutID,
					callBack);
			if (popup != null) {
				popup.setWidth(LayoutParams.MATCH_PARENT);
				popup.setHeight(LayoutParams.MATCH_PARENT);
				popup.setViewBackgroundDrawable(backgroundResource);
				popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
			}
		}
	}


	public static String getUserPassWord(int orgid) {
		if (MyApp.db != null) {
			// Only the first row for the orgId is used; with no database or no row the result is
			// an empty string.
			List<EnterpriseInfoBean> l = MyApp.db.findAllByWhere(EnterpriseInfoBean.class, " orgId = " + orgid);
			if (l != null && l.size() > 0) {
				String userPwd = l.get(0).getUserPwd();
				// A blank stored password is replaced by a fixed default instead of being returned
				// blank.
				if (StringToolKit.isBlank(userPwd))
					userPwd = "123456";
				return userPwd;
			}
		}
		return "";
	}

	public static void saveUserPassWord(int orgid, String pwd) {
		if (MyApp.db != null) {
			List<EnterpriseInfoBean> l = MyApp.db.findAllByWhere(EnterpriseInfoBean.class, " orgId = " + orgid);
			if (l != null && l.size() > 0) {
				EnterpriseInfoBean infoBean = l.get(0);
				// A null or empty password is ignored, and nothing is inserted when no row exists
				// for the orgId; only existing rows are updated.
				if (pwd != null && pwd.length() > 0) {
					infoBean.setUserPwd(pwd);
					MyApp.db.update(infoBean, " orgId = " + orgid);
				}
			}
		}
	}
	/**
	 * 根据所有子项的高度设置ListView的高度
	 * 
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			// Children may be at most as wide as the list and as tall as they like, so each
			// reports its full content height.
			int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(),
					MeasureSpec.AT_MOST);

			View view = null;

			for (int i = 0; i < listAdapter.getCount(); i++) {

				// The previous child is passed back as convertView, so adapters that recycle views
				// reuse one view for measuring.
				view = listAdapter.getView(i, view, listView);
				if (i == 0) {
					view.setLayoutParams(new LayoutParams(desiredWidth,
							LayoutParams.WRAP_CONTENT));
				}
				view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
				totalHeight += view.getMeasuredHeight();
			}

			LayoutParams params = listView.getLayoutParams();
			// Adds one divider between each pair of rows: 3 rows of 40px with a 2px divider give
			// 120 + 2 × 2 = 124px; max(0, …) keeps an empty list at 0.
			params.height = totalHeight
					+ (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));

			listView.setLayoutParams(params);

			listView.requestLayout();
		}

	}
}
