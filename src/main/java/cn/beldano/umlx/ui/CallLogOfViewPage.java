/*
 * Activity that shows the call history with one contact and acts on it. It builds calList from the
 * app's own call log database (by number, or by UM id when nothing is stored under the number) and
 * then appends the system call log rows for the same number, and shows them through
 * LXCallOneAllLogViewPageAdapter. It registers itself under getMyName() with
 * app.queryPartUser.ehMap and app.iconLoader, so an asynchronous status query can fill in umid and
 * icon callbacks can redraw the avatar; onPause and onDestroy remove these entries. From the
 * screen the user can call, send a message, delete one or all entries, save the number as a
 * contact or open the personal card.
 */
package cn.beldano.umlx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.adapter.LXCallOneAllLogViewPageAdapter;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogOfViewPage extends BaseActivity implements Protocol_queryPartUserStatus.EventHandler,
		IconLoader.IconListener, IconLoader.LocalIconListener {

	/**
	 * Static handle to the running instance, set in onCreate and set back to null in onDestroy.
	 */
	public static CallLogOfViewPage act;

	private CallLogDBAdapter callLogDB;
	private ListView calllog_listview;
	private TextView tv_name, cell_num;
	private LXCallOneAllLogViewPageAdapter callogoneadapter;
	/**
	 * App database rows come first and system call log rows are appended after them, so the
	 * combined list is not sorted by date as a whole.
	 */
	private List<Object> calList = new ArrayList<Object>();
	private String name = "";
	/**
	 * Zero means no UM id is known. It can be filled from the intent, a local user,
	 * onGetPartUserStatus or jumpToPersonal_card.
	 */
	private int umid = 0;
	private String number = "";
	/**
	 * True from onCreate until the first onPause, so the first onResume does not reload the list
	 * that onCreate just built.
	 */
	private boolean isFirstload = false;
	private User user;

	/**
	 * The same value as the literal 0 that the save-contact menu passes to startActivityForResult,
	 * so onActivityResult matches it.
	 */
	private final int addContact_requestCode = 0;
	private TitlePanel tp;
	private IconPanel ipl;
	private PopupMenu pm;
	private ViewPager vp = null;
	/**
	 * Passed to the adapter. It stays 0 when no staff record yields a value.
	 */
	private int Phonevisible = 0;
	private ImageView imageTip;
	private boolean isumer;
	private Button btn_call, btn_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		Intent in = getIntent();
		if (in != null) {
			name = in.getStringExtra("LXMultiCardName");
			number = in.getStringExtra("LXMultiCardPhone");
			umid = in.getIntExtra("LXMultiCardUMID", 0);
			isumer = in.getBooleanExtra("isumer", false);

		}
		layout(R.layout.callog_one_all_ofviewpage);
		imageTip = (ImageView) this.findViewById(R.id.multicard_callog_nodata_tip);

		callLogDB = new CallLogDBAdapter(context);
		// Registered before queryPartUserStatus can be sent below, so the status reply reaches
		// onGetPartUserStatus.
		app.queryPartUser.ehMap.put(getMyName(), this);

		// A missing or empty contact name is shown as a fixed placeholder label.
		if (name == null || name.length() == 0) {
			name = "未知联系人";
		}

		isFirstload = true;

		// Without a number, nothing is loaded or looked up, and calList stays the empty list from
		// its initializer.
		if (number.length() > 0) {
			callLogDB.open();
			calList = callLogDB.queryDataByNum(number);
			if(calList.size() == 0){
				// The UM id is passed as a string, so umid 12345 becomes "12345". When the intent
				// gave no id, this queries "0".
				calList = callLogDB.queryDataByUMID("" + umid);
			}
			
			callLogDB.close();

			try {
				// Any exception from the system call log query is caught here, so the screen still
				// opens with the database rows.
				querySysCallogByName(number);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A local user supplies the UM id directly. Otherwise, when the intent gave no id, an
			// asynchronous query of type 2 by number is sent, and its answer arrives in
			// onGetPartUserStatus.
			user = MyApp.myApp.getUserByTel(number);
			if (user != null) {
				umid = user.defaultUmer().UMId(true);
			} else if (umid == 0) {

				app.queryPartUser.queryPartUserStatus(2, number);

			}
		}
		StaffInfoBean bean = StaffInforBeanDao
				.queryOneByUmid(umid, orgid);
		// A null bean makes this call throw. The catch then falls back to 0.
		try {
			Phonevisible = bean.getPhonevisible();

		} catch (Exception e) {
			e.printStackTrace();
			Phonevisible = 0;
		}
		tp = new TitlePanel(this);
		tp.setTtile("通话详情");
		tp.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
		// initPopMenu uses tp.right, so tp must exist first. cell_num and imageTip are used only
		// after initView and findViewById have set them.
		initPopMenu();

		initView();

		setImageTipShow();

		cell_num.setText(number);
		// Registering as icon listener lets onUMIconSuccess and onLocalIconSuccess refresh the
		// avatar once an icon loads.
		app.iconLoader.event.put(getMyName(), this);
		app.iconLoader.setIconListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is KeyEvent.KEYCODE_BACK. The event is still passed on to super after
		// onBackPressed.
		if (event.getKeyCode() == 4) {
			this.onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {

		// Re-registered on every resume. The status handler is re-added only on the first resume,
		// and later resumes reload the list instead.
		app.iconLoader.event.put(getMyName(), this);
		app.iconLoader.setIconListener(this);
		if (!isFirstload) {
			refreshList();
		} else {
			app.queryPartUser.ehMap.put(getMyName(), this);
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Clears the static handle and every registration made under getMyName().
		act = null;
		app.iconLoader.event.remove(getMyName());
		app.iconLoader.removeListener();
		app.queryPartUser.ehMap.remove(getMyName());
		super.onDestroy();
	}

	private void initView() {

		calllog_listview = (ListView) findViewById(R.id.calllog_oneall_listview);
		calllog_listview.setCacheColorHint(0);
		tv_name = (TextView) findViewById(R.id.calllog_oneall_tv_name);

		FrameLayout icon_layout = (FrameLayout) findViewById(R.id.icon_layout);
		ipl = new IconPanel(icon_layout);
		// Shows a name-based icon at size 40 first. Message 2 below replaces it with a bitmap when
		// one is cached for umid.
		ipl.setIcon(name, 40);

		// Posted to the handler instead of run inline, so it runs after onCreate returns, on the
		// main thread's looper.
		myhandler.obtainMessage(2).sendToTarget();
		ipl.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToPersonal_card();
			}
		});

		tv_name.setText(name);
		cell_num = (TextView) findViewById(R.id.cell_num);

		btn_call = (Button) findViewById(R.id.btn_call);
		btn_msg = (Button) findViewById(R.id.btn_msg);

		btn_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callMethod();
			}
		});

		btn_msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The in-app message screen opens only when a UM id is known or the adapter
				// reports a UM user. Otherwise the system SMS composer opens through an smsto:
				// URI.
				if (umid > 0 || callogoneadapter.isumuser) {
					if (number != null && number.length() > 0) {
						if (umid == 0) {
							User user = app.getUserByTel(number);
							if (user != null) {
								umid = user.defaultUmer().UMId();
							}
						}
						app.jumpToMessageAct(context, number, name, umid, 0,
								"通话详情");
					} else {
						UIToolKit.showToastLong(context, "号码不能为空");
					}
				} else {
					UIToolKit.showToastLong(context, "非um用户发送普通短信");
					Intent it = new Intent(Intent.ACTION_SENDTO, Uri
							.parse("smsto:" + number));
					startActivity(it);
				}

			}
		});

		// The adapter gets the current calList object. Because later reloads replace calList with
		// a new list, they must also reassign callLogList.
		callogoneadapter = new LXCallOneAllLogViewPageAdapter(calList, context,
				Phonevisible);
		calllog_listview.setAdapter(callogoneadapter);
		calllog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The tapped position is ignored, and the same call/message choice is offered for
				// every row.
				showCallAndMsgDialog();
			}
		});
		calllog_listview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						Logger.i("callonepeople", "onItemLongClick umid:"
								+ umid);
						// arg2 indexes the adapter's callLogList, which is the list currently
						// displayed.
						final CallLog calllog1 = (CallLog) callogoneadapter.callLogList
								.get(arg2);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle(R.string.prompt);
						builder.setMessage(R.string.delete_calllog_prompt);
						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										// System call log types 1 to 3 are incoming, outgoing and
										// missed. A larger type is treated as an app database row.
										// System rows are deleted by this screen's number plus the
										// row's type and date. Afterwards refreshList reloads both
										// sources.
										if (calllog1.type() > 3) {
											callLogDB.open();
											callLogDB.deleteOneData(calllog1
													.num(), calllog1.type(),
													calllog1.date());
											callLogDB.close();
										} else {

											deleteOneSysCallog(number, calllog1
													.type(), calllog1.date());
										}
										refreshList();

									}
								});
						builder.setNegativeButton(R.string.cancel, null).show();

						return true;
					}
				});

	}

	/**
	 * 按号码查询系统通话记录并加入列表
	 * 
	 * @param number
	 * @throws Exception
	 */
	private void querySysCallogByName(String number) throws Exception {
		// The projection order fixes the column indexes 0 to 4 read below. Rows must match the
		// number string exactly and are returned newest first.
		Cursor cur = getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
				new String[] { android.provider.CallLog.Calls.CACHED_NAME,
						android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.TYPE,
						android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls.DATE },
				"number=?", new String[] { number }, "date DESC");
		int count = cur.getCount();
		if (cur != null && count > 0) {
			cur.moveToFirst();
			// Each row is read by absolute position, and every row is appended to calList after
			// any database rows already in it.
			for (int i = 0; i < count; i++) {
				cur.moveToPosition(i);
				CallLog callog = new CallLog();
				callog.setName(cur.getString(0));
				callog.setNum(cur.getString(1));
				callog.setType(cur.getInt(2));
				callog.setDuration(cur.getLong(3));
				callog.setDate(cur.getLong(4));
				calList.add(callog);
			}
		}
		cur.close();
	}

	/**
	 * 根据号码、类型和时间删除一条系统通话记录
	 * 
	 * @param number
	 * @param type
	 * @param date
	 */
	public void deleteOneSysCallog(String number, int type, long date) {
		// A row is removed only when number, type and date all match. The date must be the exact
		// millisecond value stored in the DATE column.
		getContentResolver()
				.delete(
						android.provider.CallLog.Calls.CONTENT_URI,
						android.provider.CallLog.Calls.NUMBER + "=? and " + android.provider.CallLog.Calls.TYPE
								+ "=? and " + android.provider.CallLog.Calls.DATE + "=?",
						new String[] { number, String.valueOf(type),
								String.valueOf(date) });
	}

	/**
	 * 根据number删除系统中该号码的全部通话记录
	 * 
	 * @param number
	 */
	public void deleteOneRowSysCallogByNumber(String number) {
		// Removes every system call log row whose number equals this exact string. Differently
		// formatted copies of the number are not matched.
		getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI,
				android.provider.CallLog.Calls.NUMBER + "=? ", new String[] { number });
	}

	@Override
	public void onGetPartUserStatus(int result, HashMap<String, UMer> umerMap) {

		Logger.i("callonepeople", "GetPartUserStatus number:" + number
				+ "result:" + result);
		// Only result 0 is handled. Any other result leaves umid unchanged.
		if (result == 0) {

			if (umerMap != null && umerMap.size() > 0) {

				if (umerMap.get(number) != null) {
					umid = umerMap.get(number).UMId();
				}
				if (umid == 0) {
					// A matching UM id was not found under the full number, so the number is
					// retried without its country prefix. For example, "+8613912345678" becomes
					// "13912345678". The field itself keeps the full number.
					String shortNumber = number;
					// The prefixes are tried in this order. "0086" does not start with "86", so
					// for example "008613912345678" reaches the third branch and becomes
					// "13912345678".
					if (shortNumber.indexOf("+86") == 0) {
						shortNumber = shortNumber.substring(3);
					} else if (shortNumber.indexOf("86") == 0) {
						shortNumber = shortNumber.substring(2);
					} else if (shortNumber.indexOf("0086") == 0) {
						shortNumber = shortNumber.substring(4);
					}

					if (umerMap.get(shortNumber) != null) {
						umid = umerMap.get(shortNumber).UMId();
					}

				}

			}
			// Only umid is updated here. The avatar is not redrawn and the user field is not
			// changed.
			Logger.i("callonepeople", "GetPartUserStatus number:" + number
					+ "result:" + result + " umid:" + umid);
		}

	}

	@Override
	protected void onPause() {
		// Stops status callbacks while paused, and makes the next onResume call refreshList.
		app.queryPartUser.ehMap.remove(getMyName());
		isFirstload = false;

		super.onPause();
	}

	/**
	 * Reloads in the same order as onCreate: database by number, falling back to UM id, then
	 * system rows appended.
	 */
	private void refreshList() {
		callLogDB.open();
		// The same UM id fallback used in onCreate is applied when nothing is stored under the number.
		calList = callLogDB.queryDataByNum(number);
		if (calList.size() == 0) {
			calList = callLogDB.queryDataByUMID("" + umid);
		}
		callLogDB.close();

		try {
			querySysCallogByName(number);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			callogoneadapter.callLogList = calList;
			callogoneadapter.notifyDataSetChanged();
			setImageTipShow();
		}
	}

	private void callMethod() {
		// A state of 2 routes the call through the app. Any other state dials directly with
		// ACTION_CALL on a tel: URI.
		if (app.connNotificationState != 2) {

			if (number != null && number.length() > 0) {
				UIToolKit.showToastLong(context, "网络连接失败，自动转为普通电话");
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + number));
				startActivity(intent);
			} else {
				UIToolKit.showToastShort(context, "号码不能为空");
			}
		} else {
			app.jumpToCallAct(context, number, name, umid, 0);

		}
	}

	@SuppressWarnings("unused")
	private void sendMsg() {
		Logger.O("sendMsg umid:" + umid + " callogoneadapter.isumuser:"
				+ callogoneadapter.isumuser);
		// Unlike the message button, the non-UM branch here also opens the in-app message screen.
		if (umid > 0 || callogoneadapter.isumuser) {
			if (number != null && number.length() > 0) {
				if (umid == 0) {
					User user = app.getUserByTel(number);
					if (user != null) {
						umid = user.defaultUmer().UMId();
					}
				}
				app.jumpToMessageAct(context, number, name, umid, 0,
						"通话详情");
			} else {
				UIToolKit.showToastLong(context, "号码不能为空");
			}
		} else {
			app.jumpToMessageAct(context, number, name, umid, 0,
					"通话详情");
		}
	}

	private void sendMsg1() {
		// Switches to pager page 2. Nothing happens unless setViewPager has supplied a pager.
		this.setViewpageShowLocation(2);
	}

	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Redraws the avatar from the icon cache only when umid is positive. A null bitmap
			// leaves the current icon in place.
			case 2:
				if (user != null) {
					if (umid > 0) {
						Logger.i("um msg");
						Bitmap bm = app.iconLoader.getIcon(umid);
						if (bm != null) {
							ipl.setIcon(bm);
						}
					}
				} else {
					if (umid > 0) {
						Bitmap bm = app.iconLoader.getIcon(umid);
						if (bm != null) {
							ipl.setIcon(bm);
						}
					}
				}
				break;
			}
		}
	};

	@Override
	public void onUMIconSuccess(int umid) {

		// Routed through myhandler, so the view update runs on the main looper's thread.
		myhandler.obtainMessage(2).sendToTarget();
	}

	@Override
	public void onLocalIconSuccess(int concactId) {

		myhandler.obtainMessage(2).sendToTarget();
	}

	private void showCallAndMsgDialog() {
		String item[] = { "打电话", "发消息" };
		new AlertDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setItems(item, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Index 0 is the call item, and index 1 switches to the message page.
						switch (arg1) {
						case 0:
							callMethod();
							break;
						case 1:
							sendMsg1();
							break;
						}
					}
				}).setPositiveButton(R.string.cancel, null).show();
	}

	/**
	 * 根据flag生成弹出菜单的选项
	 * 
	 * @param flag
	 * @return
	 */
	private List<PopupMenu.MenuBean> getMenuData(int flag) {
		List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>();

		PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_edit,
				"编辑名片");
		PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_del,
				"删除全部");
		PopupMenu.MenuBean mb3 = new PopupMenu.MenuBean(R.drawable.pop_swipe,
				"发送名片");
		PopupMenu.MenuBean mb4 = new PopupMenu.MenuBean(R.drawable.pop_invate,
				"邀请好友");
		PopupMenu.MenuBean mb5 = new PopupMenu.MenuBean(R.drawable.pop_exchange,
				"交换名片");
		PopupMenu.MenuBean mb6 = new PopupMenu.MenuBean(R.drawable.pop_save,
				"保存联系人");
		PopupMenu.MenuBean e3 = new PopupMenu.MenuBean(R.drawable.pop_save,
				"保存联系人");
		PopupMenu.MenuBean e5 = new PopupMenu.MenuBean(R.drawable.pop_swipe,
				"查看名片");
		data.clear();
		// Only flags 4 and 5 are passed by initPopMenu. An unlisted flag yields an empty menu.
		// Item order matters, because oicl1 acts on position only.
		switch (flag) {
		case -11:
			data.add(mb4);// 邀请好友
			data.add(mb6);
			break;
		case -3:
			data.add(mb1);// 编辑名片
			data.add(mb2);
			data.add(mb3);// 发送名片
			data.add(mb4);// 邀请好友
			break;
		case -2:
			data.add(mb1);// 编辑名片
			data.add(mb3);// 发送名片
			data.add(mb4);// 邀请好友
			break;

		case -1:
			data.add(mb3);// 发送名片
			data.add(mb4);// 邀请好友
			data.add(mb6);
			break;
		case 1:
			data.add(mb3);// 发送名片
			data.add(mb6);
			data.add(mb4);
			break;
		case 2:
			data.add(mb1);
			data.add(mb3);// 发送名片
			data.add(mb4);
			break;
		case 3:
			data.add(mb1);
			data.add(mb2);
			data.add(mb3);// 发送名片
			data.add(mb4);
			break;
		case 4:
			data.add(mb2);
			data.add(e3);
			break;
		case 5:
			data.add(mb2);
			data.add(e5);
			break;
		case 11:
			data.add(mb5);
			data.add(mb6);
			data.add(mb4);// 邀请好友
			break;
		}
		return data;
	}

	private void initPopMenu() {
		// Tag 5 is used when the number belongs to an existing system contact, and tag 4
		// otherwise, including for a blank number.
		int tag = 4;
		if (!StringToolKit.isBlank(number)) {
			String contactid = SysContactToolkit.getContactId(context, number);
			if (contactid != null) {
				tag = 5;
			}
		}

		tp.setRight(R.drawable.x_bg_btn_more);
		// A new PopupMenu is built on every call, so calling this again after a contact is saved
		// switches the second item from save to view card.
		pm = new PopupMenu(context, getMenuData(tag));
		pm.setOnItemClickListener(oicl1);
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pm.showAsDropDown(v);
			}
		});

	}

	/**
	 * 弹出菜单的item点击事件
	 */
	AdapterView.OnItemClickListener oicl1 = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			pm.dismiss();
			// Position 0 is delete-all for both menus. Position 1 is save or view card, and both
			// go through the same contact-id check.
			switch (arg2) {

			case 0:
				ShowDelAllCalllogDialog();
				Logger.O("删除全部 onClick");
				break;

			case 1:
				// 保存联系人
				if (number != null && number.length() > 0) {
					String contactid = SysContactToolkit.getContactId(context,
							number);
					// With no contact yet, the system insert screen opens with the phone
					// prefilled. The new contact comes back in onActivityResult.
					if (contactid == null) {
						Intent intent = new Intent(Intent.ACTION_INSERT,
								ContactsContract.Contacts.CONTENT_URI);
						if (number.length() > 0) {
							intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
						}
						startActivityForResult(intent, 0);
					} else {
						jumpToPersonal_card();
					}
				} else {
					UIToolKit.showToastShort(context, "号码不存在,不能保存");
				}
				Logger.O("保存到本地 onClick");
				break;

			}

		}

	};

	/**
	 * 询问是否将联系人保存到本地通讯录
	 * 
	 * @param _name
	 * @param _number
	 */
	private void showSaveToLocalDialog(final String _name,
			final String _number) {
		AlertDialog.Builder buld = new AlertDialog.Builder(context);
		buld.setTitle("提示");
		buld.setMessage("是否将" + _name + "保存到本地通讯录？");
		buld.setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveToLocal(_name, _number);
					}
				});
		buld.setNeutralButton("否", null);
		buld.show();
	}

	/**
	 * 将联系人保存到本地联系人
	 * 
	 * @param name
	 * @param number
	 */
	private void saveToLocal(String name, String number) {
		PersonalInfor pInfor = new PersonalInfor();
		pInfor.setMobile(number);
		pInfor.setName(name);
		SysContactToolkit.InsertContacts(context, pInfor);
		// The new contact's id is looked up by mobile number. The cached contact list is refreshed
		// only if that lookup finds an id.
		String contactid_str = SysContactToolkit.getContactId(context, pInfor
				.getMobile());
		if (contactid_str != null) {
			UserListTookit.saveContactRefresh(pInfor.getMobile(), pInfor
					.getName(), contactid_str, context);
		}

	}

	private void ShowDelAllCalllogDialog() {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(
				"确定删除与“" + tv_name.getText() + "”的全部通话记录？").setPositiveButton(
				"确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int i) {

						// App rows for the number are deleted and calList is re-queried by number.
						// Then the system rows are deleted, and the adapter and tip are updated
						// from the new calList.
						callLogDB.open();
						callLogDB.deletePartLogByNumber(number);
						calList = callLogDB.queryDataByNum(number);
						callLogDB.close();
						deleteOneRowSysCallogByNumber(number);
						callogoneadapter.callLogList = calList;
						callogoneadapter.notifyDataSetChanged();
						setImageTipShow();

					}

				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 显示已经存在此号码提示
	 * 
	 * @param contactid
	 * @param number
	 */
	private void ShowNumberExistTip(final String contactid,
			final String number) {
		AlertDialog.Builder buld = new AlertDialog.Builder(context);
		buld.setTitle("提示");
		buld.setMessage("本地有此人的信息，是否确认要覆盖此人信息？！");
		buld.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// A contactid that does not parse as an int throws, and the catch block
					// absorbs it.
					int id = Integer.parseInt(contactid);
					PersonalInfor pInfor = SysContactToolkit
							.QueryDataTableInforByContactId(id, context);
					SysContactToolkit.UpdateContacts(context, number, number,
							pInfor);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		buld.setNeutralButton("否", null);
		buld.show();
	}

	/*
	 * 跳到联系人详情
	 */
	private void jumpToPersonal_card() {
		// Name and number come from the text views, so a name updated by onActivityRefresh is
		// passed on.
		Intent pCard = new Intent(context, Personal_Card.class);
		pCard.putExtra(Personal_Card.TARGET, "calldetail");
		pCard.putExtra("name", tv_name.getText().toString());
		pCard.putExtra("number", cell_num.getText().toString());
		if (umid == 0) {
			// When umid is still unknown, the local user's UMers are tried in order umer1, umer2,
			// umer3, and the first non-null one is used.
			User user = MyApp.myApp.getUserByTel(number);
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
		// A UM user whose number has 1 to 9 characters uses that number as the UM id, for example
		// "123456" becomes 123456.
		if (umid == 0 && isumer && number.length() > 0 && number.length() < 10) {

			umid = Integer.parseInt(number);
		}
		pCard.putExtra("umid", umid);
		startActivity(pCard);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.O("requestCode:" + requestCode + ",resultCode" + resultCode
				+ "data:" + data);
		// Only requestCode 0 with RESULT_OK and non-null data is handled.
		if (data != null) {// 如果返回数据
			switch (requestCode) {
			case addContact_requestCode:// 如果是新建联系人
				if (resultCode == Activity.RESULT_OK) {// 如果取得了新建联系人的信息
					Uri uri = data.getData(); // 获取data的Uri
					// For a returned URI ending in "/57", the contact id is "57" and is parsed to
					// 57.
					String contactId = uri.getLastPathSegment(); // Uri的最后一段为联系人id
					Logger.O("contactId:" + contactId);
					try {
						int id = Integer.parseInt(contactId);
						PersonalInfor pinfor = SysContactToolkit
								.QueryDataTableInforByContactId(id, context);
						if (pinfor != null) {
							String pname = pinfor.getName();
							String number1 = pinfor.getMobile();
							String number2 = pinfor.getPhone();
							onActivityRefresh(pname, number1);
							Logger.O("pname:" + pname + " number1:" + number1
									+ " number2:" + number2);
							if (number1 != null && number1.length() > 0) {// 号码和姓名一起去缓存
								UserListTookit.saveContactRefresh(number1,
										pname, contactId, context);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				break;
			}

		}
	}

	private void onActivityRefresh(String name, String number) {
		// The name is shown and written to the call log database only when both name and number
		// are non-blank. The popup menu is rebuilt in either case.
		if (!StringToolKit.isBlank(name) && !StringToolKit.isBlank(number)) {
			this.tv_name.setText(name);
			/*
			 * 保存名字是更新calllog 中的数据库
			 */
			callLogDB.open();
			callLogDB.updateNameByNumber(name, number);
			callLogDB.close();

		}
		initPopMenu();
	}

	public void setViewPager(ViewPager vp) {
		// Stores the pager used by setViewpageShowLocation.
		this.vp = vp;
	}
	
	public void setViewpageShowLocation(int location){
		// A negative location or a missing pager leaves the current page unchanged.
		if(vp != null && location >= 0){ 
			vp.setCurrentItem(location);
		}
	}

	private void setImageTipShow() {
		// The empty-data tip is shown when calList is null or empty, and hidden otherwise.
		if (calList != null && calList.size() != 0) {
			imageTip.setVisibility(View.GONE);
		} else {
			imageTip.setVisibility(View.VISIBLE);
		}

	}

}
