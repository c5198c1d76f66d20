package cn.beldano.umlx.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import cn.beldano.enterprise.adapter.CircleChatAdapter;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.data.message.CircleMessagesDB;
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
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class LXMultiCardPersonalCard extends BaseActivity implements Protocol_SMSReply.EventHandler, Protocol_getPersonalInforFromServer.EventHandler
,Protocol_PersonalCard_Message.EventHandler,Protocol_GetStrangerCarte.EventHandler, Protocol_queryPartUserStatus.EventHandler,Protocol_CircleRename.EventHandler,EProtocol_PersonalcardRelative.IGetPersonalcardRelative,Protocol_GetGrouperIcon.GetGrouperIconListener,Protocol_GetStaffOnlineStatus.IStaffOnlineStatus{
	
	private ApplyMessageDetailDB applyMsgDB;
	//用来更新来自的msg表的标记,单张名片
    private MessageDetailDBAdapter msgDetailDB;
	private MyApp myapp;
	private PersonalInforDB personalInfoDB;
	private PersonalInfor personalInfo;
	private int Phonevisible = 0;
	
	//判断是否为本地号码（如果存在手机通讯录）查看本地卡片时启用
	private boolean isLocalnumber = false;
	private int umid;
	
	// 为了获取到联系人contactId，添加到本地通讯录
	private User user;
	String contactId = null;
	
	public String tag = "";
	private TAG mTAG = null;
	// 记录本地卡片的信息，用来更新msgDb,以及短信ID
	private String msgNumber;
	private long msgDate;
	

	/**
	 * This is the intent extra key that carries the card source tag.
	 */
	public static String TARGET = "Personal_Card";
	public Panel panel;
	private TitlePanel tp;
	private PopupMenu popupMenu;
	public static LXMultiCardPersonalCard personCardAct;
	/**
	 * 标记是否为自己的名片
	 */
	private boolean isSelf=false;
	private boolean isFirstload =true;
	/**
	 * 自己的名片的版本，用来向服务器请求更新版本时用
	 */
	private int selfVersion =0;
	
	/**
	 * Replacing the title panel redraws the title right away through swapeTitle.
	 */
	public void setTitlePanel(TitlePanel tp){
		this.tp = tp;
		swapeTitle();
	}
	private ViewPager viewPager =null;
	public void setViewPager(ViewPager vp){
		this.viewPager = vp;
	}
	
	private int circleID;
	
	/**
	 * @param circleID 群组ID
	 */
	public void setCircleId(int circleID){
		this.circleID = circleID;
	}
	
	private String PNumber ="";
	
	/**
	 * 名片的来源标签，由 Intent 中的 TARGET 传入
	 */
	public enum TAG{
		none,			//0
		enterprise,		//1
		sendcard,		//2
		lbs,			//3
		circleboardnew,	//4
		calldetail,		//5
		messsagedetailphoto,		//6
		cardlook,			//7
		othersactivity,		//8
		addressbookactivity,  //9
		umservice,			//10
		infoswpae,			//11
		msglook,			//12
		search,			//13
		circlememberview,	//14
		circlechat;			//15
		
		public static TAG getAnimal(String account){
			// A blank or null account gives none; any other value is lowercased and must match a
			// constant name exactly, or valueOf throws IllegalArgumentException.
			return StringToolKit.notBlank(account)?TAG.valueOf(account.toLowerCase()):none;
		}
	}
	private CircleApply circleApply;
	//获取圈内单聊的消息，以便做修改
	private CircleMessage circleMessage=null;
	public void setCircleMessage(CircleMessage message){
		this.circleMessage=message;
	}
	
	private CircleMemberDB circleMemberDB;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myapp = MyApp.myApp;

		tag = getIntent().getStringExtra(TARGET);
		// mTAG is derived from the TARGET extra and drives the save-state branches in saveAction.
		mTAG = TAG.getAnimal(tag);
		
		Logger.i(context,"Get Tag is:"+tag);
		
		personalInfoDB = new PersonalInforDB(context);
		applyMsgDB = new ApplyMessageDetailDB(context);
		msgDetailDB = new MessageDetailDBAdapter(context);
		circleMemberDB=new CircleMemberDB(context);
		// The static reference always points at the most recently created card activity.
		LXMultiCardPersonalCard.personCardAct = this;
		// This activity is put into ehMap under getMyName() before the getPersonalInfor requests
		// below are sent.
		app.getPersonalInfor.ehMap.put(getMyName(), this);
		
		setContentView(R.layout.lx_activity_personalinfo_card);
		
		initViews();
		
		
		
		// For your own card, the request carries selfVersion, which starts at 0 unless changed
		// before this point.
		if(isSelf){
			//自己的名片，按本地版本向服务器请求更新
			try {
				app.getPersonalInfor.getPersonalInfor(0,selfVersion);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// Other people's cards are only requested when the app is activated. Any exception
			// from the first request, including one from a null personalInfo, retries with version
			// 0.
			if(app.isActivated){
				try {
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
		
		
		BindingData();
		InitWorkData();		
		setWorkData();
		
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
		// The title panel starts hidden. LocalOperate later sets up its right button and more
		// menu.
		tp.hide();
		
		//初始化面板
		panel = new Panel(this);
		// A blank tag means the card source is unknown. setView is skipped, a toast is shown, and
		// the activity backs out.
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
	 * The flag picks which menu is built. The item order is what click listeners switch on by
	 * position, so reordering a case changes which action a tap runs.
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
			if(umid == 400){  //只能保存通讯录和发送
				dataList.add(mb3);
				dataList.add(mb6);
				break;
			}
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
		case 11:
			// Only this menu sets types, numbering save, invite and send as 1, 2 and 3 in the
			// order they are shown.
			mb6.setType(1);
			dataList.add(mb6);
			mb4.setType(2);
			dataList.add(mb4);
			mb3.setType(3);
			dataList.add(mb3);
			break;
		case 12:
			dataList.add(mb3);
			dataList.add(mb6);
			break;
			
		}
		
		return dataList;
	}
	


	
	// 设置本地联系人的更多菜单
	public void LocalOperate() {
		tp.setRight(R.drawable.x_bg_btn_more);
		AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				popupMenu.dismiss();
				switch (position) {
				case 0: {
					// contactId is used only when user is null or has no positive id. In case 0 it
					// is parsed with Integer.parseInt, which throws if it is not numeric.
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
		
		// A positive umid other than 400 uses flag 3, umid 400 uses flag 12, and zero or negative
		// uses flag -3.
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
	


	private final int SaveContact_requestCode = 3;

	/**
	 * 点击保存至本地的操作
	 */
	View.OnClickListener saveAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A value of 1 marks the phone number as hidden, which blocks saving. The invite
			// action checks the same value.
			if (Phonevisible == 1) {
				UIToolKit.showToastShort(context,"手机号码隐藏，暂时不能保存名片");
			} else {
				final AlertDialog.Builder buld = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
				buld.setTitle("提示");
				buld.setMessage("是否将保存到本地通讯录？");
				buld.setPositiveButton("是",new DialogInterface.OnClickListener(){
	            	@Override
					public void onClick(DialogInterface dialog, int which) {
	            		// A null card or an empty mobile is rejected before any database write.
	            		if(LXMultiCardPersonalCard.this.personalInfo==null || LXMultiCardPersonalCard.this.personalInfo.getMobile().length()<=0){
	            			UIToolKit.showToastShort(context, "号码不能为空");
	            		}else{
		            		personalInfoDB.open();
		            		// Deleting by mobile before inserting leaves one type-1 row per
		            		// number, so saving the same card twice does not duplicate it.
		            		personalInfoDB.deleteOneDataByNumber(LXMultiCardPersonalCard.this.personalInfo.getMobile(),1);
		            		personalInfoDB.inserOneData(personalInfo,1);
		            		personalInfoDB.close();
		            		//保存至系统通信录
		            		SysContactToolkit.InsertContacts(context,personalInfo);
		            		//获取刚插入通讯录的联系人ID
		            		String contactid_str = SysContactToolkit.getContactId(context,personalInfo.getMobile());
		            		// The contact lookup can return null, for example if the insert did
		            		// not happen, and then the refresh is skipped.
		            		if(contactid_str!=null){
		            			saveContactRefresh(personalInfo.getMobile(),personalInfo.getName(),contactid_str);
		            		}
		            		//标记为已保存
		            		if(circleApply !=null && TAG.infoswpae==mTAG){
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
					// The admin text is used only when the umid label is non-empty and the user is
					// an enterprise admin. Every other case falls back to the invite_sms resource.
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
					Intent mIntent = new Intent(Intent.ACTION_SEND);
					mIntent.setType("text/*");
					mIntent.putExtra(Intent.EXTRA_SUBJECT,"Share");
					mIntent.putExtra(Intent.EXTRA_TEXT, msg);
					// A new-task flag is set on the send intent before it is wrapped in the
					// chooser.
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
	boolean isUseSystemCall  = false;
	
}
