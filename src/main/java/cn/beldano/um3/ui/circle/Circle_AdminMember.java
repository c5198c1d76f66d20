/*
 * Shows and edits the member list of one circle: an owner (role 1) adds, edits and deletes
 * members, and any other role recommends new members to the circle. Members are first read from
 * the local member table and shown at once, then fetched again from the server through the shared
 * protocol objects on the app when the cache is empty, its size differs from the expected count,
 * or the circle is new. Server callbacks arrive through handlers registered in the protocol maps
 * under this activity's key and are routed to myhandler, which refetches, refreshes the list or
 * shows toasts. A header row with a search box sits above the members, so list positions are
 * offset by one, and typing feeds a debounced query into the adapter's ContactSearch index.
 */
package cn.beldano.um3.ui.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.ListViewCompat;
import cn.beldano.enterprise.view.SlideView;
import cn.beldano.um3.adapter.CircleAdminMemberAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.circle.Protocol_ApplyAddedInCircle;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.circle.Protocol_RepairCircleMember;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.ContactSearch.Contact;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.AddContactDialog;
import cn.beldano.um3.ui.view.AddContactDialog.AddContactBean;
import cn.beldano.um3.ui.view.AddContactDialog.ContactListener;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.um3.ui.view.WaitDialog;
import cn.beldano.um3.ui.view.WaitDialog.OnTimeOutListener;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 圈子成员管理界面
 * 群主：可以增加成员、删除成员
 * 圈子成员：推荐成员到圈子中
 *
 */
public class Circle_AdminMember extends BaseActivity implements
		Protocol_RepairCircleMember.EventHandler, Protocol_GetOneCircleAllMember.EventHandler,
		Protocol_ApplyAddedInCircle.EventHandler,
		MySideBar.OnTouchingLetterChangedListener, IconLoader.IconListener,
		SlideView.OnSlideListener {

	/**
	 * Static references to the live instance; adminmemberAct doubles as the marker that protocol
	 * handlers are currently registered, being cleared in onPause and onDestroy and set again in
	 * onResume.
	 */
	public static Circle_AdminMember act;
	private static Circle_AdminMember adminmemberAct;
	private CircleMemberDB cmdb;
	private CircleDB circleDB;
	private ApplyMessageDetailDB applyMsgDB;
	/**
	 * Backing list of CircleMember objects, replaced wholesale by database reads and by server
	 * results; every use casts each entry to CircleMember.
	 */
	private List<Object> cmlist = new ArrayList<Object>();
	private TitlePanel tp;
	private Button bar_add, bar_addressbookadded;
	private ListViewCompat member;
	private AddContactDialog acd;
	private int circleId = 0; // 群id
	private String circleName = "";
	private String groupType = "圈子";
	/**
	 * Version sent with each member fetch and overwritten by the version returned in a successful
	 * fetch result.
	 */
	private int circleVersion = 0;
	public int role = 0; // 我的角色 （群主=1，推荐成员=0）
	/**
	 * Expected member count passed in by the caller; a cached list of a different size triggers a
	 * fresh fetch in initView.
	 */
	private int usercount = 0;
	private boolean isNewCircle = false; // 是否为新圈

	/**
	 * Runnable posted to handler to hide the letter overlay after the side bar is released.
	 */
	private OverlayThread overlayThread = new OverlayThread();
	private MySideBar mySideBarView; // 实例化自定义的字母索引视图
	private TextView overlay; // 弹出字母指示文本视图

	// 滑动扭动
	public boolean canOp = false;
	/**
	 * Direction latches for checkPosiont, so each direction change calls OpList only once rather
	 * than on every move event.
	 */
	public boolean isUp = false;
	public boolean isDown = false;
	/**
	 * Last Y coordinate seen during a drag; reset to zero whenever a move arrives while canOp is
	 * false.
	 */
	private float y = 0f;
	/**
	 * The slide row currently open, kept so it can be shrunk when another row opens.
	 */
	private SlideView mLastSlideViewWithStatusOn;

	private WaitDialog wd;

	// 搜索
	public VoiceEditTextForAddressbook searchBox;
	Button searchDel;
	private boolean mode; // true为修改模式，false为只是查看模式
	private LinearLayout linelayout;
	private InputMethodManager imm_circle;
	private int circletype;

	@Override
	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Removing the pending hide before posting a new one restarts the half-second timer, so
		// the overlay stays visible while the finger keeps moving over letters.
		handler.removeCallbacks(overlayThread);
		// 延迟半秒后执行，让overlay为不可见
		handler.postDelayed(overlayThread, 500);
		// A result of 0 leaves the list where it is; otherwise one is added to skip the search
		// header view, which occupies list row 0.
		if (alphaIndexer(s) > 0) {
			int position = alphaIndexer(s);
			member.setSelection(position + 1);
		}

	}

	/*
	 * s参数对应于字幕表的位置,查询联系人中第一次出现该首字母的位置
	 */
	public int alphaIndexer(String s) {
		int position = 0;
		if (adapter == null) {
			return position;
		}
		// Scans the adapter's current list, which may be a filtered subset, and returns the index
		// of the first member whose pinyin name starts with the letter; 0 is returned when there
		// is no adapter or no match.
		int size = adapter.cmlist.size();
		for (int i = 0; i < size; i++) {
			CircleMember cm = (CircleMember) adapter.cmlist.get(i);
			String name = cm.getName();
			Im im = new Im();
			// Names are converted to pinyin so that Chinese names can be matched against the Latin
			// side-bar letters; members whose conversion yields null are skipped.
			String pinyin = im.strToPinYin(name);
			if (pinyin != null) {
				if (pinyin.startsWith(s)) {
					position = i + 0;
					break;
				}
			}

		}
		return position;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.circle_admin_member);

		// Both statics are set before any protocol can call back, and imm from BaseActivity is
		// kept for hiding the keyboard after edits.
		act = this;
		adminmemberAct = this;
		imm_circle = imm;

		Intent i = this.getIntent();
		if (i != null) {
			// Without the extra the screen opens in edit mode; init hides the action bar only when
			// mode is false.
			mode = i.getBooleanExtra("mode", true);
			circleId = i.getIntExtra("circleId", 0);
			circleVersion = i.getIntExtra("version", 0);
			isNewCircle = i.getBooleanExtra("isnew", false);
			role = i.getIntExtra("role", 0);
			circletype = i.getIntExtra("circletype", 0);
			circleName = i.getStringExtra("circlename");
			usercount = i.getIntExtra("usercount", 0);
			groupType = i.getStringExtra("grouptype");
		}

		cmdb = new CircleMemberDB(this);
		circleDB = new CircleDB(context);
		applyMsgDB = new ApplyMessageDetailDB(context);

		// Registering under a fixed key means one instance at a time receives protocol results;
		// the same key is removed in onPause and onDestroy.
		app.repaircirclemember.ehMap.put("Circle_AdminMember", this);
		app.getcirclemember.ehMap.put("Circle_AdminMember", this);
		app.applyaddesincircle.ehMap.put("Circle_AdminMember", this);
		linelayout = (LinearLayout) findViewById(R.id.select_bar);

		// 弹出的字母指示文本
		overlay = (TextView) findViewById(R.id.tvLetter);

		// 隐藏弹出的字母
		overlay.setVisibility(View.GONE);

		/**
		 * 右边字母条
		 */
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		mySideBarView.setOnTouchingLetterChangedListener(this);

		wd = new WaitDialog(context);

		initView();
		// The wait dialog built here has a ten-second timeout that closes the screen;
		// WaitDialog_Show later replaces it with a dialog that has no timeout listener.
		wd.setTips("正在获取" + groupType + "成员...");
		wd.setTimeoutValue(10);
		wd.setOnTimeOutListener(new OnTimeOutListener() {
			@Override
			public void onTimeOut() {
				UIToolKit.showToastShort(context, "获取数据超时，请重试.");
				Circle_AdminMember.this.finish();
			}
		});

		// 新增成员按钮事件,弹出添加联系人对话框.
		View.OnClickListener ocl_left = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acd = new AddContactDialog(context, 1, groupType); // 加到圈子
				ContactListener cl = new ContactListener() {
					@Override
					public void onApply(AddContactBean result) {
						addOnePeopleToServer(result);
					}

					@Override
					public void onCancel() {
					}
				};
				acd.setContactListener(cl);
				acd.show();
			}
		};
		// 通讯录添加按钮事件,跳转到通讯录选择界面.
		View.OnClickListener ocl_right = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent next = new Intent(context, Cirlce_AddFromContact.class);
				next.putExtra("circleid", circleId);
				next.putExtra("version", circleVersion);
				next.putExtra("isAdmin", true);
				startActivity(next);
			}
		};

		// Role 0 turns the two buttons into recommendation actions sent as apply requests; any
		// other role gets direct add actions that change membership through the repair protocol.
		if (role == 0) {
			bar_add.setText("推荐成员");
			bar_addressbookadded.setText("通讯录推荐");
			// 推荐成员按钮事件,弹出推荐成员对话框.
			View.OnClickListener ocl_ibr_left = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					acd = new AddContactDialog(context, 1, groupType); // 加到圈子
					ContactListener cl = new ContactListener() {
						@Override
						public void onApply(AddContactBean result) {
							// A connection state other than 2 blocks the recommendation with a
							// no-network toast, the same check used before every server write
							// here.
							if (app.connNotificationState != 2) {
								UIToolKit.showToastShort(context,
										getString(R.string.no_net_contect));
								return;
							}
							if (result != null) {
								sendRecommendToserver(circleId, 0,
										result.getName(), result.getPhone(),
										result.getCompany());
							}
						}

						@Override
						public void onCancel() {

						}
					};
					acd.setTitle("推荐" + groupType + "成员");
					acd.setContactListener(cl);
					acd.show();
				}
			};
			// 通讯录推荐按钮事件,跳转到通讯录选择界面.
			View.OnClickListener ocl_ibr_right = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent next = new Intent(context,
							Cirlce_AddFromContact.class);
					next.putExtra("circleid", circleId);
					next.putExtra("version", circleVersion);
					next.putExtra("isAdmin", false);
					next.putExtra("circletype", circletype);
					next.putExtra("circlename", circleName);
					startActivity(next);
				}
			};
			bar_add.setOnClickListener(ocl_ibr_left);
			bar_addressbookadded.setOnClickListener(ocl_ibr_right);
		} else {
			bar_add.setText("新增成员");
			bar_addressbookadded.setText("通讯录添加");
			bar_add.setOnClickListener(ocl_left);
			bar_addressbookadded.setOnClickListener(ocl_right);
		}

		// Runs after the bar buttons are wired, so in view-only mode the hidden bar and the title
		// button can override what was set above.
		init();
	}

	public void init() {
		// In view-only mode the bottom bar is hidden; an owner instead gets a title button that
		// opens the multi-select screen for adding members to this circle id, replacing the finish
		// handler set in initView.
		if (!mode) {
			hide(linelayout);
			if (role == 1) {
				tp.setRightTitle("新增");
				tp.right.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent mulselect = new Intent(context,
								EnterpriseMultiSelect.class);
						mulselect.putExtra("mode", EnterpriseMultiSelect.MODE_CHAT_MEMBER);
						mulselect.putExtra("id", circleId);
						startActivity(mulselect);
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unlike onPause, this also drops the icon listener, which is keyed by getMyName().
		app.repaircirclemember.ehMap.remove("Circle_AdminMember");
		app.getcirclemember.ehMap.remove("Circle_AdminMember");
		app.applyaddesincircle.ehMap.remove("Circle_AdminMember");

		app.iconLoader.event.remove(getMyName());
		adminmemberAct = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unregistering while paused keeps server results from being delivered to a screen that is
		// not visible; onResume registers again.
		app.repaircirclemember.ehMap.remove("Circle_AdminMember");
		app.getcirclemember.ehMap.remove("Circle_AdminMember");
		app.applyaddesincircle.ehMap.remove("Circle_AdminMember");

		adminmemberAct = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		// On the first resume after onCreate the marker is already set, so neither re-registration
		// nor refreshList runs; after a pause the handlers and the icon listener are added and the
		// list is reloaded from the database.
		if (adminmemberAct == null) {
			app.repaircirclemember.ehMap.put("Circle_AdminMember", this);
			app.getcirclemember.ehMap.put("Circle_AdminMember", this);
			app.applyaddesincircle.ehMap.put("Circle_AdminMember", this);

			app.iconLoader.event.put(getMyName(), this);

			adminmemberAct = this;
			refreshList();
		}
		// Clearing any leftover query on return triggers the text watcher, which resets the
		// adapter to the full list.
		if (searchBox.getText().toString().length()>0) {
			searchBox.setText("");
		}
		super.onResume();
	}

	/**
	 * 获取圈子成员信息
	 */
	public void getData() {
		Logger.v("circle_admin_member", "circle_admin_member getdata getAllCircleMember>>>");
		try {
			// The result arrives asynchronously in onGetAllCircleMember; any exception thrown
			// while sending is printed and swallowed.
			app.getcirclemember.getAllCircleMember(0, circleId, circleVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkPosiont(MotionEvent e) {
		// Example: while pressed, y going from 300 to 280 means the finger moved up, so
		// OpList(false) runs once and isDown latches; 260 does nothing more; then 270 calls
		// OpList(true) once and clears isDown.
		if (canOp) {
			float ny = e.getY();
			if (this.y > ny) {
				if (!isDown) {
					OpList(false);
					Logger.i("隐藏Bar");
					isDown = true;
				}
				isUp = false;
			} else {
				if (!isUp) {
					Logger.i("显示Bar");
					OpList(true);
					isUp = true;
				}
				isDown = false;
			}
			this.y = ny;
		} else {
			this.y = 0f;
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		tp = new TitlePanel(this);
		if (isNewCircle) {
			tp.setTtile("添加成员");
		} else if (role == 1) {
			tp.setTtile("成员管理");
		} else if (role == 0) {
			tp.setTtile("成员查看");
		}

		// The right title button starts out hidden; init may show it with a different action for
		// an owner in view-only mode.
		tp.doRight(false);
		tp.left.setOnClickListener(new OnClickListener() {// 左键按钮处理
					@Override
					public void onClick(View v) {
						Circle_AdminMember.this.onBackPressed();
					}
				});
		// Offline, the user is warned that additions may not go through and can still close the
		// screen; online, the button simply closes it.
		tp.right.setOnClickListener(new OnClickListener() {// 右键按钮处理
			@Override
			public void onClick(View v) {
				if (MyApp.myApp.connNotificationState != 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage("当前软件离线，请检查网络连接稍后添加");
					builder.setTitle("提示");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Circle_AdminMember.this.finish();
								}
							});
					builder.setNegativeButton("取消", null);
					builder.create().show();
				} else {
					Circle_AdminMember.this.finish();
				}
			}
		});
		bar_add = (Button) findViewById(R.id.circle_add);
		bar_addressbookadded = (Button) findViewById(R.id.circle_addressbookadded);
		member = (ListViewCompat) findViewById(R.id.list);
		member.setCacheColorHint(0);
		// canOp marks a finger held on the list so that only move events within one press are
		// compared by checkPosiont.
		member.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					canOp = true;
					break;
				}
				case MotionEvent.ACTION_UP: {
					canOp = false;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					checkPosiont(event);
					break;
				}
				}
				// Returning false leaves the event to the list, so scrolling and item clicks still
				// work.
				return false;
			}
		});
		member.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Once the list starts flinging or scrolling, direction tracking stops until the
				// next press.
				if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
					canOp = false;
				}
				input(view, false);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		// Cached members are shown immediately and checked by updateMemberThread before any server
		// result arrives.
		if (circleId > 0) {
			cmdb.open();
			cmlist = cmdb.queryMemberByCircleID(String.valueOf(circleId));
			cmdb.close();

			updateMemberThread(cmlist);

			if (!isNewCircle) {
				// For an existing circle the cached members are shown directly and fetched again
				// when their count is not the circle's; the wait dialog is raised only when the
				// cache is empty.
				if (cmlist.size() == 0 || cmlist.size() != usercount) {
					getData();
					if (cmlist.size() == 0) {
						wd.show();
					}
				}
			} else {
				getData();
				wd.show();
			}
		}

		// The header must be attached before the adapter is set below, since initListHeader adds
		// it only while the list has no adapter.
		initListHeader();

		// With an empty cache no adapter is created here; one appears later through refreshList
		// after a fetch returns members.
		if (cmlist != null && cmlist.size() > 0) {
			initMemberSearch(cmlist);
			adapter = new CircleAdminMemberAdapter(context, cmlist, memberSearch);
			adapter.isEdit = role > 0;
			member.setAdapter(adapter);
		}

		member.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Row 0 is the search header, so the clicked position is shifted down by one and
				// header clicks are ignored.
				int pos = arg2 - 1;
				if (pos < 0) {
					return;
				}
				CircleMember cm = (CircleMember) adapter.cmlist.get(pos);
				// For an owner the member is read again from the database by umid, so the card
				// gets the stored record rather than the possibly filtered adapter copy.
				if (role == 1 && cm != null) {
					cmdb.open();
					cm = cmdb.queryCircleMemberByUmid(cm.getUserumid(),
							circleId);
					cmdb.close();
				}
				Intent i = new Intent(context, Personal_Card.class);
				i.putExtra(Personal_Card.TARGET, "circlememberview");
				i.putExtra("data", cm);
				i.putExtra("LXMultiCardPathName", groupType);
				try {
					MultiCardUtils.goCard(context, i, cm.getName(), cm.getNumber(), cm.getUserumid());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * 新增单个成员到服务器
	 * @param result 联系人信息
	 */
	private void addOnePeopleToServer(AddContactBean result) {
		// Adds one person with type 0 and no wait dialog; success and failure are reported later
		// through onRepairCircleMember.
		if (app.connNotificationState != 2) {
			UIToolKit.showToastShort(context,
					getString(R.string.no_net_contect));
		} else {
			List<String> contentlist = new ArrayList<String>();
			List<Integer> umidlist = new ArrayList<Integer>();
			PersonalInfor personalInfor = new PersonalInfor();
			personalInfor.setName(result.getName());
			personalInfor.setMobile(result.getPhone());
			personalInfor.setCompany(result.getCompany());
			String content = PersonalCardToolKit.getPersonalInforEntity(
					personalInfor, context);
			if (content == null || content.length() == 0) {
				UIToolKit.showToastShort(context, "内容不能为空");
				return;
			}
			contentlist.add(content);
			// The umid is resolved from the phone through the app's user lookup, trying umer1,
			// then umer2, then umer3; it stays 0 when the number is not a known user.
			int umid = 0;
			if (result.getPhone() != null && result.getPhone().length() > 0) {
				User user1 = app.getUserByTel(result.getPhone());
				if (user1 != null) {
					if (user1.umer1() != null) {
						umid = user1.umer1().UMId();
					} else if (user1.umer2() != null) {
						umid = user1.umer2().UMId();
					} else if (user1.umer3() != null) {
						umid = user1.umer3().UMId();
					}
				}
			}
			umidlist.add(umid);
			// Type 0 with the card content and resolved umid adds the member; the protocol takes
			// parallel lists, here of one entry each.
			app.repaircirclemember.RepairCircleMember(0, circleId, contentlist,
					umidlist, 0);
			// When the dialog asks to save, the person is written to the system contacts only if
			// no contact with that mobile exists yet.
			if (result.isSave()) {
				String contactid = SysContactToolkit.getContactId(
						context, personalInfor.getMobile());
				if (contactid == null) {
					SysContactToolkit.InsertContacts(context,
							personalInfor);
				}
			}
		}
	}

	/**
	 * 群主管理成员操作
	 * @param result 联系人信息
	 * @param type 操作类型
	 * @param umid 联系人umid
	 * @param usertype 联系人类型
	 * @param phone 电话号码
	 */
	private void addOrEditOnePeopleToServer(AddContactBean result, int type,
			int umid, int usertype, String phone) {
		if (app.connNotificationState != 2) {
			UIToolKit.showToastShort(context,
					getString(R.string.no_net_contect));
		} else {
			List<String> contentlist = new ArrayList<String>();
			List<Integer> umidlist = new ArrayList<Integer>();
			PersonalInfor personalInfor = new PersonalInfor();
			personalInfor.setName(result.getName());
			personalInfor.setMobile(result.getPhone());
			personalInfor.setCompany(result.getCompany());
			String content = PersonalCardToolKit.getPersonalInforEntity(
					personalInfor, context);
			if (content == null || content.length() == 0) {
				UIToolKit.showToastShort(context, "内容不能为空");
				return;
			}
			// For type 3 the phone argument is appended after a colon to the card content before
			// sending.
			if (type == 3) {
				content += ":" + phone;
			}
			contentlist.add(content);
			umidlist.add(umid);
			Logger.i("song", "2");
			app.repaircirclemember.RepairCircleMember(type, circleId,
					contentlist, umidlist, usertype);
			// Shows a fresh wait dialog and arms message 11 for 15 seconds; onRepairCircleMember
			// removes that message when a reply comes first.
			WaitDialog_Show();
			myhandler.sendEmptyMessageDelayed(11, 15000);
			
			if (result.isSave()) {
				String contactid = SysContactToolkit.getContactId(
						context, personalInfor.getMobile());
				if (contactid == null) {
					SysContactToolkit.InsertContacts(context,
							personalInfor);
					UIToolKit.showToastShort(context, "保存成功");
				} else {
					UIToolKit.showToastShort(context, "本地已存在");
				}
			}

		}
	}

	/**
	 * 成员修改结果回调
	 */
	@Override
	public void onRepairCircleMember(int result, int circleid, int type) {
		// Results of type 4 are ignored; every other type closes the wait dialog, cancels the
		// submit timeout and reports through myhandler as message 0 with the type, or message 1 on
		// failure.
		if(type != 4){
			dismissWaitDialog();
			myhandler.removeMessages(11);
			if (result == 0) {
				Logger.i("song", "5");
				Message msg = myhandler.obtainMessage();
				msg.what = 0;
				msg.arg1 = type;
				msg.sendToTarget();
			} else {
				Message msg = myhandler.obtainMessage();
				msg.what = 1;
				msg.sendToTarget();
			}
		}
	}

	/**
	 * 获取圈子全部成员回调
	 */
	@Override
	public void onGetAllCircleMember(int result, List<Object> memberlist,
			int circleId, int version) {
		// Message 4 dismisses the initial wait dialog on the handler thread, whatever the result.
		if (wd != null) {
			Message msg = myhandler.obtainMessage(4);
			msg.what = 4;
			msg.sendToTarget();
		}
		Logger.O("cirlce adminmember onGetAllCircleMember result:" + result
				+ " memberlist.size:" + memberlist.size());
		if (result == 0) {
			Logger.i("song", "ongetallcirlclemember");
			circleVersion = version;
			cmdb.open();
			// Cached rows for the circle are replaced: deleted first, then the new list inserted,
			// or simply deleted when the server returns none.
			if (memberlist.size() > 0) {
				cmdb.deleteOneCircleData(circleId);
				cmdb.insertMoreData(memberlist);
			} else if (memberlist.size() == 0) {
				cmdb.deleteOneCircleData(circleId);
			}
			cmdb.close();
			cmlist = memberlist;
			circleDB.open();
			// The stored member count of the circle is set to the fetched list size, which later
			// comparisons against usercount rely on.
			circleDB.updateCircleUserCountbyCircleId(circleId, cmlist.size());
			circleDB.close();
			// Message 2 reloads from the database via refreshList; since cmlist is now the server
			// list, an empty result leaves the shown list unchanged.
			Message msg = myhandler.obtainMessage();
			msg.what = 2;
			msg.sendToTarget();
		}
	}

	private void updateMemberThread(List<Object> memberlist) {
		final List<Object> memberlist_t = memberlist;
		// The user's own umid and staff name are read on the calling thread and captured for the
		// background task.
		final int umid = DataManager.getInstance().mySelf().UMId();
		int orgid=MyApp.myApp.getOrgid();
		final String name=StaffInforBeanDao.queryOneNameByUmid(umid,orgid);
		Thread getAllMember = new Thread() {
			public void run() {
				boolean isFlag=false;
				for (int i = 0; i < memberlist_t.size(); i++) {
					CircleMember cm = (CircleMember) memberlist_t.get(i);
					// Looks for the entry belonging to the current user whose name differs from
					// the staff record; only the first match is processed.
					if (cm.getUserumid() == umid && !cm.getName().equals(name)) {
						List<String> contentlist = new ArrayList<String>();
						List<Integer> umidlist = new ArrayList<Integer>();
						cm.setName(name);
						String content = cm.getContent();
						contentlist.add(content);
						umidlist.add(cm.getUserumid());
						// The renamed entry is sent as an edit (type 1) with its content, umid and
						// user type; the loop then ends.
						app.repaircirclemember.RepairCircleMember(1,
								circleId, contentlist, umidlist,cm.getUsertype());
						isFlag=true;
						break;
					}
					if(isFlag){
						this.stop();
					}
				}
			}
		};
		ThreadPool.runMethod(getAllMember);
	}

	public void OpList(boolean b) {

	}

	private void refreshList() {
		// Reloads only when a list is already shown, and swaps in a new adapter and search index
		// so filtering works on the fresh rows.
		if (cmlist != null && cmlist.size() > 0) {
			cmdb.open();
			cmlist = cmdb.queryMemberByCircleID(String.valueOf(circleId));
			cmdb.close();
			if (cmlist != null && cmlist.size() > 0) {
				Logger.i("song", "refresh");
				initMemberSearch(cmlist);
				adapter = new CircleAdminMemberAdapter(context, cmlist, memberSearch);
				adapter.isEdit = role > 0;
				member.setAdapter(adapter);
			}
		}
	}

	public void deleteOnePeopleToServer(CircleMember cm, int type) {
		if (app.connNotificationState != 2) {
			UIToolKit.showToastShort(context,
					getString(R.string.no_net_contect));
		} else {
			List<String> contentlist = new ArrayList<String>();
			List<Integer> umidlist = new ArrayList<Integer>();
			String content = cm.getContent();
			if (content != null) {
				System.out.println("content:" + content);
				contentlist.add(content);
				umidlist.add(cm.getUserumid());
				Logger.i("song", "3");
				app.repaircirclemember.RepairCircleMember(type, circleId,
						contentlist, umidlist,cm.getUsertype());
				WaitDialog_Show();
				myhandler.sendEmptyMessageDelayed(11, 15000);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs all UI work for server callbacks: 0 edit success with type in arg1, 1 failure, 2 list
	 * reload, 4 closing the fetch dialog, 5 to 9 recommendation results, 10 icon refresh, 11
	 * submit timeout.
	 */
	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Every successful change refetches the whole member list, whose result then
				// reloads the adapter through message 2.
				getData();
				int type = msg.arg1;
				if (isNewCircle) {
					UIToolKit.showToastShort(context, "添加成功");
				} else {
					String showTip = "添加成功";
					// For edits and deletions the keyboard is hidden and the search box cleared,
					// so the full list is visible again; type 0 keeps the default add message.
					if (type > 0) {
						View v = getWindow().getDecorView();
						if (v != null) {
							imm_circle.hideSoftInputFromWindow(v.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
						searchBox.setText("");
					}
					switch (type) {
					case 1:
						adapter.notifyDataSetChanged();
						showTip = "编辑成功";
						break;
					case 2:
						adapter.notifyDataSetChanged();
						showTip = "删除成功";
						break;
					case 3:
						adapter.notifyDataSetChanged();
						showTip = "编辑成功";
						break;
					}
					UIToolKit.showToastShort(context, showTip);
				}
				break;
			case 1:
				if (isNewCircle) {
					UIToolKit.showToastShort(context, "添加失败");
				} else {
					UIToolKit.showToastShort(context, "保存失败");
				}
				break;
			case 2:
				refreshList();
				break;
			case 4:
				wd.dismiss();
				break;
			case 5:
				UIToolKit.showToastShort(context, "推荐发送成功");
				break;
			case 6:
				UIToolKit.showToastShort(context, "推荐发送失败");
				break;
			case 7:
				UIToolKit.showToastShort(context, "umid不存在");
				break;
			case 8:
				UIToolKit.showToastShort(context, groupType + "ID不存在");
				break;
			case 9:
				UIToolKit.showToastShort(context, "申请已发送，请等待审核");
				break;
			case 10:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			// Fired 15 seconds after a submit when no reply removed it first.
			case 11:
				dismissWaitDialog();
				UIToolKit.showToastShort(context, "提交超时");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Has no message handling; it only posts the overlay hide runnable.
	 */
	private Handler handler = new Handler() {

	};

	/**
	 * Hides the floating letter once the side bar has been idle for the posted delay.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	private void sendRecommendToserver(int circleid, int umid, String name,
			String number, String company) {
		// A caller-supplied umid of 0 is resolved from the phone number the same way as in
		// addOnePeopleToServer.
		if (umid == 0) {
			User user1 = app.getUserByTel(number);
			if (user1 != null) {
				if (user1.umer1() != null && umid == 0) {
					umid = user1.umer1().UMId();
				} else if (user1.umer2() != null && umid == 0) {
					umid = user1.umer2().UMId();
				} else if (user1.umer3() != null && umid == 0) {
					umid = user1.umer3().UMId();
				}
			}
		}
		// Builds a colon-joined string; for example umid 0, name A, number 123 and company B give
		// 0:A:123:B.
		String content = umid + ":";
		content = content + name + ":";
		content = content + number + ":";
		content = content + company;

		Logger.O("sendRecommendToserver content:" + content);
		// The request is sent with type 4 and the same content is stored locally as a
		// recommendation record.
		app.applyaddesincircle.ApplyAddedInCircle(4, circleid, content, 0, 0);

		int myumid = DataManager.getInstance().mySelf().UMId();
		applyMsgDB.open();
		// A returned key of -1 means no record for this user, circle and number, so a new one is
		// inserted; otherwise the existing record is updated with the new time and content.
		int key = applyMsgDB.isExistRecommendApplyNumber(myumid, circleid,
				number);
		if (key == -1) {
			applyMsgDB.insertData(System.currentTimeMillis(), content, number,
					myumid, "", 1, 4, circletype, circleid, "0", 0, "", 3, 0,
					circleName, "");
		} else {
			applyMsgDB.UpdateCircleRecApplyInfor(circleid, myumid, 4,
					System.currentTimeMillis(), content, "", number);
		}
		applyMsgDB.close();
	}

	@Override
	public void onApplyAddedInCircleResult(int result, int circleid,
			CircleApply ca, int type, int applyUmid, String circename,
			String recommendname, int circletype, int recommendumid) {
		// Only type 5 results are handled; result codes 0 to 4 map one to one onto messages 5 to
		// 9, for example result 2 becomes message 7, the unknown umid toast.
		if (type == 5) {
			Message msg = myhandler.obtainMessage();
			switch (result) {
			case 0:
				msg.what = 5;
				break;
			case 1:
				msg.what = 6;
				break;
			case 2:
				msg.what = 7;
				break;
			case 3:
				msg.what = 8;
				break;
			case 4:
				msg.what = 9;
				break;
			}
			msg.sendToTarget();
		}
	}

	@Override
	public void onUMIconSuccess(int umid) {
		// A loaded icon only needs the rows redrawn, done on the handler thread through message
		// 10.
		Message refresh = myhandler.obtainMessage(10);
		refresh.sendToTarget();
	}

	private void initListHeader() {
		View listHeader = LayoutInflater.from(Circle_AdminMember.this).inflate(
				R.layout.plus_circle_member_localsearch_list_header, null);
		// Header views must be added before an adapter is set, so it is added only when the list
		// has none; searchBox is bound either way, which onResume relies on.
		if (member.getAdapter() == null) {
			member.addHeaderView(listHeader);
		}

		searchBox = (VoiceEditTextForAddressbook) listHeader
				.findViewById(R.id.searchBox_addressBook);
		searchDel = (Button) listHeader.findViewById(R.id.btn_del);
		searchDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBox.setText("");
			}
		});
		searchBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Toggles the clear button and voice tag by emptiness, then schedules a query through
		// searchHandler.
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					String source = s.toString();
					if (source.length() > 0) {
						searchDel.setVisibility(View.VISIBLE);
						searchBox.setVoiceTagInvisible();
					} else {
						searchDel.setVisibility(View.GONE);
						searchBox.setVoiceTagVisible();
					}
					// Any search still waiting is dropped and the running adapter task is
					// cancelled, so only the latest text is queried.
					searchHandler.removeMessages(0);
					searchStr = s.toString();
					int newLetterNum = searchStr.length();
					if (adapter.memberSearchtask != null)
						adapter.memberSearchtask.cancel(false);
					// Example: going from wa to wan (2 to 3 letters) marks the query as an
					// extension and waits 50 ms; deleting back to wa waits 5 ms and searches
					// afresh, restoring the hint if empty.
					if (newLetterNum > letterNum) {
						strIsAdd = true;
						searchHandler.sendEmptyMessageDelayed(0, 50);
					} else {
						if (searchStr.length() == 0) {
							setSearchBoxHint();
						}
						strIsAdd = false;
						searchHandler.sendEmptyMessageDelayed(0, 5);
					}
					letterNum = newLetterNum;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public ContactSearch memberSearch = null;

	private void initMemberSearch(List<Object> data) {
		// Each member is indexed by name, number and company, with gid set to its list position
		// and the member object kept as user_data.
		memberSearch = new ContactSearch(4);
		int size = data.size();
		for (int i = 0; i < size; i++) {
			CircleMember member = (CircleMember) data.get(i);
			String name = member.getName();
			String key = member.getNumber();
			String company = member.getCompany();
			Contact c = memberSearch.new Contact();
			c.gid = i;
			c.infos.add(name);
			c.infos.add(key);
			c.infos.add(company);
			// Members with a positive umid also carry the extra um tag.
			if (member.getUserumid() > 0) {
				c.infos.add("um");
			}
			c.user_data = member;
			try {
				memberSearch.add(c);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Sets the hint with the current count, and creates searchHandler, which the text watcher
		// depends on.
		setSearchBoxHint();
		initSearchHandle();
	}

	/**
	 * Length of the previous search text, compared with the new one to tell extension from
	 * deletion.
	 */
	private int letterNum = 0;
	private String searchStr;
	private boolean strIsAdd;
	private Handler searchHandler;

	private void setSearchBoxHint() {
		searchBox.setHint("共有" + cmlist.size() + "人,可输入姓名、手机号检索");
	}

	private void initSearchHandle() {
		// Passes the latest text and direction flag to the adapter's query; created only once a
		// search index exists.
		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					adapter.MemberQuery(searchStr, strIsAdd);
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void dismissWaitDialog() {
		if (wd != null) {
			wd.dismiss();
		}
	}

	private void WaitDialog_Show() {
		// Each call builds a new dialog with no tips and no timeout listener, replacing the one in
		// wd; the 15-second message 11 acts as the timeout instead.
		wd = new WaitDialog(context);
		wd.setTips("");
		wd.setOnTimeOutListener(null);
		wd.show();
	}
	public CircleAdminMemberAdapter adapter;

	@Override
	public void onSlide(View view, int status) {
		// Only an owner can have rows open; when another row slides, the previously open one is
		// shrunk, and a status of 2 records the new row as the open one.
		if (role == 1) {
			if (mLastSlideViewWithStatusOn != null
					&& mLastSlideViewWithStatusOn != view) {
				mLastSlideViewWithStatusOn.shrink();
			}
			if (status == 2) {
				mLastSlideViewWithStatusOn = (SlideView) view;
			}
		}
	}
}
