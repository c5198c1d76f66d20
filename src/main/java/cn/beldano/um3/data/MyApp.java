/*
 * Serves as the process-wide Application object. onCreate publishes the instance in the static
 * myApp, restores settings from SharedPreferences through loadConfig, and opens the organisation
 * databases. It then registers itself as event handler on the protocols that Core supplies by
 * numeric type while the object is built. Contacts flow from the phone's address book or the local
 * ContactDB into the shared userList, which is swapped as a whole under userSyncKey, and into the
 * ContactSearch index; background AsyncTasks compare them with the database and send added or
 * removed numbers to the server. Outgoing chat messages are written to the message tables under
 * msgLock, sent, and watched by a MessageMonitor on the shared timer, while location, traffic
 * counters, icon files, sync timestamps and enterprise notices are kept here too.
 */
package cn.beldano.um3.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.multidex.MultiDex;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;

import cn.beldano.business.lytax.protocol.Protocol_TaxNotice;
import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.PersonalCantact;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.Protocol_Live;
import cn.beldano.enterprise.protocol.Protocol_PushCode;
import cn.beldano.enterprise.protocol.callmeeting.EProtocol_CallmeetingBus;
import cn.beldano.enterprise.protocol.notice.Protocal_GetGroupNotice;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.enterprise.protocol.voipmeet.Protocol_VoIpMeet;
import cn.beldano.enterprise.toolkit.CallMeetingUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.http.HTTPUtils;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeStatusBean;
import cn.beldano.um3.protocol.Protocol_CCReply;
import cn.beldano.um3.protocol.Protocol_CloseTCP;
import cn.beldano.um3.protocol.Protocol_GetVerificationCode;
import cn.beldano.um3.protocol.Protocol_Logout;
import cn.beldano.um3.protocol.Protocol_Message;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_QueryTelByUMid;
import cn.beldano.um3.protocol.Protocol_Recommend;
import cn.beldano.um3.protocol.Protocol_RecommendStatistics;
import cn.beldano.um3.protocol.Protocol_Reply;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_Update;
import cn.beldano.um3.protocol.Protocol_VerificationCodeActivate;
import cn.beldano.um3.protocol.Protocol_VoIPBalance;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.Protocol_UpToServer;
import cn.beldano.um3.protocol.Protocol_DownFromServer;
import cn.beldano.um3.protocol.Protocol_ContactRepairToServer;
import cn.beldano.um3.protocol.Protocol_getContactCountFromServer;
import cn.beldano.um3.protocol.Protocol_VoIPCall;
import cn.beldano.um3.protocol.Protocol_VoIPRecharge;
import cn.beldano.um3.protocol.Protocol_VoIPRegister;
import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.protocol.Protocol_getLeafServer;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_getStatusChange;
import cn.beldano.um3.protocol.Protocol_heartbeat;
import cn.beldano.um3.protocol.Protocol_login;
import cn.beldano.um3.protocol.Protocol_natChecker;
import cn.beldano.um3.protocol.Protocol_needTCP;
import cn.beldano.um3.protocol.Protocol_offlineCall;
import cn.beldano.um3.protocol.Protocol_offlineMessage;
import cn.beldano.um3.protocol.Protocol_queryAllUserStatus;
import cn.beldano.um3.protocol.Protocol_queryOtherIP;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.Protocol_queryip;
import cn.beldano.um3.protocol.Protocol_savePersonalInforToServer;
import cn.beldano.um3.protocol.Protocol_sendCallInfo;
import cn.beldano.um3.protocol.Protocol_sendChangedUserList;
import cn.beldano.um3.protocol.Protocol_sendPush;
import cn.beldano.um3.protocol.Protocol_tempLogin;
import cn.beldano.um3.protocol.circle.Protocol_ApplyAddedInCircle;
import cn.beldano.um3.protocol.circle.Protocol_CancleCircle;
import cn.beldano.um3.protocol.circle.Protocol_CircleExchangeInfor;
import cn.beldano.um3.protocol.circle.Protocol_CircleGetAllKindsUMuser;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetCirclesInfor;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.circle.Protocol_QueryCircleInfor;
import cn.beldano.um3.protocol.circle.Protocol_QuitCircle;
import cn.beldano.um3.protocol.circle.Protocol_RepairCircleMember;
import cn.beldano.um3.protocol.circle.Protocol_SaveCircle;
import cn.beldano.um3.protocol.circle.Protocol_Shake;
import cn.beldano.um3.protocol.enterprise.Protocol_Enterprise;
import cn.beldano.um3.protocol.enterprise.Protocol_forgetPassword;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeBus;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeRequest;
import cn.beldano.um3.protocol.tax.Protocol_GetTaxInfor;
import cn.beldano.um3.service.FileLoader;
import cn.beldano.um3.service.FileUploader;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.ContactComparator;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.ContactSearchUtil;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.SoundPlayer;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.CallActivity;
import cn.beldano.um3.ui.CreateMessageActivity_New2;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.todo.LastDateBean;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.data.UnityDB.UnityContactDataBean;
import cn.beldano.umlx.protocol.more.Protocol_GetEnterprisePage;
import cn.beldano.umlx.protocol.more.Protocol_GetMoreModule;
import cn.beldano.umlx.protocol.more.Protocol_GetMoreModuleIco;
import cn.beldano.umlx.protocol.more.Protocol_SetEnterprisePage;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogBus;
import cn.beldano.umlx.protocol.notepad.LXProtocol_NotePadBus;
import cn.beldano.umlx.protocol.project.plan.Protocol_Plan;
import cn.beldano.umlx.protocol.todo.Protocol_Todo_Entrance;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import io.agora.openvcall.ui.ChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApp extends Application implements Protocol_login.EventHandler, Protocol_SMSReply.EventHandler,
        Protocol_VoIPCall.EventHandler, Protocol_tempLogin.EventHandler,
        Protocol_getPersonalInforFromServer.EventHandler {
    /**
     * Assigned first thing in onCreate. Static helpers in this class such as saveUMIcon2SD,
     * getNetName and SetMyName reach the instance only through this field, so they must not run
     * before onCreate has assigned it.
     */
    public static MyApp myApp;
    /**
     * Display name given to the secretary entry by addUMSecretary, and copied into secretartyName
     * by onCreate.
     */
    public static final String UMS = "UM小秘书";
    public static final String LastLoginAccount = "LastLoginAccount";
    public static final String LastLoginAccountPwd = "LastLoginAccountPwd";
    public static final String LastLoginOrg = "LastLoginOrg";
    /**
     * Preference key, read through getLong, for the last organisation id. onCreate and loadConfig
     * reopen organisation data only when this value is set, and getAppCompany uses it to look up
     * the company row.
     */
    public static final String LastOrg = "LastOrg";
    /**
     * Stored beside LastOrg and passed with it to DBWorker.initDB. loadConfig treats either one
     * being 0 as no saved organisation session and resets the database instead.
     */
    public static final String LastUmid = "LastUmid";
    public static final String ModifyPasswordURL = "http://203.0.113.10:7979/ydsw/GSJ/GSJ_YDSW_LOGIN_SJ_NAVIGATE?type=";
    /**
     * Refreshed from MConfiguration each time loadConfig runs, so its value follows the
     * configuration store rather than anything set here.
     */
    public static boolean isLogin = false;
    public static boolean isAlreadyLogin = false;
    /**
     * Created once in onCreate. sendMessage and sendPersonalCardMessage open their own local
     * MessageDetailDBAdapter instead of using this shared one.
     */
    public static MessageDetailDBAdapter dbAdapter;
    public int accountType = 0;
    public static HashMap<String, UUID> msgUuidMap = new HashMap<String, UUID>();
    /**
     * 存储需要发送消息的人
     */
    public static ArrayList<StaffInfoBean> mListSelectedStaff = new ArrayList<StaffInfoBean>();
    public static boolean isTaxVersion = false;
    public static boolean isAlumniRecordVersion = false;
    /**
     * unlogin没有登录
     * loginAdmin管理员身份登录
     * loginUser普通用户身份登录
     */
    public enum TaxType{
        unlogin,loginAdmin,loginUser
    }
    public TaxType taxType = TaxType.unlogin;
    public int taxOrgId = 394;
    public String token = "";
    public String swry_dm = "";
    public String tax_username = "";
    public String tax_password = "";
    /** 成员会议*/
    public static List<Object> callmeetingContentList = new ArrayList<Object>(2);

    public static Object DatabaseLock = new Object();

    /**
     * Used as the context for the VoIP toasts and dialogs. AlertDialog.Builder needs an Activity
     * context, so this must hold a running activity before useVoIPCall or showVoIPDialog run.
     */
    public static Activity currentActivity = null;
    /**
     * Kept in step with MConfiguration's database name by loadConfig, which overwrites it whenever
     * the two differ.
     */
    public static String DB_NAME = null;

    /**
     * Both conditions must hold: onGetLoginResult must have set isLoginSuccess after a result of
     * 0, and connNotificationState must equal 2. A successful login with any other notification
     * state still returns false.
     */
    public boolean getLoginFlag() {
        return isLoginSuccess && connNotificationState == 2;
    }

    /**
     * Reads the "config" preferences opened in onCreate, so sp must be set first. A missing key
     * yields 0, which onCreate, loadConfig and getAppCompany read as no saved organisation.
     */
    public long getLong(String key) {
        return sp.getLong(key, 0);
    }

    /**
     * commit writes synchronously and returns only after the value is stored, so a getLong right
     * after sees the new value.
     */
    public void setLong(String key, long value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Returns the empty string, not null, when the key was never set, so callers can use the
     * result without a null check.
     */
    public String getString(String key){
        return sp.getString(key, "");
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static int curOrgType = 0;
    public static int ishomepage=0;
    public static int ispicurl=0;
    public static String homepageurl="";
    public static String picurl = "";
    public static boolean CleanGroup = false;
    public static boolean CleanStaff = false;
//=================================================LastDateBean 保存最后更新时间-start=========================================================
    public static FinalDb db;

    /**********
     * 根据标识获取最后同步时间
     * @param key
     * @return
     */
    public double getLastTime(String key){
        // Opens the shared database on first use when onCreate has not set db yet; the other
        // methods that touch db repeat the same check.
        if(db==null)
            db = DBWorker.getInstance().initAfinalDB(myApp);
        // Looks the row up by primary key alone, with no user or organisation filter, unlike the
        // three-argument overload below.
        LastDateBean ldb = db.findById(key, LastDateBean.class);
        if(ldb!=null){
            try {
                // The stored epoch time is turned back into an OLE date number. A parse failure is
                // logged and falls through to 0, the same result as a missing row, so callers
                // cannot tell the two apart.
                return StringToolKit.UTCtoOLE(ldb.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 按标识和组织读取最后同步时间，没有记录时返回-1。
     * @param key
     * @param umid 不使用，取当前用户的UMId
     * @param orgid
     * @return
     */
    public double getLastTime(String key,int umid,int orgid){
        if(db==null)
            db = DBWorker.getInstance().initAfinalDB(myApp);
        // The umid argument is replaced by the logged-in user's id, so whatever the caller passes
        // never reaches the query.
        umid = DataManager.getInstance().mySelf().UMId();
        // Keys are scoped per organisation by appending the id: for example key "staff" with orgid
        // 12 becomes "staff12", the same form setLastTime writes into the row.
        key+=orgid;//重新构造一下key
        // Filters on key, user and organisation together. If several rows match, only the first
        // one is read.
        List<LastDateBean> ldbList = db.findAllByWhere(LastDateBean.class,"key=='"+key+"' and umid=="+umid+" and orgid=="+orgid);
        if(ldbList!=null && ldbList.size()>0){
            LastDateBean ldb = ldbList.get(0);
            try {
                return StringToolKit.UTCtoOLE(ldb.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing row gives -1 rather than 0. setLastTime relies on this to tell no row yet from
        // a row that exists, and to choose between save and update.
        return -1;
    }

    /**
     * Converts the OLE date number to epoch milliseconds and writes it under key plus orgid for
     * the current user, inserting a row when getLastTime reports -1 and updating otherwise.
     */
    public void setLastTime(String key,int umid,int orgid,double time){
        if(db==null)
            db = DBWorker.getInstance().initAfinalDB(myApp);
        // As in getLastTime, the passed umid is overwritten with the logged-in user's id before
        // the row is built.
        umid = DataManager.getInstance().mySelf().UMId();
        try {
            long time_long = StringToolKit.OLEtoUTC(time).getTime();
            LastDateBean ldb = new LastDateBean();
            ldb.setKey(key+orgid);
            ldb.setUmid(umid);
            ldb.setOrgid(orgid);
            ldb.setTime(time_long);
            // getLastTime receives the key without the orgid suffix because it appends orgid
            // itself; passing ldb's key here would add the suffix twice and never find the row.
            if(getLastTime(key,umid,orgid)==-1)
                db.save(ldb);
            else
                db.update(ldb);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
//=================================================LastDateBean 保存最后更新时间-end=========================================================

//=================================================地址信息相关-start=========================================================
    /**
     * 地址信息相关
     */
    private LocationClient mLocationClient = null;
    /**
     * Registered with the location client once, when getLocationClient first creates it.
     */
    private MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Double.MIN_VALUE is the smallest positive double. It acts as a no-value marker that the
     * coordinate setters skip and that MyLocationListenner checks before storing a fix.
     */
    private double none = Double.MIN_VALUE;
    /**
     * Set to true by MyLocationListenner on every non-null fix; nothing in this class sets it back
     * to false.
     */
    private boolean move = false;
    /**
     * Installed by useVoIPCall and read by onGetCallResult, so a call reply can only be delivered
     * once useVoIPCall has run at least once.
     */
    private Handler handler = null;
    /** 百度SDK的事件监听*/
    public HashMap<String,BDLocationListener> gLocationMap = new HashMap<String,BDLocationListener>(2);
    public HTTPUtils http = null;
    public Uri gShareUri = null;
    public Intent gShareIntent = null;

    /**
     * Creates and configures the client only on the first call, so the options and the listener
     * registration happen once, and later calls return the same instance with its existing
     * settings.
     */
    public LocationClient getLocationClient(){
        Logger.i("getLocationClient():"+mLocationClient);
        if(mLocationClient==null) {
            mLocationClient = new LocationClient(this.getApplicationContext());
            // Options requested: high-accuracy mode with GPS allowed, repeated fixes every 1000
            // ms, street addresses included, and coordinates in the gcj02 system.
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("gcj02");
            int span = 1000;
            option.setScanSpan(span);
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            mLocationClient.setLocOption(option);
            // Without this registration no fix would reach MyLocationListenner, and neither the
            // stored coordinates nor the gLocationMap listeners would ever update.
            mLocationClient.registerLocationListener( myListener );
        }
        return mLocationClient;
    }

    public boolean isMove() {
        return move;
    }

    public void setMove(boolean move) {
        this.move = move;
    }

    public double getLontitude() {
        // Stored as a float, so reads carry only float precision. The fixed default is returned
        // until MyLocationListenner has saved a first longitude.
        return sp.getFloat("lontitude", 116.39753f);
    }

    public double getLatitude() {
        // Same float storage and fixed default as getLontitude, under the "latitude" key.
        return sp.getFloat("latitude", 39.908726f);
    }

    public void setLontitude(double lontitude) {
        SharedPreferences.Editor editor = sp.edit();
        // Zero and the sentinel are not stored, so a fix that reports 0 keeps the last saved
        // value. commit still runs when nothing was put, which writes no change.
        if(lontitude!=none && lontitude !=0)
            editor.putFloat("lontitude", (float) lontitude);
        editor.commit();
    }

    public void setLatitude(double latitude) {
        SharedPreferences.Editor editor = sp.edit();
        if(latitude!=none && latitude !=0)
            editor.putFloat("latitude", (float) latitude);
        editor.commit();
    }

    public double getAltitude() {
        return sp.getFloat("altitude", 0f);
    }

    private void setAltitude(double altitude) {
        SharedPreferences.Editor editor = sp.edit();
        // Unlike the coordinate setters, a sentinel altitude is written as 0 instead of being
        // skipped, and a real altitude of 0 is stored as well.
        if(altitude!=none)
            editor.putFloat("altitude", (float) altitude);
        else
            editor.putFloat("altitude", 0f);
        editor.commit();
    }

    /**
     * Returns the literal "info" when no address has been saved yet.
     */
    public String getAddressInfor() {return  sp.getString("addressinfor", "info");}
    public void setAddress(String addressinfor) {
        SharedPreferences.Editor editor = sp.edit();
        // A null or empty address string leaves the stored one unchanged.
        if(addressinfor!=null &&addressinfor.length()>0)
            editor.putString("addressinfor", addressinfor);
        editor.commit();
    }

    public void showLocationInvokeToast(String invokeTag){
    }
//=================================================地址信息相关-end=========================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the package name Logger uses before the first log call just below.
        Logger.PACKNAME = getApplicationContext().getPackageName();
        Logger.t("MyApp onCreate() - Application maybe distroy by OS.");
        // Published before loadConfig and the database setup, which reach the app through myApp,
        // for example myApp.getLong and initAfinalDB(myApp).
        myApp = this;
        versionCode = getAppVersionName(this);
        // Loading the AsyncTask class here, on the main thread, makes its static initialisation
        // happen on that thread before any background code first touches it.
        try {
            // 预先加载AsyncTask类
            Class.forName("android.os.AsyncTask");
            // Android thread priorities follow Linux nice values, where a lower number means
            // higher priority, so -1 lifts the calling thread slightly above the default of 0.
            android.os.Process.setThreadPriority(-1);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Must be assigned before loadConfig and the getLong calls below, since the LastOrg and
        // LastUmid reads go through this field.
        sp = getSharedPreferences("config", MODE_PRIVATE);
        MConfiguration mconfig = MConfiguration.getInstance();
        // The stored server endpoint is applied only when both a non-empty address and a positive
        // port exist.
        if (mconfig != null && mconfig.getIpAddress().length() > 0 && mconfig.getPort() > 0) {
            mconfig.setIpAndPort();
        }
        http = HTTPUtils.getInstance();
        // 使用默认的系统配置
        Resources res = getResources();
        // setToDefaults gives default values such as a font scale of 1, and updateConfiguration
        // applies them to the app's Resources, so resource lookups no longer follow those system
        // settings.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        // Must run before the speechMode check and DBWorker.initDB below: it sets speechMode,
        // places the user's own record in DataManager, and may already open the saved
        // organisation's database.
        loadConfig(this);
        initExpressionList();
        // Reconnects on start only when both organisation ids are positive and the "islogin" flag
        // in the restartlogin.txt preferences is true, or was never written, since it defaults to
        // true.
        if (getLong(LastOrg) > 0 && getLong(LastLoginOrg) > 0
                && getSharedPreferences("restartlogin.txt", MODE_PRIVATE).getBoolean("islogin", true)) {
            myApp.isEnterprise = true;
            Core.getInstance().startReconnect();
        }
        secretartyName = UMS;
        // Registers this object as handler, so the protocols deliver onGetLoginResult,
        // onGetSMSReply, onGetCallResult, onGetTempLoginResult and onGetPersonalInforFromServer to
        // it.
        login.ehMap.put("MyApp", this);
        SMSReply.ehMap.put("MyApp", this);
        voIPCall.ehMap.put("MyApp", this);
        tempLogin.ehMap.put("MyApp", this);
        getPersonalInfor.ehMap.put("MyApp", this);
        // Loads the traffic counters saved by saveFlowData under the "flow" preferences; monthly
        // counters come back as zeros when the month has changed.
        flowInfo = loadFlowData("flow");
        // speechMode defaults to 2 in loadConfig, which selects CODEC2. Values other than 1 or 2
        // leave the codec as the audio protocol already has it.
        if (speechMode == 1) {
            myApp.audio.SetCodecType(Protocol_audio.CodecType.CODEC1);
        } else if (speechMode == 2) {
            myApp.audio.SetCodecType(Protocol_audio.CodecType.CODEC2);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The flag is turned to false on the first launch; this class reads it nowhere else.
        boolean isFirst = sp.getBoolean("firstRun", true);
        if (isFirst) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("firstRun", false);
            editor.commit();
        }
        // The stored long ids are cast to int; when nothing was saved both are 0.
        DBWorker.getInstance().initDB((int) getLong(LastOrg), (int) getLong(LastUmid));
        // Sets the shared static db that getLastTime, addUserStatus, sendNotice and getAppCompany
        // use.
        db = DBWorker.getInstance().initAfinalDB(myApp);
        dbAdapter = new MessageDetailDBAdapter(myApp);
        iconLoader = IconLoader.getInstance();
        // The leaf-server lookup runs on the thread pool so onCreate does not wait for the
        // network; any exception is only logged.
        ThreadPool.runMethod(new Runnable() {
            @Override
            public void run() {
                try {
                    getLeafServer.getLeafServer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Overrides whatever isActivated value loadConfig just read from UM2config.
        myApp.isActivated = true;
    }

    public static final boolean isLocal = false;

    public static final boolean showEnterprise = true;

    public static final byte platform = (byte) 0x33;
    /**
     * Ordered entries for an expression picker, each a map of image, code and description; filled
     * on the thread pool by initExpressionList together with expressionMap.
     */
    public ArrayList<HashMap<String, Object>> expressionList;
    public static final int DB_VERSION = 26;

    /**
     * The "config" preferences behind getLong, getString, the location setters and the firstRun
     * flag. Account data lives separately in the "UM2config" preferences that loadConfig and
     * saveConfig use.
     */
    public SharedPreferences sp;

    /**
     * 流量信息，其中包括月流量 和 累加流量，详见FlowInfo的定义
     */
    public FlowInfo flowInfo;

    /**
     * 用户是否已经被激活
     */
    public boolean isActivated;

    /**
     * 是否自动登录
     */
    public boolean isAutoLogin;

    public PowerManager.WakeLock wakeUpWL;
    /**
     *  未接来电总数
     */
    public int missedCallNum = 0;
    /**
     *  未读消息总数
     */
    public int missedMessageNum = 0;
    public int unread = 0;
    /**
     * 上一次清除流量的时间戳
     */
    public long clearFlowTimestamp;
    /**
     * 是否有短信、电话到提示音
     */
    public boolean isBell;
    /**
     * 默认通话方式
     */
    public int defaultWay;
    /**
     * 用户是否为外国人
     */
    public boolean isForeigner = false;
    /**
     * 网络联系人最后一次编辑时间戳
     */
    public long internetContactEditTimestamp;
    /**
     * IMSI
     */
    public String IMSI;
    /**
     * 服务器返回的通讯录数量
     */
    public int serverContactCount;
    public int serverAddressCount;
    /**
     * 通话余额
     */
    public int VoIPBalance;
    /**
     * 是否第一次进入软件
     */
    public boolean isFirstIn = true;
    /**
     * 拨打电话的时候，如果是联系人，提示是否直接拨打
     */
    public boolean isTipDirectlyDial;
    /**
     * 语音模式：1 CODEC1、2 CODEC2
     */
    public int speechMode;
    /**
     * 是否显示引导页
     */
    public boolean isShowGuidePage;
    /**
     * 呼叫总时长
     */
    public int totalCallDuration;
    /**
     * 呼叫总流量
     */
    public int totalCallFlow;
    public String loginphone = "";
    /**
     * 注册国家所属的手机号码前缀
     */
    public String countryCode = "";
    /**
     * 注册的密码
     */
    public String password = "";
    public boolean isVibrate;
    public boolean isAutoRun = true;
    public String nowMessage;
    /**
     * 表示工作台功能首页是否自动运行
     */
    public boolean isWorkspaceRun = true;

    public boolean isReceiveAutoRunBroadcast; //是否接受到开机启动广播

    public int EnterpriseType;
    public EnterpriseInfoBean company;
    /**
     * Last mode passed to setTitleStatus.
     */
    public int netstatue = 0;
    public int connNotificationState = 0;
    /**
     * Set by onGetLoginResult: true only after a result of 0, false after any other result.
     */
    public boolean isLoginSuccess = false;
    public boolean isEnterprise = false;
    public boolean isEnterpriseAdmin = false;
    public HashMap<String, String> upfileStatus = new HashMap<String, String>(4);
    public HashMap<String, Integer> upfileOk = new HashMap<String, Integer>(4);
    public HashMap<String, String> downfileStatus = new HashMap<String, String>(4);
    public HashMap<String, Integer> downfileOk = new HashMap<String, Integer>(4);
    public Set<String> upfileSet = new HashSet<String>(4);
    /**
     * Filled by onGetPersonalInforFromServer or SetMyName. While it is empty, onGetLoginResult
     * asks the server for personal info on each successful login.
     */
    public String myName = "";
    /**
     * volatile so other threads see the newest list reference. The loaders build a new list and
     * replace the whole reference rather than editing the current list element by element.
     */
    public volatile ArrayList<User> userList = new ArrayList<User>();
    public boolean isHasSortUserList;

    /**
     * The Vibrator reads this pattern as: wait 1300 ms, vibrate 300 ms, pause 100 ms, vibrate 300
     * ms.
     */
    private long[] vibrateParam = new long[]{1300,300,100,300};
    // bell
    private SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * Obtained in onCreate. startPlay and stopPlay use it without a null check, so they need
     * onCreate to have run.
     */
    private Vibrator vibrator;
	public boolean isSilenceState;

    /**
     * With isBell on, plays res and also vibrates for sounds other than ring, call and message;
     * with isBell off only the call sound plays. isVibrate then adds vibration for every sound
     * except the call sound.
     */
    public void startPlay(int res, boolean useSpeaker, boolean loop) {
        // Vibrator repeat index: 0 loops the pattern from its first element, -1 plays it once.
        int repeat = loop ? 0 : -1;
        if(isBell) {
            AudioDevice.useSpeaker(myApp, useSpeaker);
            soundPlayer.play(myApp, res , loop);
            if (res != R.raw.ring && res != R.raw.call && res != R.raw.message) {
                vibrator.vibrate(vibrateParam, repeat);
            }
        } else if(res == R.raw.call) {
            AudioDevice.useSpeaker(myApp, useSpeaker);
            soundPlayer.play(myApp, res , loop);
        }
        // Independent of isBell, but the call sound never triggers this vibration.
        if(isVibrate && res != R.raw.call) {
            vibrator.vibrate(vibrateParam, repeat);
        }
    }

    /**
     * Same rules as the three-argument startPlay, with isIncoming passed through to
     * SoundPlayer.play.
     */
    public void startPlay(int res, boolean useSpeaker, boolean loop, boolean isIncoming) {
        int repeat = loop ? 0 : -1;
        if(isBell) {
            AudioDevice.useSpeaker(myApp, useSpeaker);
            soundPlayer.play(myApp, res , loop, isIncoming);
            if (res != R.raw.ring && res != R.raw.call && res != R.raw.message) {
                vibrator.vibrate(vibrateParam, repeat);
            }
        } else if(res == R.raw.call) {
            AudioDevice.useSpeaker(myApp, useSpeaker);
            soundPlayer.play(myApp, res , loop, isIncoming);
        }
        if(isVibrate && res != R.raw.call) {
            vibrator.vibrate(vibrateParam, repeat);
        }
    }

    /**
     * Undoes each effect of startPlay: cancels any vibration, routes audio back off the speaker
     * and stops the player.
     */
    public void stopPlay() {
        vibrator.cancel();
        AudioDevice.useSpeaker(myApp, false);
        soundPlayer.stop();
    }

    /**
     * 记住上次活动列表
     * 0为点对点；1为群聊
     */
    public int callLogOrMessageDetailActivityFlag = 0;

    /**
     * The status task in getUserStatus reads both flags to decide when to stop;
     * SendContactChangeToServer clears hasGetChangedStatus after each send and the task sets it
     * true again.
     */
    public boolean hasGetAllStatus = false;
    public boolean hasGetChangedStatus = false;

    /**
     * Lock guarding list swaps and bulk updates of userList in the contact loaders,
     * UpdateContactsTask and firstGetContact.
     */
    public Object userSyncKey = new Object();

    public boolean getSendAddList = false;
    public boolean getSendDelList = false;

    public static HashMap<Long, Object> callmeeting_sendMsgMap = new HashMap<Long, Object>(4);
    public static HashMap<Long, Object> callmeeting_receiveMsgMap = new HashMap<Long, Object>(4);

    /**
     * 名片消息列表
     */
    public ArrayList<SupervisedMessage> supervisedMessageList = new
            ArrayList<SupervisedMessage>();

    /**
     * 监控消息发送状态，key为消息的guid
     */
    public volatile Map<String, SupervisedMessage> monitorMap = new
            HashMap<String, SupervisedMessage>(8);

    /**
     * Held while sendMessage and sendPersonalCardMessage write the message tables, monitorMap and
     * supervisedMessageList, so two sends on different threads do not interleave their rows.
     */
    public Object msgLock = new Object();
    public Object crmLock = new Object();

    /** 请求包id */
    public int packid;
    /**
     * 请求包队列
     */
    public Map<Integer, CircleMessage> packidMap = new HashMap<Integer, CircleMessage>(8);
    /**
     * 按guid索引的请求包
     */
    public Map<String, CircleMessage> guidMap = new HashMap<String, CircleMessage>(8);

    /**
     * Restored from UM2config by loadConfig. sendMessage wraps it back to 1 after
     * Integer.MAX_VALUE, while sendPersonalCardMessage simply increments it.
     */
    public int messageId;
    /**
     * 企业通知消息id
     */
    public int enterpriseMessageId;

    public int callMeetingMsgId;
    public CallMeetingUtil callMeetingUtil = new CallMeetingUtil();

    public int personalCardMsgId;

    /**
     * One Timer shared by the getUserStatus task and every beginMsgMonitor task. TimerTask.cancel
     * stops only that one task, not the timer.
     */
    public Timer timer = new Timer();

    public int nowStatus = 0;

    /**
     * Set by LoadContactsTask. Until it is true, the getUserStatus task neither queries statuses
     * nor counts its runs.
     */
    public boolean hasLoadedUser = false;


    public int currentMessageUMid = 0;
    public ArrayList<MessageID> messgeIDList = new ArrayList<MessageID>();
    public HashMap<String, Integer> messagelistMap = new HashMap<String, Integer>();
    /**
     * 表情代码到图片资源的映射
     */
    public HashMap<String, Integer> expressionMap;

    public boolean preConnected = false;
    /**
     * Lets onGetSMSReply and onGetTempLoginResult replace the user's own UMId even when the
     * account is already activated.
     */
    public boolean reactivate = false;

    public int pushtype = 0;
    /**
     * 表示预呼叫过程的电话号码
     */
    public String preNumber = "";
    /**
     * 是否正在获取用户的状态
     */
    public boolean gettingUserState = false;
    /**
     * Counts status-task runs made after contacts were loaded; the task cancels itself once the
     * count exceeds 2.
     */
    public int getUserStateTime = 0;
    /**
     * True while LoadContactsTask or UpdateContactsTask is pending, so loadContacts does not start
     * a second load.
     */
    public boolean loadingContacts = false;
    /**
     * True from loadAllContacts until LoadAllSysContactsTask's onPostExecute clears it.
     */
    public boolean loadingAllContacts = false;
    public boolean hasWarned = false;
    public boolean isDisPlayRecommend = true;
    public boolean isDisPlayFamiliarPeople = true;
    public boolean isDisPlayAddressBook = true;
    public boolean isDisPlayConstantNum = true;
    public boolean isVerificationCodeActivated = false;
    /**
     * Set for the duration of CompareLocalContact.doInBackground; compareLocalConAndSendData skips
     * starting another comparison while it is true.
     */
    public boolean isComparelocalContacting=false;
    /**
     * Serialises the check-and-start step in compareLocalConAndSendData.
     */
    private Object syncComparelocalContact = new Object();

    public String[] localAddress = new String[]{"192.168.0.3","192.168.0.3","192.168.0.3"
    };
    public String[] wanAddress = new String[]{"sa.server.example","203.0.113.105","sc.server.example"};
    /**
     * Holds the same array object as wanAddress, not a copy, so an element change made through one
     * is seen through the other.
     */
    public String[] serverAddress = wanAddress;
    public int serverPort = 4666;
    /**
     * Copies the three elements once, during construction, so a later reassignment of
     * serverAddress does not change this array.
     */
    public String[] leafServerAdd = new String[] {
            serverAddress[0],serverAddress[1],serverAddress[2]
    };
    /**
     * Takes serverPort's value at construction; later changes to serverPort are not reflected
     * here.
     */
    public int leafServerPort = serverPort;

    /**
     * Key of the secretary contact that addUMSecretary adds to userList and registers in
     * DataManager's UMer map.
     */
    public String secretaryNum = "055512340000";
    public String secretartyName;

    /** Android的版本号*/
    public String OSCode = Build.VERSION.RELEASE;
    // 更新
    /**
     * -1表示默认不更新
     */
    public int updateStatus = -1;
    public String newVersion = "";
    public String newVersionChanged = "";
    public String updatePath = "";
    /**
     * Numbers found in the address book but missing from the local ContactDB. CompareLocalContact
     * adds them without duplicates and SendContactChangeToServer sends them as the add list.
     */
    public ArrayList<String> addNumbers = new ArrayList<String>(32);
    /**
     * Numbers stored in ContactDB that are no longer in the address book. They are sent as the
     * removal list.
     */
    public ArrayList<String> removeNumbers = new ArrayList<String>(16);
    /**
     * The app's versionName, set in onCreate by getAppVersionName; empty when that lookup fails.
     */
    public String versionCode = "";

    public int lastNetStatus = 0;
    public boolean isNeedUpdateCode = false;

    public LXLogBean gLogTemp=null;
    public List<LXLogEnclosureBean> glistDataEnclosureTemp=null;
    /*===================网络相关===================start*/
    public Protocol_login login = (Protocol_login)Core.getInstance().getProtocol((byte)8);
    /**
     * Each protocol field is fetched from Core by its numeric type while the Application object is
     * constructed, before onCreate runs. Each cast must match the protocol class Core holds under
     * that number, or construction of the app fails.
     */
    public Protocol_audio audio = (Protocol_audio)Core.getInstance().getProtocol((byte)5);
    public Protocol_CCReply CCReply = (Protocol_CCReply)Core.getInstance().getProtocol((byte)16);
    public Protocol_getLeafServer getLeafServer = (Protocol_getLeafServer)Core.getInstance().getProtocol((byte)102);
    public Protocol_heartbeat heartbeat = (Protocol_heartbeat)Core.getInstance().getProtocol((byte)3);
    public Protocol_Message message = (Protocol_Message)Core.getInstance().getProtocol((byte)14);
    public Protocol_queryAllUserStatus queryAllUser = (Protocol_queryAllUserStatus)Core.getInstance().getProtocol((byte)11);
    public Protocol_queryip queryIp = (Protocol_queryip)Core.getInstance().getProtocol((byte)2);
    public Protocol_queryOtherIP queryOtherIP = (Protocol_queryOtherIP)Core.getInstance().getProtocol((byte)6);
    public Protocol_queryPartUserStatus queryPartUser = (Protocol_queryPartUserStatus)Core.getInstance().getProtocol((byte)12);
    public Protocol_QueryTelByUMid queryTel = (Protocol_QueryTelByUMid)Core.getInstance().getProtocol((byte)13);
    public Protocol_Reply reply = (Protocol_Reply)Core.getInstance().getProtocol((byte)15);
    public Protocol_sendCallInfo sendCallInfo = (Protocol_sendCallInfo)Core.getInstance().getProtocol((byte)18);
    public Protocol_sendChangedUserList sendChangedUser = (Protocol_sendChangedUserList)Core.getInstance().getProtocol((byte)10);
    public Protocol_sendPush sendPush = (Protocol_sendPush)Core.getInstance().getProtocol((byte)19);
    public Protocol_SMSReply SMSReply = (Protocol_SMSReply)Core.getInstance().getProtocol((byte)7);
    public Protocol_getStatusChange getStatusChange = (Protocol_getStatusChange)Core.getInstance().getProtocol((byte)22);
    public Protocol_tempLogin tempLogin = (Protocol_tempLogin)Core.getInstance().getProtocol((byte)9);
    public Protocol_natChecker netChecker = (Protocol_natChecker)Core.getInstance().getProtocol((byte)29);
    public Protocol_Update update = (Protocol_Update)Core.getInstance().getProtocol((byte)30);
    public Protocol_VoIPRecharge voIPRecharge = (Protocol_VoIPRecharge)Core.getInstance().getProtocol((byte)41);
    public Protocol_VoIPBalance voIPBalance = (Protocol_VoIPBalance)Core.getInstance().getProtocol((byte)43);
    // cloud backup of the phone book (types 60, 61, 63, 64)
    public Protocol_UpToServer upToServer = (Protocol_UpToServer)Core.getInstance().getProtocol(Defines.UpToServer);
    /**
     * The cloud-backup protocols take their type from Defines constants here instead of literals.
     */
    public Protocol_DownFromServer downFromServer = (Protocol_DownFromServer)Core.getInstance().getProtocol(Defines.DownFromServer);
    public Protocol_ContactRepairToServer contactRepairer = (Protocol_ContactRepairToServer)Core.getInstance().getProtocol(Defines.ContactRepairToServer);
    public Protocol_getContactCountFromServer contactCountQuery = (Protocol_getContactCountFromServer)Core.getInstance().getProtocol(Defines.getContactCountFromServer);
    public Protocol_VoIPCall voIPCall  = (Protocol_VoIPCall)Core.getInstance().getProtocol((byte)40);
    public Protocol_VoIPRegister voIPRegister = (Protocol_VoIPRegister)Core.getInstance().getProtocol((byte)42);
    public Protocol_needTCP needTCP = (Protocol_needTCP)Core.getInstance().getProtocol((byte)25);
    public Protocol_CloseTCP closeTCP = (Protocol_CloseTCP)Core.getInstance().getProtocol((byte)28);
    public Protocol_offlineMessage offlineMessage = (Protocol_offlineMessage)Core.getInstance().getProtocol((byte)34);
    public Protocol_Logout logout = (Protocol_Logout)Core.getInstance().getProtocol((byte)35);//退出登录
    public Protocol_offlineCall offlineCall = (Protocol_offlineCall)Core.getInstance().getProtocol((byte)37);
    public Protocol_Recommend getRecommendApp = (Protocol_Recommend)Core.getInstance().getProtocol((byte)50);
    public Protocol_RecommendStatistics recommendStatistics =(Protocol_RecommendStatistics)Core.getInstance().getProtocol((byte)51);
    public Protocol_GetVerificationCode getVerificationCode =(Protocol_GetVerificationCode) Core.getInstance().getProtocol((byte) 52); /*通过服务器端获取验证码*/
    public Protocol_VerificationCodeActivate VerificationCodeActivate = (Protocol_VerificationCodeActivate) Core.getInstance().getProtocol((byte) 53); /*验证码激活*/
    public  Protocol_getPersonalInforFromServer getPersonalInfor=(Protocol_getPersonalInforFromServer)Core.getInstance().getProtocol((byte) 81); /*获取个人信息*/
    public  Protocol_savePersonalInforToServer savePersonalInforToServer=(Protocol_savePersonalInforToServer)Core.getInstance().getProtocol((byte) 82);/*保存个人信息到服务器*/
    public  Protocol_PersonalCard_Message personalCardMessage =(Protocol_PersonalCard_Message)Core.getInstance().getProtocol((byte) 83);/*发送名片消息*/
    public Protocol_SaveCircle savecircle=(Protocol_SaveCircle)Core.getInstance().getProtocol((byte) 91);
    public Protocol_GetCirclesInfor getcircleList=(Protocol_GetCirclesInfor)Core.getInstance().getProtocol((byte) 93);
    public Protocol_RepairCircleMember repaircirclemember=(Protocol_RepairCircleMember)Core.getInstance().getProtocol((byte) 92);
    public Protocol_GetOneCircleAllMember getcirclemember=(Protocol_GetOneCircleAllMember)Core.getInstance().getProtocol((byte) 94);
    public Protocol_QueryCircleInfor querycircleinfor=(Protocol_QueryCircleInfor)Core.getInstance().getProtocol((byte) 95);
    public Protocol_QuitCircle quitcircle=(Protocol_QuitCircle)Core.getInstance().getProtocol((byte) 96);
    public Protocol_ApplyAddedInCircle applyaddesincircle=(Protocol_ApplyAddedInCircle)Core.getInstance().getProtocol((byte) 98);
    public Protocol_CircleExchangeInfor circleexchangeinfor=(Protocol_CircleExchangeInfor)Core.getInstance().getProtocol((byte) 97);
    public  Protocol_CircleRename circlerename=(Protocol_CircleRename)Core.getInstance().getProtocol((byte) 99);
    public Protocol_GetStrangerCarte getStatangerCarte = (Protocol_GetStrangerCarte)Core.getInstance().getProtocol((byte) 100);
    public Protocol_PushCode pushcode = (Protocol_PushCode) Core.getInstance().getProtocol((byte) 24);
    public Protocol_CircleGetAllKindsUMuser CircleGetAllKindsUMuser = (Protocol_CircleGetAllKindsUMuser) Core.getInstance().getProtocol((byte) 32);
    public Protocol_Shake shake = (Protocol_Shake)Core.getInstance().getProtocol((byte) 84);
    public Protocol_CancleCircle canclecircle =(Protocol_CancleCircle) Core.getInstance().getProtocol((byte) 112);
    public Protocol_Enterprise enterprise = (Protocol_Enterprise)Core.getInstance().getProtocol((byte) 87);
    public Protocol_ENoticeBus eNotice = (Protocol_ENoticeBus)Core.getInstance().getProtocol((byte) 89);
    public LXProtocol_NotePadBus notePadBus = (LXProtocol_NotePadBus)Core.getInstance().getProtocol((byte) 122);
    public LXProtocol_LogBus logBus = (LXProtocol_LogBus)Core.getInstance().getProtocol((byte) 123);
    public Protocol_Plan projectplan=(Protocol_Plan)Core.getInstance().getProtocol((byte)124);
    public Protocol_Todo_Entrance ToDoEntrance=(Protocol_Todo_Entrance)Core.getInstance().getProtocol((byte)125);
    public Protocol_GetTaxInfor GetTaxInfors = (Protocol_GetTaxInfor)Core.getInstance().getProtocol((byte) -126);
    public Protocol_TaxNotice taxNotice = (Protocol_TaxNotice)Core.getInstance().getProtocol((byte) -125);
    public Protocal_GetGroupNotice groupNotice = (Protocal_GetGroupNotice)Core.getInstance().getProtocol((byte) -118);
    public Protocol_VoIpMeet VoIpMeet = (Protocol_VoIpMeet)Core.getInstance().getProtocol((byte) -110);
    public Protocol_Live live = (Protocol_Live)Core.getInstance().getProtocol((byte) -107);
    public Protocol_GetMoreModule getMoreModule = (Protocol_GetMoreModule)Core.getInstance().getProtocol((byte) -123);
    public Protocol_GetMoreModuleIco getMoreModuleIco = (Protocol_GetMoreModuleIco)Core.getInstance().getProtocol((byte) -122);
    public Protocol_GetEnterprisePage getEnterprisePage = (Protocol_GetEnterprisePage)Core.getInstance().getProtocol((byte) -120);
    public Protocol_SetEnterprisePage setEnterprisePage = (Protocol_SetEnterprisePage)Core.getInstance().getProtocol((byte) -121);
    public EProtocol_CallmeetingBus callmeeting = (EProtocol_CallmeetingBus)Core.getInstance().getProtocol((byte) -117);
    public EProtocol_PersonalcardRelative personalcard_relative = (EProtocol_PersonalcardRelative)Core.getInstance().getProtocol((byte)-115);
    public Protocol_forgetPassword forgetPassword = (Protocol_forgetPassword)Core.getInstance().getProtocol((byte)-111);
    /*===================网络相关===================end*/
    /*===================异步加载文件相关逻辑===================start*/
    public FileLoader fileLoader = new FileLoader();  // 文件下载器

    // 文件上传器
    public FileUploader gFileUploader = new FileUploader();
    /*===================异步加载文件相关逻辑===================end*/
	public boolean isCallMeetingRun;
	public boolean isShowNotificationBackground;//是否在通知栏上显示后台回话

    /**
     * Reads code_<code>.db from umcall/um_header on external storage when it is enabled, otherwise
     * from umlx in internal storage. Returns null when a folder or the file is missing, or when
     * FileUtils cannot decode it.
     */
    public Bitmap getCodeIcon(String code) {
        String fileStr,pathStr,subPathStr;
        Bitmap bitmap = null;
        if (MobileToolKit.isSDCardEnable()) {
            pathStr = Environment.getExternalStorageDirectory() + "/" + "umcall";
            File root = new File(pathStr);
            // Directories are never created on this read path; saveCodeIcon creates them on write.
            if (root.isDirectory() && root.exists()) {
                subPathStr = root.getPath() + "/" + "um_header";
                File path = new File(subPathStr);
                if (path.isDirectory() && path.exists()) {
                    fileStr = "code_" + code + ".db";
                    File file = new File(path.getPath() + "/" + fileStr);
                    if (file.exists()) {
                        bitmap = FileUtils.getImage(file.getPath());
                    }
                }
            }
        } else {
            pathStr = myApp.getFilesDir().getAbsolutePath() + "/" + "umlx";
            File root = new File(pathStr);
            if (root.isDirectory() && root.exists()) {
                fileStr = "code_" + code + ".db";
                File file = new File(root.getPath() + "/" + fileStr);
                if (file.exists()) {
                    bitmap = FileUtils.getImage(file.getPath());
                }
            }
        }
        return bitmap;
    }

    // 保存UM头像
    public static void saveUMIcon2SD(final String code,final Bitmap bm){
        // The write runs on the thread pool, so it completes after this method returns, and a read
        // right after may still find no file.
        ThreadPool.runMethod(new Runnable() {
            @Override
            public void run() {
                String fileStr,pathStr,subPathStr;
                if(MobileToolKit.isSDCardEnable()){
                    pathStr = Environment.getExternalStorageDirectory() + "/" + "umcall";
                    File root = new File(pathStr);
                    // checkDir creates one level at a time, so umcall must exist before um_header
                    // can be made below it.
                    if(checkDir(root, true)){
                        subPathStr = root.getPath() + "/" + "um_header";
                        File path = new File(subPathStr);
                        if(checkDir(path, true)){
                            // The um_ prefix keeps avatars apart from the code_ and invitecode_
                            // images stored in the same folders.
                            fileStr = "um_"+code+".db";
                            File file = new File(path.getPath()+"/"+fileStr);
                            PictureToolKit.saveIcon(file, bm);
                            Logger.i("save pic is ok");
                        }
                    }
                }else{
                    // Without external storage, files go straight into umlx, with no um_header
                    // subfolder.
                    pathStr = myApp.getFilesDir().getAbsolutePath()+"/"+"umlx";
                    File root = new File(pathStr);
                    if(checkDir(root, true)){
                        fileStr = "um_"+code+".db";
                        File file = new File(root.getPath()+"/"+fileStr);
                        PictureToolKit.saveIcon(file, bm);
                    }
                }
            }
        });
    }

    // 保存二维码图片
    public void saveCodeIcon(final String code,final Bitmap bm){
        // Same folder layout and background write as saveUMIcon2SD, under the code_ prefix that
        // getCodeIcon reads back.
        ThreadPool.runMethod(new Runnable() {
            @Override
            public void run() {
                String fileStr,pathStr,subPathStr;
                if(MobileToolKit.isSDCardEnable()){
                    pathStr = Environment.getExternalStorageDirectory() + "/" + "umcall";
                    File root = new File(pathStr);
                    if(checkDir(root, true)){
                        subPathStr = root.getPath() + "/" + "um_header";
                        File path = new File(subPathStr);
                        if(checkDir(path, true)){
                            fileStr = "code_"+code+".db";
                            File file = new File(path.getPath()+"/"+fileStr);
                            PictureToolKit.saveIcon(file, bm);
                            Logger.i("save pic is ok");
                        }
                    }
                }else{
                    pathStr = myApp.getFilesDir().getAbsolutePath()+"/"+"umlx";
                    File root = new File(pathStr);
                    if(checkDir(root, true)){
                        fileStr = "code_"+code+".db";
                        File file = new File(root.getPath()+"/"+fileStr);
                        PictureToolKit.saveIcon(file, bm);
                    }
                }
            }
        });
    }

    /**
     * && binds tighter than ||, so this reads as (exists and isDirectory) or (isCreate and mkdir).
     * mkdir creates only the last path element, which is why callers create the root before the
     * subfolder; a plain file already at that path makes it return false.
     */
    private static boolean checkDir(File file,boolean isCreate){
        return file.exists() && file.isDirectory() || isCreate && file.mkdir();
    }

    /**
     * Handles the personal-info reply: only a successful, non-null reply for the logged-in user's
     * own UMId replaces the locally stored self record; any other reply is ignored.
     */
    @Override
    public void onGetPersonalInforFromServer(int umid, int result,
                                             PersonalInfor mpersonalInfor) {
        if (result == 0 && mpersonalInfor != null && umid == DataManager.getInstance().mySelf().UMId()) {
            PersonalInforDB db = new PersonalInforDB(this);
            db.open();
            // The self record is stored under id "0", so deleting it before the insert replaces it
            // instead of adding a second row.
            db.deleteMyselfInfor("0");
            db.inserOneData(mpersonalInfor,0);
            db.close();
            // An empty name from the server keeps the current myName.
            if(mpersonalInfor.getName().length()>0)
                myName = mpersonalInfor.getName();
        }
    }

    /**
     * Does nothing until onCreate has set iconLoader.
     */
    public void removeIcon(String key){
        if(iconLoader!=null)
            iconLoader.removeIcon(key);
    }

    /**
     * On success the bitmap is cached under the decimal umid, written to storage in the background
     * as um_<umid>.db, and every registered IconListener is told; failed results and null bitmaps
     * are ignored.
     */
    @Override
    public void onGetPersonalIcon(int umid ,int result, Bitmap bitmap) {
        if(result == 0 && bitmap != null){
            Logger.i("IconLoader", "IconLoader reponse:"+umid);
            iconLoader.putIcon("" + umid, bitmap);
            saveUMIcon2SD(""+umid, bitmap);
            for(IconLoader.IconListener listener : iconLoader.event.values()){
                listener.onUMIconSuccess(umid);
            }
        }
    }

    public IconLoader iconLoader;


    /**
     * Wraps obj in a single-entry map under key 0 and lets ContactSearchUtil build the index for
     * the given tag; the result becomes the new contactSearch and marks the index as initialised.
     */
    public void initContactSearch_Unity(int tag,Object obj){
        contactSearch = new ContactSearch(0);
        Map<Integer, Object> usermap = new HashMap<Integer, Object>();
        usermap.put(0, obj);
        contactSearch = ContactSearchUtil.initContactSearch(contactSearch, usermap,tag,false);
        isHasInitContactSearch = true;
    }

    /**
     * 用传入的联系人列表构建搜索结构
     * @param userList 联系人列表
     */
    public void initContactSearch_ver1(ArrayList<User> userList) {
        // A new index is built locally and swapped in only at the end, so searches running
        // meanwhile keep using the old, complete one.
        ContactSearch contactSearch1 = new ContactSearch(2);
        for (int i = 0, size = userList.size(); i < size; i++) {
            User user = userList.get(i);
            ContactSearch.Contact c1 = contactSearch1.new Contact();
            c1.gid = user.id();
            // infos holds the strings a contact can be found by: its name, its numbers, and an
            // "um" tag when one of its numbers has a UMId.
            c1.infos.add(user.name());
            c1.infos.add(user.defaultUmer().key());
            // isum keeps the "um" tag to a single entry. It is added when the default, second or
            // third number has a UMId above 0; umer1's own UMId is not checked.
            boolean isum = false;
            if (user.defaultUmer().UMId(true) > 0 && !isum) {
                c1.infos.add("um");
                isum = true;
            }
            // umer1's number is skipped when it equals the default number, so the same string is
            // not indexed twice.
            if (user.umer1() != null && user.umer1().key().length() > 0 && !user.defaultUmer().key().equals(user.umer1().key()))
                c1.infos.add(user.umer1().key());

            if (user.umer2() != null) {
                if (user.umer2().key().length() > 0)
                    c1.infos.add(user.umer2().key());
                if (user.umer2().UMId(true) > 0 && !isum) {
                    c1.infos.add("um");
                    isum = true;
                }
            }
            if (user.umer3() != null) {
                if (user.umer3().key().length() > 0)
                    c1.infos.add(user.umer3().key());
                if (user.umer3().UMId(true) > 0 && !isum) {
                    c1.infos.add("um");
                }
            }

            c1.user_data = user;
            try {
                contactSearch1.add(c1);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Assigned under SyncContactSearch so readers locking the same object see either the old
        // index or the new one, never a half-built index.
        synchronized (SyncContactSearch) {
            contactSearch = contactSearch1;
        }
    }

    public Object SyncContactSearch = new Object();
    public ContactSearch contactSearch;
    /**
     * Set by initContactSearch_Unity once an index has been built through it.
     */
    public boolean isHasInitContactSearch;
    /**
     * Named tags for the contexts that build a contact index; in this class the literal tags 1 and
     * 2 are passed to the builders instead of these names.
     */
    public static final int AddressbookContact_SearchInit = 0;
    public static final int AddressbookContactUM_SearchInit = 1;
    public static final int AddressbookContactEdit_SearchInit = 2;
    public static final int EnterpriseContactSearch_SearchInit = 3;
    public static final int CircleMember_SearchInit = 4;
    public static final int AddContact_SearchInit = 5;
    public static final int AppContact_searchInit = 6;
    public static final int CrmMemberContact_searchInit = 7;

    /**
     * Rebuilds userList from the entries of the current contactSearch, keeping only entries that
     * resolve to a User with id above 0.
     */
    public void initUserList() {
        ArrayList<User> tempList = new ArrayList<User>();
        ArrayList<ContactSearch.Contact> contactTemp = null;
        try {
            // contactTemp stays null when no index exists yet or the search throws, and then
            // userList is left untouched.
            if(contactSearch!=null)
                contactTemp = contactSearch.search("",1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(contactTemp != null){
            User user = null;
            for (int i = 0, size = contactTemp.size(); i < size; i++) {
                user = null;
                ContactSearch.Contact c = contactTemp.get(i);
                // user_data must hold a Map<Integer, Object> here, the shape
                // initContactSearch_Unity stores; ContactSearchUtil.SearchGetObject then returns
                // the contact object from that map.
                @SuppressWarnings("unchecked")
                Map<Integer,Object> map = (Map<Integer, Object>) c.user_data;
                Object obj = ContactSearchUtil.SearchGetObject(map);
                if(obj!=null){
                    if(obj instanceof User){
                        user = (User) obj;
                    }else if(obj instanceof UnityContactDataBean){
                        UnityContactDataBean unity = (UnityContactDataBean) obj;
                        // Only unified rows flagged as default number with Outer_ID 1 are
                        // converted, so each contact yields one User instead of one per number.
                        if(unity.isDefaultUmer == 1 && unity.Outer_ID == 1){
                            user = ContactSearchUtil.UnityToUser(unity);
                        }
                    }
                }
                if (user != null && user.id() > 0) {
                    tempList.add(user);
                }
            }
        }
        // An empty result never clears the current list; the swap happens under userSyncKey.
        if (tempList.size() > 0) { // 确保存储数据大于0时处理
            synchronized (userSyncKey) {
                userList = tempList;
            }
        }
    }

    /**
     * Same swap rule as initUserList, but builds the users from every local row of the unified
     * contact table; rows whose conversion gives null are dropped.
     */
    private void initUserList_Unity(){
        UnityContactDAO unitydaoContactDAO = new UnityContactDAO(this);
        List<UnityContactDataBean> unitylist = unitydaoContactDAO.queryAllLocalContactData();
        ArrayList<User> tempList = new ArrayList<User>(unitylist.size());
        for(int i=0,size=unitylist.size();i<size;i++){
            User user = unitydaoContactDAO.UnityToUser(unitylist.get(i));
            if(user!=null)
                tempList.add(user);
        }
        if (tempList.size() > 0) { // 确保存储数据大于0时处理
            synchronized (userSyncKey) {
                userList = tempList;
            }
        }
    }

    /**
     * Loads contacts in the background: on a first run from the phone's address book, otherwise
     * from ContactDB. It then marks users as loaded, places the secretary first, and informs the
     * PersonalCantact screen through its handler.
     */
    class LoadContactsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set when the task object is created, so the logged load time also includes any time
         * spent waiting in the AsyncTask queue.
         */
        long begintime = System.currentTimeMillis();

        @Override
        protected Boolean doInBackground(Void... params) {
            ContactDB contactDB = new ContactDB(myApp);
            contactDB.open();

            // An empty ContactDB means first use: only the first 30 address-book contacts are
            // read, then sorted with ContactComparator(0).
            if (!contactDB.isExistContactData()) {
                Logger.i("contact", "======首次登陆应用，加载系统联系人==============");
                firstGetContact(30);//从系统加载30个联系人
                if (userList != null && userList.size() > 0) {
                    Collections.sort(userList, new ContactComparator(0));
                }
            } else {
                ArrayList<User> tempUserList = (ArrayList<User>) contactDB.queryAllContact();
                UnityContactDAO unitydao = new UnityContactDAO(myApp);
                synchronized (userSyncKey) {
                    userList = tempUserList;
                    // When the unified table has no data yet, ContactDB's users are copied into it
                    // once; later loads find data there and skip the copy.
                    if(!unitydao.isExistData()){//统一表还没有数据
                        Logger.i("contact", "======统一表没有数据 载入数据到统一表==============");
                        unitydao.insertMoreUser(tempUserList);
                    }
                }
                if(userList!=null){
                    Logger.i("contact", "============contactDB.queryAllContact userList"+userList.size());
                    // 下面是执行异步构建搜索结构
                    ContactSearchUtil.initContactSearchExecute(unitydao.queryAllData(), 2);
                    initUserList_Unity();
                }
            }
            contactDB.close();
            long endtime1 = System.currentTimeMillis();
            Logger.i("contact", "============加载本地联系人用时" + (endtime1 - begintime) + "豪秒");

            // Lets the getUserStatus task start querying statuses and counting its runs.
            hasLoadedUser = true;

            addUMSecretary(true);// 把小秘书加到列表最前面
            Logger.i("contact", "myApp loadContacts end userList.size():"
                    + userList.size());
            return (userList != null && userList.size() > 0) ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Handler codes: what 7 carries userList in obj, 11 reports failure. On success
            // loadingContacts stays true here; UpdateContactsTask's onPostExecute is the other
            // place that clears it.
            if (PersonalCantact.act != null) {
                if (result) {
                    android.os.Message msg = PersonalCantact.act.hd
                            .obtainMessage();
                    msg.obj = userList;
                    msg.what = 7;
                    msg.sendToTarget();
                } else {
                    PersonalCantact.act.hd
                            .sendEmptyMessage(11);
                    loadingContacts = false;
                }
            }
        }
    }

    /**
     * Reads every address-book contact, replaces userList, builds the index with tag 1, rebuilds
     * userList from that index, puts the secretary first, then notifies PersonalCantact. An
     * address book with no contacts that have numbers leaves userList unchanged and reports
     * failure.
     */
    private class LoadAllSysContactsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i("LoadAllSysContactsTask", "start: ");
            long begintime = System.currentTimeMillis();

            // getContact_compare_new returns only contacts that have at least one number, with up
            // to three numbers each.
            List<User> allcontactlist =  MyApp.this.getContact_compare_new();
            long endtime1 = System.currentTimeMillis();
            Log.i("LoadAllSysContactsTask", "用时1-->" + (endtime1 - begintime) + "豪秒");
            if (allcontactlist != null && allcontactlist.size() > 0) {
                synchronized (userSyncKey) {
                    userList = (ArrayList<User>) allcontactlist;
                }
                long endtime2 = System.currentTimeMillis();
                Log.i("LoadAllSysContactsTask", "用时2-->" + (endtime2 - endtime1) + "豪秒");
                // The whole list goes in as a single object under key 0, and initUserList then
                // rebuilds userList from the resulting index, so the final list is the one derived
                // from that index.
                initContactSearch_Unity(1, userList);
                long endtime3 = System.currentTimeMillis();
                Log.i("LoadAllSysContactsTask", "用时3-->" + (endtime3 - endtime2) + "豪秒");
                initUserList();
                long endtime4 = System.currentTimeMillis();
                Log.i("LoadAllSysContactsTask", "用时4-->" + (endtime4 - endtime3) + "豪秒");
                addUMSecretary(true);
                long endtime5 = System.currentTimeMillis();
                Log.i("LoadAllSysContactsTask", "用时5-->" + (endtime5 - endtime4) + "豪秒");
                Log.i("LoadAllSysContactsTask", "end: ");
                return true;

            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Log.i("LoadAllSysContactsTask", "onPostExecute: ");
            if (PersonalCantact.act != null) {
                Log.i("LoadAllSysContactsTask", "onPostExecute:1 ");
                if (result) {
                    Log.i("LoadAllSysContactsTask", "onPostExecute:2 ");
                    android.os.Message msg = PersonalCantact.act.hd.obtainMessage();
                    msg.obj = userList;
                    msg.what = 7;
                    msg.sendToTarget();
                } else {
                    Log.i("LoadAllSysContactsTask", "onPostExecute:3 ");
                    PersonalCantact.act.hd.sendEmptyMessage(11);
                }
            }
            // Cleared in every outcome, even when no screen is listening, so loadAllContacts can
            // start another load later.
            loadingAllContacts = false;
        }
    }

    /**
     * Stores each non-null fix in preferences and then passes it on to every listener registered
     * in gLocationMap.
     */
    private class MyLocationListenner implements BDLocationListener {


        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                myApp.setMove(true);
                double latitude = location.getLatitude();
                double lontitude = location.getLongitude();
                double altitude = location.getAltitude();
                String locatoninfor = location.getAddrStr();
                // The fix is used when any one of the three values differs from the sentinel; the
                // setters still filter each value on its own.
                if (latitude != none || lontitude != none || altitude != none) {
                    myApp.setLatitude(latitude);
                    myApp.setLontitude(lontitude);
                    myApp.setAltitude(altitude);
                    myApp.setAddress(locatoninfor);

                    // Listeners run after the values are written, so a listener that calls
                    // getLatitude or getAddressInfor already sees the new fix.
                    if (gLocationMap.size() > 0) {
                        Iterator<Map.Entry<String, BDLocationListener>> iter = gLocationMap.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, BDLocationListener> entry = iter.next();
                            BDLocationListener val = entry.getValue();
                            val.onReceiveLocation(location);
                        }
                    }
                }
                Logger.w("获得新的经纬度：" + latitude + "," + lontitude + "," + altitude
                        + "," + locatoninfor);

            }
        }
    }

    /**
     * Replaces each user's number entries with the shared UMer objects from DataManager's map and,
     * when asked, writes their status and UMId back to ContactDB and the unified table by number.
     */
    private class UpdateContactsTask extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean ... is) {
            // The whole pass holds userSyncKey, so list swaps by the other loaders wait until both
            // the update and the database writes finish.
            synchronized (userSyncKey) {
                ArrayList<UMer> list = new ArrayList<UMer>();
                HashMap<String, UMer> map = (HashMap<String, UMer>) DataManager
                        .getInstance().UMerMap();

                for (int i = 0; i < userList.size(); i++) {
                    User user = userList.get(i);
                    if (map.containsKey(user.umer1().key())) {
                        user.setUmer1(map.get(user.umer1().key()));
                        // Entries with status 2 are not collected for the database update; 2 is
                        // also the status CompareLocalContact gives numbers that have no UMer yet.
                        if(user.umer1().status()!=2)
                            list.add(user.umer1());
                    }
                    if (map.containsKey(user.umer2().key())) {
                        user.setUmer2(map.get(user.umer2().key()));
                        if(user.umer2().status()!=2)
                            list.add(user.umer2());
                    }
                    if (map.containsKey(user.umer3().key())) {
                        user.setUmer3(map.get(user.umer3().key()));
                        if(user.umer3().status()!=2)
                            list.add(user.umer3());
                    }
                    // The default entry is re-pointed to the shared UMer too, but it is not added
                    // to the update list.
                    if (map.containsKey(user.defaultUmer().key())) {
                        user.setDefaultUmer(map.get(user.defaultUmer().key()));
                    }
                }
                // is[0] is the isContactChange value given to updateUserStatus; when false, only
                // the in-memory entries change.
                if (is[0]) {
                    try {
                        ContactDB contactDB = new ContactDB(myApp);
                        contactDB.open();
                        int count = 0;
                        count = contactDB.UpdateContactStateAndUmidByNumber(list);
                        contactDB.close();
                        UnityContactDAO unitydao = new UnityContactDAO(myApp);
                        unitydao.UpdateContactUmidByNumber(list);
                        System.out.println("更新用户状态返回的个数=====" + count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns null, so onPostExecute only clears loadingContacts.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingContacts = false;
        }
    }

    /**
     * Blank names are ignored, keeping the current myName.
     */
    public static void SetMyName(String name){
        if(StringToolKit.notBlank(name)){
            myApp.myName = name;
        }
    }

    public static String noNetWork = "无法连接至服务器，请检查网络或稍后重试";

    /**
     * Re-reads the whole address book and sends every number, paired with a contact name, as one
     * add list; onGetSMSReply starts it when the account's UMId changes.
     */
    public class SendAllContactDataToServer extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean ... is) {
            System.out.println("===========umid变更发送通讯录所有联系人到服务器==========");
            ArrayList<User> userListTemp = new ArrayList<User>();
            userListTemp = (ArrayList<User>) getContact_compare_new();
            User user = new User();
            ArrayList<String> allNumbers = new ArrayList<String>();
            // Up to three numbers per user are collected, skipping null and empty ones.
            for (int i = 0; i < userListTemp.size(); i++) {
                user = userListTemp.get(i);
                if(user.umer1().key()!=null && user.umer1().key().length()>0)
                    allNumbers.add(user.umer1().key());
                if(user.umer2().key()!=null && user.umer2().key().length()>0)
                    allNumbers.add(user.umer2().key());
                if(user.umer3().key()!=null && user.umer3().key().length()>0)
                    allNumbers.add(user.umer3().key());
            }
            // The format is number;name pairs joined by ':', e.g. numbers 111 with name X and 222
            // with no matching user give "111;X:222;". Names come from getUserByTel on userList,
            // not from the list just read.
            if (allNumbers.size() > 0) {
                StringBuffer addSB = new StringBuffer();
                for (int i = 0; i < allNumbers.size(); i++) {
                    System.out.println("all==addnum" +i+"==" +allNumbers.get(i));
                    addSB.append(allNumbers.get(i));
                    addSB.append(";");
                    if(getUserByTel(allNumbers.get(i)) != null){
                        addSB.append(getUserByTel(allNumbers.get(i)).name());
                        System.out.println("all==addname" +i+"==" +getUserByTel(allNumbers.get(i)).name());
                    }else{
                        addSB.append("");
                    }
                    if (i != allNumbers.size() - 1){
                        addSB.append(":");
                    }
                }
                // Type 0 carries additions here and in SendContactChangeToServer; type 1 carries
                // removals there.
                sendChangedUser.sendChangedUserList(0, addSB.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Compares the address book with ContactDB: numbers gone from the book are queued for removal
     * and deleted locally, new numbers are inserted into both tables and queued for addition, and
     * renamed contacts are updated. When anything was queued, userList is reloaded and the change
     * lists are sent.
     */
    public class CompareLocalContact extends AsyncTask<Boolean,Void,Boolean>{

        @Override
        protected Boolean doInBackground(Boolean ... is) {
            Logger.i("加载系统联系人，和数据库联系人数据比较，发送更改数据到服务器===========");
            // Stays true until the end of doInBackground; compareLocalConAndSendData checks it
            // before starting another run.
            isComparelocalContacting=true;
            ArrayList<String> numList = new ArrayList<String>();

            ArrayList<User> userListTemp = new ArrayList<User>();
            boolean iscontactchanged=false;
            userListTemp = (ArrayList<User>) getContact_compare_new();
            User user = new User();
            for (int i = 0; i < userListTemp.size(); i++) {
                user = userListTemp.get(i);
                if(user.umer1().key()!=null && user.umer1().key().length()>0)
                    numList.add(user.umer1().key());
                if(user.umer2().key()!=null && user.umer2().key().length()>0)
                    numList.add(user.umer2().key());
                if(user.umer3().key()!=null && user.umer3().key().length()>0)
                    numList.add(user.umer3().key());
            }

            int count = 0;
            UnityContactDAO unityDao=new UnityContactDAO(MyApp.myApp);
            ContactDB contactDB2= new ContactDB(MyApp.myApp);
            contactDB2.open();

            Cursor cursor = contactDB2.queryAllNum();
            if (cursor != null) {
                count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        // Column 1 of the queryAllNum cursor holds the number.
                        String num = cursor.getString(1);
                        // A stored number no longer in the book is queued once in removeNumbers
                        // and deleted from the unified table; if it was a contact's default
                        // number, that contact's row is updated as well.
                        if (numList.contains(num) == false) {
                            if (removeNumbers.contains(num) == false) {
                                removeNumbers.add(num);
                            }
                            unityDao.deleteOne(num, 0, 1);//系统通讯录中已不存在，从本地删除这条记录
                            String contactId=contactDB2.isContactDefaultUmerByNum(num);
                            if(contactId!=null)
                                contactDB2.UpdateContactByContactId(contactId);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // umer2 and umer3 are handled before umer1 so ismultiNum is already known when the
            // default row for umer1 is written.
            for (int i = 0; i < userListTemp.size(); i++) {
                user = userListTemp.get(i);
                int ismultiNum=0;
                if(user.umer2().key() != null && user.umer2().key().length()>0){
                    if(contactDB2.isContainNum(user.umer2().key()) == false){
                        UMer umer = DataManager.getInstance().UMerMap().get(user.umer2().key());
                        int umid = 0;
                        // A number without a known UMer is stored with UMId 0 and status 2.
                        int state = 2;
                        if (umer != null) {
                            umid = umer.UMId();
                            state = umer.status();
                        }
                        ismultiNum=1;
                        contactDB2.inserOneData(user.name(),user.umer2().key(),String.valueOf(umid),
                                String.valueOf(user.id()),state,"0",0);
                        unityDao.insertOneUser(user,2,0);
                        if(addNumbers.contains(user.umer2().key()) ==false){
                            addNumbers.add(user.umer2().key());
                        }
                    }
                }
                if(user.umer3().key() != null && user.umer3().key().length()>0){
                    if(contactDB2.isContainNum(user.umer3().key()) == false){
                        UMer umer = DataManager.getInstance().UMerMap().get(user.umer3().key());
                        int umid = 0;
                        int state = 2;
                        if (umer != null) {
                            umid = umer.UMId();
                            state = umer.status();
                        }
                        ismultiNum=1;
                        contactDB2.inserOneData(user.name(),user.umer3().key(),String.valueOf(umid),
                                String.valueOf(user.id()),state,"0",0);
                        unityDao.insertOneUser(user,3,0);
                        if(addNumbers.contains(user.umer3().key()) ==false){
                            addNumbers.add(user.umer3().key());
                        }
                    }
                }
                if(user.umer1().key()  != null && user.umer1().key().length()>0 ){
                    if(contactDB2.isContainNum(user.umer1().key()) == false){
                        UMer umer = DataManager.getInstance().UMerMap().get(user.umer1().key());
                        int umid = 0;
                        int state = 2;
                        if (umer != null) {
                            umid = umer.UMId();
                            state = umer.status();
                        }
                        // A new first number is written twice: once as the default row ("1")
                        // carrying the multi-number flag, once as a plain row ("0"), and the
                        // unified table gets slot 1 with the same flag.
                        contactDB2.inserOneData(user.name(),user.umer1().key(),String.valueOf(umid),
                                String.valueOf(user.id()),state,"1",ismultiNum);//插入默认号码

                        contactDB2.inserOneData(user.name(),user.umer1().key(),String.valueOf(umid),
                                String.valueOf(user.id()),state,"0",0);
                        unityDao.insertOneUser(user,1,ismultiNum);//存入统一表里面
                        if(addNumbers.contains(user.umer1().key()) ==false){
                            addNumbers.add(user.umer1().key());
                        }
                    }
                }
            }
            contactDB2.close();
            contactDB2.open();
            for(int i=0;i< userListTemp.size();i++){
                user = userListTemp.get(i);
                String name=user.name();
                // Null names and the literal string "null" are skipped.
                if(name != null && "null".equals(name) == false){
                    // A name not stored yet while the first number is stored means the contact was
                    // renamed, so the new name is written to the unified table by contact id.
                    if(contactDB2.isContainName(user.name()) == false && contactDB2.isContainNum(user.umer1().key())){
                        String contactid=contactDB2.queryContactIdByNum(user.umer1().key());
                        if(contactid != null){
                            UnityContactDataBean unity = new UnityContactDataBean();
                            unity.setContactID(contactid);
                            unity.setName(name);
                            unity.setOuter_ID(1);
                            unityDao.UpdateContactNameByContactId(unity);
                        }
                    }
                }
            }
            contactDB2.close();
            // With no queued additions or removals, neither the list nor the server is touched and
            // the result stays false.
            if(addNumbers.size()==0 && removeNumbers.size()==0 ){
                Logger.i("mylog", "=========联系人没有发生变化，并且数据库也没有需要删除的号码");
            }else{
                contactDB2.open();
                List<User> list=contactDB2.queryAllContact();
                contactDB2.close();
                userList = (ArrayList<User>) list;
                // The secretary is appended at the end before the sort, unlike the loaders, which
                // put it first.
                addUMSecretary(false);
                try {
                    // A sort failure is only logged; isSortUserList is set true either way.
                    Collections.sort(userList, new ContactComparator(0));
                    UserListTookit.isSortUserList = true;
                    iscontactchanged=true;
                } catch (Exception e) {
                    UserListTookit.isSortUserList = true;
                    e.printStackTrace();
                }
                SendContactChangeToServer();
            }
            // Cleared before returning; the result is true only when the list was reloaded and
            // sorted.
            isComparelocalContacting=false;
            return iscontactchanged;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Logger.i("mylog", "加载系统联系人，和数据库联系人数据比较，onPostExecute===========");
        }
    }

    /**
     * Sends queued additions as number;name pairs with type 0, and removals as bare numbers with
     * type 1, both joined by ':'.
     */
    private void SendContactChangeToServer() {
        Logger.i("mylog", "发送更改的数据到服务器===addNumbers.size()" + addNumbers.size()
                + "\n===removeNumbers.size()" + removeNumbers.size() + "==\n");

        // Example: addNumbers [111, 222] where only 111 matches user X gives "111;X:222;".
        if (addNumbers.size() > 0) {
            StringBuffer addSB = new StringBuffer();
            for (int i = 0; i < addNumbers.size(); i++) {
                addSB.append(addNumbers.get(i));
                addSB.append(";");
                if(getUserByTel(addNumbers.get(i)) != null){
                    addSB.append(getUserByTel(addNumbers.get(i)).name());
                }else{
                    addSB.append("");
                }
                if (i != addNumbers.size() - 1){
                    addSB.append(":");
                }
            }
            sendChangedUser.sendChangedUserList(
                    0, addSB.toString());
			// Cleared after each send; the getUserStatus task sets it true again on its next run.
			hasGetChangedStatus = false;
        }

        // Example: removeNumbers [333, 444] gives "333:444".
        if (removeNumbers.size() > 0) {
            StringBuffer removeSB = new StringBuffer();
            for (int i = 0; i < removeNumbers.size(); i++) {
                removeSB.append(removeNumbers.get(i));
                if (i != removeNumbers.size() - 1)
                    removeSB.append(":");
            }
            sendChangedUser.sendChangedUserList(
                    1,
                    removeSB.toString());
			hasGetChangedStatus = false;
        }
    }

    /**
     * Runs the upload as an AsyncTask, so this returns before anything is sent.
     */
    public void SendAllContactDataToServer() {
        SendAllContactDataToServer sendallcontact = new SendAllContactDataToServer();
        sendallcontact.execute();
    }

    /**
     * The flag reaches doInBackground, but CompareLocalContact does not read it.
     */
    public void compareLocalConAndSendData(boolean iscontactchange) {
        synchronized (syncComparelocalContact) {
            Logger.O("compareLocalConAndSendData isComparelocalContacting :" + isComparelocalContacting);
            // No new comparison starts while one is running; the call then has no effect.
            if (!isComparelocalContacting) {
                CompareLocalContact comlocal = new CompareLocalContact();
                comlocal.execute(iscontactchange);
            }
        }
    }

    /**
     * Records mode in netstatue and posts it as message what 0 to the address-book and message
     * screens' handlers, but only to screens whose static instance is set.
     */
    public void setTitleStatus(int mode) {
        Logger.i("myapp", "setTitleStatus mode:" + mode);
        netstatue = mode;
        Logger.t("myapp setTitleStatus mode:" + mode);
        if (AddressbookVMain.act != null) {
            android.os.Message msg = new android.os.Message();
            msg.what = 0;
            msg.obj = mode;
            AddressbookVMain.act.hd.sendMessage(msg);
        }
        if (MessageActivity_Ver3.act != null) {
            android.os.Message msg = new android.os.Message();
            msg.what = 0;
            msg.obj = mode;
            MessageActivity_Ver3.act.hd.sendMessage(msg);
        }
    }

    /**
     *
     * 描述：加载联系人。
     *
     * @Title: loadContacts
     */

    public void loadAllContacts() {
        Log.i("LoadAllSysContactsTask", "loadAllContacts: ");
        // Starts LoadAllSysContactsTask only when none is pending; its onPostExecute clears the
        // flag again.
        if (!loadingAllContacts) {
            Log.i("LoadAllSysContactsTask", "loadAllContacts: 进入");
            loadingAllContacts = true;
            LoadAllSysContactsTask task = new LoadAllSysContactsTask();
            task.execute();
        }
    }

    public void loadContacts() {
        // Single-run guard for LoadContactsTask; the flag is cleared by the task's failure path or
        // by UpdateContactsTask.
        if (!loadingContacts) {
            loadingContacts = true;
            LoadContactsTask task = new LoadContactsTask();
            task.execute();
        }
    }

    /**
     * Runs UpdateContactsTask; isContactChange decides whether statuses are also written to the
     * databases.
     */
    public void updateUserStatus(boolean isContactChange){
        UpdateContactsTask task = new UpdateContactsTask();
        task.execute(isContactChange);
    }
    /**
     * Schedules one status task on the shared timer unless gettingUserState is set; that flag
     * turns true on the task's first run and false when it cancels.
     */
    public void getUserStatus() {
        Logger.i("mylog","getUserStatus" + gettingUserState
                + "获取所有联系人的状态==================");
        if (!gettingUserState) {
            getUserStateTime = 0;
            // First run after 5 s, then every 15 s. Example: with contacts already loaded, runs at
            // 5 s, 20 s and 35 s bring the counter to 3, and the third run cancels the task.
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    gettingUserState = true;
                    // Until contacts are loaded, a run neither queries nor counts, so the task
                    // keeps repeating every 15 s.
                    if (hasLoadedUser) {
                        getUserStateTime++;
                        if (!hasGetAllStatus) {
                            try {
                                queryAllUser.queryAllUserStatus(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            hasGetAllStatus = false;
                        }

                        if (!hasGetChangedStatus) {
                            hasGetChangedStatus = true;
                        }
                    }
                    // The task also ends once contacts are loaded and both status flags are true.
                    if (hasLoadedUser && hasGetAllStatus && hasGetChangedStatus
                            || getUserStateTime > 2) {
                        cancel();
                        gettingUserState = false;
                        getUserStateTime = 0;
                    }
                }
            }, 5000, 15000);
        }
    }

    /**
     * Adds the secretary entry, marked by id -1, unless userList already holds one: at index 0
     * when isfirst, otherwise at the end. Its UMer is registered in DataManager's map under
     * secretaryNum.
     */
    public void addUMSecretary(boolean isfirst){
        boolean hasAdded = false;
        for(int i=0;i<userList.size();i++){
            if(userList.get(i).id() == -1){
                hasAdded = true;
            }
        }
        if(!hasAdded){
            User UMSecretary = new User();
            secretartyName = MyApp.UMS;
            UMSecretary.setName(secretartyName);
            UMSecretary.setId(-1);
            UMer umer = new UMer();
            umer.setKey(secretaryNum);
            umer.setStatus(0);
            // The secretary gets UMId 800, set through the overload that takes the activation
            // screen's instance.
            umer.setUMId(ActivateMainActivity.act,800);
            UMSecretary.setDefaultUmer(umer);
            UMSecretary.setUmer1(umer);
            if(isfirst)
                userList.add(0, UMSecretary);
            else
                userList.add(UMSecretary);
            DataManager.getInstance().UMerMap().put(secretaryNum, umer);
        }
    }

    // ===================服务器返回各种数据===================================
    /**
     * 登录结果
     *
     * @param result 0 表示登录成功
     */
    @Override
    public void onGetLoginResult(int result) {
        // On result 0: own status 0, the connection notification in state 2, a personal-info
        // request while myName is empty, and a group icon list request. Any other result only
        // clears isLoginSuccess.
        Logger.i("mylog", "myApp getLoginResult" + result);
        if (result == 0) {
            DataManager.getInstance().mySelf()
                    .setStatus(0);
            if(UMService.umService!=null){
                Logger.t("myApp getLoginResult"+result);
                UMService.umService.showConnectStateNotification(2);
            }
            // An empty myName means no personal info has arrived yet; onGetPersonalInforFromServer
            // fills it from the reply.
            if (myName.length() == 0) {
                try {
                    getPersonalInfor.getPersonalInfor(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                enterprise.getGrouperIconList.getIconList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set last, after the follow-up requests have been sent.
            isLoginSuccess = true;
        } else {//如果登陆失败，loginsuccess为false
            isLoginSuccess = false;
        }
    }

    /**
     * 获取通话情况
     */
    @Override
    public void onGetCallResult(int result) {
        // Passes the result code as msg.what to the handler installed by useVoIPCall; useVoIPCall
        // must have run first, since handler starts as null.
        android.os.Message msg = handler.obtainMessage();
        msg.what = result;
        msg.sendToTarget();
    }

    /**
     * 短信激活结果
     */
    @Override
    public void onGetSMSReply(int result, String tel, int umid) {
        // Acts only on success, and only while the account is not yet activated or when
        // reactivation was requested.
        if (result == 0 && (!isActivated || reactivate)) {
            int currentumid = DataManager.getInstance().mySelf().UMId();
            // A new UMId triggers a full contact upload so the server receives this account's
            // address book.
            if (currentumid != umid) { // 如果新申请的umid和之前的不同，进行上传
                SendAllContactDataToServer();
            }
            DataManager.getInstance().mySelf().setUMId(ActivateMainActivity.act, umid);
            DataManager.getInstance().mySelf().setKey(tel);
            isActivated = true;
            IMSI = MobileToolKit.getIMSI(this);
            saveConfigOthers(this);
            // Login starts only after the new id and number are saved to UM2config.
            login.login();
            // The binding_succ text has its /umid/ and /tel/ placeholders replaced; replaceAll
            // treats them as regular expressions, which match these strings literally.
            String content = getString(R.string.binding_succ).
                    replaceAll("/umid/", Integer.toString(umid)).
                    replaceAll("/tel/", tel);
            UMService.umService
                    .showTempNotification(
                            content,
                            getString(R.string.app_name),
                            content);
        }
    }
    /**
     * 保存激活相关配置
     */
    public void saveConfigOthers(Context context) {
        // Writes only the activation data, namely number, UMId, name, IMSI, isActivated and
        // country code, to UM2config. context is only checked for null; the app's own preferences
        // are used.
        if (context != null) {
            SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("phoneNum", DataManager.getInstance().mySelf().key());
            editor.putInt("UMid", DataManager.getInstance().mySelf().UMId());
            editor.putString("name", myName);
            editor.putString("IMSI", this.IMSI);
            editor.putBoolean("isActivated", isActivated);
            editor.putString("countryCode", countryCode);
            editor.commit();
        }
    }
    /**
     * Linear search over umer1 to umer3; the default entry is not compared, and the first matching
     * user wins.
     */
    public User getUserByUmid(int umid){
        User user = null;
        for (int i = 0; i < userList.size(); i++) {
            user = userList.get(i);
            if(user.umer1().UMId()==umid
                    ||user.umer2().UMId()==umid
                    ||user.umer3().UMId()==umid)
                return user;
        }
        return null;
    }
    /**
     * Compares tel with the default number and all three slots; a null tel and no match both give
     * null.
     */
    public User getUserByTel(String tel){
        if(tel!=null){
            int userSize = userList.size();
            for (int i = 0; i < userSize; i++) {
                User user = userList.get(i);
                if(user!=null && (user.defaultUmer().key().equals(tel)
                        ||user.umer1().key().equals(tel)
                        ||user.umer2().key().equals(tel)
                        ||user.umer3().key().equals(tel)))
                    return user;
            }
        }else{
            return null;
        }
        return null;
    }

    /**
     * 发送消息并加入监控
     *
     * @param toumid
     * @param content
     * @param number
     * @param name
     * @param sign
     * @throws Exception
     */
    public void sendMessage(int toumid, String content, String number,
                            String name, int type, String deviceUuid,
                            int sign)
            throws Exception {
        // Resolves and normalises the number, stores the message locally, sends it, updates the
        // conversation list, and, unless sending to oneself, starts a 10 s send monitor.
        Logger.O("myApp sendMessage umid:" + toumid + " content:" + content
                + " number:" + number + "===name:" + name);
        boolean isSendToSelf = false;
        if (toumid == DataManager.getInstance().mySelf()
                .UMId()) {
            isSendToSelf = true;
        }
        // 号码被隐藏时，查找umid对应的number
        String numberFinal = number;
        // A number containing '*' is masked: the real number is looked up from the contact holding
        // toumid, falling back to the umid as text.
        if (numberFinal.contains("*")) {
            numberFinal = toumid + "";
            User getUser = getUserByUmid(toumid);
            if (getUser != null) {//通过umid找到人
                // The default, umer2 and umer3 entries are tried in that order; the first whose
                // UMId equals toumid supplies the number.
                if (getUser.defaultUmer() != null && getUser.defaultUmer().UMId() == toumid)
                    numberFinal = getUser.defaultUmer().key();
                else if (getUser.umer2() != null && getUser.umer2().UMId() == toumid)
                    numberFinal = getUser.umer2().key();
                else if (getUser.umer3() != null && getUser.umer3().UMId() == toumid)
                    numberFinal = getUser.umer3().key();
            }
            if (numberFinal == null || numberFinal.length() == 0)
                numberFinal = toumid + "";
        }

        long date = LXMultiMessageDetail.insertMsgTime();
        // Country prefixes are stripped in the order "+86", "86", "0086"; e.g. "+86123" and
        // "0086123" both become "123".
        if (numberFinal.indexOf("+86") == 0) {
            numberFinal = numberFinal.substring(3);
        } else if (numberFinal.indexOf("86") == 0) {
            numberFinal = numberFinal.substring(2);
        } else if (numberFinal.indexOf("0086") == 0) {
            numberFinal = numberFinal.substring(4);
        }

        // When messaging oneself, the stored name is myName, or a fixed local label when myName is
        // empty.
        if(isSendToSelf){
            name = myApp.myName;
            if(name.length()==0)
                name = "本机";
        }
        SupervisedMessage monitorMsg = new SupervisedMessage(toumid,messageId,
                content, date, numberFinal, 0);
        // Type -1 marks a card message; its stored summary is "[<first ':' field>的名片]" instead of
        // the raw content.
        if(type == -1)
            monitorMsg.setPersonalCard(true);// 是否是名片消息

        UUID uuid = null;
        String msgDescribe = type==-1?
                "["+content.split(":")[0] + "的名片"+"]":content;
        synchronized (myApp.msgLock) {
            MessageDBAdapter messageDB = new MessageDBAdapter(this);
            messageDB.open();
            // Type 8 writes nothing to either table; every other type writes one summary row and
            // one detail row.
            if (type == -1) {// 保存名片消息
                messageDB.insertData(
                        name, numberFinal, msgDescribe,
                        date, 0, toumid, true,0, deviceUuid,
                        toumid, 0);
            } else if (type != 8) {// 保存普通消息
                messageDB.insertData(name, numberFinal, msgDescribe,
                        date, 0, toumid, true,0, deviceUuid,
                        toumid, 0);

            }
            messageDB.close();

            // A new UUID for each send; it keys the monitor entry, fills the detail row's guid and
            // goes out with the message.
            uuid = UUID.randomUUID();

            // Messages to oneself get no monitor entry.
            if (!isSendToSelf) {// 再安排一个监控消息发送状态
                monitorMsg.setGuid(uuid.toString());
                monitorMap.put(uuid.toString(), monitorMsg);
            }

            MessageDetailDBAdapter dbAdapter = new MessageDetailDBAdapter(this);
            dbAdapter.open();
            if(type == -1){
                dbAdapter.insertDataCommonVer1_Umid(2002, content, date, numberFinal, 0, toumid, deviceUuid,
                        uuid == null ? "" + messageId : uuid.toString(), msgDescribe, sign, 0);
            }else if(type != 8){
                // Detail type 2002 for card messages, 2 for messages to oneself and 6 otherwise.
                dbAdapter.insertDataCommonVer1_Umid(isSendToSelf ? 2
                        : 6, content, date, numberFinal, 0, toumid, deviceUuid,
                        uuid == null ? "" + messageId : uuid.toString(), msgDescribe, sign, 0);
            }
            dbAdapter.close();
        }

        // Sent after the lock is released, so the local rows exist before any reply can arrive.
        message.sendMessage(toumid, messageId, content, uuid,
                type,sign);

        Message msg = new Message();
        msg.setUmid(toumid + "");
        msg.setMsgType(0);
        msg.setName(name);
        msg.setNumber(numberFinal == null ? (toumid + "") : numberFinal);

        // Type 8 leaves the last content of the conversation-list entry unset.
        if (type == -1) // 发送名片消息
            msg.setLastContent(msgDescribe);
        else if (type != 8) // 发送普通消息
            msg.setLastContent(msgDescribe);

        msg.setLastDate(date);
        msg.setDate(date);

        MsgListUtils msgListUtils = new MsgListUtils();
        msgListUtils.setCount(false).update(msg);

        if (!isSendToSelf) {
            beginMsgMonitor(0, monitorMsg);
        }

        // The wrap happens before the increment: after Integer.MAX_VALUE the next id is 1, so 0 is
        // skipped.
        if (messageId == Integer.MAX_VALUE)
            messageId = 0;
        messageId += 1;

        // 内容为"视频通话"时进入视频通话
        if (content.equals("视频通话") && uuid != null) {
            // Content equal to the fixed video-call text also opens the video chat screen, reusing
            // this message's UUID.
            goVideoChat(toumid, msg.name(), msg.number(), uuid.toString());
        }
    }

    // 进入视频通话
    public void goVideoChat(int umid, String disPatchName, String msg_number, String msg_uuid) {
        // The uppercase UUID serves as both the uuid extra and the channel extra, and the channel
        // display name is "name:number". The encryption key extra is empty and the mode is the
        // first entry of encryption_mode_values.
        String uuid = msg_uuid.toUpperCase();
        Intent i = new Intent(getApplicationContext(), ChatActivity.class);
        i.putExtra("umid", umid);
        i.putExtra("name", disPatchName);
        i.putExtra("number", msg_number);
        i.putExtra("uuid", uuid);
        i.putExtra("disHANEL", disPatchName + ":" + msg_number);
        i.putExtra("ecHANEL", uuid);
        i.putExtra("xdL_encr_key_", "");
        String[] securityValues = getResources()
                .getStringArray(
                        R.array.encryption_mode_values);
        i.putExtra("tOK_edsx_Mode", securityValues[0]);
        // Required because startActivity is called on the Application context, which has no task
        // of its own.
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * 监控消息是否已发送
     *
     * @param msgTag
     *            标签
     * @param msg
     *            监控消息
     */
    public void beginMsgMonitor(int msgTag, SupervisedMessage msg) {
        // Creates the timer again if it was set to null. Each message gets its own MessageMonitor,
        // which runs once, 10 s later, on the shared timer.
        if (timer == null)
            timer = new Timer();
        timer.schedule(new MessageMonitor(msgTag, msg), 10 * 1000);
    }

    // ==========================================群聊相关==============================================

    /**
     * 发送名片消息
     *
     * @param toumid
     * @param messagetype
     * @param name
     * @param personalInfor
     */
    public void sendPersonalCardMessage(int toumid, int messagetype,
                                        PersonalInfor personalInfor, String number, String name) {
        // Builds the card content from personalInfor; empty content shows a toast and stops before
        // any write. Otherwise the message is kept in supervisedMessageList, stored in both
        // tables, sent through the card protocol, and messageId is advanced.
        Logger.O("sendPersonalCardMessage toumid:" + toumid + " name:" + name
                + " messagetype:" + messagetype + " number:" + number);
        Long date = System.currentTimeMillis();
        String personalCardContent = PersonalCardToolKit.getPersonalInforEntity(
                personalInfor, this);
        if (personalCardContent == null
                || personalCardContent.length() == 0) {
            UIToolKit.showToastShort(myApp, "发送的名片内容为空，发送终止");
            return;
        }

        SupervisedMessage supervisedMessage = new SupervisedMessage(toumid,
                messageId, personalCardContent, date, number, 0);
        supervisedMessage.setPersonalCard(true);
        synchronized (myApp.msgLock) {
            // Unlike sendMessage, card messages are tracked in supervisedMessageList rather than
            // monitorMap, and the stored guid is messageId as text.
            supervisedMessageList.add(supervisedMessage);
            // 保存消息本地
            MessageDBAdapter messageDB = new MessageDBAdapter(this);
            messageDB.open();
            messageDB.insertData(name, number,
                    personalCardContent.split(":")[0] + "的名片", date, 0, toumid,
                    true, 0, "", toumid, 0);
            messageDB.close();
            MessageDetailDBAdapter dbAdapter = new MessageDetailDBAdapter(this);
            dbAdapter.open();
            dbAdapter.insertDataCommonVer1_Umid(2002, personalCardContent, date, number, 0, toumid, "",
                    "" + messageId, personalCardContent.split(":")[0] + "的名片", 0, 0);
            dbAdapter.close();
        }
        // personalInfor must be non-null here as well; its name goes out with the card.
        personalCardMessage.sendPersonalCardMessageToServer(toumid, messagetype,
                messageId, personalInfor.getName(), personalCardContent, 0);
        messageId++;
    }

    /**
     * 在后台线程中初始化表情数据
     */
    public void initExpressionList() {
        // Only schedules the fill on the thread pool; expressionList and expressionMap stay null
        // until that runnable assigns them, and appendExpression schedules it again while the list
        // is still null.
        ThreadPool.runMethod(new Runnable() {
            @Override
            public void run() {
                // The 78 entries, face_01 to face_78, fit within the capacity of 80.
                expressionList = new ArrayList<HashMap<String, Object>>(80);
                expressionMap = new HashMap<String, Integer>(80);

                // Each entry adds the same code to both structures: the list keeps picker order
                // with image, code and description, while the map gives code to drawable for
                // appendExpression. Every code starts and ends with '^', which appendExpression
                // relies on.
                HashMap<String, Object> map = new HashMap<String, Object>(4);
                map.put("expressionImage", R.drawable.face_01);
                map.put("expressionCode", "^wx^");
                map.put("expressionDescription", "微笑");
                expressionList.add(map);
                expressionMap.put("^wx^", R.drawable.face_01);

                HashMap<String, Object> map1 = new HashMap<String, Object>(4);
                map1.put("expressionImage", R.drawable.face_02);
                map1.put("expressionCode", "^pz^");
                map1.put("expressionDescription", "撇嘴");
                expressionList.add(map1);
                expressionMap.put("^pz^", R.drawable.face_02);

                HashMap<String, Object> map2 = new HashMap<String, Object>(4);
                map2.put("expressionImage", R.drawable.face_03);
                map2.put("expressionCode", "^se^");
                map2.put("expressionDescription", "色");
                expressionList.add(map2);
                expressionMap.put("^se^", R.drawable.face_03);

                HashMap<String, Object> map3 = new HashMap<String, Object>(4);
                map3.put("expressionImage", R.drawable.face_04);
                map3.put("expressionCode", "^fd^");
                map3.put("expressionDescription", "发呆");
                expressionList.add(map3);
                expressionMap.put("^fd^", R.drawable.face_04);

                HashMap<String, Object> map4 = new HashMap<String, Object>(4);
                map4.put("expressionImage", R.drawable.face_05);
                map4.put("expressionCode", "^dy^");
                map4.put("expressionDescription", "得意");
                expressionList.add(map4);
                expressionMap.put("^dy^", R.drawable.face_05);

                HashMap<String, Object> map5 = new HashMap<String, Object>(4);
                map5.put("expressionImage", R.drawable.face_06);
                map5.put("expressionCode", "^ll^");
                map5.put("expressionDescription", "流泪");
                expressionList.add(map5);
                expressionMap.put("^ll^", R.drawable.face_06);

                HashMap<String, Object> map6 = new HashMap<String, Object>(4);
                map6.put("expressionImage", R.drawable.face_07);
                map6.put("expressionCode", "^bz^");
                map6.put("expressionDescription", "美眉");
                expressionList.add(map6);
                expressionMap.put("^bz^", R.drawable.face_07);

                HashMap<String, Object> map7 = new HashMap<String, Object>(4);
                map7.put("expressionImage", R.drawable.face_08);
                map7.put("expressionCode", "^dz^");
                map7.put("expressionDescription", "呆子");
                expressionList.add(map7);
                expressionMap.put("^dz^", R.drawable.face_08);

                HashMap<String, Object> map8 = new HashMap<String, Object>(4);
                map8.put("expressionImage", R.drawable.face_09);
                map8.put("expressionCode", "^shui^");
                map8.put("expressionDescription", "睡觉");
                expressionList.add(map8);
                expressionMap.put("^shui^", R.drawable.face_09);

                HashMap<String, Object> map9 = new HashMap<String, Object>(4);
                map9.put("expressionImage", R.drawable.face_10);
                map9.put("expressionCode", "^fn^");
                map9.put("expressionDescription", "发怒");
                expressionList.add(map9);
                expressionMap.put("^fn^", R.drawable.face_10);

                HashMap<String, Object> map10 = new HashMap<String, Object>(4);
                map10.put("expressionImage", R.drawable.face_11);
                map10.put("expressionCode", "^tp^");
                map10.put("expressionDescription", "调皮");
                expressionList.add(map10);
                expressionMap.put("^tp^", R.drawable.face_11);

                HashMap<String, Object> map11 = new HashMap<String, Object>(4);
                map11.put("expressionImage", R.drawable.face_12);
                map11.put("expressionCode", "^cy^");
                map11.put("expressionDescription", "呲牙");
                expressionList.add(map11);
                expressionMap.put("^cy^", R.drawable.face_12);

                HashMap<String, Object> map12 = new HashMap<String, Object>(4);
                map12.put("expressionImage", R.drawable.face_13);
                map12.put("expressionCode", "^jy^");
                map12.put("expressionDescription", "惊讶");
                expressionList.add(map12);
                expressionMap.put("^jy^", R.drawable.face_13);

                HashMap<String, Object> map13 = new HashMap<String, Object>(4);
                map13.put("expressionImage", R.drawable.face_14);
                map13.put("expressionCode", "^js^");
                map13.put("expressionDescription", "难过");
                expressionList.add(map13);
                expressionMap.put("^js^", R.drawable.face_14);

                HashMap<String, Object> map14 = new HashMap<String, Object>(4);
                map14.put("expressionImage", R.drawable.face_15);
                map14.put("expressionCode", "^zato^");
                map14.put("expressionDescription", "耍酷");
                expressionList.add(map14);
                expressionMap.put("^zato^", R.drawable.face_15);

                HashMap<String, Object> map15 = new HashMap<String, Object>(4);
                map15.put("expressionImage", R.drawable.face_16);
                map15.put("expressionCode", "^cm^");
                map15.put("expressionDescription", "害羞");
                expressionList.add(map15);
                expressionMap.put("^cm^", R.drawable.face_16);

                HashMap<String, Object> map16 = new HashMap<String, Object>(4);
                map16.put("expressionImage", R.drawable.face_17);
                map16.put("expressionCode", "^wn^");
                map16.put("expressionDescription", "抓狂");
                expressionList.add(map16);
                expressionMap.put("^wn^", R.drawable.face_17);

                HashMap<String, Object> map17 = new HashMap<String, Object>(4);
                map17.put("expressionImage", R.drawable.face_18);
                map17.put("expressionCode", "^tu^");
                map17.put("expressionDescription", "吐");
                expressionList.add(map17);
                expressionMap.put("^tu^", R.drawable.face_18);

                HashMap<String, Object> map18 = new HashMap<String, Object>(4);
                map18.put("expressionImage", R.drawable.face_19);
                map18.put("expressionCode", "^tx^");
                map18.put("expressionDescription", "偷笑");
                expressionList.add(map18);
                expressionMap.put("^tx^", R.drawable.face_19);

                HashMap<String, Object> map19 = new HashMap<String, Object>(4);
                map19.put("expressionImage", R.drawable.face_20);
                map19.put("expressionCode", "^ka^");
                map19.put("expressionDescription", "可爱");
                expressionList.add(map19);
                expressionMap.put("^ka^", R.drawable.face_20);

                HashMap<String, Object> map20 = new HashMap<String, Object>(4);
                map20.put("expressionImage", R.drawable.face_21);
                map20.put("expressionCode", "^o^");
                map20.put("expressionDescription", "白眼");
                expressionList.add(map20);
                expressionMap.put("^o^", R.drawable.face_21);

                HashMap<String, Object> map21 = new HashMap<String, Object>(4);
                map21.put("expressionImage", R.drawable.face_22);
                map21.put("expressionCode", "^jz^");
                map21.put("expressionDescription", "傲慢");
                expressionList.add(map21);
                expressionMap.put("^jz^", R.drawable.face_22);

                HashMap<String, Object> map22 = new HashMap<String, Object>(4);
                map22.put("expressionImage", R.drawable.face_23);
                map22.put("expressionCode", "^konb^");
                map22.put("expressionDescription", "饥饿");
                expressionList.add(map22);
                expressionMap.put("^konb^", R.drawable.face_23);

                HashMap<String, Object> map23 = new HashMap<String, Object>(4);
                map23.put("expressionImage", R.drawable.face_24);
                map23.put("expressionCode", "^kun^");
                map23.put("expressionDescription", "困");
                expressionList.add(map23);
                expressionMap.put("^kun^", R.drawable.face_24);

                HashMap<String, Object> map24 = new HashMap<String, Object>(4);
                map24.put("expressionImage", R.drawable.face_25);
                map24.put("expressionCode", "^jk^");
                map24.put("expressionDescription", "惊恐");
                expressionList.add(map24);
                expressionMap.put("^jk^", R.drawable.face_25);

                HashMap<String, Object> map25 = new HashMap<String, Object>(4);
                map25.put("expressionImage", R.drawable.face_26);
                map25.put("expressionCode", "^han^");
                map25.put("expressionDescription", "流汗");
                expressionList.add(map25);
                expressionMap.put("^han^", R.drawable.face_26);

                HashMap<String, Object> map26 = new HashMap<String, Object>(4);
                map26.put("expressionImage", R.drawable.face_27);
                map26.put("expressionCode", "^haha^");
                map26.put("expressionDescription", "憨笑");
                expressionList.add(map26);
                expressionMap.put("^haha^", R.drawable.face_27);

                HashMap<String, Object> map27 = new HashMap<String, Object>(4);
                map27.put("expressionImage", R.drawable.face_28);
                map27.put("expressionCode", "^hk^");
                map27.put("expressionDescription", "大兵");
                expressionList.add(map27);
                expressionMap.put("^hk^", R.drawable.face_28);

                HashMap<String, Object> map28 = new HashMap<String, Object>(4);
                map28.put("expressionImage", R.drawable.face_29);
                map28.put("expressionCode", "^fend^");
                map28.put("expressionDescription", "奋斗");
                expressionList.add(map28);
                expressionMap.put("^fend^", R.drawable.face_29);

                HashMap<String, Object> map29 = new HashMap<String, Object>(4);
                map29.put("expressionImage", R.drawable.face_30);
                map29.put("expressionCode", "^zhm^");
                map29.put("expressionDescription", "咒骂");
                expressionList.add(map29);
                expressionMap.put("^zhm^", R.drawable.face_30);

                HashMap<String, Object> map30 = new HashMap<String, Object>(4);
                map30.put("expressionImage", R.drawable.face_31);
                map30.put("expressionCode", "^yi^");
                map30.put("expressionDescription", "疑问");
                expressionList.add(map30);
                expressionMap.put("^yi^", R.drawable.face_31);

                HashMap<String, Object> map31 = new HashMap<String, Object>(4);
                map31.put("expressionImage", R.drawable.face_32);
                map31.put("expressionCode", "^xu^");
                map31.put("expressionDescription", "嘘");
                expressionList.add(map31);
                expressionMap.put("^xu^", R.drawable.face_32);

                HashMap<String, Object> map32 = new HashMap<String, Object>(4);
                map32.put("expressionImage", R.drawable.face_33);
                map32.put("expressionCode", "^yun^");
                map32.put("expressionDescription", "晕");
                expressionList.add(map32);
                expressionMap.put("^yun^", R.drawable.face_33);

                HashMap<String, Object> map33 = new HashMap<String, Object>(4);
                map33.put("expressionImage", R.drawable.face_34);
                map33.put("expressionCode", "^tk^");
                map33.put("expressionDescription", "折磨");
                expressionList.add(map33);
                expressionMap.put("^tk^", R.drawable.face_34);

                HashMap<String, Object> map34 = new HashMap<String, Object>(4);
                map34.put("expressionImage", R.drawable.face_35);
                map34.put("expressionCode", "^sui^");
                map34.put("expressionDescription", "衰");
                expressionList.add(map34);
                expressionMap.put("^sui^", R.drawable.face_35);

                HashMap<String, Object> map35 = new HashMap<String, Object>(4);
                map35.put("expressionImage", R.drawable.face_36);
                map35.put("expressionDescription", "敲打");
                map35.put("expressionCode", "^qiao^");
                expressionList.add(map35);
                expressionMap.put("^qiao^", R.drawable.face_36);

                HashMap<String, Object> map36 = new HashMap<String, Object>(4);
                map36.put("expressionImage", R.drawable.face_37);
                map36.put("expressionCode", "^zj^");
                map36.put("expressionDescription", "再见");
                expressionList.add(map36);
                expressionMap.put("^zj^", R.drawable.face_37);

                HashMap<String, Object> map37 = new HashMap<String, Object>(4);
                map37.put("expressionImage", R.drawable.face_38);
                map37.put("expressionCode", "^dh^");
                map37.put("expressionDescription", "大汗");
                expressionList.add(map37);
                expressionMap.put("^dh^", R.drawable.face_38);

                HashMap<String, Object> map38 = new HashMap<String, Object>(4);
                map38.put("expressionImage", R.drawable.face_39);
                map38.put("expressionCode", "^kb^");
                map38.put("expressionDescription", "抠鼻");
                expressionList.add(map38);
                expressionMap.put("^kb^", R.drawable.face_39);

                HashMap<String, Object> map39 = new HashMap<String, Object>(4);
                map39.put("expressionImage", R.drawable.face_40);
                map39.put("expressionCode", "^gz^");
                map39.put("expressionDescription", "鼓掌");
                expressionList.add(map39);
                expressionMap.put("^gz^", R.drawable.face_40);

                HashMap<String, Object> map40 = new HashMap<String, Object>(4);
                map40.put("expressionImage", R.drawable.face_41);
                map40.put("expressionCode", "^qd^");
                map40.put("expressionDescription", "糗大了");
                expressionList.add(map40);
                expressionMap.put("^qd^", R.drawable.face_41);

                HashMap<String, Object> map41 = new HashMap<String, Object>(4);
                map41.put("expressionImage", R.drawable.face_42);
                map41.put("expressionCode", "^hx^");
                map41.put("expressionDescription", "坏笑");
                expressionList.add(map41);
                expressionMap.put("^hx^", R.drawable.face_42);

                HashMap<String, Object> map42 = new HashMap<String, Object>(4);
                map42.put("expressionImage", R.drawable.face_43);
                map42.put("expressionCode", "^zuo^");
                map42.put("expressionDescription", "左哼哼");
                expressionList.add(map42);
                expressionMap.put("^zuo^", R.drawable.face_43);

                HashMap<String, Object> map43 = new HashMap<String, Object>(4);
                map43.put("expressionImage", R.drawable.face_44);
                map43.put("expressionCode", "^you^");
                map43.put("expressionDescription", "右哼哼");
                expressionList.add(map43);
                expressionMap.put("^you^", R.drawable.face_44);

                HashMap<String, Object> map44 = new HashMap<String, Object>(4);
                map44.put("expressionImage", R.drawable.face_45);
                map44.put("expressionCode", "^hq^");
                map44.put("expressionDescription", "哈欠");
                expressionList.add(map44);
                expressionMap.put("^hq^", R.drawable.face_45);

                HashMap<String, Object> map45 = new HashMap<String, Object>(4);
                map45.put("expressionImage", R.drawable.face_46);
                map45.put("expressionCode", "^bs^");
                map45.put("expressionDescription", "鄙视");
                expressionList.add(map45);
                expressionMap.put("^bs^", R.drawable.face_46);

                HashMap<String, Object> map46 = new HashMap<String, Object>(4);
                map46.put("expressionImage", R.drawable.face_47);
                map46.put("expressionCode", "^wq^");
                map46.put("expressionDescription", "委屈");
                expressionList.add(map46);
                expressionMap.put("^wq^", R.drawable.face_47);

                HashMap<String, Object> map47 = new HashMap<String, Object>(4);
                map47.put("expressionImage", R.drawable.face_48);
                map47.put("expressionCode", "^kk^");
                map47.put("expressionDescription", "快哭了");
                expressionList.add(map47);
                expressionMap.put("^kk^", R.drawable.face_48);

                HashMap<String, Object> map48 = new HashMap<String, Object>(4);
                map48.put("expressionImage", R.drawable.face_49);
                map48.put("expressionCode", "^hh^");
                map48.put("expressionDescription", "阴险");
                expressionList.add(map48);
                expressionMap.put("^hh^", R.drawable.face_49);

                HashMap<String, Object> map49 = new HashMap<String, Object>(4);
                map49.put("expressionImage", R.drawable.face_50);
                map49.put("expressionCode", "^qq^");
                map49.put("expressionDescription", "亲亲");
                expressionList.add(map49);
                expressionMap.put("^qq^", R.drawable.face_50);

                HashMap<String, Object> map50 = new HashMap<String, Object>(4);
                map50.put("expressionImage", R.drawable.face_51);
                map50.put("expressionCode", "^xia^");
                map50.put("expressionDescription", "吓");
                expressionList.add(map50);
                expressionMap.put("^xia^", R.drawable.face_51);

                HashMap<String, Object> map51 = new HashMap<String, Object>(4);
                map51.put("expressionImage", R.drawable.face_52);
                map51.put("expressionCode", "^kel^");
                map51.put("expressionDescription", "可怜");
                expressionList.add(map51);
                expressionMap.put("^kel^", R.drawable.face_52);

                HashMap<String, Object> map52 = new HashMap<String, Object>(4);
                map52.put("expressionImage", R.drawable.face_53);
                map52.put("expressionCode", "^cd^");
                map52.put("expressionDescription", "菜刀");
                expressionList.add(map52);
                expressionMap.put("^cd^", R.drawable.face_53);

                HashMap<String, Object> map53 = new HashMap<String, Object>(4);
                map53.put("expressionImage", R.drawable.face_54);
                map53.put("expressionCode", "^pj^");
                map53.put("expressionDescription", "啤酒");
                expressionList.add(map53);
                expressionMap.put("^pj^", R.drawable.face_54);

                HashMap<String, Object> map54 = new HashMap<String, Object>(4);
                map54.put("expressionImage", R.drawable.face_55);
                map54.put("expressionCode", "^pp^");
                map54.put("expressionDescription", "乒乓");
                expressionList.add(map54);
                expressionMap.put("^pp^", R.drawable.face_55);

                HashMap<String, Object> map55 = new HashMap<String, Object>(4);
                map55.put("expressionImage", R.drawable.face_56);
                map55.put("expressionCode", "^kf^");
                map55.put("expressionDescription", "咖啡");
                expressionList.add(map55);
                expressionMap.put("^kf^", R.drawable.face_56);

                HashMap<String, Object> map56 = new HashMap<String, Object>(4);
                map56.put("expressionImage", R.drawable.face_57);
                map56.put("expressionCode", "^fan^");
                map56.put("expressionDescription", "饭");
                expressionList.add(map56);
                expressionMap.put("^fan^", R.drawable.face_57);

                HashMap<String, Object> map57 = new HashMap<String, Object>(4);
                map57.put("expressionImage", R.drawable.face_58);
                map57.put("expressionCode", "^zt^");
                map57.put("expressionDescription", "猪头");
                expressionList.add(map57);
                expressionMap.put("^zt^", R.drawable.face_58);

                HashMap<String, Object> map58 = new HashMap<String, Object>(4);
                map58.put("expressionImage", R.drawable.face_59);
                map58.put("expressionCode", "^mg^");
                map58.put("expressionDescription", "玫瑰");
                expressionList.add(map58);
                expressionMap.put("^mg^", R.drawable.face_59);

                HashMap<String, Object> map59 = new HashMap<String, Object>(4);
                map59.put("expressionImage", R.drawable.face_60);
                map59.put("expressionCode", "^dx^");
                map59.put("expressionDescription", "凋谢");
                expressionList.add(map59);
                expressionMap.put("^dx^", R.drawable.face_60);

                HashMap<String, Object> map60 = new HashMap<String, Object>(4);
                map60.put("expressionImage", R.drawable.face_61);
                map60.put("expressionCode", "^sa^");
                map60.put("expressionDescription", "示爱");
                expressionList.add(map60);
                expressionMap.put("^sa^", R.drawable.face_61);

                HashMap<String, Object> map61 = new HashMap<String, Object>(4);
                map61.put("expressionImage", R.drawable.face_62);
                map61.put("expressionCode", "^xin^");
                map61.put("expressionDescription", "爱心");
                expressionList.add(map61);
                expressionMap.put("^xin^", R.drawable.face_62);

                HashMap<String, Object> map62 = new HashMap<String, Object>(4);
                map62.put("expressionImage", R.drawable.face_63);
                map62.put("expressionCode", "^dg^");
                map62.put("expressionDescription", "蛋糕");
                expressionList.add(map62);
                expressionMap.put("^dg^", R.drawable.face_63);

                HashMap<String, Object> map63 = new HashMap<String, Object>(4);
                map63.put("expressionImage", R.drawable.face_64);
                map63.put("expressionCode", "^zhd^");
                map63.put("expressionDescription", "炸弹");
                expressionList.add(map63);
                expressionMap.put("^zhd^", R.drawable.face_64);

                HashMap<String, Object> map64 = new HashMap<String, Object>(4);
                map64.put("expressionImage", R.drawable.face_65);
                map64.put("expressionCode", "^zq^");
                map64.put("expressionDescription", "足球");
                expressionList.add(map64);
                expressionMap.put("^zq^", R.drawable.face_65);

                HashMap<String, Object> map65 = new HashMap<String, Object>(4);
                map65.put("expressionImage", R.drawable.face_66);
                map65.put("expressionCode", "^pch^");
                map65.put("expressionDescription", "瓢虫");
                expressionList.add(map65);
                expressionMap.put("^pch^", R.drawable.face_66);

                HashMap<String, Object> map66 = new HashMap<String, Object>(4);
                map66.put("expressionImage", R.drawable.face_67);
                map66.put("expressionCode", "^bb^");
                map66.put("expressionDescription", "便便");
                expressionList.add(map66);
                expressionMap.put("^bb^", R.drawable.face_67);

                HashMap<String, Object> map67 = new HashMap<String, Object>(4);
                map67.put("expressionImage", R.drawable.face_68);
                map67.put("expressionCode", "^yl^");
                map67.put("expressionDescription", "月亮");
                expressionList.add(map67);
                expressionMap.put("^yl^", R.drawable.face_68);

                HashMap<String, Object> map68 = new HashMap<String, Object>(4);
                map68.put("expressionImage", R.drawable.face_69);
                map68.put("expressionCode", "^ty^");
                map68.put("expressionDescription", "太阳");
                expressionList.add(map68);
                expressionMap.put("^ty^", R.drawable.face_69);

                HashMap<String, Object> map69 = new HashMap<String, Object>(4);
                map69.put("expressionImage", R.drawable.face_70);
                map69.put("expressionCode", "^lw^");
                map69.put("expressionDescription", "礼物");
                expressionList.add(map69);
                expressionMap.put("^lw^", R.drawable.face_70);

                HashMap<String, Object> map70 = new HashMap<String, Object>(4);
                map70.put("expressionImage", R.drawable.face_71);
                map70.put("expressionCode", "^ren^");
                map70.put("expressionDescription", "拥抱");
                expressionList.add(map70);
                expressionMap.put("^ren^", R.drawable.face_71);

                HashMap<String, Object> map71 = new HashMap<String, Object>(4);
                map71.put("expressionImage", R.drawable.face_72);
                map71.put("expressionCode", "^qiang^");
                map71.put("expressionDescription", "强");
                expressionList.add(map71);
                expressionMap.put("^qiang^", R.drawable.face_72);

                HashMap<String, Object> map72 = new HashMap<String, Object>(4);
                map72.put("expressionImage", R.drawable.face_73);
                map72.put("expressionCode", "^ruo^");
                map72.put("expressionDescription", "弱");
                expressionList.add(map72);
                expressionMap.put("^ruo^", R.drawable.face_73);

                HashMap<String, Object> map73 = new HashMap<String, Object>(4);
                map73.put("expressionImage", R.drawable.face_74);
                map73.put("expressionCode", "^ws^");
                map73.put("expressionDescription", "握手");
                expressionList.add(map73);
                expressionMap.put("^ws^", R.drawable.face_74);

                HashMap<String, Object> map74 = new HashMap<String, Object>(4);
                map74.put("expressionImage", R.drawable.face_75);
                map74.put("expressionCode", "^yeah^");
                map74.put("expressionDescription", "胜利");
                expressionList.add(map74);
                expressionMap.put("^yeah^", R.drawable.face_75);

                HashMap<String, Object> map75 = new HashMap<String, Object>(4);
                map75.put("expressionImage", R.drawable.face_76);
                map75.put("expressionCode", "^pf^");
                map75.put("expressionDescription", "抱拳");
                expressionList.add(map75);
                expressionMap.put("^pf^", R.drawable.face_76);

                HashMap<String, Object> map76 = new HashMap<String, Object>(4);
                map76.put("expressionImage", R.drawable.face_77);
                map76.put("expressionCode", "^cj^");
                map76.put("expressionDescription", "差劲");
                expressionList.add(map76);
                expressionMap.put("^cj^", R.drawable.face_77);

                HashMap<String, Object> map77 = new HashMap<String, Object>(4);
                map77.put("expressionImage", R.drawable.face_78);
                map77.put("expressionCode", "^hd^");
                map77.put("expressionDescription", "OK");
                expressionList.add(map77);
                expressionMap.put("^hd^", R.drawable.face_78);
            }
        });
    }

    /**
     * 读取流量信息，月份不是当前月时月流量清零
     */
    public FlowInfo loadFlowData(String key) {
        // A null key returns empty counters without reading any preferences.
        FlowInfo flowInfoData = null;
        if (key == null) {
            flowInfoData = new FlowInfo();
            return flowInfoData;
        } else {
            flowInfoData = new FlowInfo();
        }
        SharedPreferences sp = getSharedPreferences(key, MODE_PRIVATE);
        if (sp != null) {
            Date date = new Date(System.currentTimeMillis());
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // A missing month defaults to 1, so a new, empty store reads as January data.
            int month = sp.getInt("month", 1);
            // Calendar.MONTH counts from 0, hence +1 to match the stored 1 to 12 value.
            int currentMonth = c.get(Calendar.MONTH) + 1;
            // Example: stored month 3 read in April loads zeros stamped with month 4; read in
            // March it loads the saved March figures.
            if (month == currentMonth) {
                flowInfoData.setMonthData((byte) month, sp.getLong("monthUp", 0),
                        sp.getLong("monthDown", 0));
                flowInfoData.setMonthMobileData((byte) month,
                        sp.getLong("monthMobileUp", 0),
                        sp.getLong("monthMobileDown", 0));
                flowInfoData.setMonthWiFiData((byte) month,
                        sp.getLong("monthWifiUp", 0),
                        sp.getLong("monthWifiDown", 0));
                flowInfoData.setMonthCallData((byte) month,
                        sp.getLong("monthCallMobile", 0),
                        sp.getLong("monthCallWifi", 0));
                flowInfoData.SetMonthCallDuration((byte) month, sp.getLong("monthCallDuration", 0));
            } else {
                flowInfoData.setMonthData((byte) currentMonth, 0, 0);
                flowInfoData.setMonthMobileData((byte) currentMonth, 0, 0);
                flowInfoData.setMonthWiFiData((byte) currentMonth, 0, 0);
                flowInfoData.setMonthCallData((byte) currentMonth, 0, 0);
                flowInfoData.SetMonthCallDuration((byte) currentMonth, 0);
            }
            // 累计流量处理部分
            flowInfoData.setTotalData(sp.getLong("totalUp", 0),
                    sp.getLong("totalDown", 0));
            // Totals are loaded whatever the month.
            flowInfoData.setTotalWifiData(sp.getLong("totalWifiUp", 0),
                    sp.getLong("totalWifiDown", 0));
            flowInfoData.setTotalMobileData(sp.getLong("totalMobileUp", 0),
                    sp.getLong("totalMobileDown", 0));
            flowInfoData.setTotalCallData(sp.getLong("totalCallMobile", 0),
                    sp.getLong("totalCallWifi", 0));
        }
        return flowInfoData;
    }

    /**
     * 存储流量数据
     *
     * @param key
     * @param flowInfo
     * @return key或flowInfo为空时返回false
     */
    public boolean saveFlowData(String key, FlowInfo flowInfo) {
        // Clears the store and then writes every counter, so it holds exactly the given FlowInfo;
        // true is returned even when no preferences object came back.
        if (key == null || flowInfo == null) {
            return false;
        }
        SharedPreferences sp = getSharedPreferences(key, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            e.clear();
            e.putInt("month", flowInfo.month);
            e.putLong("monthUp", flowInfo.monthUp);
            e.putLong("monthDown", flowInfo.monthDown);
            e.putLong("monthMobileUp", flowInfo.monthMobileUp);
            e.putLong("monthWifiUp", flowInfo.monthWifiUp);
            e.putLong("monthMobileDown", flowInfo.monthMobileDown);
            e.putLong("monthWifiDown", flowInfo.monthWifiDown);
            e.putLong("totalUp", flowInfo.totalUp);
            e.putLong("totalDown", flowInfo.totalDown);
            e.putLong("totalMobileUp", flowInfo.totalMobileUp);
            e.putLong("totalWifiUp", flowInfo.totalWifiUp);
            e.putLong("totalMobileDown", flowInfo.totalMobileDown);
            e.putLong("totalWifiDown", flowInfo.totalWifiDown);
            // monthCallWifi and monthCallMobile hold the call-flow fields; loadFlowData passes
            // them, mobile first, to setMonthCallData.
            e.putLong("monthCallWifi", flowInfo.monthCallWifiFlow);
            e.putLong("monthCallMobile", flowInfo.monthCallMobileFlow);
            e.putLong("totalCallMobile", flowInfo.totalCallMobileFlow);
            e.putLong("totalCallWifi", flowInfo.totalCallWifiFlow);
            e.putLong("monthCallDuration", flowInfo.monthCallDuration);
            e.commit();
        }
        return true;
    }

    /**
     * Foreign users and a zero balance are stopped before anything is sent. Otherwise, a call-log
     * row is written, a handler is installed for the reply, and the call request is sent. Reply
     * codes: 0 shows a prompt, -5 the low-balance dialog, -2 the no-such-number dialog, and
     * anything else a failure toast.
     */
    public void useVoIPCall(String caller, final CallLog linkman) throws Exception{
        if (isForeigner) {
            UIToolKit.showToastShort(currentActivity, getString(R.string.foreigner_can_not_user_voip));
            return;
        }

        // Only a balance of exactly 0 is stopped here.
        if(VoIPBalance == 0){
            showVoIPDialog(linkman, R.string.voip_balance_less);
            return;
        }
        // The call-log row is written before the request goes out, whatever the reply turns out to
        // be.
        CallLogDBAdapter callLogDB = new CallLogDBAdapter(this);
        callLogDB.open();
        callLogDB.insertData(linkman.name(), linkman.num(), linkman.type(), (int)linkman.duration(), System.currentTimeMillis() , 0, 0, 1, 0);
        callLogDB.close();
        Log.v("mylog", "useVoIPCall");
        // A new handler is installed for each call, replacing the previous one; onGetCallResult
        // posts the reply code to it.
        handler = new Handler() {

            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        UIToolKit.showToastLong(currentActivity, getString(R.string.voip_call_prompt));
                        break;
                    case -1:
                    case -3:
                    case -4:
                    case -6:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        UIToolKit.showToastShort(currentActivity, getString(R.string.voip_call_fail));
                        break;
                    case -5:// 余额不足
                        showVoIPDialog(linkman, R.string.voip_balance_less);
                        break;
                    case -2:// 被叫电话不存在
                        showVoIPDialog(linkman, R.string.voip_inexistence);
                        break;
                    default:
                        UIToolKit.showToastShort(currentActivity, getString(R.string.voip_call_fail));
                        break;
                }
            }
        };
        // Sent after the handler exists, so the reply has somewhere to go.
        voIPCall(caller,linkman.num());
    }

    /**
     * Offers an ordinary phone call to linkman's number as an alternative; the recharge button
     * only shows a prompt, and cancel just closes the dialog.
     */
    private void showVoIPDialog(final CallLog linkman, int stringId){
        // Needs currentActivity to be a running activity for the dialog to show.
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle(R.string.prompt);
        builder.setMessage(stringId);
        builder.setPositiveButton(
                R.string.call, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // NEW_TASK is needed because the call is started from the Application, not
                        // from an activity.
                        Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + linkman.num()));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                    }
                });
        builder.setNeutralButton(R.string.voip_recharge, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UIToolKit.showToastLong(currentActivity, getString(R.string.voip_cannot_use_prompt));
            }
        });
        builder.setNegativeButton(R.string.cancel,null);
        builder.show();
    }

    /**
     * Does nothing when the protocol lookup produced null.
     */
    public void netChecker(byte netType) {
        if (netChecker != null) {
            netChecker.netChecker(netType);
        }
    }

    /**
     * Thin pass-throughs to the protocol fields; exceptions reach the caller unchanged.
     */
    public void voIPRecharge(byte payType, String cardNo, String cardPwd, int money) throws Exception {
        voIPRecharge.voIPRecharge(payType, cardNo, cardPwd, money);
    }

    public void voIPBalance() throws Exception {
        voIPBalance.voIPBalance();
    }

    public void voIPCall(String caller, String called) throws Exception {
        voIPCall.voIPCall(caller, called);
    }

    public void voIPRegister(byte recommendtype, int recommend) throws Exception {
        voIPRegister.voIPRegister(recommendtype, recommend);
    }

    /**
     * MultiDex.install must run here, before onCreate and before any class from a secondary dex
     * file is loaded.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * 获取app版本号
     * @param context 环境上下文
     */
    public static String getAppVersionName(Context context){
        // Returns the package's versionName, or "" when it is null or empty or when the lookup
        // fails.
        String versionCode="";
        try{
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionName;
            if(versionCode ==null || versionCode.length() <=0){
                return "";
            }
        }catch(Exception e){
            Log.e("VersionInfo", "Exception",e);
        }
        return versionCode;
    }

    /**
     * Restores account state from UM2config into fields and DataManager, then either opens the
     * saved organisation's database and company or resets the database.
     */
    public void loadConfig(Context context) {
        if (context != null) {
            isAlreadyLogin = MConfiguration.getInstance().getisAlreadyLogin();
            SharedPreferences sp = context.getSharedPreferences("UM2config", Context.MODE_PRIVATE);
            String myPhoneNum = sp.getString("phoneNum", "");
            int myUmid = sp.getInt("UMid", 0);

            // isActivated defaults to true when never saved.
            isActivated = sp.getBoolean("isActivated", true);

            UMer myself = new UMer();
            myself.setKey(myPhoneNum);
            // UMId 0 goes through the plain setter; non-zero ids go through the overload that also
            // takes the activation screen.
            if (myUmid == 0)
                myself.setUMId(myUmid);
            else
                myself.setUMId(ActivateMainActivity.act,myUmid);

            DataManager.getInstance().setMySelf(myself);

            IMSI = sp.getString("IMSI", "");

            isBell = sp.getBoolean("isBell", true);
            defaultWay = sp.getInt("defaultWay", 0);
            isForeigner = sp.getBoolean("isForeigner", false);
            VoIPBalance = sp.getInt("VoIPBalance", 0);
            missedCallNum = sp.getInt("missedCallNum", 0);
            missedMessageNum = sp.getInt("missedMessageNum", 0);
            clearFlowTimestamp = sp.getLong("clearFlowTimestamp", System.currentTimeMillis());
            internetContactEditTimestamp = sp.getLong("internetContactEditTimestamp", 0);
            serverContactCount = sp.getInt("serverContactCount", 0);
            isFirstIn = sp.getBoolean("isFirstIn", true);
            isVibrate = sp.getBoolean("isVibrate", true);
            isAutoRun = sp.getBoolean("isAutoRun", true);
            isWorkspaceRun = sp.getBoolean("isWorkspaceRun", true);
            isTipDirectlyDial = sp.getBoolean("isDirectlyDial", true);
            speechMode = sp.getInt("speechMode", 2);
            isShowGuidePage = sp.getBoolean("isShowGuidePage", true);
            totalCallDuration = sp.getInt("totalCallDuration", 0);
            totalCallFlow = sp.getInt("totalCallFlow", 0);
            countryCode = sp.getString("countryCode", "");
            password = sp.getString("password", "");
            isDisPlayConstantNum = sp.getBoolean("isDisPlayConstantNum", true);
            isDisPlayRecommend = sp.getBoolean("isDisPlayRecommend", true);
            isDisPlayAddressBook = sp.getBoolean("isDisPlayAddressBook", true);
            isDisPlayFamiliarPeople = sp.getBoolean("isDisPlayFamiliarPeople", true);
            // The message and packet counters resume from their saved values, so ids keep rising
            // across restarts.
            messageId = sp.getInt("messageId", 0);
            packid = sp.getInt("roommsgId", 0);
            enterpriseMessageId = sp.getInt("enterpriseMessageId", 0);

            String tempDBName = MConfiguration.getInstance().getDBName();
            if (DB_NAME == null || !DB_NAME.equals(tempDBName)) {
                DB_NAME = tempDBName;
            }

            long orgid = myApp.getLong(LastOrg);
            long umid = myApp.getLong(LastUmid);
            // Both ids must be non-zero for auto-login; otherwise the database is reset and
            // isAutoLogin cleared.
            if(orgid != 0 && umid != 0) {
                DBWorker.getInstance().initDB((int)orgid,(int)umid);
                // company is loaded once; later calls keep the cached object.
                if (myApp.company == null) {
                    myApp.getAppCompany();
                }
                isAutoLogin = true;
            }else{
                DBWorker.getInstance().resetDB();
                isAutoLogin = false;
            }
        }
    }

    /**
     * Writes most of the fields loadConfig reads back to UM2config in a single commit.
     */
    public void saveConfig(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UM2config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("phoneNum", DataManager.getInstance().mySelf().key());
            editor.putInt("UMid", DataManager.getInstance().mySelf().UMId());
            editor.putString("IMSI", this.IMSI);
            editor.putString("name", myName);
            editor.putBoolean("isBell", isBell);
            editor.putInt("defaultWay",defaultWay );
            editor.putBoolean("isActivated", isActivated);
            editor.putBoolean("isForeigner", isForeigner);
            editor.putInt("VoIPBalance", VoIPBalance);

            editor.putInt("missedCallNum", missedCallNum);
            editor.putInt("missedMessageNum",missedMessageNum);
            editor.putInt("serverContactCount", serverContactCount);
            editor.putLong("clearFlowTimestamp", clearFlowTimestamp);
            editor.putBoolean("isFirstIn", isFirstIn);
            editor.putBoolean("isVibrate", isVibrate);
            editor.putBoolean("isAutoRun", isAutoRun);
            editor.putBoolean("isWorkspaceRun", isWorkspaceRun);
            editor.putBoolean("isDirectlyDial", isTipDirectlyDial);
            editor.putInt("speechMode", speechMode);
            editor.putBoolean("isShowGuidePage", isShowGuidePage);
            editor.putInt("totalCallDuration", totalCallDuration);
            editor.putInt("totalCallFlow", totalCallFlow);
            editor.putString("countryCode", countryCode);
            editor.putString("password", password);
            editor.putBoolean("isDisPlayAddressBook", isDisPlayAddressBook);
            editor.putBoolean("isDisPlayRecommend", isDisPlayRecommend);
            editor.putBoolean("isDisPlayConstantNum", isDisPlayConstantNum);
            editor.putBoolean("isDisPlayFamiliarPeople", isDisPlayFamiliarPeople);
            editor.commit();
        }

    }

    /**
     * Wipes UM2config and then stores only isShowGuidePage as true; the first commit saves the
     * clear, the second the restored flag.
     */
    public void clearConfig(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UM2config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
            // 清掉所有数据以后，只保留引导页面
            editor.putBoolean("isShowGuidePage", true);
            editor.commit();
        }
    }

	@Override
	public void onGetTempLoginResult(int result, String tel, int umid) {
		// Stores the temporary-login identity and shows the connected notification; result is only
		// logged, never checked.
		Logger.i("onTempLogin", "result:" + result + " tel:" + tel + " umid:" + umid);
		// The UMId is replaced only before activation or during reactivation, as in onGetSMSReply.
		if (!isActivated || myApp.reactivate) {
			DataManager.getInstance().mySelf().setUMId(ActivateMainActivity.act,umid);
		}
		// A non-empty number also marks the account as activated.
		if (tel != null && !tel.equals("")) {
			DataManager.getInstance().mySelf().setKey(tel);
			isActivated = true;
		}
		DataManager.getInstance().mySelf().setStatus(0);
        Logger.t("myapp onGetTempLoginResult:"+result);
		UMService.umService
				.showConnectStateNotification(2);
		this.IMSI = MobileToolKit.getIMSI(myApp);
		saveConfigOthers(myApp);
	}

    public void jumpToCallAct(Context context, String number, String name, int umid, int type,int Phonevisible) {
        // When MConfiguration selects the system dialler, the number is dialled directly;
        // otherwise CallActivity opens with number, name and visibility extras.
        if (MConfiguration.getInstance().getCallType(context)) {
            Intent in = new Intent("android.intent.action.CALL",
                    Uri.parse("tel:" + number));
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myApp.startActivity(in);
        } else {
            // When the caller passed the number as name, the contact's name is looked up and used
            // instead.
            if (name.equals(number)) {
                User user = getUserByTel(number);
                if (user != null)
                    name = user.name();
            }
            Intent intent = new Intent(context, CallActivity.class);
            intent.putExtra("number", number);
            intent.putExtra("name", name);
            intent.putExtra("Phonevisible",Phonevisible);
            // Short non-mobile numbers are treated as UMIds, e.g. "12345" is sent as umid 12345; a
            // parse failure is only logged and then no umid extra is added.
            if (!StringToolKit.isMoblieNumber(number) && number.length() < 10 && number.length() > 0) {
                try {
                    intent.putExtra("umid", Integer.parseInt(number));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // An empty number is replaced by the umid as text.
                if (number.length() == 0)
                    intent.putExtra("number", "" + umid);
                intent.putExtra("umid", umid);
            }
            // A type of 0 adds no type extra.
            if (type != 0)
                intent.putExtra("type", type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
    /**
     * 跳转到拨号界面
     *
     * @param context
     * @param number
     * @param name
     * @param umid
     * @param type
     */
    public void jumpToCallAct(Context context, String number, String name, int umid, int type) {
        // Same as the six-argument overload with Phonevisible fixed at 1.
        if (MConfiguration.getInstance().getCallType(context)) {
            Intent in = new Intent("android.intent.action.CALL",
                    Uri.parse("tel:" + number));
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myApp.startActivity(in);
        } else {
            if (name.equals(number)) {
                User user = getUserByTel(number);
                if (user != null)
                    name = user.name();
            }
            Intent intent = new Intent(context, CallActivity.class);
            intent.putExtra("number", number);
            intent.putExtra("name", name);
            intent.putExtra("Phonevisible",1);
            if (!StringToolKit.isMoblieNumber(number) && number.length() < 10 && number.length() > 0) {
                try {
                    intent.putExtra("umid", Integer.parseInt(number));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (number.length() == 0)
                    intent.putExtra("number", "" + umid);
                intent.putExtra("umid", umid);
            }
            if (type != 0)
                intent.putExtra("type", type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * 跳转到聊天界面
     * @param context
     * @param number
     * @param name
     * @param umid
     * @param msgLogtype
     * @param pathname
     */
    public void jumpToMessageAct(Context context, String number, String name, int umid, int msgLogtype,String pathname)
    {
        // With an existing conversation, opens its detail screen using the stored name, UMId and
        // status. When the lookup cursor is null, umid decides between a detail screen and the
        // new-message screen; a non-null cursor with no rows opens nothing.
        MessageDBAdapter messageDB = new MessageDBAdapter(context);
        messageDB.open();
        Cursor cursor = messageDB.MessageIsExist(number, msgLogtype);
        if (cursor != null) {
            if(cursor.getCount()>0){
                cursor.moveToFirst();
                // Any open detail screen is finished first, so only one is running.
                if(LXMultiMessageDetail.act1 != null)
                    LXMultiMessageDetail.act1.finish();
                final Intent intent = new Intent(context, LXMultiMessageDetail.class);
                intent.putExtra("number",number);
                // The intent takes the stored name and UMId, while the multi-card call itself gets
                // the passed name and umid.
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("umid", cursor.getInt(cursor.getColumnIndex("umid")));
                intent.putExtra("sendStatus",cursor.getInt(cursor.getColumnIndex("messagelastStatus")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("LXMultiCardPathName", pathname);
                MultiCardUtils.go(context,intent, LXMultiCard.MultiCardType.Msg,name,number,umid,null,false);
            }
            cursor.close();
        }
        else{
            // A positive umid opens a detail screen for it, using the number as name when name is
            // empty.
            if(umid > 0){
                if(name.equals(""))
                    name = number;
                Logger.O("jumpToMessagedetail number:"+number+" name:"+name+" umid:"+umid);
                if(LXMultiMessageDetail.act1 != null)
                    LXMultiMessageDetail.act1.finish();
                final Intent intent = new Intent(context, LXMultiMessageDetail.class);
                intent.putExtra("number", number);
                intent.putExtra("name", name);
                intent.putExtra("umid", umid);

                intent.putExtra("LXMultiCardPathName", pathname);
                MultiCardUtils.go(context,intent, LXMultiCard.MultiCardType.Msg,name,number,umid,null,false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else{
                final Intent intent = new Intent(context, CreateMessageActivity_New2.class);
                intent.putExtra("number", number);
                intent.putExtra("name", name);
                // Same short-number-as-UMId rule as jumpToCallAct; an empty number adds no umid
                // extra.
                if(!StringToolKit.isMoblieNumber(number) && number.length()<10){
                    try {
                        if(number.length()>0)
                            intent.putExtra("umid", Integer.parseInt(number));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    intent.putExtra("umid", umid);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        messageDB.close();
    }

    /**
     * 显示没有连接提示框
     * @param context
     */
    public void showNoConnectToast(Context context)
    {
        UIToolKit.showToastShort(context,
                getString(R.string.no_net_contect));
    }

    /**
     * Copies the text before each '^' and replaces each "^code^" found in expressionMap with an
     * ImageSpan sized size dp; unknown codes stay as text. Example: "a^wx^b" gives "a", the smile
     * image, then "b".
     */
    public SpannableStringBuilder  appendExpression(String inputString, int size) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (inputString == null) {
            return ssb;
        }
        int strLength = inputString.length();
        int begin = 0, end = 0, offset = 0;
        String tempStr = inputString;
        while (offset < strLength) {
            begin = tempStr.indexOf("^");
            if (begin != -1) {
                // The closing '^' is searched from begin+1, so two carets next to each other form
                // an empty code.
                end = tempStr.indexOf("^", begin+1);
                if (begin > 0) {
                    offset += begin;
                    ssb.append(tempStr.substring(0, begin));
                }
            } else {
                ssb.append(tempStr);
                break;
            }

            // For an unknown code only begin..end-1 is appended and tempStr keeps the closing '^',
            // which can then open the next code; e.g. "^x^wx^" gives "^x" followed by the smile
            // image.
            if (end != -1) {
                String code = tempStr.substring(begin, end + 1);
                if (myApp.expressionList == null) {
                    myApp.initExpressionList();
                }
                Integer imageID = expressionMap.get(code);
                if (imageID != null) {
                    Drawable drawable = getResources().getDrawable(
                            imageID);
                    // Falls back to raw pixels when the dp conversion gives 0 or less.
                    int dpiSize = UIToolKit.dip2px(getApplicationContext(),
                            size);
                    if (dpiSize > 0) {
                        drawable.setBounds(0, 0, dpiSize, dpiSize);
                    } else {
                        drawable.setBounds(0, 0, size, size);
                    }
                    SpannableString ss = new SpannableString(code);
                    // ALIGN_BOTTOM aligns the image with the bottom of the line.
                    ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
                    ss.setSpan(span, 0, code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置 ss的头到尾部都要转换
                    ssb.append(ss);

                    // offset counts consumed input characters so the loop stops at the input's
                    // length.
                    offset += (end - begin + 1);
                    tempStr = tempStr.substring(end + 1);
                } else {
                    offset += (end - begin);
                    ssb.append(tempStr.substring(begin, end));
                    tempStr = tempStr.substring(end);
                }
            } else {
                // An unmatched '^' and everything after it are appended as plain text.
                ssb.append(tempStr.substring(begin));
                break;
            }
        }
        return ssb;
    }

    /**
     * Default image size of 24 dp.
     */
    public SpannableStringBuilder appendExpression(String inputString) {
        return appendExpression(inputString, 24);
    }

    public void firstGetContact(int num) {
        // Reads at most num contacts; each contact's numbers come from a per-contact phone query
        // and are matched to shared UMer objects in DataManager's map, creating and registering
        // new ones.
        ContentResolver cr = getContentResolver();
        Cursor cursor = null;

        if (cr != null) {
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        if (cursor != null) {
            int count = 0;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getCount();
                // Example: 200 contacts with num 30 read only the first 30.
                if (count > num) {
                    count = num;
                }

                synchronized (userSyncKey) {
                    // userList is replaced by an empty list before reading, and users appear in it
                    // one by one as they are read.
                    userList = new ArrayList<User>(20 + count);
                }
                int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                String colum = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
                for (int i = 0; i < count; i++) {
                    String displayName = cursor.getString(columnIndex);
                    String id = cursor.getString(idIndex);
                    String num1 = "";
                    String num2 = "";
                    String num3 = "";
                    User user = null;
                    // 获取联系人的电话号码
                    Cursor phones = cr.query(uri, null, colum + "=" + id, null, null);
                    phones.moveToFirst();

                    user = new User();
                    user.setName(displayName);
                    user.setId(Integer.parseInt(id));
                    int flag = 0;
                    int phonescount = phones.getCount();
                    if (phones != null && phonescount > 0) {
                        int phoneIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        for (int j = 0; j < phonescount; j++) {
                            String phoneNum = phones.getString(phoneIndex);
                            // A blank number ends reading that contact's numbers.
                            if (StringToolKit.isBlank(phoneNum)) {
                                break;
                            }
                            switch (flag) {
                                case 0:
                                    // Dashes and spaces are removed from each number.
                                    num1 = phoneNum.trim().replace("-", "");
                                    if (num1.contains(" ")) {
                                        num1 = num1.replace(" ", "");
                                    }
                                    flag++;
                                    break;
                                case 1:
                                    num2 = phoneNum.trim().replace("-", "");
                                    if (num2.contains(" ")) {
                                        num2 = num2.replace(" ", "");
                                    }
                                    flag++;
                                    break;
                                case 2:
                                    num3 = phoneNum.trim().replace("-", "");
                                    if (num3.contains(" ")) {
                                        num3 = num3.replace(" ", "");
                                    }
                                    break;

                                default:
                                    break;
                            }
                            phones.moveToNext();
                        }

                        // The first number becomes both umer1 and the default entry.
                        if (num1 != null && num1.length() > 0) {
                            UMer umer = DataManager.getInstance().UMerMap().get(num1);
                            if (null == umer) {
                                umer = new UMer();
                                umer.setKey(num1);
                                DataManager.getInstance().UMerMap().put(num1, umer);
                            }
                            user.setUmer1(umer);
                            user.setDefaultUmer(umer);
                        }
                        if (num2 != null && num2.length() > 0) {
                            UMer umer = DataManager.getInstance().UMerMap().get(num2);
                            if (null == umer) {
                                umer = new UMer();
                                umer.setKey(num2);
                                DataManager.getInstance().UMerMap().put(num2, umer);
                            }
                            user.setUmer2(umer);
                        }
                        if (num3 != null && num3.length() > 0) {
                            UMer umer = DataManager.getInstance().UMerMap().get(num3);
                            if (null == umer) {
                                umer = new UMer();
                                umer.setKey(num3);
                                DataManager.getInstance().UMerMap().put(num3, umer);
                            }
                            user.setUmer3(umer);
                        }

                        synchronized (userSyncKey) {
                            userList.add(user);
                        }
                    }
                    phones.close();
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Reads every contact, then every phone row sorted by contact id, grouping numbers per
     * contact; the first three become umer1 (also the default), umer2 and umer3, and contacts
     * without a number are dropped. The UMer objects are new, not those in DataManager's map.
     */
    public List<User> getContact_compare_new() {
        List<User> list = new ArrayList<User>();
        Cursor cursor = this.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null,
                null);
        if (cursor != null) {
            int count=0;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                count = cursor.getCount();
                int displayNameIndex = cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int contactIdIndex = cursor
                        .getColumnIndex(ContactsContract.Contacts._ID);
                User user = null;
                cursor.moveToFirst();
                // 循环获取联系人信息
                for (int i = 0; i < count; i++) {
                    String displayName = cursor.getString(displayNameIndex);
                    String cid = cursor.getString(contactIdIndex);
                    user = new User();
                    user.setName(displayName);
                    user.setId(Integer.parseInt(cid));
                    list.add(user);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // Maps contact id to its cleaned numbers in phone-row order.
        Map<Integer, List<String>> numMap = new HashMap<Integer, List<String>>();
        // 获取联系人所有号码
        Cursor phones = this.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                null, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        if (phones != null) {
            String num;
            int id;
            int colum = 0;
            int Idcolum = 0;
            int phonescount = phones.getCount();
            colum = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            Idcolum = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            phones.moveToFirst();
            List<String> numlist = null;
            // 循环获取电话号码
            for (int j = 0; j < phonescount; j++) {
                num = phones.getString(colum);
                id = phones.getInt(Idcolum);
                // Null, "null" and empty numbers are skipped; the rest lose dashes and spaces.
                if (num != null && !"null".equals(num) && num.length()>0) {
                    num = num.trim().replace("-", "");
                    if (num.contains(" "))
                        num = num.replace(" ", "");

                    if (numMap.get(id) == null) {
                        numlist = new ArrayList<String>();
                        numlist.add(num);
                        numMap.put(id, numlist);
                    } else {
                        numMap.get(id).add(num);
                    }
                }
                phones.moveToNext();
            }
            phones.close();
        }

        for (int i = 0; i < list.size(); i++) {
            User u = list.get(i);
            String name = u.name();
            List<String> numlist = numMap.get(u.id());
            if (numlist != null) {
                // A null or "null" name becomes empty, but only for contacts that have numbers.
                if (name == null || "null".equals(name)){
                    u.setName("");
                }
                for (int j = 0; j < numlist.size(); j++) {
                    UMer um = new UMer();
                    // Numbers after the third are ignored.
                    switch (j) {
                        case 0:
                            um.setKey(numlist.get(0));
                            u.setDefaultUmer(um);
                            u.setUmer1(um);
                            break;
                        case 1:
                            um.setKey(numlist.get(1));
                            u.setUmer2(um);
                            break;
                        case 2:
                            um.setKey(numlist.get(2));
                            u.setUmer3(um);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Removing shifts the next element into index i, so i is stepped back to visit it.
                list.remove(i);
                i--;
            }
        }
        return list;
    }

    /**
     * 获取当前网络连接名称
     *
     * @return
     */
    public static String getNetName() {
        // Falls back to the no_network string when the connection name is null or empty.
        String netName = MobileToolKit
                .getCurrrentConnectionName(myApp);
        if (netName == null || netName.length() == 0 || netName.equals("")) {
            netName = myApp
                    .getString(R.string.no_network);
        }
        return netName;
    }

    public void delAllContactData(){
        // Deletes every row of ContactDB; the unified table is left as it is.
        ContactDB contactdb = new ContactDB(myApp);
        contactdb.open();
        contactdb.deleteAllData();
        contactdb.close();
    }

    public void delAndAddContactLog(String log){
        // Appends the log text plus a timestamp line to umLog.txt at the root of external storage,
        // in UTF-8, only when external storage is enabled.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = System.currentTimeMillis();
        String formattime = sdf.format(time);
        if (MobileToolKit.isSDCardEnable()){
            FileOutputStream outStream = null;
            OutputStreamWriter writer = null;
            String myPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/umLog.txt";
            File file = new File(myPath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Append mode keeps earlier lines.
                outStream = new FileOutputStream(file, true);
                writer = new OutputStreamWriter(outStream, "utf-8");
                writer.write(log + formattime + "\n");
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null)
                        writer.close();
                    if (outStream != null)
                        outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For each comma-separated phone in ulst that matches a staff member of the current
     * organisation, stores a status row with status 10 for message msgid; phones without a match
     * are skipped.
     */
    private void addUserStatus(int msgid,String ulst){
        int orgid = getOrgid();
        String[] us = ulst.split(",");
        long today = System.currentTimeMillis();
        for(String u : us){
            StaffInfoBean s = StaffInforBeanDao.queryOneByPhone(u, orgid);
            if(s!=null){
                ENoticeStatusBean e = new ENoticeStatusBean();
                e.setToUmid(s.getUmid());
                e.setToPhone(u);
                e.setOrgId(orgid);
                e.setStatus(10);
                e.setTextId(msgid);
                e.setTime(today);
                db.save(e);
            }
        }
    }
    // 发送文本通知，只是当前方法的简单封装
    public void sendTextNotice(String ulst,String content,JSONObject json){
        // Type 0 is the text notice type.
        sendNotice(0,ulst,content,json);
    }
    /**
     * Saves the notice and its per-recipient status rows locally, removes local-only file fields
     * from the JSON, then sends it.
     */
    public void sendNotice(int type,String ulst,String content,JSONObject json){
        int userType = 4;
        // enterpriseMessageId is read and then incremented, so msgId gets the old value.
        int msgId = enterpriseMessageId++;
        // 偏移通知的id
        int randomId = (int) (Math.random() * 10000);
        // A random high part above a 16-bit counter: counter 5 and random 3 give 3<<16 | 5 =
        // 196613; only the counter's low 16 bits are kept.
        msgId = randomId << 16 | (msgId & 0xffff);
        // 先在本地放置一条数据，然后再发送到服务器端
        ENoticeMsgBean bean = new ENoticeMsgBean();
        bean.setTextId(msgId);
        bean.setOrgId(Protocol_ENoticeRequest.getOrgId());
        bean.setUmid(Protocol_ENoticeRequest.getMyUmid());
        bean.setMsgType(type);
        bean.setUserType(userType);
        bean.setTime(System.currentTimeMillis());
        bean.setContent(content);
        // The remark keeps the full JSON, filepath and localstatus included, because it is
        // captured before those fields are removed.
        bean.setRemark(json.toString());
        bean.setUnRead(false);
        bean.setUnMark(false);
        bean.setSendMsg(true);
        db.save(bean);
        addUserStatus(msgId,ulst);
        try{
            // Only filelist entries lose the two fields; a missing filelist is skipped.
            JSONArray jArray = json.optJSONArray("filelist");
            for(int j = 0;jArray!=null && j < jArray.length();j++){
                JSONObject subJObj = jArray.getJSONObject(j);
                subJObj.remove("filepath");
                subJObj.remove("localstatus");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        Protocol_ENoticeRequest.SendNotice(msgId, userType, ulst, type,content,json.toString());
    }
    /**
     * Same lookup as getCodeIcon, under the invitecode_ prefix.
     */
    public Bitmap getInviteCodeIcon(String key) {
        String fileStr,pathStr,subPathStr;
        Bitmap bitmap = null;
        if (MobileToolKit.isSDCardEnable()) {
            pathStr = Environment.getExternalStorageDirectory() + "/" + "umcall";
            File root = new File(pathStr);
            if (root.isDirectory() && root.exists()) {
                subPathStr = root.getPath() + "/" + "um_header";
                File path = new File(subPathStr);
                if (path.isDirectory() && path.exists()) {
                    fileStr = "invitecode_" + key + ".db";
                    File file = new File(path.getPath() + "/" + fileStr);
                    if (file.exists()) {
                        bitmap = FileUtils.getImage(file.getPath());
                    }
                }
            }
        } else {
            pathStr = myApp.getFilesDir().getAbsolutePath() + "/" + "umlx";
            File root = new File(pathStr);
            if (root.isDirectory() && root.exists()) {
                fileStr = "invitecode_" + key + ".db";
                File file = new File(root.getPath() + "/" + fileStr);
                if (file.exists()) {
                    bitmap = FileUtils.getImage(file.getPath());
                }
            }
        }
        return bitmap;
    }
    /**
     * Same background write as saveCodeIcon, under the invitecode_ prefix.
     */
    public void saveInviteCodeIcon(final String key, final Bitmap bm) {
        ThreadPool.runMethod(new Runnable() {
            @Override
            public void run() {
                String fileStr, pathStr, subPathStr;
                if (MobileToolKit.isSDCardEnable()) {
                    pathStr = Environment.getExternalStorageDirectory() + "/" + "umcall";
                    File root = new File(pathStr);
                    if (checkDir(root, true)) {
                        subPathStr = root.getPath() + "/" + "um_header";
                        File path = new File(subPathStr);
                        if (checkDir(path, true)) {
                            fileStr = "invitecode_" + key + ".db";
                            File file = new File(path.getPath() + "/" + fileStr);
                            PictureToolKit.saveIcon(file, bm);
                            Logger.i("save pic is ok");
                        }
                    }
                } else {
                    pathStr = myApp.getFilesDir().getAbsolutePath() + "/" + "umlx";
                    File root = new File(pathStr);
                    if (checkDir(root, true)) {
                        fileStr = "invitecode_" + key + ".db";
                        File file = new File(root.getPath() + "/" + fileStr);
                        PictureToolKit.saveIcon(file, bm);
                    }
                }
            }
        });
    }

    /**
     * Loads the company first from the local table by LastOrg, then from MConfiguration. A found
     * company marks the app as enterprise, and as admin when its user type is 0.
     */
    public void getAppCompany() {
        int orgId = (int) getLong(LastOrg);
        Logger.t("myapp getappcompany orgid:" + orgId + "db:" + db);
        if (orgId > 0) {
            if(db==null)
                db = DBWorker.getInstance().initAfinalDB(myApp);
            List<EnterpriseInfoBean> blist = db.findAllByWhere(EnterpriseInfoBean.class, "orgId==" + orgId);
            if (blist != null && blist.size() > 0) {
                company = blist.get(0);
            }
        }
        // This fallback also runs when orgId is 0 or the table has no matching row.
        if (company == null) {
            try {
                if (myApp == null) {
                    myApp = this;
                }
                company = MConfiguration.getInstance().getEnterpriseInfoBean(myApp);
            } catch (Exception e) {
                company = null;
                e.printStackTrace();
            }
        }
        if (company != null) {
            isEnterprise = true;
            isEnterpriseAdmin = company.getUserType() == 0;
        }
    }

    /**
     * Prefers the loaded company and falls back on MConfiguration's login organisation.
     */
    public int getOrgid() {
        return company != null ? company.getOrgId() : MConfiguration.getInstance().getLoginOrgid();
    }

    public String getOrgName() {
        return company != null ? company.getShortname() : MConfiguration.getInstance().getLoginOrgName();
    }

    /**
     * Falls back on a fixed label when no company is loaded.
     */
    public String getNoticeName() {
        return company != null ? company.getNoticeName() : "通知";
    }

    /**
     * Returns true unconditionally.
     */
    public boolean isAlive(){
        return true;
    }
}
