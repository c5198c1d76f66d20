/*
 * Persists app settings through a lazily created singleton, using one private SharedPreferences
 * file and one serialized object file. Most methods are single-key get/save pairs that commit at
 * once, and the getters supply a fixed default when a key was never written. A group of public
 * fields (tip flags, expand state, JSON strings) lives in memory and moves to and from storage
 * only through saveConfig and readConfig. setIpAndPort copies the stored server address and port
 * into MyApp, which HttpUtils reads to build request URLs, so a saved address takes effect only
 * after it runs.
 */
package cn.beldano.enterprise.db.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MConfiguration {
	public static final int LoadMainpageLeft = 0, LoadMainpageRight = 1,
			LoadAddressBook = 2, LoadWorkPanel = 3, LoadMessage = 4;

	public static final String PAGE_SHOW_TIPS = "PageShowTips";

	public static final String UMID = "umid";

	public static final String pageFlag = "pageFlag";

	/**
	 * Public and filled lazily by getInstance, which creates a new object only while this is null.
	 */
	public static MConfiguration instance = null;

	public boolean isOpenedPageTips = false;

	/**
	 * Persisted under the key isFirstLoadMainpageLeft, not under the field's own name. saveConfig
	 * and readConfig must keep using matching keys for each of these five flags.
	 */
	public boolean isHaveShownMainpageLeftTips = false;

	public boolean isHaveShownMainpageRightTips = false;

	public boolean isHaveShownAddressBookTips = false;

	public boolean isHaveShownWorkPanelTips = false;

	public boolean isHaveShownMessageTips = false;

	public String orgidLoadStr = "";

	/**
	 * Fallbacks used when no address or port has been saved; resetConfig writes the address and
	 * the main port back as stored values.
	 */
	private static final String defaultAddress = "im.server.example";
	private static final int defaultPort = 4666;
	private static final int defaultPort_File = 4667;

	/**
	 * Name of the single preferences file. Methods that take a Context and methods that use
	 * MyApp.myApp open the same file because the name and mode match.
	 */
	private static final String SETTING_INFOS = "UMConfiguration";

	/**
	 * Creates the instance on the first call only; later calls return that same object.
	 */
	public static MConfiguration getInstance() {
		if (instance == null) {
			instance = new MConfiguration();
		}
		return instance;
	}

	private MConfiguration() {
	}

	/**
	 * Writes the in-memory fields in one commit, then calls setIpAndPort. Saving therefore also
	 * pushes the stored (not in-memory) address and port into MyApp, even though this method
	 * writes neither key.
	 */
	public void saveConfig(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				SETTING_INFOS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("isExpand", isExpand);
		editor.putBoolean("isOpenedPageTips", isOpenedPageTips);
		editor.putBoolean("isFirstLoadMainpageLeft",
				isHaveShownMainpageLeftTips);
		editor.putBoolean("isFirstLoadMainpageRight",
				isHaveShownMainpageRightTips);
		editor.putBoolean("isFirstLoadAddressBook", isHaveShownAddressBookTips);
		editor.putBoolean("isFirstLoadWorkPanel", isHaveShownWorkPanelTips);
		editor.putBoolean("isFirstLoadMessage", isHaveShownMessageTips);

		editor.putString("loginAccountJsonString", loginAccountJsonString);
		editor.putString("deviceJsonString", deviceJsonString);
		editor.commit();
		setIpAndPort();
	}

	/**
	 * Only stores the value; MyApp and HttpUtils keep the old address until setIpAndPort or
	 * HttpUtils.updateData runs.
	 */
	public void saveIpAddress(String ip) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("ip", ip);
		edit.commit();
	}

	public String getIpAddress() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String ip = sp.getString("ip", defaultAddress);
		return ip;
	}

	public void savePort(int port) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("port", port);
		edit.commit();
	}

	public int getPort() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		int port = sp.getInt("port", defaultPort);
		return port;
	}

	/**
	 * A null context makes this a silent no-op, as in the other setters that take a Context.
	 */
	public void setisAlreadyLogin(Context con, boolean islogin) {
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putBoolean("isAlreadyLogin", islogin);
			edit.commit();
		}
	}

	/**
	 * Replaces a missing MyApp.myApp with a new instance before reading, as getLoginOrgid,
	 * getLoginOrgName, getPassTip and getIsFromPass also do. The other getters here assume it is
	 * already set.
	 */
	public boolean getisAlreadyLogin() {
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		boolean islogin = sp.getBoolean("isAlreadyLogin", false);
		return islogin;
	}

	public void saveInviteAddress(String inviteaddress) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("inviteaddress", inviteaddress);
		edit.commit();
	}

	public String getInviteAddress() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String inviteAddress = sp.getString("inviteaddress", "");
		return inviteAddress;
	}

	/**
	 * Stores both coordinates in one commit; getKanBanleft and getKanBantop read them back, and
	 * each returns 0 when unset.
	 */
	public void saveKanBan(int left, int top) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("kanbanleft", left);
		edit.putInt("kanbantop", top);
		edit.commit();
	}

	public int getKanBanleft() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		int kanbanleft = sp.getInt("kanbanleft", 0);
		return kanbanleft;
	}

	public int getInviteIsRed() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		// The key is the current user's UMId, an underscore and the org id, so each user and org
		// pair has its own value. saveInviteIsRed builds the identical key, and an unset key reads
		// as 0.
		int isRed = sp.getInt(DataManager.getInstance().mySelf().UMId()+"_"+MyApp.myApp.getOrgid(),
				0);
		return isRed;
	}

	public void saveInviteIsRed(int red) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt(DataManager.getInstance().mySelf().UMId()+"_"+MyApp.myApp.getOrgid(), red);
		edit.commit();
	}

	public int getKanBantop() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		int kanbantop = sp.getInt("kanbantop", 0);
		return kanbantop;
	}

	/**
	 * Returns false only when some comma-separated entry of the stored list equals the mark for
	 * the current user and org; a blank list or no match returns true. For example, a stored
	 * "17,42" with the mark "42" gives false.
	 */
	public boolean isAddressBookLoadFirst() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String orgidStr = sp.getString("orgidLoadStr", "");
		if (StringToolKit.notBlank(orgidStr)) {
			String[] array = orgidStr.split(",");
			if (MyApp.myApp == null) {
				MyApp.myApp = new MyApp();
			}
			// setAddressBookLoad stores its argument as given, so callers must pass a string built
			// the same way as this mark or the check never matches.
			String myMark = DataManager.getInstance().mySelf().UMId()
					+ MyApp.myApp.getOrgid() + "";
			for (String orgidItem : array) {
				if (orgidItem.equals(myMark)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Appends with a comma separator and stores the first value alone: starting from blank, adding
	 * "42" and then "7" leaves "42,7". Adding a value again appends a duplicate, which the lookup
	 * tolerates.
	 */
	public void setAddressBookLoad(String org) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String orgidStr = sp.getString("orgidLoadStr", "");
		Editor edit = sp.edit();
		if (StringToolKit.notBlank(orgidStr)) {
			edit.putString("orgidLoadStr", orgidStr + "," + org);
		} else {
			edit.putString("orgidLoadStr", org);
		}
		edit.commit();
	}

	public void saveDBName(String dbname) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("db_name", dbname);
		edit.commit();
		Logger.i("mconfig", "saveDBName dbname:" + dbname);
	}

	/**
	 * Falls back to INTEWORK_UM2.db when nothing was saved and logs the resolved name on every
	 * read.
	 */
	public String getDBName() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String dbname = sp
				.getString("db_name", "INTEWORK_UM2.db");
		Logger.i("mconfig", "getDBName dbname:" + dbname);
		return dbname;
	}
	/**
	 * 记录当前版本号
	 * @param versionName
	 */
	public void saveVersionName(String versionName) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("versionName", versionName);
		edit.commit();
	}

	public String getVersionName() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String dbname = sp
				.getString("versionName", "INTEWORK_UM2.db");
		return dbname;
	}

	/**
	 * Stored as one string under LoginAccounts; getLoginAccounts returns an empty string when
	 * unset.
	 */
	public void saveLoginAccounts(String accountStrs) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("LoginAccounts", accountStrs);
		edit.commit();
	}

	public String getLoginAccounts() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String loginAccounts = sp.getString("LoginAccounts", "");
		return loginAccounts;
	}

	/**
	 * The value is kept as a string under saveMissedCallNum and reads back as empty when unset.
	 */
	public void saveMissedCallNum(String accountStrs) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("saveMissedCallNum", accountStrs);
		edit.commit();
	}

	public String getMissedCallNum() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String missedCallNum = sp.getString("saveMissedCallNum", "");
		return missedCallNum;
	}

	public void saveFileIpAddress(String ip) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("FileIpAddress", ip);
		edit.commit();
	}

	/**
	 * The default is evaluated on each call, so without a saved file address this follows the main
	 * address, and through it defaultAddress.
	 */
	public String getFileIpAddress() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String ip = sp.getString("FileIpAddress", getIpAddress());
		return ip;
	}

	public void saveFilePort(int FilePort) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("FilePort", FilePort);
		edit.commit();
	}

	/**
	 * Stored under signopen and read back by getsignopen, which yields false when never saved.
	 * saveIsopenlogwarn and getlogopen work the same way with logopen.
	 */
	public void saveIsopensignwarn(boolean isMute) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("signopen", isMute);
		edit.commit();
	}

	public void saveIsopenlogwarn(boolean isMute) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("logopen", isMute);
		edit.commit();
	}

	public boolean getsignopen() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		boolean isopensign = sp.getBoolean("signopen", false);
		return isopensign;
	}

	public boolean getlogopen() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		boolean isopenlog = sp.getBoolean("logopen", false);
		return isopenlog;
	}

	public int getFilePort() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		// An unset file port defaults to defaultPort_File, which is separate from the main port's
		// defaultPort.
		int port = sp.getInt("FilePort", defaultPort_File);
		return port;
	}

	/**
	 * Like the tip flags, these three fields exist only in memory until saveConfig writes them and
	 * readConfig reloads them.
	 */
	public String loginAccountJsonString = "";
	public boolean isExpand = true;
	public String deviceJsonString = "";

	public void readConfig(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				SETTING_INFOS, Context.MODE_PRIVATE);
		// Each stored value defaults to the field's current value, so a key that was never saved
		// leaves its field unchanged rather than resetting it.
		isExpand = preferences.getBoolean("isExpand", isExpand);
		isOpenedPageTips = preferences.getBoolean("isOpenedPageTips",
				isOpenedPageTips);
		isHaveShownMainpageLeftTips = preferences.getBoolean(
				"isFirstLoadMainpageLeft", isHaveShownMainpageLeftTips);
		isHaveShownMainpageRightTips = preferences.getBoolean(
				"isFirstLoadMainpageRight", isHaveShownMainpageRightTips);
		isHaveShownAddressBookTips = preferences.getBoolean(
				"isFirstLoadAddressBook", isHaveShownAddressBookTips);
		isHaveShownWorkPanelTips = preferences.getBoolean(
				"isFirstLoadWorkPanel", isHaveShownWorkPanelTips);
		isHaveShownMessageTips = preferences.getBoolean("isFirstLoadMessage",
				isHaveShownMessageTips);

		loginAccountJsonString = preferences.getString(
				"loginAccountJsonString", loginAccountJsonString);
		deviceJsonString = preferences.getString(
				"deviceJsonString", deviceJsonString);
	}

	/**
	 * Resets only the main address and port and returns whether the commit succeeded. It does not
	 * call setIpAndPort, so MyApp keeps the old address until that runs. The file address and port
	 * stay as saved, but an unsaved file address now follows the reset main one.
	 */
	public boolean resetConfig(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				SETTING_INFOS, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("port", defaultPort);
		editor.putString("ip", defaultAddress);
		return editor.commit();
	}

	public void setIpAndPort() {
		MyApp.myApp.serverPort = getPort();
		String ipAddress = getIpAddress();
		// All three slots hold the same address, so the index that HttpUtils.getBaseurl picks with
		// serverAddressCount % 3 makes no difference after this call.
		MyApp.myApp.serverAddress = new String[] { ipAddress, ipAddress,
				ipAddress };
		// The three MyApp fields share this one array, so a later write to an element through any
		// of them is seen through all three.
		MyApp.myApp.localAddress = MyApp.myApp.serverAddress;
		MyApp.myApp.leafServerAdd = MyApp.myApp.serverAddress;
	}

	public void saveRegisterPhone(String phone) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("RegisterPhone", phone);
		edit.commit();
	}

	public String getRegisterPhone() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		String phone = sp.getString("RegisterPhone", "");
		return phone;
	}

	public void saveLogintype(int logintype) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("logintype", logintype);
		edit.commit();
	}

	public int getLogintype() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		// Returns -1 when no login type was saved.
		return sp.getInt("logintype", -1);
	}

	public void saveRegisterUmid(int umid) {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("RegisterUmid", umid);
		edit.commit();
	}

	public int getRegisterUmid() {
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		int umId = sp.getInt("RegisterUmid", 0);
		return umId;
	}

	/**
	 * Paired with getLoginOrgid, which returns 0 when nothing was saved.
	 */
	public void saveLoginOrgid(Context con, int orgid) {
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putInt("LoginOrgid", orgid);
			edit.commit();
		}
	}

	public int getLoginOrgid() {
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		int orgid = sp.getInt("LoginOrgid", 0);
		return orgid;
	}

	public void saveLoginOrgName(Context con, String name) {
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putString("LoginOrgName", name);
			edit.commit();
		}
	}

	public String getLoginOrgName() {
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		// Falls back to a fixed Chinese label when no org name was saved.
		String name = sp.getString("LoginOrgName", "我的企业");
		return name;
	}

	/**
	 * Stored under isTip; getPassTip reads it without a context and returns false when unset.
	 * setIsFromPass and getIsFromPass pair the same way under isFrom.
	 */
	public void setPassTip(Context con, boolean isTip) {
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putBoolean("isTip", isTip);
			edit.commit();
		}
	}

	public void setIsFromPass(Context con, boolean isFrom) {
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putBoolean("isFrom", isFrom);
			edit.commit();
		}
	}

	public boolean getPassTip() {
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		return sp.getBoolean("isTip", false);
	}

	public boolean getIsFromPass() {
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}
		SharedPreferences sp = MyApp.myApp.getSharedPreferences(SETTING_INFOS,
				MyApp.myApp.MODE_PRIVATE);
		return sp.getBoolean("isFrom", false);
	}

	/**
	 * Overwrites the private file eb.out with the Java-serialized object. An IOException,
	 * including NotSerializableException for a bean that is not serializable, is printed and
	 * swallowed, so the caller cannot tell that the write failed.
	 */
	public void setEnterpriseInfoBean(Context mcontext, EnterpriseInfoBean eb) {
		// 创建对象输出流
		FileOutputStream fos;
		try {
			fos = mcontext.openFileOutput("eb.out", mcontext.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// 写入对象
			oos.writeObject(eb);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when eb.out is missing, unreadable or holds an incompatible class. The finally
	 * block closes the file stream on every path where it was opened.
	 */
	public EnterpriseInfoBean getEnterpriseInfoBean(Context mcontext) {
		FileInputStream fis = null;
		EnterpriseInfoBean eb_get = null;
		try {
			fis = mcontext.openFileInput("eb.out");

			// 创建反序列化的对象输入流
			ObjectInputStream ois = new ObjectInputStream(fis);
			// 获取对象
			eb_get = (EnterpriseInfoBean) ois.readObject();

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return eb_get;
	}

	public void saveGroupSorder(Context con, boolean isFirst) {
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putBoolean("systemsetGroupSorder", isFirst);
			edit.commit();
		}
	}

	/**
	 * Defaults to true both when the key is unset and when the context is null. getCallType
	 * defaults to false and getPhoneCard to true in the same way.
	 */
	public boolean getGroupSorder(Context con) {
		boolean isFirst =true;
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			isFirst = sp.getBoolean("systemsetGroupSorder",
					true);
		}
		return isFirst;
	}
	
	public void saveCallType(Context con, boolean mUseSystemCall) {
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putBoolean("systemsetCallType", mUseSystemCall);
			edit.commit();
		}
	}

	public boolean getCallType(Context con) {
		boolean mUseSystemCall = false;
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			mUseSystemCall = sp.getBoolean("systemsetCallType",
					false);
		}
		return mUseSystemCall;
	}
	
	
	public void savePhoneCard(Context con, boolean mUsePhoneCard) {
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putBoolean("systemsetPhoneCard", mUsePhoneCard);
			edit.commit();
		}
	}

	public boolean getPhoneCard(Context con) {
		boolean mUsePhoneCard = true;
		if (con != null) {
			SharedPreferences sp = con.getSharedPreferences(SETTING_INFOS,
					Context.MODE_PRIVATE);
			mUsePhoneCard = sp.getBoolean("systemsetPhoneCard", true);
		}
		return mUsePhoneCard;
	}
}
