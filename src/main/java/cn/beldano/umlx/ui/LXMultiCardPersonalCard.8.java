package cn.beldano.umlx.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.um3.adapter.CallSelectDialogAdapter;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.Call_Select_Dialog;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LXMultiCardPersonalCard extends BaseActivity
		implements
		Protocol_SMSReply.EventHandler,
		Protocol_getPersonalInforFromServer.EventHandler,
		Protocol_PersonalCard_Message.EventHandler,
		Protocol_GetStrangerCarte.EventHandler,
		Protocol_queryPartUserStatus.EventHandler,
		Protocol_CircleRename.EventHandler,
		EProtocol_PersonalcardRelative.IGetPersonalcardRelative,
		Protocol_GetGrouperIcon.GetGrouperIconListener,
		Protocol_GetStaffOnlineStatus.IStaffOnlineStatus {
	public Panel panel;
	private int umid;
	private User user;
	String PName = "";

	private int Phonevisible = 0;
	private boolean isSelf = false;
	private int queryUmidTag = -1;
	boolean isTel3isUm;
	private boolean isUseSystemCall;

	/**
	 * Builds the numbers shown for a call (flag 0) or a message (any other flag). number1 comes
	 * from the mobile field and number2 from the phone field, and each gets the umid found for it
	 * locally (0 if none).
	 */
	public void bottomDialog(int flag) {
		String phone = panel.mobile.getText().toString();
		boolean ismyself = false;

		int phUmid = 0;
		// Only for the user's own card, and only once activated, the mobile is replaced by the
		// user's own key with its verification suffix removed.
		if (umid==DataManager.getInstance().mySelf().UMId()&&MyApp.myApp.isActivated) {
			phUmid = umid;
			phone = DataManager.getInstance().mySelf().key();
			phone = phone.replace("(已验证)", "");
			phone = phone.replace("(未验证)", "");
			ismyself = true;
		}

		if(!ismyself){
			phUmid = getLocalUmidBytel(phone);
			// If the mobile is not known locally, the card's umid is used so the mobile row can
			// still go through UM.
			if(phUmid==0&&umid>0)
				phUmid = umid;
		}
		String tel = panel.phone.getText().toString();
		int barUmid = getLocalUmidBytel(tel);

		// With no number at all, the umid itself becomes the number to dial or message, but only
		// when umid > 0.
		if ((phone.length()==0)&&(tel.length()==0)) {
			if (umid > 0) {
				phUmid = umid;
				phone = phUmid+"";
			}
		} else {
			// A number containing "*" is masked, so the card's umid stands in for its umid.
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
				// The call path treats connNotificationState == 2 as online. In any other state
				// the number goes to a system call with a "network connection failed" notice.
				csd.dismiss();
				CallSelectDialogAdapter.ItemBean item = (CallSelectDialogAdapter.ItemBean) arg0.getAdapter().getItem(arg2);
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
					// The second row (the phone field) is called through UM directly. The first
					// row without a known umid is looked up first, and the result arrives in
					// onGetPartUserStatus.
					if (arg2 == 1) {
						// no icon number and clicked the second button
						app.jumpToCallAct(context, item.getTitle(), name,
								item.getUmid(), 0, Phonevisible);
					} else {
						queryUmid(name, item.getTitle());
						// 0 marks the pending lookup as a call, and 1 (set in the message paths)
						// marks it as a message.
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

		// Two rows need a picker. With only number1 the action runs at once. With only number2 no
		// branch here runs.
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
					// number1 was already checked as not blank, so this return is never reached.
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
	 * Returns 0 for a null or empty number, or when no local contact or UMer matches it.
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
	 * Keeps the contact being edited in tempUserEditContact before the editor starts (request code
	 * 2), because EditContactRefresh needs it once the result comes back. If neither user nor the
	 * contact row is found, the previous value stays.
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

	private User tempUserEditContact;

	/**
	 * Swaps the refreshed User into both contact lists, matching by contact id. Only the first
	 * match in each list is replaced. Only app.userList is updated under userSyncKey.
	 */
	private void EditContactRefresh(String MobilePhone, String mobileDisname,
			int contactid) {
		if (StringToolKit.isBlank(MobilePhone) || tempUserEditContact == null)
			return;

		User user = UserListTookit.EditContactRefresh(MobilePhone, mobileDisname, contactid, context, tempUserEditContact);
		if(user == null)
			return;
		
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
		// Cancels the one-second fallback posted by queryUmid, so message 8 is sent once, whether
		// from this reply or from the timeout.
		hd.removeMessages(8);
		if (result == 0 && umerMap != null) {
			Logger.info("-->umerMap not null");
			Logger.info("-->umerMap size :" + umerMap.size());
			if (umerMap.size() > 0) {
				Iterator<String> it = umerMap.keySet().iterator();
				while (it.hasNext()) {
					String tel = it.next();
					UMer um = umerMap.get(tel);
					Logger.debug("1um.key():" + um.key());
					// A match is found only when the returned key equals the number queried
					// exactly. The queried user then takes the returned UMer before message 8 is
					// sent.
					if (um.key().equals(queryUmidUser.defaultUmer().key())) {
						queryUmidUser.setDefaultUmer(um);
						hd.sendEmptyMessage(8);
						return;
					}

					String query_num = "";
					if(tel.indexOf("+86") == 0){
						query_num = tel.substring(3);
					}else if(tel.indexOf("86") == 0){
						query_num = tel.substring(2);
					}else if(tel.indexOf("0086") == 0){
						query_num = tel.substring(4);
					}
					
					if (um.key().equals(queryUmidUser.defaultUmer().key())) {
						queryUmidUser.setDefaultUmer(um);
						break;
					}
				}
			}
		}
		// Sent even on failure or an empty map, so the pending call or message still goes ahead,
		// with the unresolved number.
		hd.sendEmptyMessage(8);
	}
	
	private User queryUmidUser;
	
	/**
	 * Stores the number being looked up in queryUmidUser and asks the server for its status.
	 * Message 8 is posted after 1000 ms as a fallback in case no reply comes.
	 */
	private void queryUmid(String name, String number) {
        queryUmidUser = new User();
        UMer u = new UMer();
        u.setKey(number);
        queryUmidUser.setName(name);
        queryUmidUser.setDefaultUmer(u);

		hd.sendEmptyMessageDelayed(8, 1000);
		app.queryPartUser.queryPartUserStatus(2, number);
	}

	private void Pv2showCallAndMsgDialog(final String phone) {
		String[] item = { "打电话", "发短信", "视频通话" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.Theme_AppCompat_Light_Dialog);

		builder.setTitle(R.string.prompt)
				.setItems(item, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Phonevisible 0 means the number may be used for system calls and
							// SMS. Any other value only shows a "number hidden" notice.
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

									// Uses the local UMer's umid when the number is known, and
									// otherwise the card's umid.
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

	private void Pv3showCallAndMsgDialog(final String phone) {
		String[] item = { "打电话", "发短信", "视频通话" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.Theme_AppCompat_Light_Dialog);

		builder.setTitle(R.string.prompt)
				.setItems(item, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// With isTel3isUm the card's umid is used as is. Otherwise the umid is
							// looked up locally from the number, and may be 0.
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
		// A masked number is replaced by the umid text, which is then dialled.
		if(iPhone.contains("*")){
			phone = umid + "";
		}
		if (isUseSystemCall) {
			jumpToSystemCall(phone, false, "");
			return;
		}

		// Neither the given umid nor a local lookup gives a UM account, so the number goes to a
		// system call.
		if(umid <= 0 && getLocalUmidBytel(phone) <= 0){
			jumpToSystemCall(phone, false, "");
			return;
		}		
		
		// Calling your own umid is refused with a notice.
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

}
