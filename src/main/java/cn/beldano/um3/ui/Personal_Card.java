/*
 * Shows one person's contact card and the actions offered on it. The entry point comes in as an
 * intent extra under TARGET and maps to a TAG value. For each entry point, setView fills the Panel
 * views and the state fields umid, PNumber, personalInfor, isSelf and isLocalnumber from the
 * intent or from local stores. BangdingData then renders personalInfor, and swapeTitle sets up the
 * title-bar button and popup menu. Server replies reach the protocol callbacks, which are
 * registered under getMyName() in the app's ehMap tables, and are posted to Handler hd with a
 * "what" code so the views change on hd's thread. Call and message actions look up a umid locally,
 * or ask the server through queryUmid; the reply, or a 1-second timeout, triggers handler code 8.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.NewEditStaffActivity;
import cn.beldano.enterprise.db.dao.LoginAccountUtil;
import cn.beldano.um3.adapter.CallSelectDialogAdapter;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.ContactDB;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.StrangerCardBean;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.circle.MayKnowBean;
import cn.beldano.um3.data.circle.ShakeBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.message.IconViewActivity;
import cn.beldano.um3.ui.message.SendPersonalCard;
import cn.beldano.um3.ui.view.Call_Select_Dialog;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.PopupMenu.MenuBean;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.um3.ui.view.WaitDialog;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@Deprecated
public class Personal_Card extends BaseActivity implements Protocol_SMSReply.EventHandler,
		Protocol_getPersonalInforFromServer.EventHandler, Protocol_PersonalCard_Message.EventHandler,
		Protocol_GetStrangerCarte.EventHandler, Protocol_queryPartUserStatus.EventHandler {
	/**
	 * Local address-book entry matched to this card. Set by swapeTitle, commondeal or the
	 * addressbookactivity branch, and preferred by the edit and delete actions over the parsed
	 * contactid.
	 */
	User user;
	
	/**
	 * Circle application carried by the infoswpae entry. After a successful save, its message key
	 * row is moved to state 4.
	 */
	private CircleApply ca;
	private CircleMemberDB circleMemberDb;

	/**
	 * Entry-point name from the TARGET extra. Every switch on TAG.getAnimal(tag) depends on it, so
	 * a name outside the enum throws IllegalArgumentException there.
	 */
	String tag = "";
	
	Panel p;
	TitlePanel tp;
	WaitDialog wd;
	/**
	 * True when the shown number resolves to a system contact id. It picks between the
	 * exchange/save menus and the local edit/delete menu; swapeTitle recomputes it from PNumber
	 * after setView.
	 */
	boolean isLocalnumber = false;
	/**
	 * Set to 1 only by the enterprise branch of setView, when the staff member's group number
	 * differs from the mygroupno extra and the organisation type is 1. swapeTitle then builds the
	 * department menu.
	 */
	int enterpriseMyGroupTag = 0;//0:是自己的群组 1：不是自己的群组
	/**
	 * Set when the card is the current user's own: by the othersactivity branch, or by cardlook
	 * when the card's mobile equals the own key. It switches rendering to the verification hint
	 * and the server fetch to the own-card form.
	 */
	boolean isSelf = false;
	/**
	 * Set by commondeal when no local user matches and a stranger card is requested. The
	 * messsagedetailphoto branch hides the sex view unless it is set.
	 */
	boolean istranger = false;
	/**
	 * Version of the stored own card (row "0"). It is passed to getPersonalInfor for the own-card
	 * request, and stays 0 when no stored row or no positive version exists.
	 */
	int selfVersion = 0;
	/**
	 * Card data that BangdingData renders. Depending on the entry point it comes from the intent,
	 * from stored row "0", from the system contacts, or from a server reply that replaces it and
	 * posts handler code 5.
	 */
	private PersonalInfor personalInfor = null;
	private PersonalInforDB personalInforDb;
	private ApplyMessageDetailDB applyMsgDB;
	private MessageDetailDBAdapter msgDetailDB;
	/**
	 * Number and date of the message that carried the card in the cardlook entry. When msgdate is
	 * positive, that message's save state is set to 1 once the card is in the address book.
	 */
	private String msgnumber;
	private long msgdate;
	/**
	 * Indicator icons beside the first and second numbers. Their visibility is decided in
	 * BangdingData and setFree3 from umid and from the local user list.
	 */
	private ImageView value2_isfree;
	private ImageView value3_isfree;
	
	/**
	 * Server-side id of the person shown. 0 means none is known and many branches then fall back
	 * to plain phone handling; 800 gets a fixed service card and drawable.
	 */
	int umid;
	String PName = "";
	/**
	 * Number used for actions. It may contain '*' when masked (circlememberview "mask"), and in
	 * that case call and message actions use umid in its place.
	 */
	String PNumber = "";
	/**
	 * System contact id as a string, or null when the number is not in the address book. It is
	 * parsed with Integer.parseInt when edit or delete has no user id.
	 */
	String contactid = null;
	
	
	/**
	 * Card returned by the stranger-card request. It is rendered on handler code 6, and its sex is
	 * copied into the local exchange-request record.
	 */
	private StrangerCardBean strangerinfor;
	
	//转号操作
	private User queryUmidUser;
	/**
	 * Pending action for queryUmidUser: 0 starts a call, 1 opens messaging, -1 means nothing is
	 * pending. Callers set it right after queryUmid, and handler code 8 consumes it and resets it.
	 */
	private int queryUmidTag = -1;

	/**
	 * Intent extra key under which callers pass the TAG name of the entry point.
	 */
	public static String TARGET = "Personal_Card";
	/**
	 * Static pointer to the live card screen. onPause and onDestroy clear it, and onResume treats
	 * null as the sign that the personal-info listener must be re-registered and the own card
	 * fetched again.
	 */
	public static Personal_Card personCardAct = null;

	/**
	 * Popup behind the title-bar button. Its item listeners switch on the clicked position, so the
	 * positions must line up with the list getMenuData built for the same flag.
	 */
	PopupMenu pm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(context, "Personal Card onCreate");
		// The tag must be read before init, because init and setView both switch on it.
		this.tag = this.getIntent().getStringExtra(Personal_Card.TARGET);

		Logger.i(context, "Get Tag is:" + tag);

		personalInforDb = new PersonalInforDB(context);
		applyMsgDB = new ApplyMessageDetailDB(context);
		msgDetailDB = new MessageDetailDBAdapter(context);
		circleMemberDb = new CircleMemberDB(context);
		personCardAct = this;
		// Registers before the fetch below, so that the server reply reaches
		// onGetPersonalInforFromServer.
		app.getPersonalInfor.ehMap.put(getMyName(), this);

		this.setContentView(R.layout.personalinfo_card);
		value2_isfree = (ImageView) findViewById(R.id.value2_isFree);
		value3_isfree = (ImageView) findViewById(R.id.value3_isFree);
		// init creates the views and runs setView, which sets isSelf, umid, selfVersion and
		// personalInfor; the fetch below depends on all of them.
		init();
		// With a blank tag, init has already shown a toast and called onBackPressed. Returning
		// here keeps TAG.getAnimal from being called on it.
		if (!StringToolKit.notBlank(tag)) {
			return;
		}

		if (isSelf) {
			try {
				app.getPersonalInfor.getPersonalInfor(0, selfVersion);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Only an activated app asks the server for someone else's card. If personalInfor is
			// null, getVersion throws, the catch retries with version 0, and a second failure is
			// only printed.
			if (app.isActivated) {
				try {
					app.getPersonalInfor.getPersonalInfor(umid, 1,
							this.personalInfor.getVersion());
				} catch (Exception e) {
					try {
						app.getPersonalInfor.getPersonalInfor(umid, 1, 0);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		// Renders whatever is known now; a server reply re-renders later through handler code 5.
		// swapeTitle runs afterwards and can replace personalInfor without redrawing.
		BangdingData();
		swapeTitle();

		boolean first = app.sp.getBoolean("firstRun", false);
		Logger.i("sp first flag =" + first);

	}

	/**
	 * Created with the no-argument constructor, so it is bound to the thread that constructs the
	 * activity. Codes: 1 verified number, 2 and 3 and 4 toasts, 5 fresh card, 6 stranger card, 7
	 * icon, 8 umid lookup finished or timed out.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The number goes through CheckPhone to strip status markers, is underlined, and
				// gets a coloured tap hint; arg2 carries the umid reported with the SMS reply.
				p.v2.setText(Html.fromHtml("<u>"
						+ CheckPhone(msg.obj.toString())
						+ "</u><font color=\"#3492ce\" size=\"9\">&nbsp;(点击验证)</font>"));
				p.um.setText("UM:" + msg.arg2);
				break;

			case 2:
				UIToolKit
						.showToastShort(context, getString(R.string.set_reply_prompt));
				break;

			case 3:
				UIToolKit.showToastShort(context, "不需要获取");
				break;

			case 4:
				UIToolKit.showToastShort(context, "获取出错");
				break;

			case 5:
				// For the own card, the fetched card replaces the row stored under key "0"
				// (delete, then insert). The panel is redrawn either way.
				if (null != personalInfor) {
					if (isSelf) {
						personalInforDb.open();
						personalInforDb.deleteMyselfInfor("0");
						personalInforDb.inserOneData(personalInfor, 0);
						personalInforDb.close();
					}
					BangdingData();
				}
				break;
			case 6:
				// Only the fields the stranger card supplies are written; the signature is reset
				// to its not-set text and the first-number indicator is shown.
				if(strangerinfor != null){
					p.name.setText(strangerinfor.getName());
					p.icon.setIcon(strangerinfor.getName(), 40);
					p.area.setText(strangerinfor.getAddress());
					p.v1.setText(strangerinfor.getCompany());
					p.v2.setText(strangerinfor.getCellphone());
					value2_isfree.setVisibility(View.VISIBLE);
					setSexPhoto(""+strangerinfor.getSex());
					p.sign.setText("签名未设置");
				}
				break;
			case 7:
				// The bitmap is saved to the SD card under the umid string and put into
				// iconLoader. The cached copy is shown when the lookup returns one, otherwise the
				// received bitmap; a null bitmap is ignored.
				Bitmap bm = (Bitmap)msg.obj;
				if(bm != null){
					MyApp.saveUMIcon2SD(""+umid, bm);
					app.iconLoader.putIcon(""+umid, bm);
					Bitmap bm1 = app.iconLoader.getIcon(umid);
					if(bm1!=null){
						p.icon.setIcon(bm1);
					}else{
						p.icon.setIcon(bm);
					}
				}
				break;
			case 8:
				// Reached from onGetPartUserStatus or from the 1-second timeout queued by
				// queryUmid. On timeout, the placeholder UMer built by queryUmid is used as it
				// stands. Resetting both fields makes any later code 8 only log.
				if(queryUmidUser != null){
					Logger.O("case8 queryUmidUser.defaultUmer().key():"+queryUmidUser.defaultUmer().key()+" queryUmidUser.name():"+queryUmidUser.name()+" queryUmidUser.defaultUmer().UMId():"+queryUmidUser.defaultUmer().UMId());
					if(queryUmidTag == 0){
						app.jumpToCallAct(context, queryUmidUser.defaultUmer().key(), queryUmidUser.name(), queryUmidUser.defaultUmer().UMId(), 0);
					}else if(1 == queryUmidTag){
						app.jumpToMessageAct(context, queryUmidUser.defaultUmer().key(), queryUmidUser.name(), queryUmidUser.defaultUmer().UMId(), 0,"");
					}
					queryUmidUser = null;
					queryUmidTag = -1;
				}else{
					Logger.e("queryUmidUser  null");
				}
				break;
			default:
				Logger.e("personal_card handleMessage msg what invalid");
				break;
			}
		}
	};

	/**
	 * Builds the title bar and the Panel. setView runs only for a non-blank tag, because it writes
	 * into p. Then the call, message and first-number row handlers are wired.
	 */
	public void init() {
		tp = new TitlePanel(this);
		tp.setTtile("名片");
		tp.doRight(false);
		tp.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		p = new Panel(this);
		if (StringToolKit.notBlank(tag)) {
			this.setView();
		} else {
			UIToolKit.showToastShort(context, "名片信息加载错误！");
			this.onBackPressed();
		}
		p.call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calling is refused with a toast when the card's umid equals the own UMId, and
				// also on the own card. Otherwise bottomDialog(0) picks the number.
				if (!isSelf) {
					if(umid == DataManager.getInstance().mySelf().UMId()){
						UIToolKit
						.showToastShort(context, R.string.circle_search_phone);
					}else{
						bottomDialog(0);
					}
					
				} else {
					if (isSelf) {
						UIToolKit.showToastShort(context,
								R.string.circle_search_phone);
					}
				}
			}
		});
		p.msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bottomDialog(1);
			}
		});
		// On the own card, tapping the first-number row starts re-activation. For others it needs
		// a non-zero umid: a masked PNumber opens getDialog(1), which reads the second number, and
		// any other number opens getDialog(3), which reads the first.
		p.kv2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSelf) {
					activateOnclickEvent();
				} else {
					if (umid != 0)
						if (PNumber.indexOf("*") != -1) {
							getDialog(1);
						} else {
							getDialog(3);
						}
				}
			}
		});
	}

	/**
	 * flag 0 calls and flag 1 messages. Up to two numbers are read from v2 and v3, each with a
	 * umid from the local user list. When both are non-blank a chooser opens; when only the first
	 * is, the action runs at once.
	 */
	public void bottomDialog(int flag) {
		String number1 = p.v2.getText().toString();
		int umid0 = 0;
		boolean ismyself = false;
		// On the own card v2 holds decorated HTML text, so the raw own key is used with its
		// verification markers stripped, together with the own umid.
		if (umid == DataManager.getInstance().mySelf().UMId() && MyApp.myApp.isActivated) {
			number1 = DataManager.getInstance().mySelf().key();
			number1 = number1.replace("(已验证)", "");
			number1 = number1.replace("(未验证)", "");
			ismyself = true;
			umid0 = umid;
		}
		if (!ismyself) {
			// The umid comes from the local user whose number matches, falling back to the card's
			// umid. Example: v2 "12345" is unknown locally and umid is 7, so umid0 becomes 7.
			umid0 = getLocalUmidBytel(number1);
			if (umid0 == 0 && umid > 0) {
				umid0 = umid;
			}
		}
		String number2 = p.v3.getText().toString();
		int umid1 = getLocalUmidBytel(number2);
		// With no number at all, the umid itself is dialled as the number: umid 1234 gives number1
		// "1234" and umid0 1234.
		if (number1.length() == 0 && number2.length() == 0) {
			if (umid > 0) {
				number1 = "" + umid;
				umid0 = umid;
				Logger.O("=========>>>>>>>>>>umid:" + umid);
			}
		} else if (number1.contains("*")) {
			Logger.O("number1.contains(*)>>>>>>>>>>umid:" + umid);
			umid0 = umid;
		}
		final String name = p.name.getText().toString();
		// These flags say whether each number has a known umid. They are passed as the first
		// ItemBean argument, and both listeners below branch on item.isIcon().
		boolean isum = umid0 > 0;
		boolean isum1 = umid1 > 0;
		final Call_Select_Dialog csd = new Call_Select_Dialog(context);
		// 打电话
		AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				csd.dismiss();
				CallSelectDialogAdapter.ItemBean item = (CallSelectDialogAdapter.ItemBean) arg0
						.getAdapter().getItem(arg2);
				// A masked title is replaced by the umid. connNotificationState 2 is the only
				// state that uses the in-app call; any other state shows a long toast and hands
				// the number to the system ACTION_CALL.
				if (item != null && item.getTitle().length() > 0) {
					if (item.getTitle().contains("*")) {
						item.setTitle("" + umid);
					}
					if (item.isIcon() && app.connNotificationState == 2) {
						app.jumpToCallAct(context, item.getTitle(), name,
								item.getUmid(), 0);
					} else if (!item.isIcon() && app.connNotificationState == 2) {
						// Position 1 is the second number and is called directly. The first number
						// without a umid goes through queryUmid, and handler code 8 then makes the
						// call.
						if (arg2 == 1) {
							app.jumpToCallAct(context, item.getTitle(), name,
									item.getUmid(), 0);
						} else {
							queryUmid(name, item.getTitle());
							queryUmidTag = 0;
						}
					} else {
						UIToolKit.showToastLong(context,
								"网络连接失败,自动转为普通电话");
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + item.getTitle()));
						startActivity(intent);
					}
				}
			}
		};
		// 发消息
		AdapterView.OnItemClickListener oicl2 = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				csd.dismiss();
				CallSelectDialogAdapter.ItemBean item = (CallSelectDialogAdapter.ItemBean) arg0
						.getAdapter().getItem(arg2);
				// For items with a umid, messaging opens only when connNotificationState is 2. A
				// blank name becomes the umid, and a masked number is replaced by the umid.
				if (item.isIcon()) {
					if (app.connNotificationState == 2) {
						Logger.O("oicl2:jumpToMessageAct==============item.getTitle():"
								+ item.getTitle() + "==umid" + item.getUmid());
						String sendname = name;
						String sendnumber = item.getTitle();
						if (name.length() == 0) {
							sendname = "" + item.getUmid();
						}
						if (item.getTitle().contains("*")) {
							sendnumber = "" + item.getUmid();
						}
						app.jumpToMessageAct(context, sendnumber, sendname,
								item.getUmid(), 0, "");
					} else {
						UIToolKit.showToastShort(context,
								getString(R.string.no_net_contect));
					}
				} else if (arg2 == 1 && app.connNotificationState == 2) {
					String sendname = name;
					String sendnumber = item.getTitle();
					if (item.getTitle().contains("*")) {
						sendnumber = "" + item.getUmid();
					}
					if (name.length() == 0) {
						sendname = "" + item.getUmid();
					}
					app.jumpToMessageAct(context, sendnumber, sendname,
							item.getUmid(), 0, "");
				} else {
					String sendname = name;
					String sendnumber = item.getTitle();
					if (sendname.length() == 0) {
						sendname = sendnumber;
					}
					queryUmid(sendname, sendnumber);
					queryUmidTag = 1;
				}
			}
		};
		// Both numbers present: the same chooser title is used for both flags, and only the
		// listener differs.
		if (StringToolKit.notBlank(number1) && StringToolKit.notBlank(number2)) {
			List<CallSelectDialogAdapter.ItemBean> data = new ArrayList<CallSelectDialogAdapter.ItemBean>();
			data.add(new CallSelectDialogAdapter.ItemBean(isum, number1, umid0));
			data.add(new CallSelectDialogAdapter.ItemBean(isum1, number2, umid1));
			CallSelectDialogAdapter csda = new CallSelectDialogAdapter(context, data);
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
				// Calling one number: with a umid and a connection the call goes in-app; without a
				// umid but connected, queryUmid resolves it first; otherwise the system dialer is
				// used.
				if (isum && app.connNotificationState == 2) {
					if (number1 != null && number1.length() > 0) {
						app.jumpToCallAct(context, number1, name, umid0, 0);
					}
				} else if (!isum && app.connNotificationState == 2) {
					String sendname = name;
					String sendnumber = number1;
					if (sendname.length() == 0) {
						sendname = number1;
					}
					queryUmid(sendname, sendnumber);
					queryUmidTag = 0;
				} else if (number1 != null && number1.length() > 0) {
					UIToolKit.showToastLong(context,
							"网络连接失败，自动转为普通电话");
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + number1));
					startActivity(intent);
				}
			} else if (isum) {
				String sendname = name;
				String sendnumber = number1;
				if (name.length() == 0) {
					sendname = "" + umid0;
				}
				if (number1.contains("*")) {
					sendnumber = "" + umid0;
				}
				app.jumpToMessageAct(context, sendnumber, sendname, umid0, 0, "");
			} else {
				String sendname = name;
				String sendnumber = number1;
				if (name.length() == 0) {
					sendname = number1;
				}
				queryUmid(sendname, sendnumber);
				queryUmidTag = 1;
			}
		}
	}

	/**
	 * Sends the user's own card to this umid as a request and records it locally. Status 0 from
	 * isPersonalInforEnable lets it proceed, and statuses 1 and 2 have their own toasts. A
	 * non-positive umid or a blank app.myName also stops it.
	 */
	View.OnClickListener exchangeAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pStatus = UIToolKit.isPersonalInforEnable();
			if (pStatus != 0) {
				String tips = "";
				if (pStatus == 1) {
					tips = "您还没有验证手机号，不能交换名片";
				} else if (pStatus == 2) {
					tips = "您还没有设置您的名字，不能交换名片";
				}
				UIToolKit.showToastShort(context, tips);
			} else if (umid <= 0) {
				UIToolKit.showToastShort(context, "非UM用户，无法交换名片");
			} else {
				String name = app.myName;
				if (name == null || name.length() == 0) {
					// 提示，无个人名片姓名
					UIToolKit.showToastShort(context, "个人名片姓名未设置");
					return;
				}
				// The stored own card, row "0", supplies sex, address and company. Without that
				// row, sex stays "0" and the other two stay empty.
				personalInforDb.open();
				PersonalInfor myself = personalInforDb.queryAllPersonalInfor("0");
				personalInforDb.close();
				String address = "";
				String company = "";
				String sex = "0";
				if (null != myself) {
					address = myself.getAddress();
					company = myself.getCompany();
					sex = myself.getSex();
				}
				// Format is name:sex:address:company. With name N and no stored row, the caption
				// is "N:0::".
				String caption = name + ":" + sex + ":" + address + ":"
						+ company;
				// The request uses the current app.personalCardMsgId. The same id is written into
				// the local record below, and only then is the counter incremented.
				app.personalCardMessage.sendPersonalCardMessageToServer(umid, 1,
						app.personalCardMsgId, caption, "", 0);

				/** 保存消息到本地数据库start */

				long time = System.currentTimeMillis();
				// 保存为名片申请，不需要保存名片
				String toname = p.name.getText().toString();
				String tosex = "0";
				if (strangerinfor != null) {
					tosex = "" + strangerinfor.getSex();
					Logger.O("strangerinfor tosex:" + tosex);
				}
				// The local record's content is the shown name and sex. The sex comes from the
				// stranger card when one arrived, otherwise "0".
				String tocontent = toname + ":" + tosex;
				ApplyMessageDetailDB amdb = new ApplyMessageDetailDB(context);
				amdb.open();
				// The code treats -1 as "no earlier request to this umid". Otherwise the existing
				// row is updated, so repeated requests keep one row per umid.
				int key = amdb.isExistPersoncardApplyForLocal(umid, -1, 0);
				Logger.O("===============key:" + key);
				if (key != -1) {// 如果存在，则更新
					int result = amdb.updatePersoncardApplyForLocal(toname,
							tocontent, key, tosex, time, -1,
							app.personalCardMsgId);
					Logger.O("===============updatePersoncardApplyForLocal result:"
							+ result);
				} else {
					amdb.insertData(time, caption,
							"" + umid, umid, toname, 0,
							-1, 0, 0, tosex, app.personalCardMsgId, "", 0, 0,
							"", "");
				}
				amdb.close();
				app.personalCardMsgId++;
				/** 保存消息到本地数据库finish */
				UIToolKit.showToastShort(context, "名片申请已发送");
				// The screen closes once the request has been sent and recorded.
				Personal_Card.this.finish();
			}
		}
	};

	/**
	 * Opens SendPersonalCard with this card, contactid and umid. A mobile that contains the
	 * pending-verification marker "待验证" is refused with a toast.
	 */
	View.OnClickListener sendAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 发送名片
			if (personalInfor != null) {
				// On the own card, the mobile is first overwritten with the current own key, so
				// the check and the sent card both use it.
				if (isSelf) {
					String myPhone = DataManager.getInstance().mySelf().key();
					personalInfor.setMobile(myPhone);
					if (!myPhone.contains("待验证")) {
						Intent sendCard = new Intent(context,
								SendPersonalCard.class);
						sendCard.putExtra("data", personalInfor);
						sendCard.putExtra("contactid", contactid);
						sendCard.putExtra("umid", umid);
						startActivity(sendCard);
					} else {
						UIToolKit
								.showToastShort(context, "当前号码未验证，请点击验证");
					}
				} else {
					// Another person's card needs a non-null mobile. A null mobile gets its own
					// toast.
					if (personalInfor.getMobile() != null) {
						if (!personalInfor.getMobile().contains("待验证")) {
							Intent sendCard = new Intent(context,
									SendPersonalCard.class);
							sendCard.putExtra("data", personalInfor);
							sendCard.putExtra("contactid", contactid);
							sendCard.putExtra("umid", umid);
							startActivity(sendCard);
						} else {
							UIToolKit
									.showToastShort(context, "当前号码未验证，请点击验证");
						}
					} else {
						UIToolKit.showToastShort(context, "程序未获取到手机号");
					}
				}
			} else {
				UIToolKit.showToastShort(context, "程序未获取到数据");
			}
		}
	};
	/**
	 * Enterprise save: after confirmation, a system contact is created from PName and PNumber plus
	 * the app's company name. Both values must be non-blank. When a contact id can then be found,
	 * the local lists are refreshed, and the screen closes.
	 */
	View.OnClickListener eSaveAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder buld = new AlertDialog.Builder(context);
			buld.setTitle("提示");
			buld.setMessage("是否将保存到本地通讯录？");
			buld.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					if (StringToolKit.notBlank(PNumber)
							&& StringToolKit.notBlank(PName)) {
						// This local p is a PersonalInfor and shadows the Panel field p inside
						// this listener.
						PersonalInfor p = new PersonalInfor();
						p.setMobile(PNumber);
						p.setName(PName);
						p.setCompany(app.company.getName());
						SysContactToolkit.InsertContacts(context, p);
						String contactid_str = SysContactToolkit
								.getContactId(context, PNumber);
						if (contactid_str != null) {
							UserListTookit.saveContactRefresh(
									PNumber, PName, contactid_str,
									context);
						}
						UIToolKit.showToastShort(context, "保存成功");
						Personal_Card.this.finish();
					} else {
						UIToolKit.showToastShort(context, "号码或名字不能为空");
					}
				}
			});
			buld.setNeutralButton("否", null);
			buld.show();
		}
	};
	/**
	 * After confirmation, the stored copy of this mobile (type 1) is replaced by deleting and then
	 * inserting it. The card is then written to the system contacts, and the local lists are
	 * refreshed when a contact id is found.
	 */
	View.OnClickListener saveAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder buld = new AlertDialog.Builder(context);
			buld.setTitle("提示");
			buld.setMessage("是否将保存到本地通讯录？");
			buld.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					if (personalInfor != null
							&& personalInfor.getMobile().length() > 0) {
						personalInforDb.open();
						personalInforDb.deleteOneDataByNumber(
								personalInfor.getMobile(), 1);
						personalInforDb.inserOneData(personalInfor, 1);
						personalInforDb.close();

						SysContactToolkit.InsertContacts(context,
								personalInfor);
						String contactid_str = SysContactToolkit
								.getContactId(context,
										personalInfor.getMobile());
						if (contactid_str != null) {
							UserListTookit.saveContactRefresh(
									personalInfor.getMobile(),
									personalInfor.getName(),
									contactid_str, context);
						}

						// 更新已申请为已保存状态
						if (null != ca
								&& TAG.infoswpae == TAG.getAnimal(tag)) {
							applyMsgDB.open();
							applyMsgDB.updateDataByKeyID(0, 4,
									ca.getMsgkeyid());
							applyMsgDB.close();
						} else if (TAG.cardlook == TAG.getAnimal(tag)) {
							// 更新已保存到本地通讯录状态
							if (msgdate > 0) {
								msgDetailDB.open();
								msgDetailDB.updateSaveState(1, msgnumber,
										msgdate);
								msgDetailDB.close();
							}
						}
						UIToolKit.showToastShort(context, "保存成功");
						Personal_Card.this.finish();
					} else {
						UIToolKit.showToastShort(context, "号码不能为空");
					}
				}
			});
			buld.setNeutralButton("否", null);
			buld.show();
		}
	};
	/**
	 * Opens the system SMS composer addressed to PNumber, with the invite text from resources as
	 * the body.
	 */
	View.OnClickListener InvateAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			UIToolKit.showToastShort(context, "正在生成邀请短信...");
			String invateStr = context.getString(R.string.invite_sms);
			MobileToolKit.SendSMSBySystem(context, PNumber, invateStr);
		}
	};

	/**
	 * View holder that resolves ids through the activity. It must be built after setContentView,
	 * because findViewById returns null before the layout exists. v1 is company, v2 the first
	 * number, v3 the second number, v4 email and v5 address.
	 */
	class Panel {
		Activity act;
		public RelativeLayout kv1, kv2, kv3, kv4, kv5;
		public IconPanel icon;
		FrameLayout icon_layout;
		public TextView k1, k2, k3, k4, k5, v1, v2, v3, v4, v5, name, sex, um, area,
				sign;
		public Button share;
		public Button call;
		public Button msg;

		public Panel(Activity act) {
			this.act = act;
			this.init();
		}

		public void init() {
			kv1 = (RelativeLayout) this.view(R.id.kv1);
			kv2 = (RelativeLayout) this.view(R.id.kv2);
			kv3 = (RelativeLayout) this.view(R.id.kv3);
			kv4 = (RelativeLayout) this.view(R.id.kv4);
			kv5 = (RelativeLayout) this.view(R.id.kv5);
			k1 = (TextView) this.view(R.id.key1);
			k2 = (TextView) this.view(R.id.key2);
			k3 = (TextView) this.view(R.id.key3);
			k4 = (TextView) this.view(R.id.key4);
			k5 = (TextView) this.view(R.id.key5);
			v1 = (TextView) this.view(R.id.value1);
			v2 = (TextView) this.view(R.id.value2);
			v3 = (TextView) this.view(R.id.value3);
			v4 = (TextView) this.view(R.id.value4);
			v5 = (TextView) this.view(R.id.value5);
			icon_layout = (FrameLayout) this.view(R.id.icon_layout);
			// The icon frame is wrapped in an IconPanel. Its inner icon view gets the click
			// handler in BangdingData.
			icon = new IconPanel(icon_layout);
			name = (TextView) this.view(R.id.name);
			sex = (TextView) this.view(R.id.sex);
			um = (TextView) this.view(R.id.umid);
			area = (TextView) this.view(R.id.lbs);
			sign = (TextView) this.view(R.id.signature);
			share = (Button) this.view(R.id.share_btn);
			call = (Button) this.view(R.id.call_btn);
			msg = (Button) this.view(R.id.msg_btn);
		}

		public View view(int id) {
			return this.act.findViewById(id);
		}
	}

	/**
	 * Entry-point names accepted in the TARGET extra. Each value selects a branch in setView and
	 * swapeTitle.
	 */
	public enum TAG {
		enterprise, sendcard, lbs, circleboardnew, calldetail, messsagedetailphoto, cardlook, othersactivity, addressbookactivity, umservice,// umservice联系人
		infoswpae, msglook, search, circlememberview, circlechat, ;

		/**
		 * Lower-cases before valueOf, so "CardLook" resolves to cardlook. An unknown name throws
		 * IllegalArgumentException, and a null one throws NullPointerException.
		 */
		public static TAG getAnimal(String tagStr) {
			return TAG.valueOf(tagStr.toLowerCase());
		}
	}

	/**
	 * Runs after BangdingData. It re-resolves user, contactid and isLocalnumber from PNumber, then
	 * gives the title-bar right button an action that depends on the entry point.
	 */
	public void swapeTitle() {

		// A local match replaces personalInfor with the system contact data. This method does not
		// redraw, so the new data is used only by later actions such as sending.
		User user0 = MyApp.myApp.getUserByTel(PNumber);
		if (null != user0) {
			user = user0;
			personalInfor = SysContactToolkit.QueryDataTableInforByContactId(user.id(), this);
		}
        // isLocalnumber is recomputed here and overrides whatever setView decided.
        contactid = SysContactToolkit.getContactId(context, PNumber);
        isLocalnumber = contactid != null;
        
		switch (TAG.getAnimal(tag)) {
		// For a number already in the address book, the edit button opens the system editor. It
		// uses the user id when positive, else the parsed contactid.
		case sendcard: {
			if (isLocalnumber) {
				tp.doRight(true);
				tp.setRight(R.drawable.x_personalinfor_edit);
				tp.right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (user != null && user.id() > 0) {
							Personal_Card.this.editLocalContact(user.id(), context);
						} else if (contactid != null && contactid.length() > 0) {
							int userid = Integer.parseInt(contactid);
							Personal_Card.this.editLocalContact(userid, context);
						}
					}
				});
			} else if (DataManager.getInstance().mySelf().key().equals(PNumber)) {
				tp.doRight(true);
				tp.setRight(R.drawable.x_personalinfor_edit);
				tp.right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			}
			break;
		}
		// These three entries share a more-menu. Numbers with a umid use oicl2 with menu 1 (send,
		// save, invite) or 11 (exchange, save, invite); the others use oicl1 with menu -1 (send,
		// invite, save) or -11 (invite, save).
		case cardlook:
		case circlechat:
		case circlememberview: {
			tp.doRight(true);
			tp.setRight(R.drawable.x_bg_btn_more);

			AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, final View arg1,
						int arg2, long arg3) {
					pm.dismiss();
					// Runs the save only after the user confirms overwriting the existing local
					// contact.
					DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveAction.onClick(arg1);
						}
					};
					// Trace for menu -1 (non-umid, local): 0 sends, 1 invites, 2 asks to overwrite
					// and then saves. For menu -11 (not local): 0 invites, 1 saves.
					switch (arg2) {
					case 0:
						if (umid > 0) {// 是UM用户
							if (isLocalnumber) {// 已经存在本地通讯录
								sendAction.onClick(arg1);
							} else {
								exchangeAction.onClick(arg1);
							}
						} else {
							if (isLocalnumber) {// 已经存在本地通讯录
								sendAction.onClick(arg1);
							} else {
								InvateAction.onClick(arg1);
							}
						}
						break;
					case 1:
						if (umid > 0) {// 是UM用户
							if (isLocalnumber) {// 当前存在本地通讯录
								ShowBuilder("提示", "本地有此人的信息，是否确认要覆盖此人信息？！",
										"是", "", "否", docl, null, null);
							} else {
								saveAction.onClick(arg1);
							}
						} else {
							if (isLocalnumber) {// 当前存在本地通讯录
								InvateAction.onClick(arg1);
							} else {
								saveAction.onClick(arg1);
							}
						}
						break;
					case 2:
						if (umid > 0) {// 是UM用户
							if (!isLocalnumber) {// 不在本地通讯录
								saveAction.onClick(arg1);
							}
						} else {
							if (isLocalnumber) {// 已经存在本地通讯录
								ShowBuilder("提示", "本地有此人的信息，是否确认要覆盖此人信息？！",
										"是", "", "否", docl, null, null);
							}
						}
						break;
					case 3:
						InvateAction.onClick(arg1);
						break;
					default:
						break;
					}
				}
			};

			AdapterView.OnItemClickListener oicl2 = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, final View arg1,
						int arg2, long arg3) {
					pm.dismiss();
					DialogInterface.OnClickListener docl = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveAction.onClick(arg1);
						}
					};
					// Trace for menu 1 (local): 0 sends, 1 asks to overwrite and then saves, 2
					// invites. For menu 11 (not local): 0 exchanges, 1 saves, 2 invites.
					switch (arg2) {
					case 0:
						if (umid > 0) {// 是UM用户
							if (isLocalnumber) {// 已经存在本地通讯录
								sendAction.onClick(arg1);
							} else {
								exchangeAction.onClick(arg1);
							}
						} else {
							if (isLocalnumber) {// 已经存在本地通讯录
								sendAction.onClick(arg1);
							} else {
								InvateAction.onClick(arg1);
							}
						}
						break;
					case 1:
						if (umid > 0) {// 是UM用户
							if (isLocalnumber) {// 当前存在本地通讯录
								ShowBuilder("提示", "本地有此人的信息，是否确认要覆盖此人信息？！",
										"是", "", "否", docl, null, null);
							} else {
								saveAction.onClick(arg1);
							}
						} else {
							if (isLocalnumber) {// 当前存在本地通讯录
								InvateAction.onClick(arg1);
							} else {
								saveAction.onClick(arg1);
							}
						}
						break;
					case 2:
						InvateAction.onClick(arg1);
						break;
					default:
						break;
					}
				}
			};

			if (umid > 0) {
				// 是UM用户
				if (isLocalnumber) {// 已经存在本地通讯录
					pm = new PopupMenu(context, this.getMenuData(1));
				} else {
					pm = new PopupMenu(context, this.getMenuData(11));
				}
				pm.setOnItemClickListener(oicl2);
			} else {
				// 非UM用户
				if (isLocalnumber) {// 已经存在本地通讯录
					pm = new PopupMenu(context, this.getMenuData(-1));
				} else {
					pm = new PopupMenu(context, this.getMenuData(-11));
				}
				pm.setOnItemClickListener(oicl1);
			}

			// The popup opens below the title-bar button that was tapped.
			tp.right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pm.showAsDropDown(v);
				}
			});

			break;
		}
		// A number not in the address book gets an exchange button; a local one gets the LocalOp
		// edit/delete menu. calldetail, circleboardnew, lbs and msglook below follow the same
		// rule.
		case messsagedetailphoto:
			if(!isLocalnumber){
				tp.doRight(true);
				tp.setRightTitle("交换");
				tp.right.setOnClickListener(this.exchangeAction);
			}else{
				this.LocalOp();
			}
			break;
		case calldetail: {
			if (!isLocalnumber) {
				tp.doRight(true);
				tp.setRightTitle("交换");
				tp.right.setOnClickListener(this.exchangeAction);
			} else {
				this.LocalOp();
			}
			break;
		}
		case circleboardnew: {
			if (!isLocalnumber) {
				tp.doRight(true);
				tp.setRightTitle("交换");
				tp.right.setOnClickListener(this.exchangeAction);
			} else {
				this.LocalOp();
			}
			break;
		}
		case lbs: {
			if (!isLocalnumber) {
				tp.doRight(true);
				tp.setRightTitle("交换");
				tp.right.setOnClickListener(this.exchangeAction);
			} else {
				this.LocalOp();
			}
			break;
		}
		case addressbookactivity: {
			this.LocalOp();
			break;
		}
		// A card is built from PName and PNumber so that the send action has data. When the person
		// is outside the user's group, the company is taken from v1, which setView filled with the
		// job or company name, and the department menu is used.
		case enterprise:
			personalInfor = new PersonalInfor();
			personalInfor.setName(PName);
			personalInfor.setPhone(PNumber);
			personalInfor.setMobile(PNumber);
			personalInfor.setCompany(app.company.getName());
			if (enterpriseMyGroupTag == 1) {
				personalInfor.setCompany(p.v1.getText().toString());
				this.buildEnterpriseByDepartment();
			} else {
				this.buildEnterpriseMenu();
			}
			break;
		// Own-card menu 2 (edit, send, invite). Positions 1 and 2 send and invite.
		case othersactivity: {
			tp.setRight(R.drawable.x_bg_btn_more);

			AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					pm.dismiss();
					switch (arg2) {
					case 1:
						sendAction.onClick(arg1);
						break;
					case 2:
						InvateAction.onClick(arg1);
						break;
					default:
						break;
					}
				}
			};

			pm = new PopupMenu(context, this.getMenuData(2));
			pm.setOnItemClickListener(oicl);

			tp.right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pm.showAsDropDown(v);
				}
			});

			break;
		}
		case msglook: {
			if (!isLocalnumber) {
				tp.doRight(true);
				tp.setRightTitle("交换");
				tp.right.setOnClickListener(this.exchangeAction);
			} else {
				this.LocalOp();
			}
			break;
		}
		// Search results always offer exchange, whether the number is local or not.
		case search: {
			tp.doRight(true);
			tp.setRightTitle("交换");
			tp.right.setOnClickListener(this.exchangeAction);
			break;
		}
		// An application card not yet in the address book gets a save button; otherwise the local
		// menu.
		case infoswpae: {
			if (!isLocalnumber) {
				tp.doRight(true);
				tp.setRightTitle("保存");
				tp.right.setOnClickListener(this.saveAction);
			} else {
				this.LocalOp();
			}
			break;
		}
		case umservice:
			tp.doRight(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the popup items for a flag; an unknown flag gives an empty list. Listeners act by
	 * position, so reordering a list here changes which action each row runs.
	 */
	public List<MenuBean> getMenuData(int flag) {
		List<MenuBean> data = new ArrayList<MenuBean>();
		MenuBean mb1 = new MenuBean(R.drawable.pop_edit, "编辑名片");
		MenuBean mb2 = new MenuBean(R.drawable.pop_del, "删除名片");
		MenuBean mb3 = new MenuBean(R.drawable.pop_swipe, "发送名片");
		MenuBean mb4 = new MenuBean(R.drawable.pop_invate, "邀请好友");
		MenuBean mb5 = new MenuBean(R.drawable.pop_exchange, "交换名片");
		MenuBean mb6 = new MenuBean(R.drawable.pop_save, "保存至本地");
		MenuBean e1 = new MenuBean(R.drawable.pop_edit, "编辑成员");
		MenuBean e2 = new MenuBean(R.drawable.pop_swipe, "发送名片");
		MenuBean e3 = new MenuBean(R.drawable.pop_save, "保存至本地");
		MenuBean e4 = new MenuBean(R.drawable.pop_invate, "邀请开通");
		data.clear();
		switch (flag) {
		case 1:
			// 号码是本地联系人
			data.add(mb3);
			data.add(mb6);
			data.add(mb4);
			break;
		case -1:
			// 号码是本地联系人，对方不为UM用户
			data.add(mb3);
			data.add(mb4);
			data.add(mb6);
			break;
		case 3:// 通讯录模块(本地联系人模块)
			data.add(mb1);
			data.add(mb2);
			data.add(mb3);
			data.add(mb4);
			break;
		case -3:// 通讯录模块(本地联系人模块)
			data.add(mb1);
			data.add(mb2);
			data.add(mb3);
			data.add(mb4);
			break;
		case -2:
			data.add(mb1);
			data.add(mb3);
			data.add(mb4);
			break;
		case -11:// 对方不为UM用户
			data.add(mb4);// 邀请
			data.add(mb6);// 保存
			break;
		case 2:
			// 我的名片
			data.add(mb1);
			data.add(mb3);
			data.add(mb4);
			break;
		// Length varies. Admin, not local, umid 0 gives edit, send, save, open-invite, invite (5
		// items); non-admin, local, umid above 0 gives send, invite (2 items).
		case 4:// 企业模块
			if (app.isEnterpriseAdmin)
				data.add(e1);
			data.add(e2);
			if (!isLocalnumber)
				data.add(e3);
			if (umid <= 0)
				data.add(e4);
			data.add(mb4);
			break;
		case 5:// 企业模块(非本群组成员)
			if (!isLocalnumber)
				data.add(e3);
			data.add(mb3);
			data.add(mb4);
			break;
		case 11:
			// 号码不是本地联系人且对方为UM用户
			data.add(mb5);
			data.add(mb6);
			data.add(mb4);
			break;
		}
		return data;
	}
	
	/**
	 * Menus 3 and -3 hold the same four items (edit, delete, send, invite), so one listener
	 * handles positions 0 to 3.
	 */
	public void LocalOp(){
		tp.setRight(R.drawable.x_bg_btn_more);
		AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				pm.dismiss();
				switch (arg2) {
				case 0:// 编辑名片
					if(user != null && user.id()>0){
						Personal_Card.this.editLocalContact(user.id(), context);
					}else if(contactid != null && contactid.length()>0){
						int userid = Integer.parseInt(contactid);
						Personal_Card.this.editLocalContact(userid, context);
					}
					break;
				case 1:// 删除名片
					
					// Delete prefers the user id. When only contactid is known, null is passed as
					// the user, so delContactRefresh looks the user up by PNumber.
					if(user != null && user.id()>0){
						Personal_Card.this.showDeleteDialog(user.id(), user);
					}else if(contactid != null && contactid.length()>0){
						try {
							int userid = Integer.parseInt(contactid);
							Personal_Card.this.showDeleteDialog(userid, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 2:// 发送名片
					sendAction.onClick(arg1);
					break;
				case 3:// 邀请
					InvateAction.onClick(arg1);
					break;
				case 4:
					InvateAction.onClick(arg1);
				default:
					break;
				}
			}
		};
		if (umid > 0) {// 是UM用户
			pm = new PopupMenu(context, this.getMenuData(3));
			pm.setOnItemClickListener(oicl1);
		} else {// 非UM用户
			pm = new PopupMenu(context, this.getMenuData(-3));
			pm.setOnItemClickListener(oicl1);
		}
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pm.showAsDropDown(v);
			}
		});
		tp.doRight(true);
	}

	/**
	 * Fills the panel and state fields from the intent, with one branch per entry point.
	 * Afterwards the cached icon for the resulting umid, when there is one, replaces the default
	 * icon.
	 */
	public void setView() {
		Logger.v("tag is " + tag);
		switch (TAG.getAnimal(tag)) {
		// Registers for stranger-card replies. When the member has a positive umid, the stranger
		// card is requested, and the reply arrives as handler code 6.
		case search:
			app.getStatangerCarte.ehMap.put(getMyName(), this);
			p.share.setText("交换名片");
			p.share.setOnClickListener(this.exchangeAction);
			CircleMember cm1 = (CircleMember)this.getIntent().getSerializableExtra("data");
			this.personalInfor = new PersonalInfor();
			if(cm1 != null){
				this.umid = cm1.getUserumid();
				if(umid>0){
					app.getStatangerCarte.StrangerCarteRequestSubmit(umid, 0);
				}
				p.name.setText(cm1.getName());
				p.icon.setIcon(cm1.getName(), 48);
				p.v2.setText(cm1.getNumber());
				p.um.setText(""+umid);
			}
			break;
		// Finds the staff row by the escaped phone, version 0 and the current organisation id; the
		// first match is used. A blank phone extra shows a toast and closes the screen, and
		// exceptions are only logged.
		case enterprise:
			String phone = this.getIntent().getStringExtra("phone");
			String mygroupno = this.getIntent().getStringExtra("mygroupno");
			this.getIntent().getStringExtra("clickgroupno");
			FinalDb db = DBWorker.getInstance().initAfinalDB(context);
			if (StringToolKit.notBlank(phone)) {
				try {
					List<StaffInfoBean> l = db.findAllByWhere(
							StaffInfoBean.class, "phone=" + DatabaseUtils.sqlEscapeString(phone)
									+ " and version=0 and enterpriseId="
									+ this.getCurOrgid_Base());
					if (null != l && l.size() > 0) {

						StaffInfoBean bean = l.get(0);
						if (null == bean) {
							UIToolKit.showToastShort(context, "数据异常！");
							this.finish();
						}
						this.PNumber = bean.getPhone();
						this.umid = bean.getUmid();
						this.PName = bean.getName();

						if (this.umid <= 0) {
							p.sex.setVisibility(View.GONE);
						}
						
						// umid 800 gets a fixed name and sex, the service number from resources,
						// and no share button.
						if(this.umid == 800){
							PName = "UM小秘书";
							personalInfor = new PersonalInfor();
							personalInfor.setName("UM小秘书");
							personalInfor.setSex("1");
							personalInfor.setMobile(this.getString(R.string.UMService_number)
									.toString());
							this.umid = 800;
							p.share.setVisibility(View.GONE);
						}
						
						p.name.setText(PName);
						p.icon.setIcon(PName, 40);
						if (umid > 0) {
							p.um.setText("UMID:" + umid);
						}
						// Without a cached icon, the umid label is hidden.
						Bitmap bm = app.iconLoader.getIcon(umid);
						if (bm != null) {
							p.icon.setIcon(bm);
						} else {
							p.um.setVisibility(View.GONE);
						}
						String companyname = app.company.getName();
						
						if (bean != null) {
							

							// A non-blank job title replaces the company name shown in v1.
							if (!StringToolKit.isBlank(bean.getJob())){
								companyname=bean.getJob();
								
							}
							if(mygroupno != null){
								int enterpriseType = LoginAccountUtil.getOrgType(bean.getEnterpriseId());
								Logger.O("personal_card mygroupno:"+mygroupno+" bean groupno:"+ bean.getGroupNo());
								if(!mygroupno.equals(bean.getGroupNo()) && enterpriseType == 1){
									enterpriseMyGroupTag = 1;
								}
							}
						}
						p.v1.setText(companyname);
						p.v2.setText(PNumber);
						p.sex.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Logger.i("set personal get a exception.");
					e.printStackTrace();
				}
			} else {
				UIToolKit.showToastShort(context, "数据异常");
				this.finish();
			}
			break;
		// Card passed in the intent. umid is still 0 here, so the first non-null of umer1, umer2,
		// umer3 on the matching local user supplies it. commondeal runs only when the number is
		// not the user's own.
		case sendcard: {
			personalInfor = (PersonalInfor) this.getIntent()
					.getSerializableExtra("data");
			PName = personalInfor.getName();
			PNumber = personalInfor.getMobile();
			contactid = SysContactToolkit.getContactId(context, PNumber);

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

			String myNumber = DataManager.getInstance().mySelf().key();
			if (!myNumber.equals(PNumber)) {
				this.commondeal();
			}

			break;
		}
		// The sender's member row is looked up by umid and circle id, and its content is parsed
		// into the card. A number not in the address book gets a send-card button.
		case circlechat: {
			CircleMessage cmsg = (CircleMessage) this.getIntent()
					.getSerializableExtra("data");
			if (cmsg != null) {
				PName = cmsg.getName();
				umid = cmsg.getUmid();
				circleMemberDb.open();
				CircleMember circleMember = circleMemberDb
						.queryCircleMemberByUmid(umid, cmsg.getCircleid());
				circleMemberDb.close();

				personalInfor = new PersonalInfor();
				personalInfor = PersonalCardToolKit
						.spilitToPersonalInfor(circleMember.getContent());
				contactid = SysContactToolkit.getContactId(context,
						personalInfor.getMobile());

				if (contactid == null) {
					isLocalnumber = false;
					p.share.setText("发送名片");
					p.share.setOnClickListener(this.sendAction);
				} else if (contactid != null && contactid.length() > 0) {
					isLocalnumber = true;
				}
			}
			break;
		}
		// The member content is parsed into the card; a blank member number is filled from the
		// parsed mobile. Type "mask" replaces digits with '*', which later routes actions to the
		// umid.
		case circlememberview: {
			Logger.v("circlememberview in");
			CircleMember cm = (CircleMember) this.getIntent()
					.getSerializableExtra("data");
			String cm_text_type = this.getIntent().getStringExtra("type");
			if (cm != null) {

				personalInfor = new PersonalInfor();
				personalInfor = PersonalCardToolKit
						.spilitToPersonalInfor(cm.getContent());

				umid = cm.getUserumid();
				PName = cm.getName();
				if(cm.getNumber().length()==0){
					cm.setNumber(personalInfor.getMobile());
				}
				Logger.v("circlememberview type:" + cm_text_type);
				if ("mask".equals(cm_text_type))
					PNumber = StringToolKit.MaskPhoneNumber(cm.getNumber(),
							"*");
				else
					PNumber = cm.getNumber();
				
				personalInfor.setMobile(PNumber);
				contactid = SysContactToolkit.getContactId(context,
						personalInfor.getMobile());

				if (contactid == null) {
					isLocalnumber = false;
					p.share.setText("发送名片");
					p.share.setOnClickListener(this.sendAction);
				} else if (contactid != null && contactid.length() > 0) {
					isLocalnumber = true;
				}
			}
			break;
		}
		// Card text from a message. It is the own card when its mobile equals the own key;
		// otherwise umid comes from the first non-null UMer of the matching local user. An
		// already-local number marks the message saved at once.
		case cardlook: {
			String content = this.getIntent().getStringExtra("content");
			msgnumber = this.getIntent().getStringExtra("number");
			msgdate = this.getIntent().getLongExtra("msgdate", 0);
			personalInfor = PersonalCardToolKit
					.spilitToPersonalInfor(content);
			contactid = SysContactToolkit.getContactId(context,
					personalInfor.getMobile());
			Logger.O("personalInfor.getMobile():"+personalInfor.getMobile()+" contactid:"+contactid+" msgnumber:"+msgnumber);
			
			if (personalInfor.getMobile()
					.equals(DataManager.getInstance().mySelf().key())) {
				this.isSelf = true;
			} else {
				User user = app.getUserByTel(personalInfor.getMobile());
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
			Logger.i("Card Look ->" + content);
			if (contactid == null) {
				isLocalnumber = false;
				p.share.setText("保存到本地");
			} else if (contactid != null && contactid.length() > 0) {
				isLocalnumber = true;
				//如果保存到本地后面就会转化状态
				if (msgnumber != null && msgdate > 0) {
					msgDetailDB.open();

					msgDetailDB.updateSaveState(1, msgnumber, msgdate);

					msgDetailDB.close();
				}
			}

			break;
		}
		// When the number is just the umid as text, for example "1234" with umid 1234, it is
		// cleared so that no phone number is shown.
		case calldetail:
			PName = this.getIntent().getStringExtra("name");
			PNumber = this.getIntent().getStringExtra("number");
			umid = this.getIntent().getIntExtra("umid", 0);
			System.out.println("PName:" + PName + " PNumber:" + PNumber
					+ " umid:" + umid);
			contactid = SysContactToolkit.getContactId(context, PNumber);
			if (contactid != null && contactid.length() > 0) {
				isLocalnumber = true;
			} else {
				if (PNumber.equals(String.valueOf(umid))) {
					PNumber = "";
					p.sex.setVisibility(View.GONE);
				}
			}
			this.commondeal();
			break;
		// Same handling as calldetail, and the sex view stays visible only when commondeal
		// requested a stranger card.
		case messsagedetailphoto:
			PName = this.getIntent().getStringExtra("name");
			PNumber = this.getIntent().getStringExtra("number");
			umid = this.getIntent().getIntExtra("umid", 0);
			contactid = SysContactToolkit.getContactId(context, PNumber);

			if (contactid != null && contactid.length() > 0) {
				isLocalnumber = true;
			} else {
				if (PNumber.equals(String.valueOf(umid))) {
					PNumber = "";
					p.sex.setVisibility(View.GONE);
				}
				isLocalnumber = false;
			}

			this.commondeal();

			if (!istranger) {
				p.sex.setVisibility(View.GONE);
			}

			break;
		// The own card is read from stored row "0". Its positive version becomes selfVersion for
		// the fetch in onCreate, and umid becomes the own UMId.
		case othersactivity:
			isSelf = true;

			tp.doRight(true);
			tp.setTtile("我的名片");

			personalInforDb.open();
			personalInfor = personalInforDb.queryAllPersonalInfor("0");
			personalInforDb.close();

			if (personalInfor != null && personalInfor.getVersion() > 0) {
				selfVersion = personalInfor.getVersion();
			}

			umid = DataManager.getInstance().mySelf().UMId();
			p.share.setText("发送名片");
			p.share.setOnClickListener(this.sendAction);
			break;
		// The user comes from the extra, or from ContactAdapter.userList at linkmanIndex (default
		// 0). With a system id, the card comes from the system contacts. When that is missing or
		// has an empty mobile, the card is built from the User and the ContactDB row for its
		// default number is deleted.
		case addressbookactivity:
			user = null;
			user = (User) this.getIntent().getSerializableExtra("data");

			Logger.O("user is null:" + (user == null));
			if (user == null) {
				int inds = this.getIntent().getIntExtra("linkmanIndex", 0);
				user = ContactAdapter.userList.get(inds);
				Logger.O("user is null:" + (user == null) + " indes:" + inds);
			}

			if (user != null && user.id() > 0) {
				personalInfor = SysContactToolkit
						.QueryDataTableInforByContactId(user.id(), this);
				if(personalInfor != null && personalInfor.getMobile().length() == 0){
					personalInfor.setName(user.name());
					personalInfor.setMobile(user.defaultUmer().key());
					
					ContactDB contactdb = new ContactDB(context);
					contactdb.open();
					contactdb.delOneRowByNum(user.defaultUmer().key());
					contactdb.close();
					
				}else if(personalInfor == null){
					personalInfor = new PersonalInfor();
					personalInfor.setName(user.name());
					personalInfor.setMobile(user.defaultUmer().key());
					ContactDB contactdb = new ContactDB(context);
					contactdb.open();
					contactdb.delOneRowByNum(user.defaultUmer().key());
					contactdb.close();
				}
			}else if(user!=null){
				ContactDB contactdb = new ContactDB(context);
				contactdb.open();
				String cid = contactdb.queryContactIdByNum(user.defaultUmer().key());
				if(cid != null && cid.length() >0){
					try {
						int cid_int = Integer.parseInt(cid);
						if(cid_int >0){
							personalInfor = SysContactToolkit.QueryDataTableInforByContactId(cid_int, this);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(personalInfor == null|| (personalInfor != null && personalInfor.getMobile().length() == 0)){
					personalInfor = new PersonalInfor();
					personalInfor.setName(user.name());
					personalInfor.setMobile(user.defaultUmer().key());
					contactdb.delOneRowByNum(user.defaultUmer().key());
				}
				contactdb.close();
			}
			
			// This entry always counts as local and offers sending the card.
			umid = user.defaultUmer().UMId();
			p.sex.setVisibility(View.GONE);
			isLocalnumber = true;
			p.share.setText("发送名片");
			p.share.setOnClickListener(sendAction);

			break;
		// The applicant's card is parsed from the application text. A blank mobile hides the share
		// button and leaves the switch early. A mobile not in the address book gets a save button.
		case infoswpae: {
			ca = (CircleApply) this.getIntent().getSerializableExtra("data");
			if (ca != null) {
				umid = ca.getApplyumid();
				personalInfor = PersonalCardToolKit
						.spilitToPersonalInfor(ca.getApplytxt());
				if (personalInfor.getMobile() == null
						|| personalInfor.getMobile().length() == 0) {
					p.share.setVisibility(View.GONE);
					break;
				}
				contactid = SysContactToolkit.getContactId(context,
						personalInfor.getMobile());

				if (contactid == null) {
					isLocalnumber = false;
					p.share.setText("保存到本地");
					p.share.setOnClickListener(saveAction);
				} else if (contactid != null && contactid.length() > 0)
					isLocalnumber = true;
			}
			break;
		}
		// umid is parsed from the message's string field, so non-numeric text throws
		// NumberFormatException here.
		case msglook:
			cn.beldano.um3.data.Message msg = (cn.beldano.um3.data.Message) getIntent()
					.getSerializableExtra("data");
			PName = msg.name();
			PNumber = msg.number();
			umid = Integer.parseInt(msg.umid());
			contactid = SysContactToolkit.getContactId(context, PNumber);
			// 判断是否存在本地通讯录
			if (contactid != null && contactid.length() > 0) {
				isLocalnumber = true;
			}
			this.commondeal();
			break;
		// Null number and name become empty strings. The company extra is shown only when umid is
		// 0.
		case circleboardnew:
			umid = getIntent().getIntExtra("umid", 0);
			PNumber = getIntent().getStringExtra("number");
			PName = getIntent().getStringExtra("name");
			String company = getIntent().getStringExtra("company");

			if (PNumber == null)
				PNumber = "";
			if (PName == null)
				PName = "";
			if (company != null && company.length() > 0 && umid == 0)
				p.v1.setText(company);

			this.commondeal();
			break;

		// Type 2 is a ShakeBean, whose nested user gives name, phone, company and sex. Type 1 is a
		// MayKnowBean with a numeric umid string. Other types take no data from the intent, then
		// commondeal runs.
		case lbs:
			int type = getIntent().getIntExtra("type", 0);
			if (type == 2) {
				ShakeBean sb = (ShakeBean) getIntent().getSerializableExtra(
						"data");
				String[] proty = sb.getName().split(":");
				if (proty.length > 0) {
					PName = proty[0];
				}
				umid = sb.getUmid();
				p.um.setText("UM:" + umid);
				PName = sb.getUser().getName();
				PNumber = sb.getUser().getPhone();
				p.v1.setText(sb.getUser().getCompany());

				this.setSexPhoto(sb.getUser().getSex());
			} else if (type == 1) {
				MayKnowBean mkb = (MayKnowBean) getIntent()
						.getSerializableExtra("data");
				PName = mkb.getName();
				Logger.e(">>>>>>>>>>" + PName);
				umid = Integer.parseInt(mkb.getUmid());
				p.um.setText("UM:" + umid);
				PNumber = mkb.getCell();
			}

			this.commondeal();
			break;
		case umservice:
			personalInfor = new PersonalInfor();
			personalInfor.setName("UM小秘书");
			personalInfor.setSex("1");
			personalInfor.setMobile(this.getString(R.string.UMService_number)
					.toString());
			umid = 800;
			p.share.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		Bitmap bm = app.iconLoader.getIcon(this.umid);
		if (bm != null) {
			p.icon.setIcon(bm);
		}
	}

	/**
	 * A tap on the first number opens getDialog(0) when it is non-empty. A tap on the email starts
	 * the mail app for a valid address other than the placeholder "未设置"; other non-blank text gets
	 * a format toast.
	 */
	public void setPhoneAction() {
		p.v2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number1 = p.v2.getText().toString();
				Logger.O("number1:" + number1);
				if (number1.length() > 0) {
					getDialog(0);
				}
			}
		});
		p.v4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String email = p.v4.getText().toString();
					Logger.O("email:" + email);
					if (!"未设置".equals(email) && StringToolKit.isEmail(email))
						MobileToolKit.SendEmail(context, email);
					else {
						if (!StringToolKit.isBlank(email))
							UIToolKit.showToastShort(context, "Email格式不正确！");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Renders personalInfor into the panel. When it is null, only the own number (for the own
	 * card) or an icon viewer (for lbs) is set up. Runs from onCreate and from handler code 5.
	 */
	public void BangdingData() {
		if (personalInfor != null) {

			if (personalInfor.getName() != null
					&& personalInfor.getName().length() > 0) {

				// A non-empty name updates PName. For the own card it also sets app.myName, which
				// exchangeAction requires.
				PName = personalInfor.getName();
				p.name.setText(PName);
				if (isSelf)
					app.myName = PName;

				// umid 800 uses a fixed drawable. Others get a name-based icon, which a cached
				// bitmap for the umid replaces.
				if (umid == 800) {
					p.icon.setIcon(R.drawable.umservice_photo);
				} else {
					p.icon.setIcon(PName, 40);
					// 判断umid
					Bitmap bm0 = app.iconLoader.getIcon(umid);
					if (bm0 != null) {
						p.icon.setIcon(bm0);
					}
				}
			}
			// On the own card, tapping the icon offers gallery (extra "select" true) or camera in
			// TakePhotoActivity, but only with an SD card. For others, IconViewActivity shows the
			// cached bitmap.
			p.icon.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSelf) {
						if (MobileToolKit.isSDCardEnable()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle("提示");
							builder.setMessage("请选择头像来源");
							builder.setNeutralButton("从相册选一张",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent takePhoto = new Intent(context,
													TakePhotoActivity.class);
											takePhoto.putExtra("select", true);
											startActivity(takePhoto);
										}
									});
							builder.setNegativeButton("从相机拍一张",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent takePhoto = new Intent(context,
													TakePhotoActivity.class);
											startActivity(takePhoto);
										}
									});
							builder.show();
						} else {
							UIToolKit
									.showToastShort(context, "需要SD卡支持但是您的系统没有SD卡");
						}
					} else {
						Bitmap icon = app.iconLoader.getIcon(umid);
						Intent next = new Intent(context,
								IconViewActivity.class);
						next.putExtra("data", icon);
						startActivity(next);
					}
				}
			});
			if (umid == 0)
				p.um.setText("");
			else
				p.um.setText("UM:" + umid);
			p.area.setText(personalInfor.getAddress());
			p.v1.setText(personalInfor.getCompany());
			if (!isSelf) {

				p.v2.setText(CheckValue(personalInfor.getMobile()));

				// Unless umid is positive and v2 has at least 11 characters starting with "1", the
				// first-number indicator is hidden. "12345678901" leaves it untouched; "0101234"
				// hides it.
				if (umid > 0) {
					String v2num = p.v2.getText().toString();
					if (v2num.length() < 11 || !v2num.startsWith("1")) {
						// 验证手机号不为本地手机号（免费的）
						value2_isfree.setVisibility(View.GONE);
					}
				} else {
					value2_isfree.setVisibility(View.GONE);
				}

				// A non-empty second phone is shown, its indicator set by setFree3, and a tap
				// opens getDialog(1).
				if (personalInfor.getPhone().length() > 0) {
					p.v3.setText(CheckValue(personalInfor.getPhone()));
					this.setFree3();
					p.v3.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getDialog(1);
						}
					});
				}
				// Later actions use the card's mobile as PNumber.
				PNumber = personalInfor.getMobile();
				this.setPhoneAction();
			} else {
				// The own number is shown with a country prefix, an underline and a verification
				// hint. "+86" gets no prefix and any other code gets "code-", so "+44" becomes
				// "+44-".
				String myPhone = DataManager.getInstance().mySelf().key();
				String tips ;
				boolean isActivated = app.isActivated;
				if(isActivated){
					tips = "已";
				}else{
					tips = "点击";
				}
				
				
				String countrycode = app.countryCode;
				if(countrycode.equals("+86"))//不在国外则不需要国家码
				{
					countrycode = "";
				}else{
					countrycode += "-";
				}
				p.v2.setText(Html.fromHtml(countrycode+"<u>"
						+ CheckPhone(myPhone)
						+ "</u><font color=\"#3492ce\" size=\"5\">&nbsp;("+tips+"验证)</font>"));
				if(app.isActivated){
					value2_isfree.setVisibility(View.VISIBLE);
				}else{
					value2_isfree.setVisibility(View.GONE);
				}
				p.v3.setText(CheckValue(personalInfor.getPhone()));
				this.setFree3();
				PNumber = myPhone;
			}


			String email = personalInfor.getEmail();
			p.v4.setText(CheckValue(email));
			if (personalInfor.getSex() != null) {
				Logger.i("personal_card", "======personalInfor.getSex():" + personalInfor.getSex());
				setSexPhoto(personalInfor.getSex());
			}
			if(TAG.search == TAG.getAnimal(tag)){
			}
			String address = personalInfor.getAddress();
			p.v5.setText(CheckValue(address));

			// The signature comes from the nickname and is cut to 30 characters. A blank value, or
			// the literal text "null", shows the not-set text.
			String signStr = CheckValue(personalInfor.getNickname());
			if (signStr.length() > 0 && !"null".equals(signStr)) {
				if (signStr.length() > 30) {
					signStr = signStr.substring(0, 30);
				}
				p.sign.setText("签名：" + signStr);
			} else {
				p.sign.setText("签名未设置");
			}

		} else {
			
			if(isSelf){
				
				String myPhone = DataManager.getInstance().mySelf().key();
				
				String tips ;
				boolean isActivated = app.isActivated;
				if(isActivated){
					tips = "已";
				}else{
					tips = "点击";
				}
				
				String countrycode = app.countryCode;
				if(countrycode.equals("+86"))//不在国外则不需要国家码
				{
					countrycode = "";
				}else{
					countrycode += "-";
				}
				p.v2.setText(Html.fromHtml(countrycode+"<u>"
						+ CheckPhone(myPhone)
						+ "</u><font color=\"#3492ce\" size=\"5\">&nbsp;("+tips+"验证)</font>"));
				p.um.setText("UM:" + umid);
			}else{
				if(TAG.lbs == TAG.getAnimal(tag)){
					p.icon.icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								Bitmap icon = app.iconLoader.getIcon(umid);
								Intent next = new Intent(context,
										IconViewActivity.class);
								next.putExtra("data", icon);
								startActivity(next);
						}
					});
				}
			}
		}

		// With umid 0, the first-number indicator is always hidden, whichever branch ran above.
		if(umid == 0){
			value2_isfree.setVisibility(View.GONE);
		}
			
	}

	/**
	 * Removes the "(待验证)" marker and the parenthesised rebind string from resources. "123(待验证)"
	 * becomes "123".
	 */
	public String CheckPhone(String phone) {
		String reStr0 = phone.replace("(待验证)", "");
		String reStr1 = "("+getString(R.string.rebind_phonenum)+")";
		String reStr = reStr0.replace(reStr1, "");
		return reStr;
	}

	/**
	 * flag 0 comes from a v2 tap, 1 reads v3, and 3 is the first-number row for another person.
	 * flag 3 with umid 0 is refused; the others open a two-item call/SMS dialog.
	 */
	public void getDialog(final int flag) {
		if(umid == 0 && flag ==3){
			UIToolKit.showToastShort(context, "非UM用户，不能进行相关操作");
		}else{
			String[] item = { "打电话", "发短信" };
			new AlertDialog.Builder(this)
					.setTitle(R.string.prompt)
					.setItems(item, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String number;
							if (flag == 0 || flag == 3)
								number = p.v2.getText().toString();
							else
								number = p.v3.getText().toString();
							// The umid comes from the local user list. Only flag 0 falls back to
							// the card's umid. A masked number is replaced by the umid as both
							// number and umid0.
							int umid0 = getLocalUmidBytel(number);
							if (flag == 0 && umid0 == 0 && umid > 0) {
								umid0 = umid;
							}
							if(number.contains("*")){
								number = ""+umid;
								umid0 = umid;
							}
							boolean isum = false;
							isum = umid0 != 0;
							
							
							String name = p.name.getText().toString();
							switch (which) {
							// Call: with a umid, connection state 2 uses the in-app call and any
							// other state uses the system dialer. Without a umid, flag 1 calls
							// in-app with umid0 0, and flags 0 and 3 resolve the number through
							// queryUmid first.
							case 0:
								if (isum
										&& app.connNotificationState == 2) {
									if (StringToolKit.notBlank(number)) {
										
										app.jumpToCallAct(context, number, name,
												umid0, 0);
									}
								} else if (isum
										&& app.connNotificationState != 2) {

									if (StringToolKit.notBlank(number)) {
										UIToolKit
												.showToastLong(context,
														"网络连接失败，自动转为普通电话");
										Intent intent = new Intent(
												Intent.ACTION_CALL,
												Uri.parse("tel:" + number));
										startActivity(intent);
									}
								} else if (!isum) {
									if (StringToolKit.notBlank(number)) {
										if (flag == 1) {
											
											if (StringToolKit.notBlank(number)) {
												app.jumpToCallAct(context,
														number, name,
														umid0, 0);
											}
										} else {
											queryUmid(name, number);
											queryUmidTag = 0;
										}
									}
								}
								break;
							// SMS: with a umid, messaging opens with the card's umid. Without one,
							// flag 3 shows a toast, flag 1 opens messaging with umid0, and flag 0
							// resolves the number first.
							case 1:
								if (isum) {
									app.jumpToMessageAct(context, number, name, umid, 0,"");
								} else {
									if (flag == 3) {
										UIToolKit
												.showToastLong(context,
														"对方不是UMcall用户，电话号码不完整，无法发送短信...");
									} else if (flag == 1) {
										app.jumpToMessageAct(context, number, name, umid0, 0,"");
									} else {
										queryUmid(name, number);
										queryUmidTag = 1;
									}
								}
								break;
							default:
								break;
							}
						}
					}).setPositiveButton(R.string.cancel, null).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked recipient with a positive contact id and umerstate other than 2 gets the card
		// through the app, and the screen closes. Otherwise the card's SMS text goes to the system
		// composer, or a toast appears when that text is blank.
		if (requestCode == 1 && resultCode == 2) {
			int contactId = data.getIntExtra("peronalInfor", 0);
			int umerstate = data.getIntExtra("umerstate", -1);
			int umid = data.getIntExtra("umid", 0);
			String name = data.getStringExtra("name");
			String number = data.getStringExtra("number");

			if (contactId > 0 && umerstate != 2) {
				if (name.length() == 0)
					name = personalInfor.getName();
				app.sendPersonalCardMessage(umid, 0, personalInfor, number,
						name);
				this.finish();
			} else {
				String content = PersonalInfor.getSMSContent(personalInfor);
				if (StringToolKit.notBlank(content)) {
					UIToolKit.showToastShort(context, "正在生成名片到系统短信...");
					MobileToolKit.SendSMSBySystem(context, number, content);
				} else {
					UIToolKit.showToastShort(context, "获取个人信息失败");
				}
			}

		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				String contactId = uri.getLastPathSegment(); // 获取id
				try {
					int id = Integer.parseInt(contactId);
					PersonalInfor pinfor = SysContactToolkit
							.QueryDataTableInforByContactId(id, this.context);
					if (pinfor != null) {
						String name = pinfor.getName();
						String number1 = pinfor.getMobile();
						String number2 = pinfor.getPhone();
						this.EditContactRefresh(number1, name, id);
						p.name.setText(name);
						p.v2.setText(number1);
						if (number2.length() > 0) {
							p.v3.setText(number2);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * "1" and "0" select the two background drawables; any other value leaves the sex view
	 * unchanged.
	 */
	private void setSexPhoto(String sextype) {
		if ("1".equals(sextype))
			p.sex.setBackgroundResource(R.drawable.bg_personnalinfor_top_photo_girl);
		else if ("0".equals(sextype))
			p.sex.setBackgroundResource(R.drawable.bg_personnalinfor_top_photo_boy);
	}

	/**
	 * Looks up a local user by umid, then by PNumber. A match loads the system contact and sets
	 * isLocalnumber. With no match and a positive umid, a stranger card is requested and istranger
	 * is set. Then umid, name, number and the name icon are written to the panel.
	 */
	private void commondeal() {
		user = app.getUserByUmid(umid);
		if (user != null && user.id() > 0) {
			personalInfor = SysContactToolkit
					.QueryDataTableInforByContactId(user.id(), this);
			isLocalnumber = true;
		} else {
			user = app.getUserByTel(PNumber);
			if (user != null && user.id() > 0) {
				personalInfor = SysContactToolkit
						.QueryDataTableInforByContactId(user.id(), this);
				isLocalnumber = true;
			} else {
				if (umid > 0) {
					app.getStatangerCarte.StrangerCarteRequestSubmit(umid, 0);
					istranger = true;
				}
			}
		}

		if (umid > 0) {

			p.um.setText("UM:" + umid);
		}
		p.name.setText(PName);
		p.v2.setText(PNumber);
		p.icon.setIcon(PName, 40);
	}

	/**
	 * Blank input becomes an empty string; anything else is returned unchanged.
	 */
	private String CheckValue(String value) {
		return StringToolKit.isBlank(value) ? "" : value;
	}

	/**
	 * Works only while activated. After confirmation it strips the status markers from the own key
	 * and keeps it in app.preNumber and in the "UM2config" preferences. It then logs out, reloads
	 * config and stops the service when one exists, opens the activation screen in a new task, and
	 * sets the own UMId to 0.
	 */
	private void activateOnclickEvent() {
		if (app.isActivated) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					context);
			builder.setTitle("提示");
			builder.setMessage(R.string.rebind_phonenum_prompt);
			builder.setPositiveButton(
					R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							String key = DataManager.getInstance().mySelf().key().replace("(待验证)", "");
							String reStr = "("+getString(R.string.rebind_phonenum)+")";
							key = key.replace(reStr, "");
							app.preNumber = key;
							MyApp.myApp.logout.logout();
							app.clearConfig(context);
							app.loadConfig(context);
							if(UMService.umService != null)
							{ // umService不为空，调用其中的函数
								UMService.umService.stopHeartbeatTask();
								UMService.umService.stopSelf();
								app.connNotificationState = 0;
							}
							
							SharedPreferences sp = context
									.getSharedPreferences(
											"UM2config",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString(
									"phoneNumBack", key);
							editor.commit();

							Intent intent = new Intent(
									context,
									ActivateMainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Both flags are set before the activation screen starts, so that
							// screen sees a re-activation.
							app.isActivated = true;
							app.reactivate = true;

							startActivity(intent);

							DataManager.getInstance().mySelf().setUMId(0);
						}
					});
			builder.setNegativeButton(R.string.no, null);
			AlertDialog ad = builder.create();
			ad.show();
		}
	}

	/**
	 * Menu 4 omits the edit row for non-admins, so their positions are shifted by one. Non-admin,
	 * local, umid above 0 shows send and invite: position 0 becomes 1 (send), and position 1
	 * becomes 2, which falls through to invite because the number is local.
	 */
	public void buildEnterpriseMenu() {
		pm = new PopupMenu(context, this.getMenuData(4));
		AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				pm.dismiss();
				if (!app.isEnterpriseAdmin)
					arg2++;
				switch (arg2) {
				case 0:
					Intent edit = new Intent(context,
							NewEditStaffActivity.class);
					edit.putExtra("mode", false);
					edit.putExtra("phone", PNumber);
					startActivity(edit);
					break;
				case 1:
					sendAction.onClick(arg1);
					break;
				case 2:
					// A local number has no save row, so this case falls through to the invite
					// action.
					if (!isLocalnumber) {
						eSaveAction.onClick(arg1);
						break;
					}
				case 3:
					InvateAction.onClick(arg1);
					break;
				case 4:
					InvateAction.onClick(arg1);
					break;
				default:
					break;
				}
			}
		};
		pm.setOnItemClickListener(eoicl);
		tp.doRight(true);
		tp.setRight(R.drawable.x_bg_btn_more);
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pm.showAsDropDown(v);
			}
		});
	}

	/**
	 * Menu 5 omits the save row for local numbers, so those positions are shifted by one. Local: 0
	 * becomes 1 (send) and 1 becomes 2 (invite). Not local: 0 saves, 1 sends, 2 invites.
	 */
	private void buildEnterpriseByDepartment() {
		pm = new PopupMenu(context, this.getMenuData(5));
		AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				pm.dismiss();
				if (isLocalnumber)
					arg2++;
				switch (arg2) {
				case 0:
					if (!isLocalnumber) {
						eSaveAction.onClick(arg1);
						break;
					}
				case 1:
					sendAction.onClick(arg1);
					break;
				case 2:
					InvateAction.onClick(arg1);
					break;
				default:
					break;
				}
			}
		};
		pm.setOnItemClickListener(eoicl);
		tp.doRight(true);
		tp.setRight(R.drawable.x_bg_btn_more);
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pm.showAsDropDown(v);
			}
		});
	}

	/**
	 * Stores the stranger card and posts code 6, so the panel is updated on hd's thread.
	 */
	@Override
	public void onStrangerCartInfoReponsed(StrangerCardBean scb) {
		strangerinfor = scb;
		
		Message msg = hd.obtainMessage();
		msg.what = 6;
		msg.sendToTarget();
	}

	@Override
	public void onStrangerCartIconReponsed(Bitmap bmp, int strangerId) {
	}

	@Override
	public void onFail(int failId) {

	}

	@Override
	public void onGetSendPersonalCardMessage(int messagetype, int fromumid,
			int txtid, String caption, PersonalInfor personalInfor, int replay) {

	}

	/**
	 * Replies for another umid are ignored. Result 0 with data replaces the card and posts code 5;
	 * results 1 and 2 post toast codes 3 and 4.
	 */
	@Override
	public void onGetPersonalInforFromServer(int umid, int result,
			PersonalInfor personalInfor) {
		Logger.i("umid:"+umid+",this umid"+this.umid);
		if(umid == this.umid){
			switch (result) {
			case 0:
				if(personalInfor != null){
					this.personalInfor = personalInfor;
					Message msg = hd.obtainMessage();
					msg.what = 5;
					msg.sendToTarget();
				}
				break;
			case 1:
				Message msg = this.hd.obtainMessage();
				msg.what = 3;
				msg.sendToTarget();
				break;
			case 2:
				Message msg1 = this.hd.obtainMessage();
				msg1.what = 4;
				msg1.sendToTarget();
				break;
			default:
				break;
			}
		}	
	}

	/**
	 * Only icons for the shown umid are passed on; code 7 caches and shows them.
	 */
	@Override
	public void onGetPersonalIcon(int umid, int result, Bitmap bitmap) {
		if(umid == this.umid){
			Message msg = hd.obtainMessage();
			msg.what = 7;
			msg.obj = bitmap;
			msg.sendToTarget();
		}
	}

	/**
	 * Only result 0 is forwarded: code 1 carries the number in obj and the umid in arg2.
	 */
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

	/**
	 * Removes this screen from the callback maps, keyed by getMyName(), so no reply reaches a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		String myName = getMyName();
		app.SMSReply.ehMap.remove(myName);
		app.getPersonalInfor.ehMap.remove(myName);
		app.personalCardMessage.ehMap.remove(myName);
		app.getStatangerCarte.ehMap.remove(myName);

		personCardAct = null;
		super.onDestroy();

	}

	/**
	 * Unregisters all listeners, including the user-status one, and clears personCardAct, which
	 * makes the next onResume re-register and fetch again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		String myName = getMyName();
		app.SMSReply.ehMap.remove(myName);
		app.getPersonalInfor.ehMap.remove(myName);
		app.personalCardMessage.ehMap.remove(myName);
		app.getStatangerCarte.ehMap.remove(myName);
		app.queryPartUser.ehMap.remove(myName);
		personCardAct = null;
	}

	/**
	 * Registers the listeners. On the first resume personCardAct was already set in onCreate, so
	 * the fetch is skipped. After a pause it is null, so the personal-info listener is re-added
	 * and, for the own card, two requests are sent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String myName = getMyName();
		app.SMSReply.ehMap.put(myName, this);
		app.personalCardMessage.ehMap.put(myName, this);
		app.getStatangerCarte.ehMap.put(myName, this);
		app.queryPartUser.ehMap.put(myName, this);
		if (personCardAct == null) {
			app.getPersonalInfor.ehMap.put(myName, this);
			if (isSelf) {
				try {
					app.getPersonalInfor.getPersonalInfor(0, selfVersion);
					app.getPersonalInfor.getPersonalInfor(1, 0);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			personCardAct = this;
		}
		MyApp.currentActivity = personCardAct;
	}

	/**
	 * After confirmation, finds the first raw contact of this contact id and deletes it through
	 * its URI. A non-empty PNumber then triggers a local refresh. The screen closes whether or not
	 * a row was found.
	 */
	private void showDeleteDialog(final int contactid, final User user1) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.prompt)
				.setMessage(R.string.delete_contact_prompt)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 执行删除联系人的方法
								System.out
										.println("执行删除联系人的方法begin===" + contactid);

								int rawContactsId = -1;
								Cursor rawContactsIdCur = getContentResolver()
										.query(ContactsContract.RawContacts.CONTENT_URI,
												null,
												ContactsContract.RawContacts.CONTACT_ID
														+ " = ?",
												new String[] { ""
														+ contactid }, null);
								if (rawContactsIdCur.moveToFirst()) {

									rawContactsId = rawContactsIdCur
											.getInt(rawContactsIdCur
													.getColumnIndex("_id"));
									System.out
											.println("rawContactsId:"
													+ rawContactsId);
								}
								rawContactsIdCur.close();
								if (rawContactsId > 0) {
									getContentResolver()
											.delete(ContentUris
													.withAppendedId(
															ContactsContract.RawContacts.CONTENT_URI,
															rawContactsId),
													null, null);
									if (PNumber.length() > 0) {
										delContactRefresh(user1, PNumber);
									}
								}
								finish();
								System.out
										.println("执行删除联系人的方法end===");
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}
	public void ShowBuilder(String title, String message, String positive,
			String neutral, String negative,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener neutralListener,
			DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positive, positiveListener)
				.setNeutralButton(neutral, neutralListener)
				.setNegativeButton(negative, negativeListener);
		builder.show();
	}
	
	/**
	 * Uses the given user, or the local user for the number (returns when there is none). When the
	 * default number is recorded as a default in ContactDB, that contact's rows are deleted and
	 * the remaining numbers are re-inserted under the same id. The user is then dropped from both
	 * lists, and the server is told when connected.
	 */
	private void delContactRefresh(User user, String number) {
		// 需分情况取出对应的user对象
		User currentUser = null;
		if (user != null) {
			currentUser = user;
		} else {
			currentUser = app.getUserByTel(number);
			if (currentUser == null)// 判断是否联系人,根据传进来的number
				return;

		}

		ContactDB cdb = new ContactDB(context);
		cdb.open();

		// 判断该号码是否为默认号码
		String contactid = cdb.isContactDefaultUmerByNum(currentUser
				.defaultUmer().key());
		Logger.O("contactid:" + contactid);
		if (contactid != null) {
			cdb.deleteOneRowData(contactid);

			UMer umer2 = currentUser.umer2();
			if (currentUser.umer2().key() != null
					&& currentUser.umer2().key().length() > 0) {
				Logger.O("currentUser.umer2()" + currentUser.umer2().key());
				UMer umer3 = currentUser.umer3();
				if (currentUser.umer3().key() != null
						&& currentUser.umer3().key().length() > 0) {
					Logger.O("currentUser.umer3()" + currentUser.umer3().key());

					// With a third number, umer2 is written twice, with flags "1" and "0", and
					// umer3 once with "0". Without a third number, only the two umer2 rows are
					// written.
					cdb.inserOneData(currentUser.name(), umer2.key(), ""
							+ umer2.UMId(), contactid, umer2.status(), "1", 1);

					cdb.inserOneData(currentUser.name(), umer2.key(), ""
							+ umer2.UMId(), contactid, umer2.status(), "0", 0);

					cdb.inserOneData(currentUser.name(), umer3.key(), ""
							+ umer3.UMId(), contactid, umer3.status(), "0", 0);
				} else {
					cdb.inserOneData(currentUser.name(), umer2.key(), ""
							+ umer2.UMId(), contactid, umer2.status(), "1", 0);
					cdb.inserOneData(currentUser.name(), umer2.key(), ""
							+ umer2.UMId(), contactid, umer2.status(), "0", 0);
				}
			}

		}
		cdb.close();

		app.userList.remove(currentUser);
		if (ContactAdapter.userList.contains(currentUser))
			ContactAdapter.userList.remove(currentUser);

		if (app.connNotificationState == 2)
			app.sendChangedUser.sendChangedUserList(1,
					currentUser.defaultUmer().key());
	}
	/**
	 * True when the number belongs to a local user whose matching UMer has a status other than 2.
	 * It is false for a blank or unknown number.
	 */
	private boolean islocalumuser(String number0) {
		boolean isum = false;
		if (number0 != null && number0.length() > 0) {
			Logger.O("number0:" + number0);
			User user_isnull = MyApp.myApp.getUserByTel(number0);
			if (user_isnull != null) {
				UMer umer = user_isnull.getUmerBytel(number0);
				if (umer != null && umer.status() != 2)
					isum = true;
			}
		}
		return isum;
	}
	private void setFree3() {
		if (islocalumuser(p.v3.getText().toString())) {
			value3_isfree.setVisibility(View.VISIBLE);
		} else {
			value3_isfree.setVisibility(View.GONE);
		}
	}
	/**
	 * Returns the UMId of the local UMer that matches the number, or 0 for a blank or unknown
	 * number.
	 */
	private int getLocalUmidBytel(String tel) {
		int umid = 0;
		if (tel != null && tel.length() > 0) {
			User u = app.getUserByTel(tel);
			UMer umer = null;
			if (u != null) {
				umer = u.getUmerBytel(tel);
			}

			if (umer != null) {
				umid = umer.UMId();
			}
		}
		return umid;
	}
	/**
	 * Snapshot of the contact being edited. EditContactRefresh compares against it when the system
	 * editor returns.
	 */
	User tempUserEditContact;
	/**
	 * Opens the system editor for the contact URI under request code 2. It remembers the current
	 * user or, failing that, builds one from the contact data with the card's umid, and status 0
	 * when umid is positive.
	 */
	private void editLocalContact(int contactid,	Context context) {
		Intent intent=new Intent("android.intent.action.EDIT",Uri.parse("content://com.android.contacts/contacts/"+contactid));
		if(user!=null){
			this.tempUserEditContact = user;
		}else{
			PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(contactid, context);
			if(pinfor!=null){
				this.tempUserEditContact = new User();
				UMer umer = new UMer();
				umer.setKey(pinfor.getMobile());
				umer.setUMId(ActivateMainActivity.act, umid);
				if(umid>0){
					umer.setStatus(0);
				}
				
				tempUserEditContact.setId(contactid);
				tempUserEditContact.setName(pinfor.getName());
				tempUserEditContact.setDefaultUmer(umer);
				tempUserEditContact.setUmer1(umer);
				
				
			}
			
		}
		
		startActivityForResult(intent, 2);
	}
	/**
	 * Compares the edited number, name and id with the snapshot. A number change or id change
	 * replaces the ContactDB rows with two new ones ("1" and "0"); a name change only renames.
	 * With no snapshot or a blank number, nothing happens.
	 */
	private void EditContactRefresh(String number,String name,int contactid) {
		if(StringToolKit.isBlank(number))
			return;
		if(this.tempUserEditContact == null){
			return;
		}
		
		User user = this.tempUserEditContact;
		String oldKey = user.defaultUmer().key();
		String oldName = user.name();
		

		boolean isnamechange = false;
		boolean isnumberchange = false;
		boolean isContactIdchange = false;
		if (!user.defaultUmer().key().equals(number)) {
			isnumberchange = true;
		}
		
		if (!user.name().equals(name)) {
			isnamechange = true;
		}
		
		if (user.id() != contactid) {
			isContactIdchange = true;
		}
		
		ContactDB cdb = new ContactDB(context);
		cdb.open();
		if(!isContactIdchange){
			if (isnumberchange) {
				user.defaultUmer().setKey(number);
				user.setName(name);
				cdb.deleteOneRowData((contactid + ""));
				cdb.inserOneData(name, number, "0", "" + contactid, 2, "1", 0);
				cdb.inserOneData(name, number, "0", "" + contactid, 2, "0", 0);

			} else if (isnamechange) {
				user.setName(name);
				cdb.UpdateContactNameByContactId((contactid + ""), name);
			}
		}else if(isContactIdchange){
			Logger.O("contactIdChanged>>>>>>>>>");
			user.defaultUmer().setKey(number);
			user.setName(name);
			user.setId(contactid);
			
			cdb.deleteOneRowData((contactid + ""));
			cdb.inserOneData(name, number, "0", "" + contactid, 2, "1", 0);
			cdb.inserOneData(name, number, "0", "" + contactid, 2, "0", 0);
		}
		
		cdb.close();
		// Only a number change is sent to the server, as a removal of "oldKey;oldName" followed by
		// an addition of "number;name".
		if (app.connNotificationState == 2&&isnumberchange)	{
			app.sendChangedUser.sendChangedUserList(1,
					oldKey+";"+oldName);
			app.sendChangedUser.sendChangedUserList(0, number+";"+name);
		}
		// The app list is replaced by id while holding userSyncKey; the adapter list below is
		// updated without that lock.
		synchronized(app.userSyncKey){
			for(int i=0;i<app.userList.size();i++){
				User u = app.userList.get(i);
				if(u.id() == tempUserEditContact.id()){
					Logger.O("name:"+ tempUserEditContact.name()+" number:"+tempUserEditContact.defaultUmer().key());
					app.userList.set(i, user);
					break;
				}
			}
		}
		if(ContactAdapter.userList != null){
			for(int i=0;i<ContactAdapter.userList.size();i++){
				User u = ContactAdapter.userList.get(i);
				if(u.id() == tempUserEditContact.id()){
					Logger.O("name:"+ tempUserEditContact.name()+" number:"+tempUserEditContact.defaultUmer().key());
					ContactAdapter.userList.set(i, user);
					break;
				}
			}
		}
	}
	/**
	 * Cancels the pending timeout first, so code 8 runs once per reply. The matching UMer is found
	 * by key, directly or after stripping a leading "+86", "86" or "0086": "+8612345" matches
	 * "12345". Code 8 is sent even on failure.
	 */
	@Override
	public void onGetPartUserStatus(int result, HashMap<String, UMer> umerMap) {
		
		Logger.O("personal_card onGetPartUserStatus result:"+result+" umermap isNull "+ (umerMap == null));
		hd.removeMessages(8);
		if(result == 0 && queryUmidUser != null){
			if(umerMap != null){
				Logger.i("-->umerMap not null");
				Logger.i("-->umerMap size :" + umerMap.size());
				if (umerMap.size() > 0) {
					
					Iterator<String> iterator = umerMap.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						UMer um = umerMap.get(key);
						 Logger.O("1um.key():"+um.key());
						if(um.key().equals(queryUmidUser.defaultUmer().key())){
							queryUmidUser.setDefaultUmer(um);
							break;
						}else{
							String number0 = key;
							if(number0.indexOf("+86")==0){
								number0 = number0.substring(3);
							}else if(number0.indexOf("86")==0){
								number0 = number0.substring(2);
							}else if(number0.indexOf("0086")==0){
								number0 = number0.substring(4);
							}

							if(number0.equals(queryUmidUser.defaultUmer().key())){
								queryUmidUser.setDefaultUmer(um);
								break;
							}
						}
        			}
					
				}
			}
		}
		
		hd.sendEmptyMessage(8);
	}
	
	/**
	 * Builds a placeholder user for the number and queues a 1-second timeout before asking the
	 * server. Callers set queryUmidTag after this returns; code 8 is handled later on hd's thread,
	 * so the tag is in place by then.
	 */
	private void queryUmid(String name,String number){
		queryUmidUser = new User();
		UMer defaultUmer = new UMer();
		defaultUmer.setKey(number);
		queryUmidUser.setName(name);
		queryUmidUser.setDefaultUmer(defaultUmer);
		// 超时后由hd处理
		hd.sendEmptyMessageDelayed(8, 1000);
		app.queryPartUser.queryPartUserStatus(2, number);
	}
	
	
}
