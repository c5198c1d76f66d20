/*
 * Shows one person's card: name, numbers, company, labels, avatar, linked work items, and a
 * title-bar menu for calling, messaging, sending, saving, inviting, editing, exchanging or
 * deleting. The entry tag from the intent decides how setView loads PName, PNumber, umid and
 * personalInfo; swapeTitle then builds the right-hand menu from that state and from whether the
 * number is already in the system contacts. onCreate runs initViews (which calls setView), the
 * server card request, BindingData, InitWorkData, setWorkData and swapeTitle, in that order,
 * because each later step reads fields the earlier ones fill. Protocol listeners are registered in
 * onResume and removed in onPause; their callbacks post numbered messages to hd, which updates the
 * Panel views on the activity's thread.
 */
package cn.beldano.umlx.ui;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import cn.beldano.enterprise.adapter.LxCardSignAdapter;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.StrangerCardBean;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.message.SendPersonalCard;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.AdapterView;
import cn.beldano.enterprise.adapter.CircleChatAdapter;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.toolKits.Logger;
import java.util.ArrayList;
import cn.beldano.enterprise.db.bean.CardSignBean;
import cn.beldano.enterprise.db.dao.LoginAccountUtil;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.view.MessageListView;
import cn.beldano.um3.ui.PersonalInfor_Edit_New3_Enter;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.ui.todo.LXTodoBeanComparator;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.ContactDB;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.MayKnowBean;
import cn.beldano.um3.data.circle.ShakeBean;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import android.net.Uri;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.toolKits.ContactCompareThread;
import cn.beldano.um3.ui.message.IconViewActivity;
import cn.beldano.umlx.utils.UserUtils;
import cn.beldano.enterprise.activity.NewCrmActivity;
import cn.beldano.enterprise.activity.NewEditStaffActivity;
import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.CrmDao;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import cn.beldano.um3.toolKits.ContactSearchUtil;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import android.content.Context;
import cn.beldano.um3.adapter.CallSelectDialogAdapter;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.view.Call_Select_Dialog;
import java.util.Iterator;
import android.widget.TextView;
import cn.beldano.enterprise.db.bean.OnlineStatus;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.ui.view.IconPanel;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.activity.LXPersonalCardRelative;
import cn.beldano.enterprise.poisearch.PoiSearchActivity;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.umlx.ui.notepad.LXActivityReview;

/**
 * Implements every protocol listener interface itself; addProtocol and removeProtocol put and
 * remove this instance in each protocol's map under myActivityName, so callbacks arrive only while
 * the screen is resumed.
 */
public class LXMultiCardPersonalCard extends BaseActivity implements Protocol_SMSReply.EventHandler,
		Protocol_getPersonalInforFromServer.EventHandler,	Protocol_PersonalCard_Message.EventHandler, 
		Protocol_GetStrangerCarte.EventHandler, Protocol_queryPartUserStatus.EventHandler, 
		Protocol_CircleRename.EventHandler, EProtocol_PersonalcardRelative.IGetPersonalcardRelative, 
		Protocol_GetGrouperIcon.GetGrouperIconListener, Protocol_GetStaffOnlineStatus.IStaffOnlineStatus
{
	
	/**
	 * Set from outside through setViewPager. The message icons switch it to page 2 when online, so
	 * while it is null those clicks do nothing when online.
	 */
	private ViewPager viewPager = null;
	
	/**
	 * Set in onCreate and cleared in onDestroy; onResume copies it into MyApp.currentActivity.
	 */
	public static LXMultiCardPersonalCard personCardAct;
	/**
	 * onActivityResult matches this code to refresh the shown name, email, company and numbers
	 * and, when the name changed, to try renaming the circle.
	 */
	public static final int EDIT_MYSELF_PERSONALCARD = 1022;//编辑自己名片请求码
	/**
	 * onActivityResult matches this code and passes the returned StaffInfoBean to
	 * refreshEnpriseInforshow.
	 */
	public static final int EDIT_E_STAFF_REQUEST = 1023;	//编辑企业自己名片请求码
	public static final String EDIT_MYSELFCARD_OK = "editcard_ok";//自己编辑成功，同时更新主页
	
	/**
	 * The value stored under this key goes through TAG.getAnimal, so it must be the lower-case
	 * name of a TAG constant or blank.
	 */
	public static String TARGET = "Personal_Card";//在跳转本页面传递参数的键
	
	/**
	 * Display name. Many entry paths set it, and the call, message, invite and save actions read
	 * it.
	 */
	String PName = "";
	/**
	 * Rewritten by setView, swapeTitle, BindingData and the edit results. It is used for contact
	 * lookups, the log query, the invite text and the save actions.
	 */
	private String PNumber = "";//当前联系人号码
	/**
	 * Copied from the staff record in swapeTitle. When it is 1, the mobile is shown masked, and
	 * sending, saving, system calls and system SMS are refused with a toast.
	 */
	private int Phonevisible = 0;
	
	/**
	 * UM id of the person shown; 0 means none is known. 800 switches to the built-in service card,
	 * and 400 limits the local menu to send and save. Callbacks compare their id with this field
	 * and drop responses for anyone else.
	 */
	private int umid;
	private PersonalInfor personalInfo ;
	/**
	 * System contact id as text. It is null when the number is not in the phone's contacts, and
	 * isLocalnumber is derived from it in several places.
	 */
	String contactId = null;
	public  String  tag = "";//从哪个页面跳转过来时传过来的标示参数
	private TAG mTAG = null;//跳转的类型
	private String personName_before_edit = "";//编辑联系人的时候保存原来联系人姓名，以便当改名字的时候查找之前的id，找到通讯录id更新通讯录
	/**
	 * Holds the edited name between the rename request and onCircleRenamed, which writes it to the
	 * local circle table.
	 */
	private String circleNewName = "";
	
	/**
	 * Rebuilt by every menu builder. Item listeners switch on the click position, so they depend
	 * on the order getMenuData puts items in.
	 */
	private PopupMenu popupMenu;
	private TitlePanel tp;
	public Panel panel;
	
	private LxCardSignAdapter adapter;
	
	private User user;

	private PersonalInforDB personalInfoDB ;
	private String pass = "";
	private String myActivityName = null;
	private boolean isLocalnumber = false;
	/**
	 * True when the card is the user's own. It hides the call and message icons, selects own-card
	 * requests and editing, and makes setShowName use the given text.
	 */
	private boolean isSelf = false;
	private boolean isStranger = false;//是否圈外人名片
	
	private CircleApply circleApply;//圈外人圈申请
	
	/**
	 * Version of the locally stored own card. It is sent with the own-card server request in
	 * onCreate and onResume.
	 */
	private int selfVersion = 0;
	/**
	 * True from onCreate until the first onResume or onPause. It stops that first onResume from
	 * repeating the requests onCreate already made.
	 */
	private boolean  isFirstload = true;
	private MessageDetailDBAdapter msgDetailDB;
	private ApplyMessageDetailDB applyMsgDB;
	private StrangerCardBean strangerinfo;

	private CircleMemberDB circleMemberDB;
	private int circleID;

	private String userid;
	
	/**
	 * Taken from the cardlook intent extras. Together with msgNumber it identifies the chat
	 * message whose save state is set to 1 once the card is saved.
	 */
	private long msgDate;
	private String msgNumber;
	private ProgressDialog progressDialog ; 	
	
	private MyApp myapp ;

	private User tempUserEditContact;	//临时用户对象用于在编辑联系人的时候保存用户
	
	/**
	 * Set right after queryUmid. Message 8 acts on it and then puts it back to -1.
	 */
	private int queryUmidTag = -1;	//查询联系人状态信息之后的点击跳转拨打电话和发送信息标签,0-拨打电话 1-发送信息
	/**
	 * Placeholder user built by queryUmid for a number whose UM id is unknown. onGetPartUserStatus
	 * may replace its default UMer before message 8 uses it.
	 */
	private User queryUmidUser;
	
	/**
	 * When it is 1, the enterprise case in swapeTitle builds the department menu instead of the
	 * enterprise menu.
	 */
	private int enterpriseMyGroupTag = 0;	//企业群行业群进入名片界面跳转标签
	
	public static enum TAG {
		none,//非法标签
		enterprise,//企业通讯录跳转
		sendcard,//聊天界面点击名片跳转
		lbs,//附近的人页面跳转
		circleboardnew,//圈广场，圈动态跳转判断是否是好友
		calldetail,//通话记录跳转判断是否好友
		messsagedetailphoto,
		cardlook,//其他用户发送的名片点击查看跳转（包括非好友）
		othersactivity,//其他页面点击名字/号码跳转（包括非好友）
		addressbookactivity,//通讯录点击条目跳转
		umservice,//服务窗搜索好友，点击条目跳转
		infoswpae,//电子名片页面滑动跳转
		msglook,//聊天界面点击右上角名字跳转
		search,//综合搜索跳转
		circlememberview,//圈双人聊天时判断是否认识
		circlechat,//圈聊天界面
		;
		
		/**
		 * A blank string gives none. Any other string is lower-cased and passed to valueOf, so
		 * "Enterprise" maps to enterprise, and a string that names no constant throws
		 * IllegalArgumentException.
		 */
		public static TAG getAnimal(String tagStr) {
			return StringToolKit.notBlank(tagStr) ? valueOf(tagStr.toLowerCase()) : none;
		}
		
	}

	/**
	 * Set by setCircleMessage. When present, saveAction marks this circle message as saved, either
	 * through the live chat adapter or directly in the database.
	 */
	private CircleMessage circleMessage = null;
	/**
	 * A single-entry list that onResume rebuilds with the current umid. OnGetOnlineStatus writes
	 * the result into it, and setOnlineStatus reads entry 0.
	 */
	List<StaffInfoBean> staffList;
	
	
	private Map<Integer, String> pRelativeMap = new HashMap<Integer, String>();	//关联版的手机号关联情况存储集合
	
	/**
	 * What codes: 1 verified number, 2 to 4 toasts, 5 server card, 7 avatar, 8 deferred call or
	 * message, 9 work rows, 10 contact save, 11 organisation avatar, 12 online icons. Creating it
	 * in a field initializer binds it to the thread that builds the activity.
	 */
	Handler hd = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what)
			{
			case 1:
				// obj carries the number and arg2 the UM id, both from onGetSMSReply. CheckPhone
				// strips the verification markers before the number is shown.
				PNumber = msg.obj.toString();
				panel.mobile.setText(CheckPhone(msg.obj.toString()));
				panel.umidUnderIcon.setText("UM:"+msg.arg2);
				break;
			case 2:
				UIToolKit.showToastShort(context, getString(R.string.set_reply_prompt));
				break;
			case 3:
				UIToolKit.showToastShort(context, "\u4e0d\u9700\u8981\u83b7\u53d6");
				break;
			case 4:
				UIToolKit.showToastShort(context, "\u83b7\u53d6\u51fa\u9519");
				break;
			case 5:
				if(msg.obj!=null){
					personalInfo = (PersonalInfor) msg.obj;
				}
				if(personalInfo!=null){
					// arg1 is 0 for the user's own card and 1 for anyone else (see
					// onGetPersonalInforFromServer). The old row of that kind is deleted before
					// the new card is inserted, so only one row of each kind is kept.
					int tag = msg.arg1;
					personalInfoDB.open();
					personalInfoDB.deleteMyselfInfor(tag+"");
					personalInfoDB.inserOneData(personalInfo, tag);
					personalInfoDB.close();
					
					
					// Re-renders the panel from the card just received, which may overwrite values
					// setView had shown.
					BindingData();
					
				}
				
				break;
			case 7:
				{
					// The bitmap is saved to storage and the cache under the plain umid key, then
					// read back from the cache. If the cache returns nothing, the received bitmap
					// is shown directly.
					Bitmap bm = (Bitmap)msg.obj;

					if(bm != null) {
						MyApp.saveUMIcon2SD(""+umid, bm);//保存到SD卡
						app.iconLoader.putIcon(""+umid, bm);
						Bitmap bm1 = app.iconLoader.getIcon(umid);
						if (bm1!=null) {
							panel.icon.setIcon(bm1);
							setUMTag(umid);
						}else{ 
							panel.icon.setIcon(bm);
							setUMTag(umid);
						}
					}
				}
				break;
			case 8:
				// Message 8 can come from onGetPartUserStatus or from the one-second timeout in
				// queryUmid. Whichever runs first clears queryUmidUser, so the other finds null
				// and does nothing.
				if(queryUmidUser!=null){
					if(queryUmidTag==0){
						// queryUmidTag 0 places a call, 1 opens the message screen. Both use the
						// default UMer, which the status reply may have replaced.
						if(isUseSystemCall){
							jumpToSystemCall(queryUmidUser.defaultUmer().key(), false, "");
						}
						else{
							app.jumpToCallAct(context, queryUmidUser.defaultUmer().key(), queryUmidUser.name(), queryUmidUser.defaultUmer().UMId(), 0,Phonevisible);
						}
					}else if(1==queryUmidTag){
						app.jumpToMessageAct(context, queryUmidUser.defaultUmer().key(), queryUmidUser.name(), queryUmidUser.defaultUmer().UMId(), 0, "\u540d\u7247");
					}
					queryUmidUser = null;
					queryUmidTag = -1;
				}
				break;
			case 9:
				setWorkData();
				break;
			case 10:
				// The progress dialog is attached to LXMultiCard.act and wraps a synchronous
				// refresh of the local contact lists, so it is dismissed as soon as that call
				// returns.
				initProgress("\u63d0\u793a", "\u6b63\u5728\u4fdd\u5b58");
				String contactid_str = (String) msg.obj;
				UserListTookit.saveContactRefresh(PNumber, PName, contactid_str, context);
				dismissProgress();
				break;
			case 11:
				{
					// arg1 is the organisation id. The bitmap is stored under the key umid_orgid,
					// e.g. 1234_56, then getOrgIcon(umid) is read back, with the received bitmap
					// as the fallback.
					Bitmap bm11 = (Bitmap) msg.obj;
					int orgid = msg.arg1;
					if (bm11!=null) {
						MyApp.saveUMIcon2SD(umid+"_" + orgid, bm11);
						app.iconLoader.putIcon(umid+"_"+orgid, bm11);
						Bitmap bm1 = app.iconLoader.getOrgIcon(umid);
						if (bm1!=null) {
							panel.icon.setIcon(bm1);
							setUMTag(umid);
						}else { 
							panel.icon.setIcon(bm11);
							setUMTag(umid);
						}
					}
				}
				
				break;
			case 12:
				// Redraws the PC and phone online icons from staffList after OnGetOnlineStatus has
				// copied the server status into it.
				setOnlineStatus();
				break;
			  
			}
		}
		
	};

	View.OnClickListener exchangeAction=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			exchangeActionMethod();
		}
		

	};
	
	/**
	 * Opens the send-card screen with personalInfo, contactId and umid. It is refused when the
	 * number is hidden, when the number contains the marker text checked below, or when there is
	 * no card or mobile.
	 */
	View.OnClickListener sendAction = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(Phonevisible ==1){
				UIToolKit.showToastShort(context, "\u624b\u673a\u53f7\u7801\u9690\u85cf\uff0c\u6682\u65f6\u4e0d\u80fd\u53d1\u9001\u540d\u7247");
				return;
			}
			if (personalInfo!=null) {
				if (isSelf) {
					
					// The own card is sent with the session's current number and name, overwriting
					// those two fields of personalInfo first.
					String myPhone = DataManager.getInstance().mySelf().key();
					personalInfo.setMobile(myPhone);
					personalInfo.setName(app.myName);
					//是否验证
					if (!myPhone.contains("\u5f85\u9a8c\u8bc1")) {
						Intent sendCard = new Intent(context,SendPersonalCard.class);
						sendCard.putExtra("data", personalInfo);
						sendCard.putExtra("contactid", contactId);
						sendCard.putExtra("umid",umid);
						startActivity(sendCard);
					}else {
						UIToolKit.showToastShort(context, "\u5f53\u524d\u53f7\u7801\u672a\u9a8c\u8bc1\uff0c\u8bf7\u70b9\u51fb\u9a8c\u8bc1");
					}	
				}else {
					//是否验证
					if (personalInfo.getMobile()!=null) {
						if (!personalInfo.getMobile().contains("\u5f85\u9a8c\u8bc1")) {
							Intent sendCard = new Intent(context,SendPersonalCard.class);
							// Only cards of other people carry the CRM flag to the send screen.
							sendCard.putExtra("isCrm",LXMultiCard.isCrmPerson);
							sendCard.putExtra("data", personalInfo);
							sendCard.putExtra("contactid", contactId);
							sendCard.putExtra("umid",umid);
							startActivity(sendCard);
						}else {
							UIToolKit.showToastShort(context, "\u5f53\u524d\u53f7\u7801\u672a\u9a8c\u8bc1\uff0c\u8bf7\u70b9\u51fb\u9a8c\u8bc1");
						}
					}else {
						UIToolKit.showToastShort(context, "\u7a0b\u5e8f\u672a\u83b7\u53d6\u5230\u624b\u673a\u53f7");
					}
				}
		}else {
			UIToolKit.showToastShort(context, "\u7a0b\u5e8f\u672a\u83b7\u53d6\u5230\u6570\u636e");
		}
		}
	};
				
	/**
	 * Save action for the enterprise, call-detail and department menus. With both a number and a
	 * name, it inserts straight into the system contacts, refreshes the local lists and closes the
	 * screen; with only a number, it opens the system insert screen under request code 3.
	 */
	private View.OnClickListener eSaveAction = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (Phonevisible ==1) {
				UIToolKit.showToastShort(context, "\u624b\u673a\u53f7\u7801\u9690\u85cf\uff0c\u6682\u65f6\u4e0d\u80fd\u4fdd\u5b58\u540d\u7247");
				return;
			}
			
			
				AlertDialog.Builder buld = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
				buld.setTitle("\u63d0\u793a");
				buld.setMessage("\u662f\u5426\u5c06\u4fdd\u5b58\u5230\u672c\u5730\u901a\u8baf\u5f55\uff1f");
				buld.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							if (StringToolKit.notBlank(PNumber)&&StringToolKit.notBlank(PName)) {
								PersonalInfor p = new PersonalInfor();
								p.setMobile(PNumber);
								p.setName(PName);
								// The company written to the new contact is the logged-in
								// company's name, not the company shown on the card.
								p.setCompany(app.company.getName());
								
								SysContactToolkit.InsertContacts(context, p);
								String contactid_str = SysContactToolkit.getContactId(context, PNumber);
								if(contactid_str!=null){
									saveContactRefresh(PNumber, PName, contactid_str);
								}
								UIToolKit.showToastShort(context, "\u4fdd\u5b58\u6210\u529f");
								finish();
							}else {
								if (PNumber!=null&&PNumber.length()>0) {
									// Request code 3 equals SaveContact_requestCode, so
									// onActivityResult refreshes the lists after the system insert
									// screen returns.
									Intent intent = new Intent("android.intent.action.INSERT",ContactsContract.Contacts.CONTENT_URI);
									intent.putExtra("phone", PNumber);
									intent.putExtra("name", PName);
									startActivityForResult(intent, 3);
								}else {
									UIToolKit.showToastShort(context, "\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a");
								}
							}
					}
				});
				buld.setNeutralButton("\u5426", null);
				buld.show();
		}
	};
	


	/**
	 * Same value as the literal 3 used by the insert intent and checked in onActivityResult;
	 * changing one without the others breaks that round trip.
	 */
	private final int SaveContact_requestCode = 3;

	/**
	 * 点击保存至本地的操作
	 */
	View.OnClickListener saveAction = new View.OnClickListener() {
		// Writes the card to PersonalInforDB as kind 1, then to the system contacts, refreshes the
		// lists, and marks the message the card came from as saved.
		@Override
		public void onClick(View v) {
			if (Phonevisible == 1) {
				UIToolKit.showToastShort(context,"手机号码隐藏，暂时不能保存名片");
			} else {
				final AlertDialog.Builder buld = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
				buld.setTitle("提示");
				buld.setMessage("是否将保存到本地通讯录？");
				buld.setPositiveButton("是",new DialogInterface.OnClickListener(){
	            	@Override
					public void onClick(DialogInterface dialog, int which) {
	            		// Guards against having no card or an empty mobile; nothing is written in
	            		// that case.
	            		if(LXMultiCardPersonalCard.this.personalInfo==null || LXMultiCardPersonalCard.this.personalInfo.getMobile().length()<=0){
	            			UIToolKit.showToastShort(context, "号码不能为空");
	            		}else{
		            		personalInfoDB.open();
		            		// Deleting the number's kind-1 row before inserting keeps one stored
		            		// card per number.
		            		personalInfoDB.deleteOneDataByNumber(LXMultiCardPersonalCard.this.personalInfo.getMobile(),1);
		            		personalInfoDB.inserOneData(personalInfo,1);
		            		personalInfoDB.close();
		            		//保存至系统通信录
		            		SysContactToolkit.InsertContacts(context,personalInfo);
		            		//获取刚插入通讯录的联系人ID
		            		String contactid_str = SysContactToolkit.getContactId(context,personalInfo.getMobile());
		            		if(contactid_str!=null){
		            			saveContactRefresh(personalInfo.getMobile(),personalInfo.getName(),contactid_str);
		            		}
		            		//标记为已保存
		            		if(circleApply !=null && TAG.infoswpae==mTAG){
			            		// The record marked depends on the entry: the circle apply row
			            		// when the card came from infoswpae, or the chat message found by
			            		// number and date when it came from cardlook with a known date.
			            		applyMsgDB.open();
				        		applyMsgDB.updateDataByKeyID(0, 4, circleApply.getMsgkeyid());
				        		applyMsgDB.close();
		            		}else if(TAG.cardlook==mTAG && msgDate>0){
		            			msgDetailDB.open();
		            			msgDetailDB.updateSaveState(1,msgNumber,msgDate);
		            			msgDetailDB.close();
		            		}
		            		
		            		if(circleMessage!=null){
		            			//更新圈内单聊的消息标记
		            			if(CircleChatAdapter.circleChatAdapter!=null){
		            				CircleChatAdapter.circleChatAdapter.saveCurrentMessageState(circleMessage, 1);
		            				CircleChatAdapter.PersonalCardSaveFlag = true;
		            			}else{
		            				CircleMessagesDB circleMessageDB = new CircleMessagesDB(context);
		            				circleMessageDB.open();
		            				circleMessageDB.updateOneDataByUmid(circleMessage.getMsgtag(), circleMessage.getMsgdate(), 1, circleMessage.getUmid());
		            				circleMessageDB.close();
		            			}
		            		}
		            		UIToolKit.showToastShort(context,"保存成功");
	            		}
	            	}
	            });
	            buld.setNeutralButton("否",null);
	            buld.show();
			}
		}
	};
	/**
	 * 点击邀请的操作
	 */
	private View.OnClickListener InvateAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (Phonevisible == 1) {
				// 如果手机号码隐藏，暂时不能邀请
				UIToolKit.showToastShort(context,
							"手机号码隐藏，暂时不能邀请");
			} else {
					String msg = "";
					// A non-empty UM label together with admin rights gives the account invite,
					// which names the inviter, the company short name and the login PNumber@orgid.
					// Every other case uses the stock invite string.
					if (panel.umidUnderIcon.getText().toString().length() > 0) {
						if (app.isEnterpriseAdmin) {
							msg = "【联信】您已被【"
									+ DataManager
											.getInstance()
											.queryStaffNameByUmid(orgid,
													DataManager.getInstance()
															.mySelf().UMId())
									+ "】"
									+ "添加到【"
									+ MyApp.myApp.company.getShortname()
									+ "】，"
									+ "登录帐号为【"
									+ PNumber
									+ "@"
									+ orgid
									+ "】,初始密码：123456，请登录后立即修改，下载镇村云平台www.app-download.example/get，开始协同高效办公吧！";

						} else {
							msg = getResources().getString(R.string.invite_sms);
						}
					} else {
						msg = getResources().getString(R.string.invite_sms);
					}
					// ACTION_SEND with a text type, so any app that accepts shared text can be
					// picked.
					Intent mIntent = new Intent(Intent.ACTION_SEND);
					mIntent.setType("text/*");
					mIntent.putExtra(Intent.EXTRA_SUBJECT,"Share");
					mIntent.putExtra(Intent.EXTRA_TEXT, msg);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(mIntent, "发送到"));
			}
		}
	};

	/**
	 * 判断 电话号码是不是企业通讯录 若是 从数据库中取数据
	 */
	boolean isTel2isUm = false;
	boolean isTel3isUm = false;
	/**
	 * Refreshed from the configuration on every onResume. When true, most call paths dial through
	 * the system instead of opening the in-app call screen.
	 */
	boolean isUseSystemCall  = false;
	
	/**
	 * Replacing the title panel requires rebuilding its right-hand menu, which swapeTitle does.
	 */
	public void setTitlePanel(TitlePanel tp){
		this.tp = tp;
		swapeTitle();
	}
	public void setViewPager(ViewPager vp){
		this.viewPager = vp;
	}
	
	/**
	 * @param circleID 群组ID
	 */
	public void setCircleId(int circleID){
		this.circleID = circleID;
	}
	public void setCircleMessage(CircleMessage message){
		this.circleMessage=message;
	}
	/**
	 * See the overview for the call order. setView runs inside initViews, so umid and personalInfo
	 * are ready before the server request below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myapp = MyApp.myApp;

		tag = getIntent().getStringExtra(TARGET);
		mTAG = TAG.getAnimal(tag);
		
		Logger.i(context,"Get Tag is:"+tag);
		
		personalInfoDB = new PersonalInforDB(context);
		applyMsgDB = new ApplyMessageDetailDB(context);
		msgDetailDB = new MessageDetailDBAdapter(context);
		circleMemberDB=new CircleMemberDB(context);
		// Set before any protocol registration, so code that reaches this screen through the
		// static field finds it during onCreate.
		LXMultiCardPersonalCard.personCardAct = this;
		// Registered here directly. onResume registers it again only after the first load, and
		// removeProtocol drops it on pause.
		app.getPersonalInfor.ehMap.put(getMyName(), this);
		
		setContentView(R.layout.lx_activity_personalinfo_card);
		
		initViews();
		
		
		
		if(isSelf){
			//自己的名片，按本地版本向服务器请求更新
			try {
				// Own card: type 0 with the stored version.
				app.getPersonalInfor.getPersonalInfor(0,selfVersion);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			if(app.isActivated){
				try {
					// Other cards: umid, type 1 and the cached version. Any exception, including
					// one from reading the version, leads to a retry with version 0.
					app.getPersonalInfor.getPersonalInfor(umid,1,personalInfo.getVersion());
				} catch (Exception e2) {
					try {
						app.getPersonalInfor.getPersonalInfor(umid,1,0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
		// BindingData renders the card, InitWorkData fills pRelativeMap from local tables, and
		// setWorkData shows or hides the three work rows.
		BindingData();
		InitWorkData();		
		setWorkData();
		
		// Runs after the data is bound, so the menu choice sees the final isLocalnumber, umid and
		// PNumber.
		swapeTitle();
		isFirstload = true;

		
	}


	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(event.getKeyCode()== KeyEvent.KEYCODE_BACK){
			onBackPressed();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * The title panel is created hidden. Panel binds all card views, and setView runs only when a
	 * tag was passed; without one, the screen toasts and goes back.
	 */
	public void initViews() {
		
		//初始化头部
		//设置名字
		tp = new TitlePanel(this);
		tp.setTtile("名片");
		//隐藏右侧按钮
		tp.doRight(false);
		tp.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		tp.hide();
		
		//初始化面板
		panel = new Panel(this);
		if(StringToolKit.notBlank(tag)){
		   setView();
		}
		else
		{
			UIToolKit.showToastShort(context, "名片信息加载错误！");
			onBackPressed();
		}
		
		if(isSelf){  //自己名片不显示打电话，发短信
			hide(panel.icon_um_call);
			hide(panel.icon_um_msg);
		}
		
	}


	
	/**
	 * Builds the popup items for one menu flag. Listeners map positions back to actions, so adding
	 * or reordering items here means changing the matching switch, e.g. flag 3 gives edit, delete,
	 * send, invite at positions 0 to 3 for LocalOperate.
	 */
	public List<PopupMenu.MenuBean> getMenuData(final int flag){
		Logger.i("zhao"+flag);
		final List<PopupMenu.MenuBean> dataList = new ArrayList<PopupMenu.MenuBean>(6);
		
		PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_edit,"编辑名片");
		PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_del,"删除成员");
		PopupMenu.MenuBean mb3 = new PopupMenu.MenuBean(R.drawable.pop_swipe,"发送名片");
		PopupMenu.MenuBean mb4 = new PopupMenu.MenuBean(R.drawable.pop_invate,"邀请启用");
		PopupMenu.MenuBean mb5 = new PopupMenu.MenuBean(R.drawable.pop_invate,"邀请开通");
		
		//保存至手机通讯录
		PopupMenu.MenuBean mb6 = new PopupMenu.MenuBean(R.drawable.pop_save,"保存至手机通讯录");
		//加载新的消息
		PopupMenu.MenuBean mb7 = new PopupMenu.MenuBean(R.drawable.msg_create_new_message,"加载消息");
		//编辑成员或客户
		PopupMenu.MenuBean e1 = new PopupMenu.MenuBean(R.drawable.pop_edit,LXMultiCard.isCrmPerson?"编辑客户":"编辑成员");
		//直接发送
		PopupMenu.MenuBean e2 = new PopupMenu.MenuBean(R.drawable.pop_swipe,"发送名片");
		//保存至本地
		PopupMenu.MenuBean e3 = new PopupMenu.MenuBean(R.drawable.pop_save,"保存至本地");
		
		if(dataList.size()>0){
			dataList.clear();
		}
		switch(flag){
		// Non-UM, non-local number: invite, save.
		case -11:
			dataList.add(mb4);
			dataList.add(mb6);
			break;
		case -3:
			dataList.add(mb1);
			dataList.add(mb2);
			dataList.add(mb3);
			dataList.add(mb4);
			break;
		// Edit appears for admins viewing someone else or for the user's own card, then send,
		// save, invite and load-messages.
		case -4:
			//管理员编辑他人，自己编辑自己的名片
			if(app.isEnterpriseAdmin&&!isSelf){
				dataList.add(e1);
			}else if(isSelf){
				dataList.add(mb1);
			}
			dataList.add(e2);
			dataList.add(e3);
			dataList.add(mb4);
			dataList.add(mb7);
			break;
		case -2:
			dataList.add(mb1);
			dataList.add(mb3);
			dataList.add(mb4);
			break;
		case -1:
			dataList.add(mb3);
			dataList.add(mb4);
			dataList.add(mb6);
			break;
		case 1:
			dataList.add(mb3);
			dataList.add(mb6);
			dataList.add(mb4);
			break;
		case 2:
			dataList.add(mb1);
			dataList.add(mb3);
			dataList.add(mb4);
			break;
		case 3:
			dataList.add(mb1);
			dataList.add(mb2);
			dataList.add(mb3);
			dataList.add(mb4);
			break;
		case 4:
			// UM id 400 only gets send and save; LocalOperate maps position 0 to send and 1 to
			// save.
			if(umid == 400){  //只能保存通讯录和发送
				dataList.add(mb3);
				dataList.add(mb6);
				break;
			}
			// An admin viewing another person gets edit, send, save, open-invite and delete; a
			// non-admin viewing another gets send, save and invite. buildEnterpriseMenu shifts the
			// positions by one when the edit item is absent.
			if(app.isEnterpriseAdmin&&!isSelf){  //管理员但不是自己
				dataList.add(e1);
			}else if(isSelf)dataList.add(mb1); //如果是自己
			dataList.add(e2);
			dataList.add(e3);
			if(app.isEnterpriseAdmin){
				dataList.add(mb5);
				if(!isSelf)dataList.add(mb2);
			}else{
				if(!app.isEnterpriseAdmin)dataList.add(mb4);
			}
			break;
		case 5: //外部联系人
			if(!isLocalnumber)dataList.add(e3);
			dataList.add(mb3);
			dataList.add(mb4);
			break;
		case 6:
			dataList.add(mb1);
			dataList.add(mb3);
			break;
		case 7: //不能被修改
			dataList.add(mb3);
			dataList.add(mb6);
			dataList.add(mb4);
			break;
		case 8: //不能被修改
			dataList.add(mb3);
			dataList.add(mb6);
			dataList.add(mb4);
			break;
		// These items carry type tags 1 save, 2 invite and 3 send, and the matching listener
		// switches on the type, not the position.
		case 11:
			mb6.setType(1);
			dataList.add(mb6);
			mb4.setType(2);
			dataList.add(mb4);
			mb3.setType(3);
			dataList.add(mb3);
			break;
		// Same send and save pair as the 400 branch of flag 4, used by LocalOperate when umid is
		// 400.
		case 12:
			dataList.add(mb3);
			dataList.add(mb6);
			break;
			
		}
		
		return dataList;
	}
	


	
	// 设置本地联系人的更多菜单
	public void LocalOperate() {
		// Menu for a number already in the system contacts: flag 3 for a UM user, 12 for umid 400,
		// and -3 when there is no UM id. Flags 3 and -3 give the same four items.
		tp.setRight(R.drawable.x_bg_btn_more);
		AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				popupMenu.dismiss();
				if (umid == 400) {  //只能保存通讯录和发送
					if (position == 0) {
						sendAction.onClick(view);
					} else if (position == 1) {
						saveAction.onClick(view);
					}
					return;
				}
				switch (position) {
				case 0: {
					// Prefers the loaded user's contact id and falls back to parsing contactId;
					// nothing opens when both are missing.
					if (user != null && user.id() > 0) {
						editLocalContact(user.id(), context);
					} else {
						if (contactId != null && contactId.length() > 0)
							editLocalContact(Integer.parseInt(contactId),
									context);
					}

					break;
				}
				case 1: {  //删除成员
					// A known user is passed along so delContactRefresh can clean up its UMer
					// rows. With only contactId, null is passed and the user is found again by
					// number.
					if (user != null && user.id() > 0) {
						showDeleteDialog(user.id(), user);
					} else {
						if (contactId != null && contactId.length() > 0)
							try {
								showDeleteDialog(Integer.parseInt(contactId), null);
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
					break;
				}
				case 2: {
					sendAction.onClick(view);
					break;
				}
				case 3: {
					InvateAction.onClick(view);
					break;
				}
				case 4: {
					InvateAction.onClick(view);
					break;
				}
				}

			}

		};
		
		if(umid>0&&umid!=400){
			 popupMenu = new PopupMenu(context,
					getMenuData(3));
			}else if(umid==400){  //只能保存通讯录和发送
				popupMenu = new PopupMenu(context,getMenuData(12));
			}else{
				popupMenu= new PopupMenu(context,getMenuData(-3));
			}
		
		popupMenu.setOnItemClickListener(oicl1);
		tp.doRight(true);
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 显示更多菜单
				popupMenu.showAsDropDown(v);
			}
		});
	}
	
	private void setKey1() {
		// Relabels the first key only for enterprise logins whose organisation type is 0; other
		// types keep the layout's label.
		if(app.isEnterprise) {
			int type = LoginAccountUtil.getOrgType(getCurOrgid_Base());
			switch(type) {
			case 0:
				panel.k1.setText("职务");
				break;
			}
		}
	}
	
	private void InitWorkData() {
		int orgId = getCurOrgid_Base();
		LXProjectPlanBean pro = null;
		LXTodoBean todo = null;
		LXLogBean log = null;
		userid = StaffInforBeanDao.queryUseridByUmid(umid,orgId);
		if (userid==null) {
			return ;
		}
		try {
			// Projects come newest-first by last edit, so the first one whose committee or
			// reference list contains the userid is the most recently edited.
			List<LXProjectPlanBean> prolist = MyApp.db.findAllByWhere(LXProjectPlanBean.class,"orgid=="+orgId,"lasteditdate desc");
			int size = prolist.size();
			for (int i = 0; i < size; i++) {
				LXProjectPlanBean p = prolist.get(i);
				if (p.getCommittelist().contains(userid)||p.getReferlist().contains(userid)) {
					pro = p;
					break;
				}
			}
			List<LXTodoBean> todolist = MyApp.db.findAllByWhere(LXTodoBean.class," orgid=="+orgId,"createdate desc");
			List<LXTodoBean> templist = new ArrayList<LXTodoBean>();
			int todoSize = todolist.size();
			for (int i = 0; i < todoSize; i++) {
				LXTodoBean to = todolist.get(i);
				if (to.getCommittelist().contains(userid)) {
					templist.add(to);
				}
			}
			Collections.sort(templist, new LXTodoBeanComparator());
			if (templist.size()>0) {
				todo = templist.get(0);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// single quotes are doubled so the number cannot break out of the SQL literal
		List<LXLogBean> loglist = MyApp.db.findAllByWhere(LXLogBean.class,"userId==\'"+String.valueOf(PNumber).replace("'", "''")+"\' And orgid=="+orgId,"lastDate desc");
		// Logs are ordered newest-first by lastDate, so index 0 is the latest entry for this phone
		// number.
		if(loglist.size()>0) {
			log = loglist.get(0);
		}
		
		if (pro!=null) {
			pRelativeMap.put(1, pro.getSname());
		}
		
		if (todo!=null) {
			pRelativeMap.put(2, todo.getSname());
		}
		
		if (log!=null) {
			pRelativeMap.put(3, log.getTitle());
		}
		
	}

	private void swapeTitle() {
		// Refreshes user and personalInfo from the system contact stored under PNumber, then
		// recomputes contactId and isLocalnumber before choosing the menu.
		User currentUser = MyApp.myApp.getUserByTel(PNumber);
		if (currentUser != null) {
			user = currentUser;
			PersonalInfor currentPersonInfo = SysContactToolkit.QueryDataTableInforByContactId(user.id(), this);
			if (currentPersonInfo != null) {
				personalInfo = currentPersonInfo;
			}
		}
		contactId = SysContactToolkit.getContactId(context, PNumber);
		// Presence in the system contacts is judged only by whether a contact id comes back for
		// PNumber.
		isLocalnumber =contactId!=null;
		switch (mTAG) {
		case sendcard:

			// A local contact gets an edit button that opens the system contact editor.
			if(isLocalnumber) {

				tp.doRight(true);
				tp.setRight(R.drawable.x_personalinfor_edit);
				tp.right.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(user!=null && user.id()>0) {
							editLocalContact(user.id(), context);
						}else if(contactId!=null && contactId.length()>0) {
							editLocalContact(Integer.parseInt(contactId), context);
						}
					}
				});
			}
			else
			{
				final String currentPhoneNumber = DataManager.getInstance()
						.mySelf().key();
				final String PNumber_a = PNumber;

				// When the card is the user's own number, the edit button opens the own-card
				// editor instead.
				if (currentPhoneNumber.equals(PNumber_a)) {

					tp.doRight(true);
					tp.setRight(R.drawable.x_personalinfor_edit);
					tp.right.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent(context,
									PersonalInfor_Edit_New3_Enter.class);
							intent.putExtra("personalInfor", personalInfo);
							intent.putExtra("mobilephone", currentPhoneNumber);
							startActivity(intent);

						}
					});
				}
			}
			break;
		case lbs:

			if(!isLocalnumber) {
				// Passing false only hides the right button; no exchange action is wired.
				setTpRightExchangeAction(false);
			}else{
				
				LocalOperate();
			}
			break;
		case circleboardnew:

			if(!isLocalnumber) {
				setTpRightExchangeAction(false);
			}else{
					
				LocalOperate();
			}

			break;
		case infoswpae:
			if(isLocalnumber){
			LocalOperate();}
			else
			{
				// Shows a text button for a non-local card in place of the menu, wired straight to
				// saveAction.
				tp.doRight(true);
				tp.right.setBackgroundResource(0);
				tp.setRightTitle("保存");
				tp.right.setOnClickListener(saveAction);
			}
			break;
		case msglook: 
			if(!isLocalnumber) {
				setTpRightExchangeAction(false);
			}else{
				
				LocalOperate();
			}
			break;
		case messsagedetailphoto: 
			setIconClickListener();
			// When the screen was opened from the message screen, the enterprise menu is built and
			// the method returns. The phone-visibility and label steps at the end are skipped.
			if(MessageListView.isJumpFormMessageAct) {
				buildEnterpriseMenu(true);
				return;
			}
			if(!isLocalnumber) {
				setTpRightExchangeAction(false);
			}else{
				
				LocalOperate();
			}
			break;
		case enterprise:
			// Builds a fresh card from PName and PNumber, replacing any card loaded earlier. The
			// company comes from the CRM staff entry for CRM persons and from the logged-in
			// company otherwise.
			personalInfo =  new PersonalInfor();
			personalInfo.setName(PName);
			personalInfo.setPhone(PNumber);
			personalInfo.setMobile(PNumber);
			String name = "";
			if (app!=null&&app.company!=null) {
				name = app.company.getName();
			}
			if(LXMultiCard.isCrmPerson) {
				personalInfo.setCompany(LXMultiCard.Staff.getScompany());
			}else {
				personalInfo.setCompany(name);
			}
			// Job, email and address come from the staff object passed in the intent, when there
			// is one.
			StaffInfoBean s = (StaffInfoBean) this.getIntent().getSerializableExtra("staff");
			if(s != null) {
				personalInfo.setJob(s.getJob());
				personalInfo.setEmail(s.getEmail());
				personalInfo.setAddress(s.getAddress());
				
			}
			if(enterpriseMyGroupTag == 1) {
				 personalInfo.setCompany(panel.company.getText().toString());
				 buildEnterpriseByDepartment();
				 break;
			}
			buildEnterpriseMenu(false);
			break;
		case calldetail: 
			
			if(!isLocalnumber) {

				boolean isUM = false;
				// Any positive umid counts as a UM user, but buildCalldetailMenu uses flag 8
				// either way.
				if(umid>0) {
					isUM = true;
				}
				buildCalldetailMenu(isUM);

				}else{
					
					LocalOperate();
				}
			break;
		case cardlook:
		case circlechat:
		// Menus here depend on umid and isLocalnumber: UM and local give flag 1 with oicl2, UM and
		// not local give flag 11 with oicl2_e, and no UM id gives flag -1 or -11 with oicl1.
		case circlememberview:
			
			tp.doRight(true);
			tp.setRight(R.drawable.x_bg_btn_more);
			
			AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					
					popupMenu.dismiss();
					final View v = view;
					// Wraps saveAction so the yes button of the overwrite dialog performs the
					// save.
					DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveAction.onClick(v);
							
						}
					};
					
					switch (position) {
					
					case 0:
						
						if (umid>0) {
							
							if(isLocalnumber) {
								
								sendAction.onClick(view);
							}else {
								exchangeAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								
								sendAction.onClick(view);
							}else {
								InvateAction.onClick(view);
								
							}
							
						}
						break;
					case 1:
						
						if (umid>0) {
							
							if(isLocalnumber) {
								
								ShowBuilder("提示","本地有此人的信息，是否确认要覆盖此人信息？！","是","","否",docl,null,null);
							}else {
								saveAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								
								InvateAction.onClick(view);
							}else {
								saveAction.onClick(view);
								
							}
							
						}
						
						break;
						
					case 2:
						if (umid>0) {
							
							if(isLocalnumber) {
								
								
							}else {
								saveAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								ShowBuilder("提示","本地有此人的信息，是否确认要覆盖此人信息？！","是","","否",docl,null,null);
							}else {
								
								
							}
							
						}
						break;
					case 3:
						InvateAction.onClick(view);
						break;
					}
				}
			}; 
			
			AdapterView.OnItemClickListener oicl2 = new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					
					popupMenu.dismiss();
					final View v = view;
					DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveAction.onClick(v);
							
						}
					};
					
					switch (position) {
					
					case 0:
						
						if (umid>0) {
							
							if(isLocalnumber) {
								
								sendAction.onClick(view);
							}else {
								exchangeAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								
								sendAction.onClick(view);
							}else {
								InvateAction.onClick(view);
								
							}
							
						}
						break;
					case 1:
						
						if (umid>0) {
							
							if(isLocalnumber) {
								
								ShowBuilder("提示","本地有此人的信息，是否确认要覆盖此人信息？！","是","","否",docl,null,null);
							}else {
								saveAction.onClick(view);
								
							}
						}else {
							
							if(isLocalnumber) {
								
								InvateAction.onClick(view);
							}else {
								saveAction.onClick(view);
								
							}
							
						}
						
						break;
					case 2:
						
						InvateAction.onClick(view);
						break;
					case 3:
						
						sendAction.onClick(view);
						break;
					}
				}
			}; 
			
			AdapterView.OnItemClickListener oicl2_e = new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					
					// Reads the type tag of the clicked item, so this listener works however the
					// flag 11 items are ordered.
					int type = popupMenu.data.get(position).getType();
					
					switch (type) {
				
					case 1:
						saveAction.onClick(view);
						break;
					case 2:
						InvateAction.onClick(view);
						break;
					case 3:
						sendAction.onClick(view);
						break;
					
				}
			  }
			}; 
		
			
				if (umid>0) {
					
					if(isLocalnumber) {
						popupMenu = new PopupMenu(context, getMenuData(1));
						popupMenu.setOnItemClickListener(oicl2);
					}else {
						popupMenu = new PopupMenu(context, getMenuData(11));
						popupMenu.setOnItemClickListener(oicl2_e);
						
					}
				}else {
					
					if(isLocalnumber) {
						popupMenu = new PopupMenu(context, getMenuData(-1));
					}else {
						popupMenu = new PopupMenu(context, getMenuData(-11));
					}
					
					popupMenu.setOnItemClickListener(oicl1);
				}
			
			
			tp.right.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					popupMenu.showAsDropDown(v);
				}
			});
			
			break;
		case search:
			
			setTpRightExchangeAction(false);
			
			break;
		case umservice:
			
			tp.doRight(false);
			break;
		case addressbookactivity:
			
			LocalOperate();
			break;
		case othersactivity:
			
			// Own-card menu (flag 6): edit and send. The name before editing is kept so
			// onActivityResult can tell whether the name changed.
			tp.setRight(R.drawable.x_bg_btn_more);
			
			AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					
					popupMenu.dismiss();
					switch (position) {
					case 0:
						Intent intent = new Intent(context, PersonalInfor_Edit_New3_Enter.class);
						intent.putExtra("personalInfor", personalInfo);
						intent.putExtra("mobilephone", DataManager.getInstance()
								.mySelf().key());
						personName_before_edit = personalInfo.getName();
						startActivityForResult(intent, EDIT_MYSELF_PERSONALCARD);
						break;
					case 1:
						sendAction.onClick(view);
						break;
					case 2:
						InvateAction.onClick(view);
						break;
					}
				}
			};
			popupMenu = new PopupMenu(context, getMenuData(6));
			popupMenu.setOnItemClickListener(oicl);
			tp.right.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					popupMenu.showAsDropDown(v);
				}
			});
			
			break;
		
		}
		// Lets the avatar open the full icon view for every entry that reaches this point.
		setIconClickListener();
		
		// The staff record for this umid in the current organisation decides phone visibility.
		// When it is hidden, an 11-digit number such as 13812345678 is shown as 138******78.
		StaffInfoBean bean = StaffInforBeanDao.queryOneByUmid(umid,orgid);
		if (bean!=null) {
			Phonevisible = bean.getPhonevisible();
			if(Phonevisible==1)
			{
				try
				{
					panel.mobile.setText(bean.getPhone().substring(0,3)+"******"+bean.getPhone().substring(9,11));
				}catch (Exception e)
				{
					// A number shorter than 11 digits makes substring throw; it is caught and the
					// mobile text is left as it was.
					e.printStackTrace();
				}
			}else
			{
				panel.mobile.setText(bean!=null?bean.getPhone():"--");
			}
		}
		
			// Labels are parsed from a JSON array of objects with labelname and labelvalue. With
			// no staff record, the empty text makes the JSONArray constructor throw a
			// JSONException, which is caught, and the list stays empty.
			ArrayList<CardSignBean> list = new ArrayList<CardSignBean>();
			try {
				 JSONArray json=new JSONArray(bean==null? "" : bean.getLable().toString());
				 
				for(int i=0;i<json.length();i++){
				 JSONObject myjObject=json.getJSONObject(i);
				 String labelname=myjObject.getString("labelname");
				 String labelvalue=myjObject.getString("labelvalue");
				 CardSignBean c = new CardSignBean();
				 c.setSignkey(labelname);
				 c.setSignvluae(labelvalue);
				 // Labels with an empty value are dropped, so a label set whose values are all
				 // empty hides the list.
				 if(labelvalue!=null&&!labelvalue.equals("")) {
					 list.add(c);
				 }
				 
				 }
				} catch (JSONException e) {
				 e.printStackTrace();
				}
		adapter = new LxCardSignAdapter(context, list);
		panel.lv_sign.setAdapter(adapter);
		// The list is hidden when empty. Otherwise its height is set to fit all children so it
		// lays out fully inside the card.
		if (list==null||list.size()==0) {
			panel.lv_sign.setVisibility(View.GONE);
		}else {
			panel.lv_sign.setVisibility(View.VISIBLE);
			UIToolKit.setListViewHeightBasedOnChildren(panel.lv_sign);
		}
	}

	
	/**
	 * 设置个人卡片工作拓展数据
	 */
	private void setWorkData() {
		Logger.i("lxpersonalcard", "setWorkDataByServer>>>>>>>>>>");
		
		
		if(pRelativeMap.get(1) != null){
			panel.rel_project.setVisibility(View.VISIBLE);
			panel.tv_val_project.setText(pRelativeMap.get(1));
		}else{
			panel.rel_project.setVisibility(View.GONE);
		}
		
		if(pRelativeMap.get(2) != null){
			panel.rel_todo.setVisibility(View.VISIBLE);
			panel.tv_val_todo.setText(pRelativeMap.get(2));
		}else{
			panel.rel_todo.setVisibility(View.GONE);
		}
		
		if(pRelativeMap.get(3) != null){
			panel.rel_log.setVisibility(View.VISIBLE);
			panel.tv_val_log.setText(pRelativeMap.get(3));
		}else{
			panel.rel_log.setVisibility(View.GONE);
		}
		
	}
	

    /**
     * Fills PName, PNumber, umid, personalInfo and isLocalnumber according to mTAG, then sets the
     * invite icon and any cached avatar.
     */
    public void setView() {

		switch (mTAG) {
		case sendcard:
			
			// sendcard: the card comes from the intent. When umid is still 0, it takes the UM id
			// of the first non-null of the local user's three UMers for that number.
			personalInfo = (PersonalInfor) getIntent().getSerializableExtra("data");
			PName = personalInfo.getName();
			PNumber = personalInfo.getMobile();
			
			contactId = SysContactToolkit.getContactId(context, PNumber);
			if (PNumber != null && PNumber.length() > 0) {
				User user = MyApp.myApp.getUserByTel(PNumber);
				if (user != null) {
					if (umid == 0 && user.umer1() != null) {
						umid = user.umer1().UMId();
					} else if (umid == 0 && user.umer2() != null) {
						umid = user.umer2().UMId();
					} else if (umid == 0 && user.umer3() != null) {
						umid = user.umer3().UMId();
					}
				}
			}
			
			// commonDeal runs only for other people's cards, so the user's own sent card is not
			// looked up as a stranger.
			if(!DataManager.getInstance().mySelf().key().equals(PNumber)){
				commonDeal();
			}
			
			
			
			break;
		case enterprise:
			
			StaffInfoBean staff = (StaffInfoBean) getIntent().getSerializableExtra("staff");
			String phone = getIntent().getStringExtra("phone");
			
			// enterprise: without a phone extra the screen toasts and closes. isSelf is set only
			// for the user's own number and only when the person is not a CRM customer.
			if(StringToolKit.notBlank(phone)){
				if(phone.equals(DataManager.getInstance().mySelf().key())){
					if(!LXMultiCard.isCrmPerson){
						isSelf = true;
					}
				}
				try {
					
					StaffInfoBean sibNew = null;
					// The staff row from the current organisation is preferred over the object in
					// the intent; CRM customers always use the intent object.
					if(!LXMultiCard.isCrmPerson){
						sibNew = StaffInforBeanDao.queryByPhone(phone, getCurOrgid_Base());
					}
					StaffInfoBean sib = sibNew;
					if(sib == null){
						if(staff != null){
							sib = staff;
						}else{
							UIToolKit.showToastShort(context,"数据异常");
							finish();
						}
					}
					if(sib != null){
						pass = sib.getPwd();
						PNumber = sib.getPhone();
						umid = sib.getUmid();
						PName = sib.getName();
						
						// UM id 800 shows the built-in service card in place of the staff data.
						if(umid == 800){
							PName = "UM小秘书";
							personalInfo = new PersonalInfor();
							personalInfo.setName("UM小秘书");
							personalInfo.setSex("1");
							personalInfo.setMobile(getString(R.string.UMService_number)
									.toString());
							umid = 800;
						}
						
						setShowName(PName);
						setMyIcon(PName);
						setUMTag(umid);
						panel.umidUnderIcon.setText((umid> 0 ? "UM:"+umid+"" : ""));
						
						Bitmap bitMap = app.iconLoader.getIcon(umid);
						if(bitMap != null){
							panel.icon.setIcon(bitMap);
						}
						
						setTextData(panel.company, sib.getScompany());
						
						setFree2();
						setSexVisible(View.GONE);
						
						setTextData2(panel.phoneLayout, panel.phone, sib.getTel());
						
						setFree3();
						setTextData2(panel.addressLayout,panel.address, sib.getAddress());
						
						panel.email.setText(sib.getEmail());
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				UIToolKit.showToastShort(context,"数据异常");
				finish();
			}
			
			break;
		case othersactivity:
			
			// othersactivity: the user's own card from the stored kind-0 row, or a new card built
			// from the session name and number when no row exists.
			isSelf = true;
			tp.doRight(true);
			tp.setTtile("我的名片");
			personalInfoDB.open();
			personalInfo = personalInfoDB.queryAllPersonalInfor("0");
			personalInfoDB.close();
			
			/*
			 * if not personalInfo create myself
			 */
			UMer uMer = DataManager.getInstance().mySelf();
			if(uMer == null){
				UIToolKit.showToastShort(context,"数据异常");
				finish();
			}
			if (personalInfo != null) {
				// Only a positive stored version replaces selfVersion, so a card without one is
				// requested with version 0.
				if (personalInfo.getVersion()>0) {
					selfVersion = personalInfo.getVersion();
				}
				
			}else {
				personalInfo = new PersonalInfor();
				personalInfo.setName(app.myName);
				personalInfo.setMobile(uMer.key());
			}
			
			umid = uMer.UMId();
			break;
		case addressbookactivity:

			user = null;
			// addressbookactivity: the user comes from the intent, or from the contact list at the
			// passed index when it is absent.
			user = (User) getIntent().getSerializableExtra("data");
			if (user == null) {
				int inds = getIntent().getIntExtra("linkmanIndex", 0);
				user = ContactAdapter.userList.get(inds);
			}
			/*
			 * if user exist get personalinfor from sysDb
			 */
			if (user != null && user.id()>0) {
				personalInfo = SysContactToolkit.QueryDataTableInforByContactId(user.id(),
						this);
				
				// A system contact with an empty mobile, or no contact data at all, gets a card
				// built from the user's name and default number, and that number's row is removed
				// from ContactDB.
				if (personalInfo != null && personalInfo.getMobile().length()==0) {
					personalInfo.setName(user.name());
					personalInfo.setMobile(user.defaultUmer().key());
					ContactDB contactdb = new ContactDB(context);
					contactdb.open();
					contactdb.delOneRowByNum(user.defaultUmer().key());
					contactdb.close();
				}else if(personalInfo == null){
					personalInfo = new PersonalInfor();
					personalInfo.setName(user.name());
					personalInfo.setMobile(user.defaultUmer().key());
					ContactDB contactdb = new ContactDB(context);
					contactdb.open();
					contactdb.delOneRowByNum(user.defaultUmer().key());
					contactdb.close();
				}
			}else if(user != null){
				ContactDB contactdb = new ContactDB(context);
				contactdb.open();
				String cid = contactdb.queryContactIdByNum(user.defaultUmer().key());
				if(cid != null && cid.length()>0){
					try {
						int cid_int = Integer.parseInt(cid);
						if(cid_int>0){
							personalInfo = SysContactToolkit.QueryDataTableInforByContactId(cid_int,this);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (personalInfo == null || (personalInfo != null && personalInfo.getMobile().length()==0) ) {
					personalInfo = new PersonalInfor();
					personalInfo.setName(user.name());
					personalInfo.setMobile(user.defaultUmer().key());
					contactdb.delOneRowByNum(user.defaultUmer().key());
				}
				contactdb.close();
			}
			umid = user.defaultUmer().UMId(true);
			PName = user.name();
			
			setSexVisible(View.GONE);
			isLocalnumber = true;
			panel.mobile.setText(personalInfo.getMobile());
			panel.name.setText(personalInfo.getName());
			break;
		case calldetail:
			
			// calldetail: the number falls back to the LXMultiCardPhone extra when the number
			// extra is blank.
			PName = getIntent().getStringExtra("name");
			PNumber = getIntent().getStringExtra("number");
			if(StringToolKit.isBlank(PNumber)){
				PNumber = getIntent().getStringExtra("LXMultiCardPhone");
			}
			umid = getIntent().getIntExtra("umid", 0);
			Logger.i("calldetail", "calldetail PName:"+PName+" PNumber:" + PNumber+" umid:"+umid);
			
			contactId = SysContactToolkit.getContactId(context, PNumber);
			if(contactId != null && contactId.length()>0){
				isLocalnumber = true;
			}else {
				// A call made by UM id logs the id as the number. When it is not a contact, the
				// number is cleared, e.g. umid 12345 with number "12345" gives an empty PNumber.
				if(PNumber.equals(String.valueOf(umid)) && umid > 0){
					PNumber = "";
					setSexVisible(View.GONE);
				}
			}
			
			commonDeal();
			break;
		case cardlook:
			// cardlook: the card is parsed from the message content. When the number is already a
			// contact, the chat message is marked saved at once.
			String content = getIntent().getStringExtra("content");
			msgNumber = getIntent().getStringExtra("number");
			msgDate = getIntent().getLongExtra("msgdate", 0);

			personalInfo = PersonalCardToolKit.spilitToPersonalInfor(content);
			Logger.i("ju", "personalInfo:"+personalInfo);
			contactId = SysContactToolkit.getContactId(context,
					personalInfo.getMobile());
			if(personalInfo.getMobile().equals(DataManager.getInstance().mySelf().key())){
				isSelf = true;
			}else {
				User user = null;
				if(personalInfo.getMobile().length()!=0){
					user = app.getUserByTel(personalInfo.getMobile());
				}
				if (user != null) {
					if (user.umer1() != null) {
						umid = user.umer1().UMId();
					} else if (user.umer2() != null) {
						umid = user.umer2().UMId();
					} else if (user.umer3() != null) {
						umid = user.umer3().UMId();
					}
				}
			}
			
			if (contactId == null) {
				isLocalnumber = false;
			} else if (contactId != null && contactId.length() > 0) {
				isLocalnumber = true;
				if(msgNumber != null && msgDate > 0){
					msgDetailDB.open();
					msgDetailDB.updateSaveState(1, msgNumber, msgDate);
					msgDetailDB.close();
				}
			}
			
			setShowName(personalInfo.getName());
			setMyIcon(personalInfo.getName());
			
			setTextData(panel.company, personalInfo.getCompany());
			
			// For CRM customers the department line shows a fixed prefix followed by the job.
			if(LXMultiCard.isCrmPerson){
				setTextData(panel.department, "我的客户 "+personalInfo.getJob());
			}
			
			PNumber = personalInfo.getMobile();
			setFree2();
			setSexVisible(View.GONE);
			setTextData2(panel.phoneLayout, panel.phone, personalInfo.getPhone());
			
			setFree3();
			setTextData2(panel.addressLayout, panel.address, personalInfo.getAddress());
			
			panel.email.setText(personalInfo.getEmail());
			break;
		case circlechat:
			// circlechat: the member row is looked up by umid and circle id, and the card is
			// parsed from its stored content.
			CircleMessage cmsg = (CircleMessage) getIntent().getSerializableExtra("data");
			if (cmsg != null) {
				PName = cmsg.getName();
				umid = cmsg.getUmid();
				
				circleMemberDB.open();
				CircleMember circleMember=circleMemberDB.queryCircleMemberByUmid(umid,cmsg.getCircleid());
				circleMemberDB.close();
				
				personalInfo = new PersonalInfor();
				personalInfo = PersonalCardToolKit.spilitToPersonalInfor(circleMember.getContent());
				contactId = SysContactToolkit.getContactId(context,personalInfo.getMobile());
				
				if (contactId == null) {
					isLocalnumber = false;
				} else if (contactId != null && contactId.length() > 0) {
					isLocalnumber = true;
				}
			}
			break;
		case circlememberview:

			CircleMember circleMember2 = (CircleMember) getIntent().getSerializableExtra("data");
			String cm_text_type=getIntent().getStringExtra("type");
			
			if (circleMember2 != null) {
				
				personalInfo = new PersonalInfor();
				personalInfo = PersonalCardToolKit.spilitToPersonalInfor(circleMember2.getContent());
				umid = circleMember2.getUserumid();
				PName = circleMember2.getName();
				
				if (circleMember2.getNumber().length() == 0) {
					circleMember2.setNumber(personalInfo.getMobile());
				}
				
				// The "mask" type masks the number with '*'. Later call and message actions
				// replace any number containing '*' with the UM id.
				if ("mask".equals(cm_text_type)) {
					PNumber = StringToolKit.MaskPhoneNumber(circleMember2.getNumber(), "*");
				} else {
					PNumber = circleMember2.getNumber();
				}
				
				personalInfo.setMobile(PNumber);
				
				contactId = SysContactToolkit.getContactId(context, personalInfo.getMobile());
				
				if (contactId == null) {
					isLocalnumber = false;
				} else if (contactId != null && contactId.length() > 0) {
					isLocalnumber = true;
				}
				
			}
			break;
		case infoswpae:		//圈子申请通知卡片
			
			// infoswpae: the card is parsed from the apply text, and contacts are looked up only
			// when that gives a mobile.
			CircleApply ca = (CircleApply) getIntent().getSerializableExtra("data");
			if (ca != null) {
				umid = ca.getApplyumid();
				personalInfo = PersonalCardToolKit.spilitToPersonalInfor(ca.getApplytxt());
				if(personalInfo.getMobile() != null && personalInfo.getMobile().length()>0){
					contactId = SysContactToolkit.getContactId(context, personalInfo.getMobile());
					if (contactId == null) {
						isLocalnumber = false;
					} else if (contactId != null && contactId.length() > 0) {
						isLocalnumber = true;
					}
				}
			}
			break;
		case messsagedetailphoto:
			PName = getIntent().getStringExtra("name");
			PNumber = getIntent().getStringExtra("number");
			umid = getIntent().getIntExtra("umid", 0);
			
			contactId = SysContactToolkit.getContactId(context, PNumber);
			if(contactId != null && contactId.length()>0){
				isLocalnumber = true;
			}else {
				// A number equal to the UM id text is cleared as in calldetail, and the card
				// counts as not local.
				if(PNumber.equals(String.valueOf(umid))){
					PNumber = "";
					setSexVisible(View.GONE);
				}
				isLocalnumber = false;
			}
			commonDeal();
			
			// The sex label stays visible only when commonDeal asked for a stranger card.
			if(!isStranger){
				setSexVisible(View.GONE);
			}
			break;
		case msglook:
			cn.beldano.um3.data.Message msg = (cn.beldano.um3.data.Message) getIntent().getSerializableExtra("data");
			PName = msg.name();
			PNumber = msg.number();
			// msglook: the message stores the UM id as text, so a value that is not numeric makes
			// parseInt throw.
			umid = Integer.parseInt(msg.umid());
			
			contactId = SysContactToolkit.getContactId(context, PNumber);
			if(contactId != null && contactId.length()>0){
				isLocalnumber = true;
			}
			commonDeal();
			break;
		case search:
			
			// search: registers for the stranger-card reply before submitting the request, so the
			// reply is not missed.
			app.getStatangerCarte.ehMap.put(getMyName(), this);
			
			CircleMember circleMember1 = (CircleMember) getIntent().getSerializableExtra("data");
			personalInfo = new PersonalInfor();
			if (circleMember1 != null) {
				
				umid = circleMember1.getUserumid();
				
				if(umid > 0){
					app.getStatangerCarte.StrangerCarteRequestSubmit(umid, 0);
				}
				setShowName(circleMember1.getName());
				panel.icon.setIcon(circleMember1.getName(), 40);
				
				setUMTag(umid);
				PNumber = circleMember1.getNumber();
				setFree2();
				panel.umidUnderIcon.setText(""+umid);
				PName = circleMember1.getName();
			}
			break;
		case umservice:
			personalInfo = new PersonalInfor();
			personalInfo.setName("UM小秘书");
			personalInfo.setSex("1");
			personalInfo.setMobile(getString(R.string.UMService_number)
					.toString());
			umid = 800;
			break;
		case circleboardnew:
			// circleboardnew: missing name and number become empty strings. The company extra is
			// shown only when there is no UM id.
			umid = getIntent().getIntExtra("umid", 0);
			PNumber = getIntent().getStringExtra("number");
			PName = getIntent().getStringExtra("name");
			String company = getIntent().getStringExtra("company");

			if(PNumber == null){
				PNumber = "";
			}
			if(PName == null){
				PName = "";
			}
			if(company != null && company.length()>0 && umid == 0){
				panel.company.setText(company);
			}
		
			commonDeal();
			break;
		case lbs:
			int type = getIntent().getIntExtra("type", 0);
			// lbs: type 2 reads a shake result and type 1 a may-know entry. For type 2 the name
			// taken from the text before ':' is then replaced by the user's name.
			if(type == 2){
				ShakeBean sb = (ShakeBean) getIntent().getSerializableExtra("data");
				String[] proty = sb.getName().split(":");
				if (proty.length > 0) {
					PName = proty[0];
				}
				umid = sb.getUmid();
				panel.umidUnderIcon.setText("UM:"+umid);
				PName = sb.getUser().getName();
				PNumber = sb.getUser().getPhone();
				if(!StringToolKit.isBlank(sb.getUser().getCompany())){
					panel.company.setText(sb.getUser().getCompany());
				}
				setSexPhoto(sb.getUser().getSex());
			}else if(type == 1){
				MayKnowBean mkb = (MayKnowBean) getIntent().getSerializableExtra("data");
				PName = mkb.getName();
				umid = Integer.parseInt(mkb.getUmid());
				panel.umidUnderIcon.setText("UM:"+umid);
				PNumber = mkb.getCell();
			}
			commonDeal();
			break;
		default:
			break;
		}

		// The invite icon appears only for a staff member of the current organisation whose status
		// is 0.
		panel.invate.setVisibility(View.GONE);
		if(umid != 0){
			StaffInfoBean sib = StaffInforBeanDao.queryOneByUmid(umid, orgid);
			if(sib != null){
				if(sib.getStatus()==0){
					panel.invate.setVisibility(View.VISIBLE);
				}else{
					panel.invate.setVisibility(View.GONE);
				}
			}else{
				panel.invate.setVisibility(View.GONE);
			}
		}
		//头像
		Bitmap bm = app.iconLoader.getIcon(umid);
		if(bm != null && panel != null){
			panel.icon.setIcon(bm);
			setUMTag(umid);
		}
	}

	/**
	 * A valid address opens the mail app. A non-blank invalid one shows a toast, and the "not set"
	 * placeholder text is ignored.
	 */
	public void setEmailAction(){
		panel.email.setOnClickListener(new android.view.View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				try {
					String email = panel.email.getText().toString();
					Logger.print("email:"+email);
					if(!"未设置".equals(email) && StringToolKit.isEmail(email)){
						MobileToolKit.SendEmail(context, email);
					}else{
						if(!StringToolKit.isBlank(email)){
							UIToolKit.showToastShort(context, "Email格式不正确！");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		});
	}

    /**
     * Renders personalInfo into the panel. Runs once during onCreate and again whenever message 5
     * delivers a server card.
     */
    public void BindingData()
    {
        if(personalInfo != null){

            // A card without a mobile takes PNumber, so later steps have a number to show and look
            // up.
            if(StringToolKit.notBlank(PNumber) && StringToolKit.isBlank(personalInfo.getMobile())){
                personalInfo.setMobile(PNumber);
            }

            String personName = personalInfo.getName();
            if(personName !=null && personName.length() >0)
            {
                PName = personName;
                // A name on the user's own card also becomes the session name.
                if(isSelf){
                    app.myName = PName;
                }

                if(umid == 800){
                    panel.icon.setIcon(R.drawable.umservice_photo);
                    setUMTag(umid);
                }else{
                    setUMTag(umid);
                    //头像设置
                    setIconUmid(panel.icon,umid,PName);
                    // Before activation the name field is left empty.
                    if(app.isActivated){
                        setShowName(PName);
                    }else{
                        panel.name.setText("");
                    }
                }
            }
            /** 设置icon点击事件 */
            setIconClickListener();

            panel.umidUnderIcon.setText(umid == 0 ? "" : ("UM:" + umid));

            panel.area.setText(personalInfo.getAddress());

            // Other people's cards: PNumber ends up as the card's mobile after setFree2 has wired
            // the call icons.
            if(!isSelf){
                if(CheckValue(personalInfo.getMobile()).length() > 0){
                    PNumber = CheckValue(personalInfo.getMobile());
                }

                setFree2();

                PNumber = personalInfo.getMobile();

                setEmailAction();
            }else{
                // Own card: PNumber ends up as the raw session number, or empty before activation.
                String myPhone = DataManager.getInstance().mySelf().key();
                if(!app.isActivated){
                    myPhone = "";
                }
                String countryCode = app.countryCode;

                if(countryCode.equals("+86")){
                    countryCode = "";
                }else {
                    countryCode +="-";
                }
                PNumber = CheckPhone(myPhone);
                PNumber = myPhone;
            }

            /*设置性别等信息*/
            if(personalInfo.getSex() != null) {
                setSexPhoto(personalInfo.getSex());
            }

            String address = personalInfo.getAddress();
            panel.address.setText(CheckValue(address));

            // The nickname is shown as the signature, cut to 30 characters; the literal text
            // "null" counts as no signature.
            String signStr = CheckValue(personalInfo.getNickname());

            if(signStr.length()> 0 && !"null".equals(signStr)){
                if(signStr.length()> 30){
                    signStr = signStr.substring(0,30);
                }
                setSign(true,signStr);
            }else{
                setSign(false,"");
            }
        }else{
            // Without any card, the user's own UM label is still shown, and an lbs card still gets
            // an avatar that opens the icon view.
            if(isSelf){
                String myPhone = DataManager.getInstance().mySelf().key();
                String countryCode = app.countryCode;
                if(countryCode.equals("+86")){
                    countryCode = "";
                }else {
                    countryCode +="-";
                }
                PNumber = CheckPhone(myPhone);
                panel.umidUnderIcon.setText("UM:" + umid);
            }else {
                if(TAG.lbs == mTAG){
                    panel.icon.icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, IconViewActivity.class);
                            intent.putExtra("data",umid);
                            startActivity((intent));
                        }
                    });
                }
            }
        }
        /*设置点击区域*/
        setDepartmentJob(panel.department);
        //当是企业联系人时 不再调用可以完善信息
        if(mTAG != TAG.enterprise)
            checkIsDataFilled();
    }

    /**
     * Strips both verification marker suffixes, e.g. "13800000000(待验证)" becomes "13800000000".
     */
    public String  CheckPhone(String phone){
        String reStr0 ="(待验证)";
        String reStr1 ="("+getString(R.string.rebind_phonenum)+")";
        String reStr = phone.replace(reStr0 ,"");
        reStr = reStr.replace(reStr1,"");
        return reStr;
    }

    /**
     * 提示弹出框
     *
     * @param flag  0、3：mobile 其他：phone
     */

    public void getDialog(final int flag) {
        if(umid ==0 && flag == 3){
            UIToolKit.showToastShort(context,"非UM用户，不能进行相关操作");
            return;
        }
        String[] item = {"打电话", "发短信",  "视频通话" };
        new AlertDialog.Builder(LXMultiCardPersonalCard.this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.prompt).setItems(item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = "";
                        if(flag == 0 || flag == 3){
                            number = panel.mobile.getText().toString();
                        }else{
                            number = panel.phone.getText().toString();
                        }
                        //根据号码查找umid
                        int umid =getLocalUmidBytel(number);
                        if(flag == 0 && umid ==0 && LXMultiCardPersonalCard.this.umid > 0){
                            umid = LXMultiCardPersonalCard.this.umid;
                        }
                        if(number.contains("*")){
                            number =""+ LXMultiCardPersonalCard.this.umid;
                            umid = LXMultiCardPersonalCard.this.umid;
                        }
                        boolean isum = false;
                        if(umid != 0){
                            isum = true;
                        }
                        String name = panel.name.getText().toString();

                        switch (which) {
                            case 0:
                                if(isUseSystemCall){
                                    jumpToSystemCall(number,false,"");
                                }else {
                                    // Connection state 2 is the only value this class treats as
                                    // online; any other value turns UM calls into system calls.
                                    if(isum && app.connNotificationState == 2){
                                        if(StringToolKit.notBlank(number)) {
                                            app.jumpToCallAct(context, number, name, umid, 0, Phonevisible);
                                        }
                                    }
                                    else if(isum && app.connNotificationState != 2){
                                        if(StringToolKit.notBlank(number)) {
                                            jumpToSystemCall(number, true, "网络连接失败，自动转为普通电话");
                                        }
                                    }
                                    else if(!isum){
                                        if(StringToolKit.notBlank(number)){
                                            if(flag ==1){
                                                if(StringToolKit.notBlank(number)) {
                                                    app.jumpToCallAct(context, number, name, umid, 0, Phonevisible);
                                                }
                                            }else{
                                                // With no known UM id, the server is asked first,
                                                // and message 8 makes the call once it replies or
                                                // after one second.
                                                queryUmid(name,number);
                                                queryUmidTag = 0;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if(isum){
                                    // Messages to a UM user use the card's umid even when the
                                    // number resolved to another UM id.
                                    app.jumpToMessageAct(context, number, name, LXMultiCardPersonalCard.this.umid,0,"名片");
                                }else if(flag == 3){
                                    UIToolKit.showToastLong(context, "对方不是UMcall用户，电话号码不完整，无法发送短信...");
                                }else if(flag ==1){
                                    app.jumpToMessageAct(context, number, name, umid,0,"名片");
                                }else{
                                    queryUmid(name,number);
                                    queryUmidTag = 1;
                                }
                                break;
                            case 2:
                                if(isum){
                                    try {
                                        app.sendMessage(LXMultiCardPersonalCard.this.umid, "视频通话", number, name, 0, "", 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else if(flag == 3){
                                    UIToolKit.showToastLong(context, "对方不是UMcall用户，电话号码不完整，无法发送短信...");
                                }
                                else if(flag == 1){
                                    try {
                                        app.sendMessage(umid, "视频通话", number, name, 0, "", 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else{
                                    queryUmid(name,number);
                                    queryUmidTag = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }).setPositiveButton(R.string.cancel, null).show();

    }

    /** 在线状态设置 */
    private void setOnlineStatus() {
        StaffInfoBean u = staffList.get(0);
        int onlineStatus = u.getOnline();
        switch (onlineStatus) {
            case 0: //在线
                tp.pcImg.setVisibility(u.isPcOnline() ? View.VISIBLE : View.GONE);
                tp.phoneImg.setVisibility(u.isPhoneOnline() ? View.VISIBLE : View.GONE);
                break;
            case 1://离线
            case 2://隐身
            case 3://离开
                tp.pcImg.setVisibility(View.GONE);
                tp.phoneImg.setVisibility(View.GONE);
                break;
            default:
                tp.pcImg.setVisibility(View.GONE);
                tp.phoneImg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 with result 2 is a contact pick for sending this card: a registered UM contact
        // gets it through the app, anyone else by system SMS with the card text.
        if (requestCode == 1 && resultCode == 2) {

            int contactId = data.getIntExtra("peronalInfor", 0);
            int umerstate = data.getIntExtra("umerstate", -1);
            int umid = data.getIntExtra("umid", 0);
            String name = data.getStringExtra("name");
            String number = data.getStringExtra("number");

            // umerstate 2 marks a number that is not usable for UM delivery, so those contacts
            // fall back to SMS.
            if ((contactId > 0) && (umerstate != 2)) {
                if (name.length() == 0) {
                    name = personalInfo.getName();
                }
                app.sendPersonalCardMessage(umid, 0, personalInfo, number, name);
                this.finish();

            } else {
                String content = PersonalInfor.getSMSContent(personalInfo);
                if (StringToolKit.notBlank(content)) {
                    UIToolKit.showToastShort(context, "正在生成名片到系统短信...");
                    MobileToolKit.SendSMSBySystem(context, number, content);
                } else {
                    UIToolKit.showToastShort(context, "获取个人信息失败");
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {

            if (resultCode == RESULT_OK) {
                // Request 2 returns from the system contact editor. The contact id is the last
                // path segment of the returned URI, and the lists and panel are refreshed from the
                // saved contact.
                Uri uri = data.getData();
                String selectId = uri.getLastPathSegment();

                try {
                    int id = Integer.parseInt(selectId);
                    PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(id, context);
                    if (pinfor != null) {
                        String name = pinfor.getName();
                        String number1 = pinfor.getMobile();
                        String number2 = pinfor.getPhone();
                        this.EditContactRefresh(number1, name, id);
                        panel.name.setText(name);
                        panel.mobile.setText(number1);
                        setFree2();

                        if (number2.length() > 0) {
                            show(panel.phoneLayout);
                            panel.phone.setText(number2);
                        } else {
                            hide(panel.phoneLayout);
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Request 3 returns from the system insert screen. Without data the whole contact list
            // is compared in the background; with data only the new contact is refreshed.
            if (data == null) {
                ContactCompareThread.ExcuteThread();

            } else {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String selectId = uri.getLastPathSegment();
                    try {
                        int id = Integer.parseInt(selectId);
                        PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(id, context);
                        if (pinfor != null) {
                            String name = pinfor.getName();
                            String number1 = pinfor.getMobile();

                            if (number1 != null && number1.length() > 0) {
                                this.saveContactRefresh(number1, name, selectId);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (requestCode == EDIT_MYSELF_PERSONALCARD && resultCode == RESULT_OK) {// 编辑名片成功后回调

            //编辑名片成功后更新名片
            StaffInfoBean staff = (StaffInfoBean) data.getSerializableExtra("editcard_ok");
            if (staff != null) {
                // Message 1101 tells the card's host to refresh.
                if (LXMultiCard.act != null)
                    LXMultiCard.act.handler.sendEmptyMessage(1101);

                setDepartmentJob(panel.department);
                //更改他个人中心的名称
                circleNewName = staff.getName();

                setShowName(circleNewName);
                panel.email.setText(staff.getEmail());
                panel.company.setText(staff.getScompany());
                panel.mobile.setText(staff.getPhone());
                setTextData2(panel.phoneLayout, panel.phone, staff.getTel());

                setFree3();

                setTextData2(panel.addressLayout, panel.address, staff.getAddress());
                app.myName = circleNewName;

                // Only a changed name triggers the circle rename check, and the new name becomes
                // the baseline for the next edit.
                if (!personName_before_edit.equals(circleNewName)) {
                    //向服务器发送更改名字请求
                    modifyCircleNameOrNot(circleID, personName_before_edit, circleNewName);
                    personName_before_edit = circleNewName;
                }
            }
        } else if (requestCode == EDIT_E_STAFF_REQUEST && resultCode == RESULT_OK && data != null) {// 编辑名片成功后回调, 刷新界面

            //编辑名片成功后更新名片
            StaffInfoBean staff = (StaffInfoBean) data.getSerializableExtra("staffinfor");
            if (staff != null) {
                refreshEnpriseInforshow(staff);
            }
        }
    }

    private void setSexPhoto(String sextype) {
    }

    private void setSexVisible(int visibility)  {
        panel.sex.setVisibility(visibility);
    }

    /**
     * Shows group name and job of the staff member with PNumber in the current organisation, or an
     * empty label when either is missing.
     */
    private void setSexText(){
        setSexVisible(View.VISIBLE);
        StringBuffer buffer = new StringBuffer();
        int orgid = getCurOrgid_Base();
        StaffInfoBean staff = UserUtils.getStaffByPhone(PNumber,orgid);
        if(staff != null){
            GroupInfoBean group = UserUtils.getGroup(orgid,staff.getGroupNo());
            if(group != null){
                buffer.append(group.getName() + " " +staff.getJob());
            }
        }
        panel.sex.setText(buffer.toString());
    }

    private String CheckValue(String value){
        return StringToolKit.isBlank(value)?"":value;
    }

    /**
     * Both branches build flag 4, so the argument does not change the items.
     */
    public void buildEnterpriseMenu(Boolean isShowMsgItem){
        if(isShowMsgItem){
            popupMenu = new PopupMenu(context, getMenuData(4));
        }else {
            popupMenu = new PopupMenu(context,getMenuData(4));
        }


        AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupMenu.dismiss();
                // 非管理员且非本人时菜单没有编辑项，位置后移一位
                if(!app.isEnterpriseAdmin && !isSelf){
                    arg2 += 1;
                }

                switch (arg2) {
                    case 0:

                        // CRM customers are edited in the CRM screen. The record is found by name
                        // or phone, and nothing opens when none matches.
                        if(LXMultiCard.isCrmPerson){
                            CrmPersonBean p = CrmDao.queryOneByNameOrPhone(getCurOrgid_Base(), PName, PNumber);
                            if(p!=null){

                                Intent edit = new Intent(context,NewEditStaffActivity.class);
                                edit.setClass(context, NewCrmActivity.class);
                                edit.putExtra("mode", false);
                                edit.putExtra("crmPeson", p);
                                edit.putExtra("gNo", p.getDeptNo());

                                edit.putExtra("fromPersonalCard", true);
                                context.startActivity(edit);
                            }
                            break;
                        }
                        if (app.isEnterpriseAdmin && !isSelf) {// 先判断自己是不是管理员 判断当前需要编辑的人是否是企业成员


                            //调用编辑员工界面，并传入人员手机号
                            Intent edit = new Intent(context, NewEditStaffActivity.class);
                            edit.putExtra("mode", false);
                            edit.putExtra("phone", PNumber);

                            edit.putExtra("FromActivity", EDIT_E_STAFF_REQUEST);
                            startActivityForResult(edit, EDIT_E_STAFF_REQUEST);

                        } else if (isSelf) {   //名片本人界面 编辑名片
                            Intent intent = new Intent(context, PersonalInfor_Edit_New3_Enter.class);
                            intent.putExtra("personalInfor", personalInfo);
                            intent.putExtra("mobilephone", DataManager.getInstance().mySelf().key());
                            personName_before_edit = personalInfo.getName();

                            startActivityForResult(intent, EDIT_MYSELF_PERSONALCARD);
                        }

                        break;
                    case 1:
                        sendAction.onClick(arg1);
                        break;
                    case 2:
                        // A non-local number is saved through eSaveAction. A local one first asks
                        // to overwrite, then saves through saveAction.
                        if (!isLocalnumber) {

                            eSaveAction.onClick(arg1);

                        } else {
                            final View v = arg1;
                            DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    saveAction.onClick(v);
                                }
                            };

                            ShowBuilder("提示", "本地有此人的信息，是否确认要覆盖此人信息？！", "是", "", "否", docl, null, null);
                        }
                        break;
                    case 3:
                        InvateAction.onClick(arg1);
                        break;
                    case 4://删除员工

                        // Deletes the staff member on the server, removes the local staff row and
                        // the messages sent from that UM id, then closes the screen even when no
                        // row was found.
                        final StaffInfoBean u = StaffInforBeanDao.queryOneByUmid(umid, orgid);

                        SysDialogToolKit.ShowInfoBuilder(context, "提示", "是否要删除“" + (u != null ? u.getName() : PName) + "”?", "是", "", "否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (u != null) {
                                    MyApp.myApp.enterprise.editStaff.DeleteStaff(u);
                                    StaffInforBeanDao.deleteOneByUmid(u.getUmid());
                                    MessageDBAdapter msgDBAdapter = new MessageDBAdapter(context);
                                    msgDBAdapter.open();
                                    msgDBAdapter.deleteDataBySendUmid(u.getUmid());
                                    msgDBAdapter.close();
                                }
                                finish();
                            }
                        }, null, null);
                        break;
                }
            }


        };
        popupMenu.setOnItemClickListener(eoicl);

        tp.doRight(true);

        tp.setRight(R.drawable.x_bg_btn_more);
        tp.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenu.showAsDropDown(v);
            }
        });
    }
    /**
     * Builds the call-detail menu from flag 8 (send, save, invite); the position shift below maps
     * those to cases 2 to 4.
     */
    private void buildCalldetailMenu(boolean isum){
        Logger.O("buildCalldetailMenu>>>>>>>>>>>>> isum:"+isum
                +" umid:"+umid
                +" PName:"+PName);

        int tag = 8;
        popupMenu = new PopupMenu(context,getMenuData(tag));
        AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupMenu.dismiss();
                // Menu 8 has no exchange item, so position 0 maps to case 2 and case 1 is not
                // reached.
                arg2 += 2;

                switch (arg2) {
                    case 1:
                        exchangeAction.onClick(arg1);
                        break;
                    case 2:
                        // Sending from a call record builds a fresh card from PNumber and PName; a
                        // blank name is replaced by a fixed placeholder.
                        personalInfo = new PersonalInfor();
                        personalInfo.setMobile(PNumber);
                        if (StringToolKit.isBlank(PName)) {
                            PName = "未知联系人";
                        }
                        personalInfo.setName(PName);
                        sendAction.onClick(arg1);
                        break;
                    case 3:
                        if (!isLocalnumber) {
                            eSaveAction.onClick(arg1);
                        } else {
                            final View v = arg1;
                            DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    saveAction.onClick(v);
                                }
                            };
                            ShowBuilder("提示", "本地有此人的信息，是否确认要覆盖此人信息？！", "是", "", "否", docl, null, null);
                        }
                        break;
                    case 4:
                        InvateAction.onClick(arg1);
                        break;


                }
            }

        };

        popupMenu.setOnItemClickListener(eoicl);

        tp.doRight(true);
        tp.setRight(R.drawable.x_bg_btn_more);
        tp.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenu.showAsDropDown(v);
            }
        });
    }
    private void buildEnterpriseByDepartment(){
        popupMenu = new PopupMenu(context, getMenuData(5));

        AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupMenu.dismiss();
                // When the save item is left out for a local number, positions shift by one so
                // that 0 is save, 1 is send, 2 is invite.
                if (isLocalnumber) {
                    arg2 += 1;
                }
                switch (arg2){
                    case 0:
                        eSaveAction.onClick(arg1);
                        break;
                    case 1:
                        sendAction.onClick(arg1);
                        break;
                    case 2:
                        InvateAction.onClick(arg1);
                        break;

                }
            }

        };
        popupMenu.setOnItemClickListener(eoicl);
        tp.doRight(true);
        tp.setRight(R.drawable.x_bg_btn_more);
        tp.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenu.showAsDropDown(v);
            }
        });
    }
    /**
     * Sends the user's own card to this UM user as an exchange request. It needs online state 2, a
     * verified number and set name (isPersonalInforEnable returns 0), a positive umid and a
     * non-empty session name.
     */
    private void exchangeActionMethod() {
        if (app.connNotificationState != 2) {
            UIToolKit.showToastShort(context,
                    getString(R.string.no_net_contect));
            return;
        }
        int pStatus = UIToolKit.isPersonalInforEnable();
        if (pStatus != 0) {
            String tips = "";
            if (pStatus == 1) {
                tips += "您还没有验证手机号，不能交换名片";
            } else if (pStatus == 2) {
                tips += "您还没有设置您的名字，不能交换名片";
            }
            UIToolKit.showToastShort(context, tips);
        } else {

            int toumid = umid;
            if (toumid <= 0) {
                UIToolKit.showToastShort(context, "非UM用户，无法交换名片");
                return;
            }
            String name = app.myName;
            if (name == null || name.length() == 0) {
                UIToolKit.showToastShort(context, "个人名片姓名未设置");
                return;
            }
            String address = "";
            String company = "";
            String sex = "0";

            personalInfoDB.open();
            PersonalInfor personalInfor1 = personalInfoDB
                    .queryAllPersonalInfor("0");
            personalInfoDB.close();
            if (personalInfor1 != null) {
                address = personalInfor1.getAddress();
                company = personalInfor1.getCompany();
                sex = personalInfor1.getSex();
            }

            // Caption fields are joined by ':', e.g. name "A", sex "0", empty address and company
            // "B" give "A:0::B".
            String caption =
                    name + ":" +
                            sex + ":" +
                            address + ":" +
                            company;
            // The request is sent with the current personalCardMsgId, and the local apply row below
            // is written with the same value, e.g. 7 is sent and stored; the counter is bumped after.
            app.personalCardMessage.sendPersonalCardMessageToServer(toumid, 1, app.personalCardMsgId, caption,
                    "", 0);

            long time = System.currentTimeMillis();
            String toname = panel.name.getText().toString();
            String tosex = "0";
            if(strangerinfo != null)
                tosex = strangerinfo.getSex() + "";
            String tocontent = toname + ":" + tosex;
            ApplyMessageDetailDB amdb = new ApplyMessageDetailDB(context);
            amdb.open();

            // Reuses an existing local apply row for this UM id when one exists, otherwise inserts
            // a new one, so repeated requests keep one row.
            int key = amdb.isExistPersoncardApplyForLocal(toumid, -1,0);
            if(key != -1){
                amdb.updatePersoncardApplyForLocal(toname, tocontent, key, tosex, time, -1, app.personalCardMsgId);
            }else{
                amdb.insertData(time,caption, toumid+"", toumid, toname, 0, -1, 0, 0,
                        tosex, app.personalCardMsgId, "", 0, 0, "", "");
            }
            amdb.close();
            // Bumped only after both the request and the local row used the same id.
            app.personalCardMsgId++;
            UIToolKit.showToastShort(context, "名片申请已发送");
            // The screen closes after the request is recorded.
            finish();
        }
    }
    @Override
    public void onStrangerCartInfoReponsed(StrangerCardBean scb) {
        strangerinfo = scb;
        Message msg1 = hd.obtainMessage();
        msg1.what = 6;
        msg1.sendToTarget();
    }
    @Override
    public void onStrangerCartIconReponsed(Bitmap bmp, int strangerId) {

    }
    @Override
    public void onFail(int failId) {

    }
    @Override
    public void onGetSendPersonalCardMessage(int messagetype,
                                             int fromumid, int txtid, String caption, PersonalInfor personalInfor, int replay) {

    }
    @Override
    public void onGetPersonalInforFromServer(int umid, int result, PersonalInfor mpersonalInfor) {
        Logger.i("activity onGetPersonalInforFromServer umid:" + umid + ",this umid" + this.umid);
        if (umid != this.umid)
            return;
        switch (result) {
            case 0:
                if (mpersonalInfor != null) {
                    Message msg5 = hd.obtainMessage();
                    msg5.what = 5;
                    msg5.obj = mpersonalInfor;
                    // For the user's own UM id, the card is stored as kind 0 and the session name
                    // is updated, keeping the current card's name when the server name is blank.
                    if (umid == DataManager.getInstance().mySelf().UMId()) {
                        msg5.arg1 = 0;
                        String m_name = mpersonalInfor.getName();
                        if (StringToolKit.isBlank(m_name)) {
                            if (personalInfo != null) {
                                m_name = personalInfo.getName();
                            }
                        }
                        MyApp.SetMyName(m_name);
                        if (LXMultiCard.act != null) {
                            LXMultiCard.act.handler.sendEmptyMessage(1101);
                        }
                    } else {
                        msg5.arg1 = 1;
                    }
                    msg5.sendToTarget();

                }
                break;
            case 1:
                Message msg = hd.obtainMessage();
                msg.what = 3;
                msg.sendToTarget();
                break;
            case 2:
                Message msg1 = hd.obtainMessage();
                msg1.what = 4;
                msg1.sendToTarget();
                break;
            default:
                break;
        }

    }
    @Override
    public void onGetPersonalIcon(int umid, int result, Bitmap bitmap) {
        Logger.i("onGetPersonalIcon umid:" + umid + ",this umid" + this.umid);
        if (umid != this.umid)
            return;
        Message msg = hd.obtainMessage();
        msg.what = 7;
        msg.obj = bitmap;
        msg.sendToTarget();
    }
    @Override
    public void onGetSMSReply(int result, String tel, int umid) {
        if (result == 0) {
            Message msg = Message.obtain(hd);
            msg.what = 1;
            msg.obj = tel;
            msg.arg2 = umid;
            msg.sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        personCardAct = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeProtocol();
        isFirstload = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        myActivityName = getMyName();
        addProtocol();

        // After the first load, returning to the screen registers the personal-info listener
        // again. For the user's own card, the card, type 1 info and the organisation avatar are
        // requested again.
        if (!isFirstload) {
            app.getPersonalInfor.ehMap.put(myActivityName, this);
            if (isSelf) {
                try {
                    app.getPersonalInfor.getPersonalInfor(0, selfVersion);
                    app.getPersonalInfor.getPersonalInfor(1, 0);
                    app.enterprise.getGrouperIcon.getOrgIcon(DataManager.getInstance().mySelf().UMId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        if (isFirstload)
            isFirstload = false;

        MyApp.currentActivity = LXMultiCardPersonalCard.personCardAct;


        try {
            app.personalcard_relative.getPeraonlCardRelative(umid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        isUseSystemCall = MConfiguration.getInstance().getCallType(context);

        // A new list each time, so the online reply updates the entry that was sent in the latest
        // request.
        staffList = new ArrayList<>();
        StaffInfoBean bean = new StaffInfoBean();
        bean.setUmid(umid);
        staffList.add(bean);
        MyApp.myApp.enterprise.staffOnlineStatus.sendGetOnlineStatusReq(staffList);


    }

    /**
     * Looks the person up by UM id, then by number. A local contact supplies the card data; with
     * neither and a positive UM id, a stranger card is requested.
     */
    private void commonDeal() {
        user = app.getUserByUmid(umid);
        if (user != null && user.id() > 0) {
            personalInfo = SysContactToolkit.QueryDataTableInforByContactId(user.id(), this);
            isLocalnumber = true;
        } else {
            user = app.getUserByTel(PNumber);
            if (user != null && user.id() > 0) {
                personalInfo = SysContactToolkit.QueryDataTableInforByContactId(user.id(), this);
                isLocalnumber = true;
            } else if (umid > 0) {

                app.getStatangerCarte.StrangerCarteRequestSubmit(umid, 0);
                isStranger = true;
            }
        }

        if (umid > 0)
            panel.umidUnderIcon.setText("UM:" + umid);
        // Without any card data, a minimal card from PName and PNumber is built so the fields
        // below read non-null values.
        if (personalInfo == null) {
            personalInfo = new PersonalInfor();
            personalInfo.setName(PName);
            personalInfo.setMobile(PNumber);
        }
        setShowName(PName);
        setFree2();
        panel.icon.setIcon(PName, 40);
        setUMTag(umid);

        setTextData(panel.company, personalInfo.getCompany());
        setTextData2(panel.phoneLayout, panel.phone, personalInfo.getPhone());
        setTextData2(panel.addressLayout, panel.address, personalInfo.getAddress());
        panel.email.setText(personalInfo.getEmail());
    }

    /**
     * After confirmation, finds the raw contact for the contact id and deletes it, cleans the
     * local lists when a number is known, and closes the screen in every case.
     */
    private void showDeleteDialog(final int contactid, final User user) {
        new AlertDialog.Builder(context,android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.prompt).setMessage(R.string.delete_contact_prompt)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("执行删除联系人的方法begin==="+contactid);
                        ContentResolver cr = getContentResolver();
                        int rawContactsId = -1;

                        //根据ID查询RawContacts表中的联系人
                        Cursor rawContactsIdCur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                                null, ContactsContract.RawContacts.CONTACT_ID
                                        + " = ?",
                                new String[] { ""+contactid }, null);

                        //判断是否查询到结果
                        if (rawContactsIdCur.moveToFirst()) {
                            // Only the first raw contact row of the contact is deleted.
                            rawContactsId = rawContactsIdCur.getInt(rawContactsIdCur.getColumnIndex(ContactsContract.RawContacts._ID));
                            System.out.println("rawContactsId:"+rawContactsId);
                        }
                        rawContactsIdCur.close();

                        if (rawContactsId > 0) {
                            //删除联系人信息
                            Uri uri = ContentUris.withAppendedId(
                                    ContactsContract.RawContacts.CONTENT_URI, rawContactsId);
                            cr.delete(uri, null, null);
                            if (PNumber.length()>0) {
                                delContactRefresh(user ,PNumber );
                            }

                        }

                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Builds and shows a three-button dialog; a null listener makes that button just close the
     * dialog.
     */
    public void ShowBuilder(String title,String message,String Positivestr,String neutralstr,String negativestr,DialogInterface.OnClickListener OnClickListener,DialogInterface.OnClickListener neutralClickListener,DialogInterface.OnClickListener negativeButtonListener)
    {
        AlertDialog.Builder builder  = new AlertDialog.Builder(context,android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Positivestr,OnClickListener )
                .setNeutralButton(neutralstr,neutralClickListener  )
                .setNegativeButton(negativestr, negativeButtonListener);
        builder.show();
    }

    /**
     * Uses the given user or the one stored under the number, and returns when there is none.
     * Removes the contact's local rows and list entries, and tells the server when online.
     */
    private void delContactRefresh(User user , String number){
        User currentUser;
        if(user != null){
            currentUser = user;
        }else{
            currentUser = app.getUserByTel(number);
            if(currentUser == null){
                return;
            }
        }
        ContactDB cdb = new ContactDB(context);
        UnityContactDAO unitydao = new UnityContactDAO(context);
        cdb.open();
        String contactid = cdb.isContactDefaultUmerByNum(currentUser.defaultUmer().key());
        // When the deleted number was the contact's default, its rows are removed and the
        // remaining second and third numbers are inserted again under the same contact id so they
        // stay listed.
        if(contactid != null){
            cdb.deleteOneRowData(contactid);
            unitydao.deleteContactOne(1, contactid);

            UMer umer2 = null;
            UMer umer3 = null;
            umer2 = currentUser.umer2();
            if(currentUser.umer2().key()!=null && currentUser.umer2().key().length() >0 ){
                umer3 = currentUser.umer3();
                if(currentUser.umer3().key()!=null && currentUser.umer3().key().length() >0 ){
                    cdb.inserOneData(currentUser.name(), umer2.key(),""+umer2.UMId(), contactid, umer2.status(), "1", 1);
                    cdb.inserOneData(currentUser.name(), umer2.key(),""+umer2.UMId(), contactid, umer2.status(), "0", 0);
                    cdb.inserOneData(currentUser.name(), umer3.key(),""+umer3.UMId(), contactid, umer3.status(), "0", 0);
                    unitydao.insertOneUser(currentUser, 1, 1);
                    unitydao.insertOneUser(currentUser, 2, 0);
                }else{
                    cdb.inserOneData(currentUser.name(), umer2.key(),""+umer2.UMId(), contactid, umer2.status(), "1", 0);
                    cdb.inserOneData(currentUser.name(), umer2.key(),""+umer2.UMId(), contactid, umer2.status(), "0", 0);
                    unitydao.insertOneUser(currentUser, 1, 0);
                }
            }
        }
        cdb.close();
        app.userList.remove(currentUser);
        //删除全局List中的联系人信息
        ContactSearchUtil.deleteOneBynum(currentUser.defaultUmer().key(), 1);
        if(ContactAdapter.userList.contains(currentUser)){
            ContactAdapter.userList.remove(currentUser);
        }
        if(app.connNotificationState == 2){
            app.sendChangedUser.sendChangedUserList(1, currentUser.defaultUmer().key());
        }
    }

    /**
     * 本地条目是否是UM用户
     */
    private boolean islocalumuser(String number0) {
        boolean isum=false;
        if (number0!=null&&number0.length()>0){
            User user_isnull=MyApp.myApp.getUserByTel(number0);
            if (user_isnull!=null) {
                UMer umer=user_isnull.getUmerBytel(number0);
                if (umer!=null&&umer.status()!=2) {
                    isum=true;
                }
            }
        }
        return isum;
    }

    /**
     * 设置2号码的显示背景，以及拨打
     */
    private void setFree2() {
        final String phone = panel.mobile.getText().toString();
        if (islocalumuser(phone)||umid>0||LXMultiCard.isCrmPerson) {
            //U盟用户
            background(panel.icon_um_call, R.drawable.icon_um_call);
            background(panel.icon_um_msg, R.drawable.icon_um_msg);
            isTel2isUm = true;
        } else {
            background(panel.icon_um_call, R.drawable.icon_normal_call);
            background(panel.icon_um_msg, R.drawable.icon_normal_msg);
            isTel2isUm = false;
        }
        panel.mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelf){
                    Pv2showCallAndMsgDialog(panel.mobile.getText().toString());
                }
            }
        });
        setCallAction(phone, true);
        setMsgAction(phone, true);
    }

    /**
     * 设置3号码的显示背景，以及拨打
     */
    private void setFree3() {
        final String phone = panel.phone.getText().toString();
        if (islocalumuser(phone)||LXMultiCard.isCrmPerson) {
            background(panel.icon_normal_call, R.drawable.icon_um_call);
            background(panel.icon_normal_msg, R.drawable.icon_um_msg);
            isTel3isUm = true;
        } else {
            if(isSelf){
                background(panel.icon_normal_call, 0);
                background(panel.icon_normal_msg, 0);
            }else {
                background(panel.icon_normal_call, R.drawable.icon_normal_call);
                background(panel.icon_normal_msg, R.drawable.icon_normal_msg);
            }
            isTel3isUm = false;
        }
        panel.phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelf){
                    Pv3showCallAndMsgDialog(phone);
                }
            }
        });
        setCallAction(phone, false);
        setMsgAction(phone, false);
    }

    /**
     * @param flag
     * true 拨打移动电话
     * false 拨打信使电话
     */
    public void setCallAction(String phone, boolean flag) {

        if (flag) {
            if (isTel2isUm) {
                callAction(panel.icon_um_call, phone, umid);
            } else {
                int iUmid = getLocalUmidBytel(phone);
                callAction(panel.icon_um_call, phone, iUmid);
            }
        } else {
            if (isTel3isUm) {
                callAction(panel.icon_normal_call, phone, umid) ;
            } else {
                int iUmid = getLocalUmidBytel(phone);
                callAction(panel.icon_normal_call, phone, iUmid,false);
            }
        }
    }

    /**
     * @param flag
     * true 发送U盟短信
     * false 发送信使短信
     */
    public void setMsgAction(String phone, boolean flag) {
        if (flag) {
            if (isTel2isUm) {
                msgAction(panel.icon_um_msg, phone, umid);
            } else {
                int iUmid = getLocalUmidBytel(phone);
                msgAction(panel.icon_um_msg, phone, iUmid);
            }
        } else {
            if (isTel3isUm) {
                msgAction(panel.icon_normal_msg, phone, umid);
            } else {
                int iUmid = getLocalUmidBytel(phone);
                msgAction(panel.icon_normal_msg, phone, iUmid,false);
            }
        }
    }

    /**
     * With a UM id, the user's own id only shows a toast. Online, the call screen opens with
     * PNumber and PName; offline, the system dials when the number is visible.
     */
    public void callAction(View v, final String iPhone, final int umid) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = iPhone;
                if(phone.contains("*")){
                    phone = ""+umid;
                }
                // This overload takes the direct system call when Phonevisible is 0. The
                // four-argument overload does the same.
                if (isUseSystemCall && Phonevisible == 0 ){
                    jumpToSystemCall(phone, false,"");
                }else{
                    // When there is no UM id from either the argument or the local lookup, a plain
                    // call is placed only if Phonevisible is 0. Otherwise a toast is shown.
                    if (umid<=0&&getLocalUmidBytel(phone)<=0){

                        if (Phonevisible == 0){
                            jumpToSystemCall(phone, false,"");
                        }else{
                            UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                        }

                    }else{
                        if (umid==DataManager.getInstance().mySelf().UMId()) {
                            UIToolKit.showToastShort(context, R.string.circle_search_phone);
                            return;
                        }

                        if(app.connNotificationState == 2){
                            app.jumpToCallAct(context, PNumber,PName,umid,0,Phonevisible);
                        } else {
                            if (Phonevisible == 0){
                                jumpToSystemCall(phone, true,"网络连接失败,自动转为普通电话");
                            }else{
                                UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * The second-phone call icon uses this overload with ischeckumid false.
     */
    private void callAction(View v, final String iPhone, final int umid,final boolean ischeckumid) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = iPhone;
                if(phone.contains("*")){
                    phone = ""+umid;
                }
                if (isUseSystemCall && Phonevisible == 0){
                    jumpToSystemCall(phone, false,"");
                }else{
                    if (ischeckumid){
                        if (umid<=0&&getLocalUmidBytel(phone)<=0){

                            if (Phonevisible == 0){
                                jumpToSystemCall(phone, false,"");
                            }else{
                                UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                            }

                        }else{
                            if (umid==DataManager.getInstance().mySelf().UMId()) {
                                UIToolKit.showToastShort(context, R.string.circle_search_phone);
                                return;
                            }
                            if(app.connNotificationState == 2){
                                app.jumpToCallAct(context, PNumber,PName,umid,0,Phonevisible);

                            } else {
                                if (Phonevisible == 0){
                                    jumpToSystemCall(phone, true,"网络连接失败,自动转为普通电话");
                                }else{
                                    UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                                }
                            }
                        }
                    }
                    // Callers in this class pass ischeckumid false, so a click comes straight
                    // here. The app's call screen opens when online; otherwise the phone dials
                    // only if Phonevisible is 0.
                    if(app.connNotificationState == 2){
                        app.jumpToCallAct(context, phone,PName,umid,0,Phonevisible);
                    } else {
                        if (Phonevisible == 0){
                            jumpToSystemCall(phone, true,"网络连接失败,自动转为普通电话");
                        }else{
                            UIToolKit.showToastShort(context, "对方已隐藏手机号码");
                        }
                    }
                }
            }
        });

    }

    /**
     * No UM id for the number sends a system SMS. With one, online switches the pager to page 2
     * and offline falls back to system SMS.
     */
    public void msgAction(View v, final String iPhone, final int umid) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = iPhone;
                if(phone.contains("*")){
                    phone = ""+umid;
                }
                if (umid<=0&&getLocalUmidBytel(phone)<=0){

                    MobileToolKit.SendSMSBySystem(context, phone,"");

                }else{

                    if(app.connNotificationState == 2){
                        if (viewPager!=null){
                            viewPager.setCurrentItem(2);
                        }
                    } else {
                        MobileToolKit.SendSMSBySystem(context, phone,"");
                    }

                }
            }
        });

    }

    /**
     * With ischeckumid false, the click opens the message screen for the number directly.
     */
    private void msgAction(View v, final String iPhone, final int umid,final boolean ischeckumid) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = iPhone;
                if(phone.contains("*")){
                    phone = ""+umid;
                }
                if (ischeckumid){
                    if (umid<=0&&getLocalUmidBytel(phone)<=0){

                        MobileToolKit.SendSMSBySystem(context, phone,"");

                    }else{

                        if(app.connNotificationState == 2){
                            if(viewPager !=null){
                                viewPager.setCurrentItem(2);
                            }
                        } else {
                            MobileToolKit.SendSMSBySystem(context, phone,"");
                        }

                    }
                }else{
                    app.jumpToMessageAct(context, phone,PName,umid,0,"名片");
                }
            }
        });

    }

	/**
	 * flag 0 calls, anything else messages. For the user's own UM id the session number is used
	 * with its markers removed, and the panel mobile is ignored.
	 */
	public void bottomDialog(int flag) {
		String phone = panel.mobile.getText().toString();
		boolean ismyself = false;

		int phUmid = 0;
		if (umid==DataManager.getInstance().mySelf().UMId()&&MyApp.myApp.isActivated) {
			phUmid = umid;
			phone = DataManager.getInstance().mySelf().key();
			phone = phone.replace("(已验证)", "");
			phone = phone.replace("(未验证)", "");
			ismyself = true;
		}

		if(!ismyself){
			phUmid = getLocalUmidBytel(phone);
			// A mobile without a UM id of its own falls back to the card's umid.
			if(phUmid==0&&umid>0)
				phUmid = umid;
		}
		String tel = panel.phone.getText().toString();
		int barUmid = getLocalUmidBytel(tel);

		// With no numbers at all, the card's UM id is used as the number to call.
		if ((phone.length()==0)&&(tel.length()==0)) {
			if (umid > 0) {
				phUmid = umid;
				phone = phUmid+"";
			}
		} else {
			if (phone.contains("*")){
				phUmid= umid;
			}
		}

		final String name = panel.name.getText().toString();

		boolean isIconPh = (phUmid > 0);
		boolean IsIcomTel = barUmid > 0;

		final Call_Select_Dialog csd = new Call_Select_Dialog(context);
		final String number1 = phone;
		final String number2 = tel;
		final int umid0=phUmid;
		final int umid1=barUmid;
		AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				csd.dismiss();
				CallSelectDialogAdapter.ItemBean item = (CallSelectDialogAdapter.ItemBean) arg0.getAdapter().getItem(arg2);
				// Empty rows do nothing. A masked number is replaced by the card's UM id before
				// dialing.
				if (item == null||item.getTitle().length()==0)
					return;
				// call by system
				
				if(item.getTitle().contains("*")){
					item.setTitle(umid+"");
				}
				final String phone = item.getTitle();
				if (isUseSystemCall) {
					jumpToSystemCall(phone, false, "");
					return;
				}

				// call by um
				if (item.isIcon() && app.connNotificationState == 2) {
					app.jumpToCallAct(context, item.getTitle(), name,
							item.getUmid(), 0, Phonevisible);
					return;
				}

				if (!item.isIcon() && app.connNotificationState == 2) {
					// A second-row number without a UM id is called directly in the app; a
					// first-row one asks the server for its UM id first.
					if (arg2 == 1) {
						// no icon number and clicked the second button
						app.jumpToCallAct(context, item.getTitle(), name,
								item.getUmid(), 0, Phonevisible);
					} else {
						queryUmid(name, item.getTitle());
						queryUmidTag = 0;
					}
				} else {
					jumpToSystemCall(phone, true,
							"网络连接失败,自动转为普通电话");
				}

			}
		};
		AdapterView.OnItemClickListener oicl2 = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				csd.dismiss();
				CallSelectDialogAdapter.ItemBean item = (CallSelectDialogAdapter.ItemBean) arg0.getAdapter().getItem(arg2);
				// message by um
				if (item.isIcon()) {
					if (app.connNotificationState == 2) {
						String sendname = name;
						String sendnumber = item.getTitle();
						if (name.length() == 0)
							sendname = item.getUmid() + "";
						if (item.getTitle().contains("*")){
							sendnumber = item.getUmid() + "";
						}
						app.jumpToMessageAct(context, sendnumber,
								sendname, item.getUmid(), 0, "名片");
					} else {
						UIToolKit.showToastShort(context,
								getString(R.string.no_net_contect));
					}
					return;
				}
				// message by um
				if (arg2 == 1&&app.connNotificationState == 2) {
					String sendname = name;
					String sendnumber = item.getTitle();
					
					if(item.getTitle().contains("*")){
						sendnumber = item.getUmid()+"";
					}
					
					if (name.length() == 0)
						sendname = item.getUmid() + "";
					app.jumpToMessageAct(context, sendnumber,
							sendname, item.getUmid(), 0, "名片");
				} else {
					String sendname = name;
					String sendnumber = item.getTitle();
					if (sendname.length() == 0)
						sendname = sendnumber;
					queryUmid(sendname, sendnumber);
					queryUmidTag = 1;
				}
			}
		};

		// Both numbers present: a picker dialog. Only the mobile present: the action runs at once.
		if (StringToolKit.notBlank(number1) && StringToolKit.notBlank(number2)) {

			List<CallSelectDialogAdapter.ItemBean> data = new ArrayList<CallSelectDialogAdapter.ItemBean>();
			data.add(new CallSelectDialogAdapter.ItemBean(isIconPh, number1, umid0));
			data.add(new CallSelectDialogAdapter.ItemBean(IsIcomTel, number2, umid1));

			CallSelectDialogAdapter csda = new CallSelectDialogAdapter(context,
					data);
			if (flag == 0) {
				csd.setTitle("请选择号码");
				csd.setOnItemClickListener(oicl1);
			} else {
				csd.setTitle("请选择号码");
				csd.setOnItemClickListener(oicl2);
			}
			csd.setAdapter(csda);
			csd.show();
		} else if (StringToolKit.notBlank(number1)) {
			if (flag == 0) {

				if (isUseSystemCall) {
					jumpToSystemCall(number1, false, "");
					return;
				}
				// call by um
				if (isIconPh && app.connNotificationState == 2) {
					if (number1 == null || number1.length() == 0)
						return;
					app.jumpToCallAct(context, number1, name, umid0, 0,
							Phonevisible);
					return;
				}
				if (!isIconPh && app.connNotificationState == 2) {
					String sendname = name;
					String sendnumber = number1;
					if (sendname.length() == 0)
						sendname = number1;
					queryUmid(sendname, sendnumber);
					queryUmidTag = 0;
				} else {
					if (number1 == null || number1.length() == 0)
						return;
					jumpToSystemCall(number1, true,
							"网络连接失败，自动转为普通电话");
				}
			} else {
				if (isIconPh) {
					String sendname = name;
					String sendnumber = number1;
					if (name.length() == 0)
						sendname = umid0 + "";
					if(number1.contains("*")){
						sendnumber = umid0 + "";
					}
					app.jumpToMessageAct(context, sendnumber, sendname,
							umid0, 0, "名片");
				} else {
					String sendname = name;
					String sendnumber = number1;
					if (name.length() == 0)
						sendname = number1;
					queryUmid(sendname, sendnumber);
					queryUmidTag = 1;
				}

			}
		}
	}

	/**
	 * Returns 0 for a blank number, a number with no local user, or a user without a UMer for that
	 * number.
	 */
	private int getLocalUmidBytel(String tel) {
		int umersid = 0;
		if (tel == null || tel.length() == 0)
			return umersid;
		User u = app.getUserByTel(tel);
		UMer us = null;
		if (u != null)
			us = u.getUmerBytel(tel);
		if (us != null) {
			umersid = us.UMId(true);
		}

		return umersid;
	}

	/**
	 * Opens the system editor under request code 2. It keeps the user in tempUserEditContact, or
	 * builds one from the contact data carrying the card's UM id, so EditContactRefresh can
	 * replace the list entries afterward.
	 */
	private void editLocalContact(int contactid, Context context) {
		Intent i = new Intent("android.intent.action.EDIT", Uri
				.parse("content://com.android.contacts/contacts/" + contactid));
		if (user != null) {
			tempUserEditContact = user;
		} else {
			PersonalInfor pinfo = SysContactToolkit
					.QueryDataTableInforByContactId(contactid, context);
			if (pinfo != null) {
			    tempUserEditContact = new User();
			    
				UMer umerTmp = new UMer();
				umerTmp.setKey(pinfo.getMobile());
				umerTmp.setUMId(ActivateMainActivity.act, umid);
				if (umid > 0)
					umerTmp.setStatus(0);
				
				tempUserEditContact.setId(contactid);
				tempUserEditContact.setName(pinfo.getName());
				tempUserEditContact.setDefaultUmer(umerTmp);
				tempUserEditContact.setUmer1(umerTmp);
			}

		}
		startActivityForResult(i, 2);
	}

	/**
	 * Does nothing without a number or a kept user. Otherwise rebuilds the user and replaces the
	 * entry with the same contact id in the app list and the adapter list.
	 */
	private void EditContactRefresh(String MobilePhone, String mobileDisname,
			int contactid) {
		if (StringToolKit.isBlank(MobilePhone) || tempUserEditContact == null)
			return;

		User user = UserListTookit.EditContactRefresh(MobilePhone, mobileDisname, contactid, context, tempUserEditContact);
		if(user == null)
			return;
		
		// The app list is changed under userSyncKey so other holders of that lock see a consistent
		// list.
		synchronized (app.userSyncKey) {
			for (int i = 0; i < app.userList.size(); i++) {
				User u = app.userList.get(i);
				if (u.id() == tempUserEditContact.id()) {
					Logger.debug("name:" + tempUserEditContact.name()
							+ " number:" + tempUserEditContact.defaultUmer().key());
					
					app.userList.set(i, user);
					break;
				}
			}

		}
		
		if (ContactAdapter.userList != null) {				
			for (int i = 0; i < ContactAdapter.userList.size(); i++) {
				User u = ContactAdapter.userList.get(i);
				if (u.id() == tempUserEditContact.id()) {
					Logger.debug("name:" + tempUserEditContact.name()
							+ " number:" + tempUserEditContact.defaultUmer().key());					
					ContactAdapter.userList.set(i, user);
					break;
				}
			}
		}		

	}

	@Override
	public void onGetPartUserStatus(int result, HashMap<String, UMer> umerMap) {
		Logger.debug("personal_card onGetPartUserStatus result:" + result
				+ " umermap isNull " + (umerMap == null));
		hd.removeMessages(8);
		if (result == 0 && umerMap != null) {
			Logger.info("-->umerMap not null");
			Logger.info("-->umerMap size :" + umerMap.size());
			if (umerMap.size() > 0 && queryUmidUser != null) {
				Iterator<String> it = umerMap.keySet().iterator();
				while (it.hasNext()) {
					String tel = it.next();
					UMer um = umerMap.get(tel);
					Logger.debug("1um.key():" + um.key());
					// A match is found when the returned key equals the number queried exactly,
					// or, below, when the number without its country prefix does. The queried
					// user then takes the returned UMer before message 8 is sent.
					if (um.key().equals(queryUmidUser.defaultUmer().key())) {
						queryUmidUser.setDefaultUmer(um);
						hd.sendEmptyMessage(8);
						return;
					}

					String query_num = "";
					// Removes a leading +86, 86 or 0086, e.g. "+8613800000000" becomes
					// "13800000000", and compares the rest with the queried number.
					if(tel.indexOf("+86") == 0){
						query_num = tel.substring(3);
					}else if(tel.indexOf("86") == 0){
						query_num = tel.substring(2);
					}else if(tel.indexOf("0086") == 0){
						query_num = tel.substring(4);
					}
					
					if (query_num.equals(queryUmidUser.defaultUmer().key())) {
						queryUmidUser.setDefaultUmer(um);
						break;
					}
				}
			}
		}
		hd.sendEmptyMessage(8);
	}
	
	/**
	 * Builds a placeholder user for the number and sends a type 2 status query. A delayed message
	 * 8 acts as a one-second timeout.
	 */
	private void queryUmid(String name, String number) {
        queryUmidUser = new User();
        UMer u = new UMer();
        u.setKey(number);
        queryUmidUser.setName(name);
        queryUmidUser.setDefaultUmer(u);

		// Callers set queryUmidTag only after this returns. That is soon enough because message 8
		// is handled later on hd's thread.
		hd.sendEmptyMessageDelayed(8, 1000);
		app.queryPartUser.queryPartUserStatus(2, number);
	}

	/**
	 * Mobile-row dialog. A hidden number blocks all three items. Calls and SMS go through the
	 * system, and video goes to the number's UM id or the card's.
	 */
	private void Pv2showCallAndMsgDialog(final String phone) {
		String[] item = { "打电话", "发短信", "视频通话" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.Theme_AppCompat_Light_Dialog);

		builder.setTitle(R.string.prompt)
				.setItems(item, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							if (Phonevisible == 0) {
								jumpToSystemCall(phone, false, "");
							} else {
								UIToolKit.showToastShort(context,
										"手机号码隐藏，暂时不能拨打普通电话，推荐使用UM网络电话");
							}
							break;
						case 1:
							if (Phonevisible == 0) {
								MobileToolKit.SendSMSBySystem(context, phone,
										"");
							} else {
								UIToolKit.showToastShort(context,
										"手机号码隐藏，暂时不能发送短信，推荐使用UM消息");
							}
							break;
						case 2:
							if (Phonevisible == 0) {
								try {
									User user = MyApp.myApp.getUserByTel(phone);
									UMer umer = null;
									if (user != null)
										umer = user.getUmerBytel(phone);

									app.sendMessage(
											umer == null ? umid:umer.UMId(),
											"视频通话", phone, user==null?"":user.name(), 0, "",
											0);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								UIToolKit.showToastShort(context, "手机号码隐藏，暂时不能视频通话");
							}

							break;
						}
					}
				}).setPositiveButton(R.string.cancel, null).show();
	}

	/**
	 * Second-phone dialog: call and message go through the pv2 helpers. The user's own card uses
	 * the unchecked overloads.
	 */
	private void Pv3showCallAndMsgDialog(final String phone) {
		String[] item = { "打电话", "发短信", "视频通话" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.Theme_AppCompat_Light_Dialog);

		builder.setTitle(R.string.prompt)
				.setItems(item, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							if (isTel3isUm) {
								pv2CallMethod(phone, umid);
							} else {
								if (isSelf) {
									int iUmid = getLocalUmidBytel(phone);
									pv2CallMethod(phone, iUmid, false);
								} else {
									int iUmid = getLocalUmidBytel(phone);
									pv2CallMethod(phone, iUmid);
								}
							}
							break;
						case 1:
							if (isTel3isUm) {
								pv2MessageMethod(phone, umid);
							} else {
								if (isSelf) {
									int iUmid = getLocalUmidBytel(phone);
									pv2MessageMethod(phone, iUmid, false);
								} else {
									int iUmid = getLocalUmidBytel(phone);
									pv2MessageMethod(phone, iUmid);
								}
							}

							break;
						case 2:
							if (Phonevisible == 0) {
								try {
									User user = MyApp.myApp.getUserByTel(phone);
									UMer umer = null;
									if (user != null)
										umer = user.getUmerBytel(phone);

									app.sendMessage(
											umer == null ? umid:umer.UMId(),
											"视频通话", phone, user==null?"":user.name(), 0, "",
											0);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								UIToolKit.showToastShort(context, "手机号码隐藏，暂时不能视频通话");
							}

							break;
						}
					}
				}).setPositiveButton(R.string.cancel, null).show();
	}

	/**
	 * um电话
	 */
	private void pv2CallMethod(String iPhone, int umid) {
		String phone = iPhone;
		if(iPhone.contains("*")){
			phone = umid + "";
		}
		if (isUseSystemCall) {
			jumpToSystemCall(phone, false, "");
			return;
		}

		if(umid <= 0 && getLocalUmidBytel(phone) <= 0){
			jumpToSystemCall(phone, false, "");
			return;
		}		
		
		if (umid == DataManager.getInstance().mySelf().UMId()) {
			UIToolKit.showToastShort(context, R.string.circle_search_phone);
			return;
		}

		// call by um
		if (app.connNotificationState == 2) {
			app.jumpToCallAct(context, phone, PName, umid, 0, Phonevisible);
		} else {
			jumpToSystemCall(phone, true,
					"网络连接失败,自动转为普通电话");
		}
	}
	
	/**
	 * With the check off, an online state opens the call screen without looking up the UM id, and
	 * an offline state dials through the system.
	 */
	private void pv2CallMethod(String iPhone,int umid,boolean isneedcheckumid) {
		String phone = iPhone;
		// a masked number falls back to the UM id
		if(phone.contains("*"))
		{
			phone = ""+umid;
		}
		
		if(isUseSystemCall){
			jumpToSystemCall(phone,false,"");
		}else {
			if(isneedcheckumid) {
				
				if(umid <=0 &&
						getLocalUmidBytel(phone) <= 0) {
					jumpToSystemCall(phone,false,"");
				}else {
					
					if(umid == DataManager.getInstance().mySelf().UMId()) {
						UIToolKit.showToastShort(context, R.string.circle_search_phone);
					}else {
						if(app.connNotificationState == 2) {
							app.jumpToCallAct(context, phone, PName, umid, 0, Phonevisible);
						}else {
							jumpToSystemCall(phone,true,"网络连接失败,自动转为普通电话");
						}
						
					}
					
				}
				
			}else {
				if(app.connNotificationState == 2) {
					app.jumpToCallAct(context, phone, PName, umid, 0, Phonevisible);
				}else {
					jumpToSystemCall(phone,true,"网络连接失败,自动转为普通电话");
				}
			}
		}
	}
	
	/**
	 * No UM id for the number sends a system SMS. Otherwise online switches the pager to page 2
	 * and offline falls back to system SMS.
	 */
	private void pv2MessageMethod(String iPhone,int umid) {
		String phone = iPhone;
		if(phone.contains("*"))
		{
			phone = ""+umid;
		}
		if(umid <=0 &&
				getLocalUmidBytel(phone) <= 0) {
			MobileToolKit.SendSMSBySystem(context, phone, "");
		}
		else {
			if(app.connNotificationState == 2) {
				if(viewPager!=null){
					viewPager.setCurrentItem(2);
				}
			}else {
				MobileToolKit.SendSMSBySystem(context, phone, "");
			}
		}
	}
	
	/**
	 * With the check off, the click opens the message screen for the number directly.
	 */
	private void pv2MessageMethod(String iPhone,int umid,boolean ischeckumid) {
		String phone = iPhone;
		if(phone.contains("*"))
		{
			phone = ""+umid;
		}
		if(ischeckumid) {
			
			if(umid <=0 &&
					getLocalUmidBytel(phone) <= 0) {
				MobileToolKit.SendSMSBySystem(context, phone, "");
			}
			else {
				if(app.connNotificationState == 2) {
					if(viewPager!=null){
						viewPager.setCurrentItem(2);
					}
				}else {
					MobileToolKit.SendSMSBySystem(context, phone, "");
				}
			}
		}else {
			app.jumpToMessageAct(context, phone,
					PName, umid,0,"名片");
		}
	}
	
	/**
	 * Blank numbers are skipped, so no empty contact row is written to the local lists.
	 */
	private void saveContactRefresh(final String number,final String name,final String contactid)
	{
		if(!StringToolKit.isBlank(number))
		{
			UserListTookit.saveContactRefresh(number,name, contactid, context);
		}
	}
	
	private void setUMTag(int umid) {
	}
	
	/**
	 * Shows the signature row with the text, or hides the whole row.
	 */
	private void setSign(boolean isshow,String sign) {
		if(isshow) {
		panel.kv6.setVisibility(View.VISIBLE);
		panel.v6.setText(""+sign);
		}else {
			panel.kv6.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * While LXMultiCard.act exists, other people's cards show LXMultiCard.name instead of the text
	 * passed in.
	 */
	private void setShowName(String text) {
		if (LXMultiCard.act!=null){
			if (isSelf) {
				panel.name.setText(text);
			}else{
				panel.name.setText(LXMultiCard.name);
			}
		}else{
			panel.name.setText(text);
		}
	}
	/**
	 * The text avatar uses LXMultiCard.name for the user's own card while that screen exists.
	 */
	private void setMyIcon(String name) {
		if (LXMultiCard.act!=null&&isSelf) {
			name = LXMultiCard.name;
		}
		panel.icon.setIcon(name, 40);
	}
	
	
	/**
	 * false only hides the right button. true shows a text button wired to the exchange request.
	 */
	private void setTpRightExchangeAction(boolean isexchange) {
		tp.doRight(isexchange);
		if(isexchange) {
			tp.right.setBackgroundResource(0);
			tp.setRightTitle("交换");
			tp.right.setOnClickListener(exchangeAction);
		}
	}

    @Override
	public void onCircleRenamed(int umId, int nCircleId, int nPackId, int nResult) {
		// Only result 0 stores the name. The handler is unregistered on every result.
		if(nResult==0){
			saveCircleNameToLocal(nCircleId,circleNewName);
		}
		myapp.circlerename.ehMap.remove("Circle_Name");
	}
	
	/**
	 * Shows a staff member returned from the edit screen, and notifies the host card so it
	 * refreshes too.
	 */
	private void refreshEnpriseInforshow(StaffInfoBean staff) {
		
		if(staff != null) {
			if (LXMultiCard.act!=null){
				LXMultiCard.act.handler.sendEmptyMessage(1101);
			}
			setIconStaff(panel.icon, staff);
			
			setShowName(staff.getName());
			PNumber =  staff.getPhone();

            setTextData(panel.company,staff.getScompany());
			
			setTextData(panel.mobile,PNumber);
			setTextData(panel.email,staff.getEmail());
			setTextData2(panel.phoneLayout,panel.phone,staff.getTel());
			setFree3();
			setTextData2(panel.addressLayout,panel.address,staff.getAddress());
			setDepartmentJob(panel.department);
		}
	}
	
	/**
	 * Shows the cached avatar for the staff UM id, or a 40-size text icon from the name.
	 */
	private void setIconStaff(IconPanel icon,StaffInfoBean u) {
		if(u != null) {

			Bitmap bm_um = app.iconLoader.getIcon(u.getUmid());
			
			if(bm_um!=null) {
				icon.setIcon(bm_um);
			}else {
				
				icon.setIcon(u.getName(), 40);
			}
		}
	}
	
	/**
	 * Same cache-then-text fallback, keyed by the given UM id.
	 */
	private void setIconUmid(IconPanel icon,int umid,String name) {

		Bitmap bm_um = app.iconLoader.getIcon(umid);
		
		if(bm_um!=null) {
			icon.setIcon(bm_um);
		}else {
			
			icon.setIcon(name, 40);
		}
	}
	
	/**
	 * The full icon view receives the UM id current at click time, not at setup time.
	 */
	private void setIconClickListener() {
		if(panel.icon != null && panel.icon.icon != null) {
			panel.icon.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent nextIntent = new Intent(context, IconViewActivity.class);
					nextIntent.putExtra("data", umid);
					startActivity(nextIntent);
				}
			});
		}
	}
	


	@Override
    public void onGetPersonalcardRelative(int getumid, int orgid, int umid,
                                          int type, String json) {
		Logger.i("lxmulticardpersonal", "onGetPersonalcardRelative getumid:" + getumid + " type:" + type + " json:" + json);
		if (StringToolKit.notBlank(json)) {
			try {
				JSONObject jObj = new JSONObject(json);
				int result = jObj.getInt("result");
				Logger.i("lxmulticardpersonal", "onGetPersonalcardRelative result:" + result);
				if (result == 0) {
					JSONArray jArray = jObj.getJSONArray("data");
					if (jArray != null) {
						for (int i=0; i<jArray.length(); i++) {
							JSONObject j = (JSONObject)jArray.get(i);
							pRelativeMap.put(j.getInt("type"), j.getString("name"));
						}
						hd.sendEmptyMessage(9);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	/**
	 * The personal-info listener is not registered here; onCreate and onResume add it separately.
	 */
	private void addProtocol(){
		app.SMSReply.ehMap.put(myActivityName, this);
		app.personalCardMessage.ehMap.put(myActivityName, this);
		app.getStatangerCarte.ehMap.put(myActivityName, this);
		app.queryPartUser.ehMap.put(myActivityName, this);
		app.personalcard_relative.event.put(myActivityName, this);
		app.enterprise.getGrouperIcon.event.put(myActivityName, this);
		MyApp.myApp.enterprise.staffOnlineStatus.event.put(myActivityName, this);
	}
	
	/**
	 * Removes every listener added here, plus the personal-info one.
	 */
	private void removeProtocol(){
		app.SMSReply.ehMap.remove(myActivityName);
		app.getPersonalInfor.ehMap.remove(myActivityName);
		app.personalCardMessage.ehMap.remove(myActivityName);
		app.getStatangerCarte.ehMap.remove(myActivityName);
		app.queryPartUser.ehMap.remove(myActivityName);
		app.personalcard_relative.event.remove(myActivityName);
		app.enterprise.getGrouperIcon.event.remove(myActivityName);
		app.enterprise.staffOnlineStatus.event.remove(myActivityName);
	}
	
	/**
	 * The dialog is attached to LXMultiCard.act, not to this activity.
	 */
	private void initProgress(String title,String msg) {
		progressDialog = new ProgressDialog(LXMultiCard.act);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msg);
		progressDialog.setTitle(title);
		progressDialog.show();
	}
	
	private void dismissProgress() {
		if(progressDialog != null &&
				progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Uses PNumber, then the card's mobile, then its phone. Non-CRM staff show "group job"; CRM
	 * customers show a fixed prefix with the job from LXMultiCard.Staff or LXMultiCard.info.
	 */
	private void setDepartmentJob(TextView showTextView) {
		if(showTextView != null) {
			String phoneNumber = null;
			if(StringToolKit.notBlank(PNumber)) {
				phoneNumber = PNumber;
			}else {
				if(personalInfo != null) {
					String mobile = personalInfo.getMobile();
					if(StringToolKit.notBlank(mobile)) {
						phoneNumber = mobile;
					}else {
						String phone = personalInfo.getPhone();
						if(StringToolKit.notBlank(phone)) {
							phoneNumber = phone;
						}
					}
				}
			}
			try {
				if(StringToolKit.notBlank(phoneNumber)) {
					int orgId = getCurOrgid_Base();
					StaffInfoBean staff = UserUtils.getStaffByPhone(phoneNumber,orgId);
					
					if(staff != null&&!LXMultiCard.isCrmPerson) {
						GroupInfoBean group = UserUtils.getGroup(orgId, staff.getGroupNo());
						String groupString = "";
						if(group != null && StringToolKit.notBlank(group.getName())) {
							groupString = group.getName();
						}
						String job = staff.getJob();
						
						showTextView.setText(groupString + " " + job);
					}else if(LXMultiCard.isCrmPerson){
                        if(LXMultiCard.Staff!=null){
                            showTextView.setText("我的客户 "+LXMultiCard.Staff.getJob());
                        }else if(LXMultiCard.info!=null){
                            showTextView.setText("我的客户 "+LXMultiCard.info.getJob());
                        }
                    }
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception clears the line so no partial text stays shown.
				showTextView.setText("");
			}
			
		}
	}
	
	/**
	 * Fills company, phone, email and address from the staff row matching the shown mobile in the
	 * current organisation.
	 */
	private void checkIsDataFilled() {
		if(panel != null) {
			String mobile = panel.mobile.getText().toString();
			if(StringToolKit.notBlank(mobile)) {
				StaffInfoBean bean = StaffInforBeanDao.queryByPhone(mobile, getCurOrgid_Base());
				if(bean != null) {
					setTextData(panel.company,bean.getScompany());
					setTextData2(panel.phoneLayout,panel.phone,bean.getTel());
					setFree3();
					setTextData(panel.email,bean.getEmail());
					setTextData2(panel.addressLayout,panel.address,bean.getAddress());
				}
			}
		}
		
		
	}

	/**
	 * A blank value keeps the view's previous text.
	 */
	private void setTextData(TextView mView,String str) {
		if(mView != null && StringToolKit.notBlank(str)) {
			mView.setText(str);
		}
	}
	
	/**
	 * A blank value clears the text and hides the whole row.
	 */
	private void setTextData2(View layout,TextView mView,String str) {
		if(mView != null) {
			if ( StringToolKit.notBlank(str) ) {
				mView.setText( str );
				show(layout);
			} else {
				mView.setText( "" );
				hide(layout);
			}
		}
	}
	
	@Override
	public void onGetGrouperIconResponse(int umid, int orgid, int getumid, int packid, int version, Bitmap bitmap) {
		if(getumid == this.umid) {
			if(bitmap != null) {
				Message msg = hd.obtainMessage();
				msg.what = 11;
				msg.arg1 = orgid;
				msg.obj = bitmap;
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * Uses the direct-dial action, which needs the CALL_PHONE permission; the optional toast
	 * appears before dialing starts.
	 */
	private void jumpToSystemCall(String num,boolean isShowTip,String tipStr) {
		if(isShowTip) {
			UIToolKit.showToastLong(context, tipStr);
		}
		Intent intent=new Intent("android.intent.action.CALL",Uri.parse("tel:"+num));
		startActivity(intent);
	}
	
	/**
	 * Submits a rename only when the stored circle name starts with the old name and is longer
	 * than it, e.g. stored "A的群组" with old "A" becomes the new name plus the same suffix.
	 */
	private void modifyCircleNameOrNot(int circleId,String oldName,String newName){
		CircleDB circleDB=new CircleDB(context);
		if(circleDB !=null){
			circleDB.open();
			String circleNameInDB=circleDB.queryNameByCircleId(circleId);
			if(circleNameInDB!=null&&!"".equals(circleNameInDB)&&circleNameInDB.length()>0&&circleNameInDB.length()>oldName.length()){
				String str=circleNameInDB.substring(0,oldName.length());
				if(str.equals(oldName)){
					// The listener is registered under a fixed key that onCircleRenamed removes
					// once the reply arrives.
					myapp.circlerename.ehMap.put("Circle_Name", this);
					myapp.circlerename.RenameRequestSubmit(circleId, 0, newName+"的群组");
				}
			}
			circleDB.close();
		}
	}
	
	
	/**
	 * Writes the name with the suffix to the local circle table.
	 */
	private void saveCircleNameToLocal(int circleId,String name){
		CircleDB circleDB=new CircleDB(context);
		if(circleDB!=null){
			circleDB.open();
			circleDB.updateCircleNamebyCircleId(circleId,name+"的群组");
			circleDB.close();
		}
		
	}
	
	@Override
	public void OnGetOnlineStatus(int reuestType,
			HashMap<Integer, OnlineStatus> result) {
		// Types 0 and 1 copy status, PC and phone flags into the staff entries found in the
		// result. Every type then posts message 12.
		switch (reuestType) {
		case 0:
		case 1:
			for (StaffInfoBean s : staffList) {
				OnlineStatus onlineStatus = result.get(s.getUmid());
				if (onlineStatus != null) {
					s.setOnline(onlineStatus.getStatus());
					s.setPcOnline(onlineStatus.isPcOnline());
					s.setPhoneOnline(onlineStatus.isPhoneOnline());
				}
			}
			break;

		default:
			break;
		}
		hd.sendEmptyMessage(12);
	}
	/**
	 * Holds the card layout's views. The constructor binds them before wiring actions, because the
	 * listeners refer to the bound fields.
	 */
	class Panel{
		Activity act;
		public Panel(Activity act){
			this.act = act;
			init();
			setViewAction();
		}
		
		//左上角图标
		public TextView umidUnderIcon;
		//自己需要显示的
		public TextView company;
		//手机号
		public TextView mobile;
		public TextView phone;
		public TextView email;
		public TextView address;
		public TextView v6;

		public RelativeLayout companyLayout;
		public RelativeLayout mobileLayout;
		public RelativeLayout phoneLayout;
		public RelativeLayout emailLayout;
		public RelativeLayout addressLayout;
		public RelativeLayout kv6;

		public TextView k1;//公司
		public TextView k2;
		public TextView k3;
		public TextView k4;
		public TextView k5;
		public TextView k6;
		
		public RelativeLayout rel_project;
		public RelativeLayout rel_todo;
		public RelativeLayout rel_log;

		public TextView tv_val_project;
		public TextView tv_val_todo;
		public TextView tv_val_log;

		public ImageView icon_um_call;
		public ImageView icon_um_msg;
		public ImageView icon_normal_call;
		public ImageView icon_normal_msg;
		public ImageView invate;
		public ImageView company_search;
		public ImageView address_search;

		public IconPanel icon;
		public TextView name;
		public TextView sex;
		public TextView department;
		public TextView area;
		public TextView sign;

		public ListView lv_sign;
		

		FrameLayout icon_layout;
		/**
		 * Rows kv1 to kv5 hold company, mobile, phone, email and address; kv6 holds the signature.
		 * The department text is bound to the view with id umid and the area to the one with id
		 * lbs.
		 */
		public void init(){
			
			invate = (ImageView)load(R.id.invate);
			icon_um_call = (ImageView)load(R.id.icon_call2);
			icon_um_msg = (ImageView)load(R.id.icon_msg2);	
			icon_normal_call = (ImageView)load(R.id.icon_call3);
			icon_normal_msg = (ImageView)load(R.id.icon_msg3);	

			company_search = (ImageView)load(R.id.company_search);
			address_search = (ImageView)load(R.id.address_search);	

			companyLayout = (RelativeLayout)view(R.id.kv1);
			mobileLayout = (RelativeLayout)view(R.id.kv2);
			phoneLayout = (RelativeLayout)view(R.id.kv3);
			emailLayout = (RelativeLayout)view(R.id.kv4);
			addressLayout = (RelativeLayout)view(R.id.kv5);
			kv6 = (RelativeLayout)view(R.id.kv6);
			
			k1 = (TextView)view(R.id.key1);
			k2 = (TextView)view(R.id.key2);
			k3 = (TextView)view(R.id.key3);
			k4 = (TextView)view(R.id.key4);
			k5 = (TextView)view(R.id.key5);
			k6 = (TextView)view(R.id.key6);
			lv_sign = (ListView)view(R.id.lv_sign);
			
			company = (TextView)view(R.id.value1);
			mobile= (TextView)view(R.id.value2);
			phone = (TextView)view(R.id.value3);
			email = (TextView)view(R.id.value4);
			address = (TextView)view(R.id.value5);
			v6= (TextView)view(R.id.value6);
			
			rel_project = (RelativeLayout)view(R.id.relative_project);
			rel_todo = (RelativeLayout)view(R.id.relative_todo);
			rel_log = (RelativeLayout)view(R.id.relative_log);
			
			tv_val_project = (TextView)view(R.id.value_project);
			tv_val_todo = (TextView)view(R.id.value_todo);
			tv_val_log = (TextView)view(R.id.value_log);

			icon_layout = (FrameLayout)view(R.id.icon_layout);
			icon = new IconPanel(icon_layout);
			name = (TextView)view(R.id.name);
			sex = (TextView)view(R.id.sex);
			department = (TextView)view(R.id.umid);
			area = (TextView)view(R.id.lbs);
			sign = (TextView)view(R.id.signature);

			umidUnderIcon = (TextView)view(R.id.underIconUmid);
		}

		/*
		 * 只操作当前界面view的快捷操作
		 * */
		public android.view.View view(int id){
			// Looks up views in the owning activity's content view.
			return act.findViewById(id);
		}

		//////////////////////////////////////////////////////////////////////////////////////////
		/*
		 * 给view设置操作
		 * */
		private void setViewAction(){
			// Builds the same two kinds of invite text as InvateAction, with its own download
			// text, and shares it through the chooser.
			invate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tempInvite="";
					if(panel.umidUnderIcon.getText().toString().length()>0){
						//联信用户
						if(app.isEnterpriseAdmin){
							//是管理员
							DataManager data = DataManager.getInstance();
							String name = data.queryStaffNameByUmid(orgid, data.mySelf().UMId());
							tempInvite="【联信】您已被【"+name+"】添加到【"+MyApp.myApp.company.getShortname()+"】，登录帐号为【"+
									PNumber+"@"+orgid+"】,初始密码：123456，请登录后立即修改，下载联信企业版www.download.example/app，开始协同高效办公吧！";
						}else{
							tempInvite=getResources().getString(R.string.invite_sms);
						}
					}else{
						tempInvite=getResources().getString(R.string.invite_sms);
					}
					Intent mIntent = new Intent(Intent.ACTION_SEND);
					mIntent.setType("text/*");
					mIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
					mIntent.putExtra(Intent.EXTRA_TEXT, tempInvite);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(mIntent, "发送到"));
				}
			});
			rel_project.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context,LXPersonalCardRelative.class);
					in.putExtra("show_tag", 1);
					in.putExtra("userid", userid);
					startActivity(in);
				}
			});
			rel_todo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context,LXPersonalCardRelative.class);
					in.putExtra("show_tag", 2);
					in.putExtra("userid", userid);
					in.putExtra("umid",umid);
					startActivity(in);
				}
			});
			// The log row opens the review screen with the userid and the phone number used for
			// the log lookup.
			rel_log.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context,LXActivityReview.class);
					in.putExtra("show_tag", 3);
					in.putExtra("userid", userid);
					in.putExtra("phone", PNumber);
					startActivity(in);
				}
			});
			// The company search icon is visible only while the company text is non-blank.
			company.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String tempCompany=s.toString();
					if(StringToolKit.isBlank(tempCompany)){
						company_search.setVisibility(View.GONE);
					}else{
						company_search.setVisibility(View.VISIBLE);
					}
				}
			});
			// Opens the in-app browser on a web search for the URL-encoded company name.
			company_search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UMTaxBean bean = new UMTaxBean();
					bean.setSCaption("单位搜索");
					bean.setEditmode(0);
					Recommend rec = new Recommend();
					rec.setTitle("单位详情");
					rec.setUrlStr("http://www.baidu.com/s?wd="+Uri.encode(company.getText().toString()));
					Intent intent = new Intent(context, UMWebBowser.class);
					intent.putExtra("Recommend", rec);
					intent.putExtra("bean", bean);
					context.startActivity(intent);
				}
			});
			// The address search icon is visible only while the address text is non-blank.
			address.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String tempAddress=s.toString();
					if(StringToolKit.isBlank(tempAddress)){
						address_search.setVisibility(View.GONE);
					}else{
						address_search.setVisibility(View.VISIBLE);
					}
				}
			});
			// Opens the place search with the address text as keywords.
			address_search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context,PoiSearchActivity.class);
					in.putExtra("keywords", address.getText().toString());
					context.startActivity(in);
				}
			});
		}
	}
  
}
