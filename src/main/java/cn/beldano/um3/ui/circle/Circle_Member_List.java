/*
 * Android activity that lists the members of one circle. It shows the rows cached in
 * CircleMemberDB at once, then asks the server through app.getcirclemember for the full list,
 * comparing versions to decide whether to rewrite the cache. It registers itself under getMyName()
 * in the maps of three protocol objects and the icon loader, so their callbacks reach it. Those
 * callbacks post codes 0 to 9 to myhandler, which shows toasts, refetches or rebuilds the adapter.
 * A search header feeds a debounced ContactSearch query, and a letter side bar jumps the list to
 * the first matching pinyin name.
 */
package cn.beldano.um3.ui.circle;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.um3.adapter.CircleMemberAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.circle.Protocol_ApplyAddedInCircle;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.circle.Protocol_RepairCircleMember;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.AddContactDialog;
import cn.beldano.um3.ui.view.AddContactDialog.AddContactBean;
import cn.beldano.um3.ui.view.AddContactDialog.ContactListener;
import cn.beldano.um3.ui.view.InvateBar;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback target for the member fetch, member repair and circle apply protocols, the
 * letter side bar and the icon loader; every callback ends up on myhandler or the UI.
 */
public class Circle_Member_List extends BaseActivity implements Protocol_GetOneCircleAllMember.EventHandler,
		Protocol_RepairCircleMember.EventHandler, Protocol_ApplyAddedInCircle.EventHandler, MySideBar.OnTouchingLetterChangedListener,
		IconLoader.IconListener {

	TitlePanel tp;
    public ListView list ;
	public CircleMemberAdapter adapter;
	/**
	 * circleid defaults to 0 when the extra is missing, and the cache is then never read in init.
	 */
	int circleid;
	String circleName;
	/**
	 * Last member list version known to this screen; onGetAllCircleMember compares each server
	 * reply against it and then overwrites it.
	 */
	int version;
	/**
	 * Read from the "type" extra; when true, the right title button opens Circle_Chat before the
	 * activity finishes, otherwise it only finishes.
	 */
	boolean loadFirst = true;
	/**
	 * Null only between onPause and the next onResume, which uses that null to tell a return from
	 * pause apart from the first resume after onCreate.
	 */
	Circle_Member_List cmlistAct;
	ProgressDialog progressDialog;
	LinearLayout selectbar;
	/**
	 * Static flag read and cleared by the next onResume that follows a pause, which then reloads
	 * members from the database and rebuilds the adapter.
	 */
	public static boolean isneedRefresh;
	public InvateBar ibr;
	/**
	 * Holds CircleMember objects, cast back in initMemberSearch; reloads replace the whole list
	 * rather than editing it.
	 */
	List<Object> memberList;
	AddContactDialog acd;
	private CircleMemberDB cmDB;
	int circletype;
	/**
	 * Defaults to -1; above 0 selects the add and address book buttons that pass isAdmin true, 0
	 * selects the recommend buttons, and a negative value leaves the invite bar without listeners.
	 */
	int usertype;
	private ApplyMessageDetailDB applyMsgDB;

	private MySideBar mySideBarView;
	private TextView overlay;
	/**
	 * A Runnable posted on handler, not a separate thread; it hides the letter overlay.
	 */
	private OverlayThread overlayThread = new OverlayThread();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		memberList = new ArrayList<Object>();
		progressDialog = new ProgressDialog(context);
        applyMsgDB =new ApplyMessageDetailDB(context);
		cmlistAct = this;
		circleid = getIntent().getIntExtra("circleid", 0);
		circleName = getIntent().getStringExtra("circlename");
		version = getIntent().getIntExtra("circleversion", 0);
		loadFirst = getIntent().getBooleanExtra("type", true);
		circletype = getIntent().getIntExtra("circletype", 0);
		usertype = getIntent().getIntExtra("usertype", -1);
		Logger.O("usertype:"+usertype);
		layout(R.layout.circle_member_view);
		selectbar = (LinearLayout) findViewById(R.id.member_invate);
		// Keying by getMyName() lets the shared protocol objects deliver replies to this instance;
		// onPause and onDestroy remove these entries again.
		app.getcirclemember.ehMap.put(getMyName(), this);
		app.repaircirclemember.ehMap.put(getMyName(), this);
		app.applyaddesincircle.ehMap.put(getMyName(), this);
		app.iconLoader.event.put(getMyName(), this);
		init();
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		View currentFocus = getWindow().getDecorView();
		if (currentFocus != null){
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0 );
        }
	}

	/**
	 * Rebuilds the search index and a fresh adapter from memberList; called when message 2 arrives
	 * and when onResume reloads after isneedRefresh.
	 */
	private void refreshList() {
		// An empty list replaces the current adapter with an empty one.
		if (memberList != null){
			initMemberSearch(memberList);
			adapter = new CircleMemberAdapter(context, memberList, circleName, memberSearch);
			adapter.Tag = "CircleMemberView";
			list.setAdapter(adapter);
		}
	}

	/**
	 * The database read comes first because memberList's size then decides whether the adapter is
	 * shown at once or a progress dialog waits for the server.
	 */
	private void init() {

		overlay = (TextView) findViewById(R.id.tvLetter);
		overlay.setVisibility(View.GONE);
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		mySideBarView.setOnTouchingLetterChangedListener(this);

		cmDB = new CircleMemberDB(this);
		if (circleid > 0)
			initMemberListFromDB();

		tp = new TitlePanel(this);

		ibr = new InvateBar(this);

		// The title is the circle name plus a small bullet; tapping it opens the circle board for
		// this circleid.
		Spanned stitle = Html.fromHtml(circleName + "<font size=\"3\">&nbsp;•</font>");

		tp.setTtile(stitle);
		tp.title.setTextSize(14);

		tp.title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent next = new Intent(context, Circle_Board_New.class);
				// Opens and closes CircleDB on every tap; a missing row shows a toast instead of
				// starting the board.
				CircleDB circledb = new CircleDB(context);
				circledb.open();
				CircleBean cb = circledb.queryOneCircleByCircleId(circleid);
				circledb.close();
				if (cb != null){
					next.putExtra("circleBean", cb);
					startActivity(next);
				}else {
					UIToolKit.showToastShort(context, "数据为空");
				}

			}
		});

		tp.left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		tp.setRightTitle("群聊");
		tp.right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loadFirst) {
					Intent cChat = new Intent(context, Circle_Chat.class);
					cChat.putExtra("circleid", circleid);
					cChat.putExtra("circlename", circleName);
					cChat.putExtra("circleversion", version);
					cChat.putExtra("circletype", circletype);
					cChat.putExtra("usertype", usertype);
					startActivity(cChat);
				}
				finish();
			}

		});

		// The add dialog's result goes to addOnePeopleToServer, whose server reply arrives in
		// onRepairCircleMember.
		OnClickListener ocl_left = new OnClickListener() {
			@Override
			public void onClick(View v) {
				acd = new AddContactDialog(context, 1);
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

		OnClickListener ocl_right = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent next = new Intent(context, Cirlce_AddFromContact.class);
				next.putExtra("circleid", circleid);
				next.putExtra("version", version);
				next.putExtra("isAdmin", true);
				next.putExtra("fromTag", "circle_member_list");
				startActivity(next);
			}
		};

		// Only usertype above 0 or exactly 0 wires the invite bar; each branch uses its own labels
		// and dialog behaviour.
		if (usertype > 0) {
			ibr.left.setText("新增成员");
			ibr.right.setText("通讯录添加");
			ibr.left.setOnClickListener(ocl_left);
			ibr.right.setOnClickListener(ocl_right);
		}else if(usertype == 0){
			OnClickListener ocl_ibr_left = new OnClickListener() {
				@Override
				public void onClick(View v) {
					acd = new AddContactDialog(context, 1);
					ContactListener cl = new ContactListener() {
						@Override
						public void onApply(AddContactBean result) {
							// Only connection state 2 sends the recommendation; any other state
							// shows the no-network string and drops the dialog result.
							if (app.connNotificationState == 2) {
                                if(result != null){
                                    AddContactBean acb = result;
                                    sendRecommendToserver(circleid, 0, acb.getName(), acb.getPhone(), acb.getCompany());
                                }

							} else {
								UIToolKit.showToastShort(context, getString(R.string.no_net_contect));
								return;
							}
						}

						@Override
						public void onCancel() {

						}
					};
					acd.setTitle("推荐圈子成员");
					acd.setContactListener(cl);
					acd.show();
				}
			};

			OnClickListener ocl_ibr_right = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent next = new Intent(context, Cirlce_AddFromContact.class);
					next.putExtra("circleid", circleid);
					next.putExtra("version", version);
					next.putExtra("isAdmin", false);
					next.putExtra("circletype", circletype);
					next.putExtra("circlename", circleName);
					startActivity(next);
				}
			};
			ibr.left.setOnClickListener(ocl_ibr_left);
			ibr.right.setOnClickListener(ocl_ibr_right);
		}

		// initListHeader runs before any setAdapter call, because it adds the search header only
		// while the list has no adapter.
		list = (ListView) load(R.id.list);
		list.setCacheColorHint(0);
		initListHeader();
        // With cached rows the list shows immediately; with none, a progress dialog opens and
        // message 3 is queued for 5000 ms as a timeout, which onGetAllCircleMember cancels when
        // the reply arrives.
        if (memberList.size() > 0) {
			initMemberSearch(memberList);
			adapter = new CircleMemberAdapter(context, memberList, circleName, memberSearch);
			adapter.Tag = "CircleMemberView";
			list.setAdapter(adapter);
        }else if (memberList.size() == 0){
			progress("提示", "正在获取成员,请稍候...");
			progressDialog.show();
			Message msg = myhandler.obtainMessage();
			msg.what = 3;
			myhandler.sendEmptyMessageDelayed(msg.what, 5000);
		}

		try {
			// The server fetch is always sent, even when cached rows are already shown, so the
			// reply can replace them when its version is newer.
			app.getcirclemember.getAllCircleMember(0, circleid, version);
		} catch (Exception e) {
			e.printStackTrace();
		}

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// position 0 is the search header
				if (arg2 < 1) {
					return;
				}
				// Subtracts one because the search header takes position 0, and reads the
				// adapter's own list rather than the activity's memberList.
				CircleMember cm = (CircleMember) adapter.memberList.get(arg2 - 1);
				Intent info = new Intent(context, Personal_Card.class);
				info.putExtra("data", cm);
				info.putExtra(Personal_Card.TARGET, "CircleMemberView");
				info.putExtra("LXMultiCardPathName","圈子");
				MultiCardUtils.goCard(context,info,cm.getName(),cm.getNumber(), cm.getUserumid());
			}
		});

		list.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {

					}
				}
				input(view,false);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

	}

	/**
	 * Turns the dialog fields into card content; empty content shows a toast and sends nothing,
	 * otherwise one entry with umid 0 is sent to the circle.
	 */
	private void addOnePeopleToServer(AddContactBean result) {
		List<String> contentlist = new ArrayList<String>();
		List<Integer> umidlist = new ArrayList<Integer>();
		PersonalInfor personalInfor = new PersonalInfor();
		personalInfor.setName(result.getName());
		personalInfor.setMobile(result.getPhone());
		personalInfor.setCompany(result.getCompany());
		String content = PersonalCardToolKit.getPersonalInforEntity(personalInfor, context);
		if (content != null && content.length() != 0) {
			contentlist.add(content);
			umidlist.add(0);
			app.repaircirclemember.RepairCircleMember(0, circleid, contentlist, umidlist, 0);
			// The system contact is saved only when the user asked for it and no contact already
			// has that mobile number, and this happens without waiting for the server reply.
			if (result.isSave()) {
				String contactid = SysContactToolkit.getContactId(context, personalInfor.getMobile());
				if (contactid == null) {
					SysContactToolkit.InsertContacts(context, personalInfor);
					UIToolKit.showToastShort(context, "保存成功");
				} else {
					UIToolKit.showToastShort(context, "号码已存在");
				}
			}
		} else {
			UIToolKit.showToastShort(context, "内容不能为空");
		}
	}

	@Override
	protected void onDestroy() {
		// Close errors are ignored, and cmDB is then nulled so any late member reply skips its
		// database work, since onGetAllCircleMember checks cmDB first.
		if (cmDB != null) {
			try {
				cmDB.close();
			} catch (Exception e) {

			}
		}
		cmDB = null;
		app.iconLoader.event.remove(getMyName());
		app.repaircirclemember.ehMap.remove(getMyName());
		app.getcirclemember.ehMap.remove(getMyName());
		app.applyaddesincircle.ehMap.remove(getMyName());
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The first onResume after onCreate skips this block, since onCreate already set cmlistAct
		// and registered the handlers.
		if (cmlistAct == null) {
			cmlistAct = this;
			app.iconLoader.event.put(getMyName(), this);
			app.getcirclemember.ehMap.put(getMyName(), this);
			app.repaircirclemember.ehMap.put(getMyName(), this);
			app.applyaddesincircle.ehMap.put(getMyName(), this);

			if (isneedRefresh) {

				isneedRefresh = false;
				initMemberListFromDB();
				refreshList();
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The icon loader entry stays registered while paused; only onDestroy removes it.
		cmlistAct = null;
		app.repaircirclemember.ehMap.remove(getMyName());
		app.getcirclemember.ehMap.remove(getMyName());
		app.applyaddesincircle.ehMap.remove(getMyName());
		super.onPause();
	}

	@Override
	public void onGetAllCircleMember(int result, List<Object> memberlist, int circleId, int version) {
		Logger.O("circle_member_list  result:"+result+" list.size"+memberlist.size()+"circleId:"+circleId
		+" version:"+version + " this.version:"+this.version);
		// Cancels the 5000 ms timeout and dismisses the dialog through myhandler before any
		// database work.
		myhandler.removeMessages(3);
		myhandler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
		// Replace the cache only when nothing is cached yet or the server version is newer. For
		// example, stored version 3 and reply version 5 rewrites the rows, while reply version 3
		// with rows already cached keeps them. The version is stored after a result 0 only when
		// the database step succeeds.
		if (result == 0 && memberlist != null && cmDB != null) {
			try {
				if (memberlist.size() > 0) {

					// Compares the activity's cached list with the reply: an empty cache is always
					// filled, while a non-empty one is rewritten only for a newer version.
					if (memberList.size() == 0 || this.version < version) {
						cmDB.open();
						cmDB.deleteOneCircleData(circleId);
						cmDB.insertMoreData(memberlist);
						// Rereads the rows from the database, so memberList holds what was stored
						// rather than the raw reply objects.
						memberList = cmDB.queryMemberByCircleID(String.valueOf(circleid));
						cmDB.close();
						Message msg = myhandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = circleId;
						msg.sendToTarget();
					}

				} else {
					// An empty reply clears the cache only with a newer version; an empty reply at
					// the same version keeps the cached rows on screen.
					if (memberlist.size() == 0 && this.version < version ) {
						cmDB.open();
						cmDB.deleteOneCircleData(circleId);
						cmDB.close();
						memberList = new ArrayList<Object>();
						Message msg = myhandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = circleId;
						msg.sendToTarget();
					}
				}
				this.version = version;
			} catch (Exception e) {
				e.printStackTrace();
				cmDB.close();
			}
		}
	}

	/**
	 * Only configures the dialog's style, title and message; the caller decides when to show it.
	 */
	public void progress(String title, String message) {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
	}

	@Override
	public void onRepairCircleMember(int result, int circleid, int type) {
		
		// Type 4 replies are only logged; for any other type, result 0 posts message 0, which
		// refetches members, and any other result posts message 1.
		if(type != 4){
			if (result == 0) {
				Logger.O("result:"+result+" circleid:"+circleid+" type:"+type);
				Message msg = myhandler.obtainMessage();
				msg.what = 0;
				msg.arg1 = type;
				msg.sendToTarget();
			} else{
				Message msg = myhandler.obtainMessage();
				msg.what = 1;
				msg.sendToTarget();
			}
		}else{
			Logger.O("result:"+result+" circleid:"+circleid+" type:"+type);
		}
		
	}

	/**
	 * Runs on the thread that built the activity, so callbacks post here instead of touching views
	 * directly; codes 4 to 8 come from onApplyAddedInCircleResult and code 9 from icon loads.
	 */
	Handler myhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				try {
					// Refetches with the current version, so the reply rewrites the cache only if
					// the server's version moved past it.
					app.getcirclemember.getAllCircleMember(0, circleid, version);
				} catch (Exception e) {
					e.printStackTrace();
				}
				UIToolKit.showToastShort(context, "添加成员成功");
				break;
			case 1:
				UIToolKit.showToastShort(context, "添加成员失败");
				break;
			case 2:

				progressDialog.dismiss();
				refreshList();
				break;
			case 3:
				progressDialog.dismiss();
				UIToolKit.showToastShort(context, getString(R.string.net_contect_timeout));
				break;
			case 4:
				Toast.makeText(Circle_Member_List.this, "推荐发送成功", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(Circle_Member_List.this, "推荐发送失败", Toast.LENGTH_SHORT).show();

				break;
			case 6:
				Toast.makeText(Circle_Member_List.this, "umid不存在", Toast.LENGTH_SHORT).show();

				break;
			case 7:
				Toast.makeText(Circle_Member_List.this, "圈子ID不存在", Toast.LENGTH_SHORT).show();

				break;
			 case 8:
				 Toast.makeText(Circle_Member_List.this, "推荐已发送，请等待审核", Toast.LENGTH_SHORT).show();
			break;
			case 9:
				if (adapter!=null){
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Removing the pending hide first keeps the overlay visible until 500 ms after the last
		// touch, however many letters are swiped through.
		handler.removeCallbacks(overlayThread);
		// 延迟500毫秒后执行，让overlay为不可见
		handler.postDelayed(overlayThread, 500);
		// 通过MySideBar支持滑动来定位浏览通讯录
		int position = alphaIndexer(s);
		if (position >= 0) {
			Log.i("coder", "position:" + position);
			// Adds one to skip the search header row that sits at position 0.
			list.setSelection(position + 1);
		}
	}

	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans linearly and converts each name to pinyin, returning the first member whose pinyin
	 * starts with s; the match is case sensitive. It returns -1 when nothing matches or adapter
	 * is not set.
	 */
	public int alphaIndexer(String s) {
		int position = -1;
		for (int i = 0; adapter != null && i < adapter.memberList.size(); i++) {
			CircleMember cm = (CircleMember) adapter.memberList.get(i);
			String name = cm.getName();
			String pinyin = new Im().strToPinYin(name);
			if (pinyin != null && pinyin.startsWith(s)) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Empty handler used only to schedule overlayThread for the letter overlay.
	 */
	private Handler handler = new Handler() {

	};

	@Override
	public void onApplyAddedInCircleResult(int result, int circleid, CircleApply ca, int type, int applyUmid,
			String circename, String recommendname, int circletype,int recommendumid) {
		// Only type 5 replies are handled. Results 0 to 4 map to messages 4 to 8. Any other result
		// sends no message.
		if (type == 5) {
			Message msg = myhandler.obtainMessage();
			switch (result) {
			case 0:
				msg.what = 4;
				break;
			case 1:
				msg.what = 5;
				break;
			case 2:
				msg.what = 6;
				break;
			case 3:
				msg.what = 7;
				break;
			case 4:
				msg.what = 8;

				break;

			default:
				return;
			}

			msg.sendToTarget();
		}
	}

	/**
	 * When umid is 0, looks the number up with app.getUserByTel and takes the id of the first
	 * non-null of umer1, umer2 and umer3.
	 */
	private void sendRecommendToserver(int circleid, int umid, String name, String number, String company) {
		// 如果推荐的不是um号，而是普通号，需要判断下是否是um用户
		if (umid == 0) {
			User user = app.getUserByTel(number);
			if (user != null) {
				if (user.umer1() != null && umid == 0) {
					umid = user.umer1().UMId();
				} else if (user.umer2() != null && umid == 0) {
					umid = user.umer2().UMId();
				} else if (user.umer3() != null && umid == 0) {
					umid = user.umer3().UMId();
				}
			}
		}
		// Builds the content as umid:name:number:company; an unresolved umid 0 with name "A",
		// number "123" and company "C" gives "0:A:123:C".
		String content = umid + ":";
		content += (name + ":");
		content += (number + ":");
		content += company;

		// Sends the request as type 4, then records it locally for the current user.
		app.applyaddesincircle.ApplyAddedInCircle(4, circleid, content, 0, 0);
		int myumid = DataManager.getInstance().mySelf().UMId();
		applyMsgDB.open();
		int key =	applyMsgDB.isExistRecommendApplyNumber(myumid, circleid, number);
		// isExistRecommendApplyNumber returning -1 means no earlier recommendation of this number
		// to this circle, so a row is inserted; otherwise the existing row is updated with the new
		// time and content.
		if (key == -1){
			applyMsgDB.insertData(System.currentTimeMillis(), content, number,myumid, "", 1, 4,
					circletype, circleid, "0", 0, "",
					3, 0, circleName, "");
		}else {
			applyMsgDB.UpdateCircleRecApplyInfor(circleid,myumid,4,System.currentTimeMillis(),content,"",number);
		}
		applyMsgDB.close();
	}

	/**
	 * Rebuilt from scratch by initMemberSearch on every adapter rebuild and handed to the new
	 * adapter.
	 */
	public ContactSearch memberSearch = null;

	@Override
	public void onUMIconSuccess(int umid) {
		// Any icon success, for any umid, redraws the whole list through message 9.
		Message refresh = myhandler.obtainMessage(9);//这里要用成员的obtainMessage
		refresh.sendToTarget();
	}


	/**
	 * On failure memberList keeps its previous value; SQLException is logged and other exceptions
	 * are dropped without a trace.
	 */
	private void initMemberListFromDB() {
		try {
            cmDB.open();
            memberList = cmDB.queryMemberByCircleID(String.valueOf(circleid));
            cmDB.close();
			Logger.i("chat  cmdbList.size" + memberList.size());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				Logger.e("数据库锁定了！");
			}
		}
	}

	public VoiceEditTextForAddressbook searchBox;
	public Button searchDel;
	private Handler searchHandler;//检索
	/**
	 * Tells adapter.MemberQuery whether the search text grew since the last change.
	 */
	private boolean strIsAdd;
	private String searchStr;
	/**
	 * Length of the previous search text, compared with the new length on each edit.
	 */
	private int letterNum=0;

	/**
	 * 创建通讯录列表头布局
	 */
	private void initListHeader() {
		// The header is inflated on every call but attached only while the list has no adapter.
		View listHeader = LayoutInflater.from(this).inflate(R.layout.plus_circle_member_localsearch_list_header, null);
		if (list.getAdapter() == null){
			list.addHeaderView(listHeader);
		}
		searchBox = (VoiceEditTextForAddressbook) listHeader.findViewById(R.id.searchBox_addressBook);//检索框实例化
		searchDel = (Button) listHeader.findViewById(R.id.btn_del);//清理检索框实例化
		searchDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBox.setText("");
			}
		});

		//监听通讯录搜索框的内容变化
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
					int what=0;
                    // Removing pending message 0 debounces typing so only the latest edit runs a
                    // query; until initMemberSearch has run, searchHandler is null and the catch
                    // below swallows the keystroke.
                    searchHandler.removeMessages(what);
					searchStr=s.toString();
					int newLetterNum=searchStr.length();
					if (adapter.memberSearchtask != null) {
						adapter.memberSearchtask.cancel(false);//第一次这个值为null，所以不能调用AsyncTask的方法。
					}
					// Growing text waits 50 ms and shorter text 5 ms; for example going from "ab"
					// to "abc" sets strIsAdd true and queries after 50 ms.
					if (newLetterNum>letterNum) {
						strIsAdd=true;
						searchHandler.sendEmptyMessageDelayed(what, 50);
					}else {					
						if (searchStr.length()==0) {
							// Clearing the box puts back the hint with the member count.
							setSearchBoxHint();
						}
						
						strIsAdd=false;
						searchHandler.sendEmptyMessageDelayed(what, 5);
					}
					letterNum=newLetterNum;
				} catch (Exception e) {
					e.printStackTrace();
				}



			}
		});


	}


	/**
	 * Indexes each member with gid set to its position in data; infos hold name, number and
	 * company, plus "um" for members with a userumid above 0.
	 */
	private void initMemberSearch(List<Object> data) {
		memberSearch = new ContactSearch(4);
		
		for(int i=0; i<data.size();i++){
			CircleMember member = (CircleMember) data.get(i);
			
			String name = member.getName();
			String key = member.getNumber();
			String company = member.getCompany();

			ContactSearch.Contact c=memberSearch.new Contact();
			c.gid=i;
			c.infos.add(name);
			c.infos.add(key);
			c.infos.add(company);
			if (member.getUserumid() > 0) {
				c.infos.add("um");
			} 
			
			c.user_data=member;
			try {
				memberSearch.add(c);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		setSearchBoxHint();
		// A new searchHandler is made on every rebuild, after the index it queries is ready.
		initSearchHandle();
	}

	/**
	 * 设置搜索框的提示内容
	 */
	private void setSearchBoxHint() {
		// Counts memberList, which is the same list both callers pass as data.
		searchBox.setHint("共有" + memberList.size() + "人,可输入姓名、手机号检索");

	}	
	
	/**
	 * 通讯录搜索句柄
	 */
	private void initSearchHandle() {
		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						// searchStr and strIsAdd are read when the message runs, not when it was
						// sent, so the newest text is always queried.
						adapter.MemberQuery(searchStr,strIsAdd);
						break;
					default:
						break;
				}
			super.handleMessage(msg);
			}
			
		};
	}

}
