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

public class LXMultiCardPersonalCard extends BaseActivity implements Protocol_SMSReply.EventHandler,
		Protocol_getPersonalInforFromServer.EventHandler,	Protocol_PersonalCard_Message.EventHandler, 
		Protocol_GetStrangerCarte.EventHandler, Protocol_queryPartUserStatus.EventHandler, 
		Protocol_CircleRename.EventHandler, EProtocol_PersonalcardRelative.IGetPersonalcardRelative, 
		Protocol_GetGrouperIcon.GetGrouperIconListener, Protocol_GetStaffOnlineStatus.IStaffOnlineStatus
{
	
	private ViewPager viewPager = null;
	
	public static LXMultiCardPersonalCard personCardAct;
	public static final int EDIT_MYSELF_PERSONALCARD = 1022;//编辑自己名片请求码
	public static final int EDIT_E_STAFF_REQUEST = 1023;	//编辑企业自己名片请求码
	public static final String EDIT_MYSELFCARD_OK = "editcard_ok";//自己编辑成功，同时更新主页
	
	public static String TARGET = "Personal_Card";//在跳转本页面传递参数的键
	
	String PName = "";
	private String PNumber = "";//当前联系人号码
	private int Phonevisible = 0;
	
	private int umid;
	private PersonalInfor personalInfo ;
	String contactId = null;
	public  String  tag = "";//从哪个页面跳转过来时传过来的标示参数
	private TAG mTAG = null;//跳转的类型
	private String personName_before_edit = "";//编辑联系人的时候保存原来联系人姓名，以便当改名字的时候查找之前的id，找到通讯录id更新通讯录
	private String circleNewName = "";
	
	private PopupMenu popupMenu;
	private TitlePanel tp;
	public Panel panel;
	
	private LxCardSignAdapter adapter;
	
	private User user;

	private PersonalInforDB personalInfoDB ;
	private String pass = "";
	private String myActivityName = null;
	private boolean isLocalnumber = false;
	private boolean isSelf = false;
	private boolean isStranger = false;//是否圈外人名片
	
	private CircleApply circleApply;//圈外人圈申请
	
	private int selfVersion = 0;
	private boolean  isFirstload = true;
	private MessageDetailDBAdapter msgDetailDB;
	private ApplyMessageDetailDB applyMsgDB;
	private StrangerCardBean strangerinfo;

	private CircleMemberDB circleMemberDB;
	private int circleID;

	private String userid;
	
	private long msgDate;
	private String msgNumber;
	private ProgressDialog progressDialog ; 	
	
	private MyApp myapp ;

	private User tempUserEditContact;	//临时用户对象用于在编辑联系人的时候保存用户
	
	private int queryUmidTag = -1;	//查询联系人状态信息之后的点击跳转拨打电话和发送信息标签,0-拨打电话 1-发送信息
	private User queryUmidUser;
	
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
		
		public static TAG getAnimal(String tagStr) {
			// Matching is case-insensitive because every constant is lowercase, so "Enterprise"
			// gives enterprise. A null or blank string gives none. A non-blank string that matches
			// no constant makes valueOf throw IllegalArgumentException.
			return StringToolKit.notBlank(tagStr) ? valueOf(tagStr.toLowerCase()) : none;
		}
		
	}

	private CircleMessage circleMessage = null;
	List<StaffInfoBean> staffList;
	
	
	private Map<Integer, String> pRelativeMap = new HashMap<Integer, String>();	//关联版的手机号关联情况存储集合
	
	/**
	 * Created during activity construction, so it binds to the main looper and every case runs on
	 * the UI thread. Codes 6 and anything above 12 are ignored.
	 */
	Handler hd = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what)
			{
			case 1:
				// PNumber keeps the raw number for later saving and sending. Only the displayed
				// text goes through CheckPhone, and arg2 carries the UM id shown under the icon.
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
				// A null msg.obj falls back to the personalInfo already held. That previous value
				// is then rewritten to the database.
				if(msg.obj!=null){
					personalInfo = (PersonalInfor) msg.obj;
				}
				if(personalInfo!=null){
					int tag = msg.arg1;
					personalInfoDB.open();
					// The old row for this tag is deleted before the insert, so each tag keeps a
					// single stored record.
					personalInfoDB.deleteMyselfInfor(tag+"");
					personalInfoDB.inserOneData(personalInfo, tag);
					personalInfoDB.close();
					
					
					BindingData();
					
				}
				
				break;
			case 7:
				{
					Bitmap bm = (Bitmap)msg.obj;

					if(bm != null) {
						// The icon is cached under the umid key and read back. The cached copy is
						// preferred, and the raw bitmap is used only if the lookup returns null.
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
				// The pending user and tag are cleared after one dispatch, so a later status reply
				// cannot start a second call or message. Tag 0 calls, tag 1 opens messaging, and
				// any other value only clears the state.
				if(queryUmidUser!=null){
					if(queryUmidTag==0){
						// With isUseSystemCall set, only the number is passed to the system
						// dialer. Name and UM id are dropped.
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
				// The progress dialog is shown and dismissed in the same handler pass, while the
				// save runs on the UI thread in between.
				initProgress("\u63d0\u793a", "\u6b63\u5728\u4fdd\u5b58");
				String contactid_str = (String) msg.obj;
				UserListTookit.saveContactRefresh(PNumber, PName, contactid_str, context);
				dismissProgress();
				break;
			case 11:
				{
					Bitmap bm11 = (Bitmap) msg.obj;
					int orgid = msg.arg1;
					if (bm11!=null) {
						// Org icons use a composite key, so umid 1001 with orgid 7 is stored as
						// "1001_7". The readback goes through getOrgIcon(umid) rather than that
						// key.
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
	
	View.OnClickListener sendAction = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A value of 1 means the number is hidden. Sending and saving are both refused then.
			if(Phonevisible ==1){
				UIToolKit.showToastShort(context, "\u624b\u673a\u53f7\u7801\u9690\u85cf\uff0c\u6682\u65f6\u4e0d\u80fd\u53d1\u9001\u540d\u7247");
				return;
			}
			if (personalInfo!=null) {
				if (isSelf) {
					
					String myPhone = DataManager.getInstance().mySelf().key();
					// This overwrites the held personalInfo with the caller's own number and app
					// name. The change stays after the send screen opens.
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
							// Only the non-self path forwards the CRM flag to the send screen.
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
							// With both number and name present, the contact is inserted directly
							// and the page closes. With only the number present, the system insert
							// screen opens with request code 3, and an empty number is rejected.
							if (StringToolKit.notBlank(PNumber)&&StringToolKit.notBlank(PName)) {
								PersonalInfor p = new PersonalInfor();
								p.setMobile(PNumber);
								p.setName(PName);
								p.setCompany(app.company.getName());
								
								SysContactToolkit.InsertContacts(context, p);
								// The contact id is looked up by number after the insert. A null
								// id skips the refresh, but success is still reported and the page
								// still closes.
								String contactid_str = SysContactToolkit.getContactId(context, PNumber);
								if(contactid_str!=null){
									saveContactRefresh(PNumber, PName, contactid_str);
								}
								UIToolKit.showToastShort(context, "\u4fdd\u5b58\u6210\u529f");
								finish();
							}else {
								if (PNumber!=null&&PNumber.length()>0) {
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
	private final int SaveContact_requestCode;
	View.OnClickListener saveAction;
	private View.OnClickListener InvateAction;
	boolean isTel2isUm;
	boolean isTel3isUm;

	private boolean isUseSystemCall;
  
}
