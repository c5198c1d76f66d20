/*
 * Shows the signed-in user's contact list and, when an enterprise account is active, an enterprise
 * directory of groups and staff. Contacts are copied from the shared MyApp.myApp.userList into a
 * static ContactAdapter, and on resume the circles stored in the local circle database are merged
 * into the front of that list. Enterprise data is first shown from the FinalDb cache and then
 * requested from the server through the enterprise protocol objects. Their callbacks post messages
 * to Handlers owned by this activity, which write the database and refresh the lists. Callbacks
 * are registered under the class's simple name in onResume and onRestart, and are removed in
 * onDestroy.
 */
package cn.beldano.um3.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.adapter.EnterpriseMemberAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_GetCirclesInfor;
import cn.beldano.um3.protocol.enterprise.Protocol_EditGroup;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGroup;
import cn.beldano.um3.protocol.enterprise.Protocol_GetStaff;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.enterprise.EnterpriseOpener;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.PopupMenu.MenuBean;
import cn.beldano.um3.ui.view.StaffAvatarHolder;
import cn.beldano.enterprise.activity.GroupStaffAdapter;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

@Deprecated
public class AddressBookActivity extends BaseActivity implements
		View.OnTouchListener,Protocol_GetGroup.GroupListener, Protocol_EditGroup.ModifyGroupListener,
		Protocol_GetStaff.StaffListener, Protocol_EditStaff.ModifyStaffListener,
		Protocol_queryPartUserStatus.EventHandler, Protocol_GetCirclesInfor.EventHandler,
		IconLoader.IconListener, MySideBar.OnTouchingLetterChangedListener{	
	/**
	 * Set in onCreate. Used as the context for the contact popup menu and as the icon listener
	 * that timer tasks and the scroll listener re-register.
	 */
	public static AddressBookActivity instance;
	/**
	 * Static, so once it is set it stays set for every later instance of this activity in the same
	 * process.
	 */
	private static boolean networkHintShown = false;
	/**
	 * Static like networkHintShown, so the server-failure toast appears at most once per process.
	 */
	private static boolean serverErrorShown = false;
	private MySideBar sideBar;
	TextView letterView;
	/**
	 * Static, so it outlives this instance. updateHandler null-checks it before notifying.
	 */
	public static ContactAdapter linkmanList;//联系人列表
	/** The mode linkmanList is built in (its last constructor argument); rows are checked for deletion only when it is off. */
	boolean linkmanNormal = true;
	/** Rows checked for deletion. */
	Set<User> checkedUsers = new HashSet<User>();
	
	Dialog progressDialog;
	public GroupStaffAdapter expandableAdapter;
	EnterpriseMemberAdapter enterpriseAdapter;
	public Button umTabButton;
	public EditText searchBox;
	FrameLayout addressFrame;
	public ListView contactsList;
	ExpandableListView expandList;
	LinearLayout addressbookLayout;
	LinearLayout inviteFriendsLayout;
	private Button inviteFriendsButton;
	LinearLayout enterpriseLayout;
	Button allTabButton;
	
	Button deleteButton;
	ImageView addContactView;
	Handler handler;
	String query;
	/**
	 * When a group-modify response succeeds and this is non-null, the matching database row is
	 * deleted and this is reset to null.
	 */
	GroupInfoBean selectedGroup = null;
	/**
	 * Works like selectedGroup, but the staff row is matched by group number and phone.
	 */
	StaffInfoBean selectedStaff = null;
	/**
	 * loadGroups sets this back to true.
	 */
	boolean groupsExpanded = true;
	boolean staffsExpanded = true;
	/**
	 * Tracks which tab is showing. The tab listeners set it, and onResume skips the circle reload
	 * while it is true.
	 */
	public boolean isEnterpriseView = false;
	boolean refreshing = false;
	boolean fromLogin;
	boolean ready = true;
	
	/**
	 * Posted on hideHandler 500 ms after each sidebar touch. The earlier post is removed first, so
	 * continuous dragging keeps the letter visible.
	 */
	private Runnable hideLetterTask = new Runnable() {			
		@Override
		public void run() {
			letterView.setVisibility(View.GONE);			
		}
	};
	
	/**
	 * True only when MyApp.myApp.isEnterprise is set and a company is present. initViews and
	 * refreshView recompute it, and confirmExit clears it.
	 */
	boolean isEnterpriseMode = false;	
	/**
	 * Holds the data position of the last long-pressed row. A second long press on the same row
	 * does nothing.
	 */
	int lastIndex = 0;
	PopupMenu popupMenu;
	PopupMenu enterprisePopupMenu;
	public List<Object> items = null;
	
	View.OnClickListener refreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			refreshView();
		}
	};
	
	View.OnClickListener optionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	View.OnClickListener detailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	// opens the popup menu that fits the current mode
	View.OnClickListener moreClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isEnterpriseMode) {
				enterprisePopupMenu.showAsDropDown(v);
			} else {
				popupMenu.showAsDropDown(v);
			}
		}
	};
	
	View.OnClickListener allTabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isEnterpriseView = false;
			showEnterprise(false);
		}
	};
	
	/**
	 * Also rebinds the contact adapter, so returning to this tab from the enterprise pane shows
	 * contacts again.
	 */
	View.OnClickListener umCallClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isEnterpriseView = false;
			showEnterprise(false);
			loadList(true);
		}
	};
	
	View.OnClickListener enterpriseClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isEnterpriseView = true;
			showEnterprise(true);
			loadEnterprise();
		}
	};
	
	/**
	 * The message code is never read. Each message only schedules the delayed list refresh, which
	 * lets server-status and circle callbacks share this one handler.
	 */
	public Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			scheduleUpdate();
		}
	};
	
	/**
	 * Opened in onCreate before initViews, because loadList(false), loadGroups and dataHandler all
	 * read it without a null check.
	 */
	FinalDb finalDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		long st = System.currentTimeMillis();
		instance = this;	
		
		finalDb = EnterpriseDB.getDB(context);

		// Registered under className, the same key that onDestroy removes.
		MyApp.myApp.iconLoader.event.put(className, this);
		
		setContentView(R.layout.addressbook);
		
		letterView = (TextView)this.findViewById(R.id.tvLetter);
		letterView.setVisibility(View.GONE);
		
		
		sideBar = (MySideBar)findViewById(R.id.mySideBarView);
		sideBar.setOnTouchingLetterChangedListener(this);
		
		
		sideBar.showSearch = true;
		
		addressbookLayout = (LinearLayout)findViewById(R.id.addressbook_layout);
		Button refreshButton = (Button)findViewById(R.id.refresh_addressBook);
		enterpriseLayout = (LinearLayout)findViewById(R.id.addressbook_enterprise);
		expandList = (ExpandableListView)findViewById(R.id.addressbook_expandlistview);
		addressFrame = (FrameLayout)findViewById(R.id.frameLayout_address); 
		inviteFriendsLayout = (LinearLayout)findViewById(R.id.addressbook_linelayout_invitefriends);
		inviteFriendsButton = (Button)findViewById(R.id.addressbook_btn_invitefriends);
		inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		// If users are not loaded and no load is running, onCreate returns here, and none of the
		// buttons, adapters or menus below are set up. onResume calls refreshView only when
		// umTabButton is non-null, which is true only past this point.
		if (!MyApp.myApp.hasLoadedUser) {			
			if(!MyApp.myApp.loadingContacts){
				return;
			}
			progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
			progressDialog.setContentView(R.layout.fullscreenprogressbar);
			progressDialog.show();
			// Polls once a second, starting after 3 s, on the timer's thread. When the user list
			// has loaded, it dismisses the dialog if it is still showing and then cancels itself
			// whether or not a dialog existed.
			MyApp.myApp.timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (MyApp.myApp.hasLoadedUser) {
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
							MyApp.myApp.loadingContacts = false;
						}
						this.cancel();
					}
				}
			}, 3000, 1000);
		}		
		refreshButton.setOnClickListener(refreshListener);
		addressbookLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				input(view, false);
			}
		});
		
		// The adapter gets its own copy of MyApp.myApp.userList taken at creation.
		linkmanList = new ContactAdapter(context, R.layout.contactitem, new ArrayList<User>(
				MyApp.myApp.userList), linkmanNormal); 
		
		allTabButton = (Button)findViewById(R.id.allTab_addressBook);
		umTabButton = (Button)findViewById(R.id.UMTab_addressBook);
		addContactView=(ImageView)findViewById(R.id.addContact_addressBook);
		contactsList=(ListView)findViewById(R.id.contactsList_addressBook);
		
		View header = LayoutInflater.from(this)
				.inflate(R.layout.plus_address_list_header, null);

		// The header takes list position 0. The click handlers subtract one to get a data index,
		// and letterHandler adds one.
		contactsList.addHeaderView(header);
		searchBox = ((EditText)header.findViewById(R.id.searchBox_addressBook));	
		
		deleteButton = (Button)header.findViewById(R.id.btn_del);
		
		show(refreshButton);
		
		// initViews needs contactsList, searchBox and deleteButton, which are found just above.
		initViews();
		allTabButton.setOnClickListener(allTabClick);
		// isEnterpriseView is false on a fresh instance, so the else branch runs, using the
		// isEnterpriseMode value that initViews just computed.
		if (isEnterpriseView) {
			allTabButton.setOnClickListener(allTabClick);
		} else {
			if (isEnterpriseMode) {
				umTabButton.setOnClickListener(enterpriseClick);
				showMenu(false);
				loadList(false);
			} else {
				umTabButton.setOnClickListener(umCallClick);
				loadList(true);				
			}
		}
		ready = true;
		Logger.log("AddressBook","onCreate:"+(System.currentTimeMillis()-st)+"ms");
	}
	
	
	
	
	/**
	 * Recomputes the enterprise mode, rebinds the tab listener and list adapter to match, and then
	 * re-applies the visible tab. An enterprise view falls back to the contacts tab (which resets
	 * isEnterpriseView) once the enterprise flag is cleared.
	 */
	public void refreshView() {
		isEnterpriseMode = (MyApp.myApp.isEnterprise && (MyApp.myApp.company != null));
		Logger.debug("local isEnterprise:" + isEnterpriseMode);
		if (!isEnterpriseMode) {
			umTabButton.setText("UMcall");
			umTabButton.setOnClickListener(umCallClick);
			loadList(true);
		} else {
			umTabButton.setOnClickListener(enterpriseClick);			
			loadList(false);
		}		
		if (isEnterpriseView) {
			if (MyApp.myApp.isEnterprise)
				loadEnterprise();
			else
				this.umCallClick.onClick(umTabButton);
		} else {						
			allTabClick.onClick(allTabButton);			
		}
		
	}
	
	
	
	/**
	 * Builds the four-entry contact popup. Its last entry is the enterprise login or logout item,
	 * chosen from isEnterpriseMode at the time of building. Only that entry has a click action.
	 */
	public void buildPopupMenu() {
		List<MenuBean> menuItems = new ArrayList<MenuBean>();
		MenuBean item = new MenuBean(R.drawable.pop_add_contact, "添加联系人");
		MenuBean item1 = new MenuBean(R.drawable.pop_refresh, "刷新通讯录");
		MenuBean item2 = new MenuBean(R.drawable.pop_net_address, "云通讯录");
		menuItems.add(item);
		menuItems.add(item1);
		menuItems.add(item2);
		
		String menu = "登录企业";
		int icon = R.drawable.pop_elogin;
		if (this.isEnterpriseMode) {
			menu = "退出企业";
			icon = R.drawable.pop_eexit;
		}
		
		item = new MenuBean(icon, menu);
		menuItems.add(item);
		popupMenu = new PopupMenu(instance, menuItems);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				popupMenu.dismiss();
				switch (position) {
				// Position 3 is the fourth entry, whose label depends on the mode. The mode is
				// checked again at click time to decide between logging in and logging out.
				case 3:					
					if (isEnterpriseMode)
						confirmExit();
					else
						openEnterprise();
					break;
				}
			}
		};
		
		popupMenu.setOnItemClickListener(listener);

	}
	
	/**
	 * Builds the popup menus, wires the delete, search and scroll handlers, works out the
	 * enterprise mode, and shows the matching pane.
	 */
	private void initViews() {
		buildPopupMenu();
		
		addContactView.setOnClickListener(moreClick);
		background(addContactView, R.drawable.x_bg_btn_more);
		showMenu(false);
		
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				linkmanList.notifyDataSetChanged();
			}
		};

		// 批量删除联系人
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Iterates over a snapshot of the adapter's static list. Removing from the shared
				// app list then cannot affect the loop's indices.
				final List<User> all = new ArrayList<User>();
				all.addAll(ContactAdapter.userList);
				for (int i = 0; i < all.size(); i++) {
					User u = all.get(i);
					// Only checked plain contacts (usertype 0) are removed here. Circle rows,
					// which have usertype 1, are removed through confirmDeleteUser.
					if (checkedUsers.contains(u) && u.getUsertype() == 0) {
						MyApp.myApp.userList.remove(u);
						MyApp.myApp.userList.remove(u);
					}
				}
				deleteButton.setVisibility(View.GONE);
				// An empty query rebuilds the adapter's rows from the shared list, so deleted
				// users disappear.
				linkmanList.addressbookQuery("", false);
			}
		});
		// Stays hidden until search text is entered or a row is checked.
		deleteButton.setVisibility(View.GONE);
		

		// Makes the adapter's own add and remove calls notify the list immediately.
		linkmanList.setNotifyOnChange(true);
		scheduleUpdate(); 

		contactsList.setAdapter(linkmanList);
		contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Re-registers as the icon listener only when scrolling stops (idle), so icon
				// arrivals trigger refreshes after the list settles.
				if (scrollState != SCROLL_STATE_TOUCH_SCROLL
						&& scrollState != SCROLL_STATE_FLING) {
					MyApp.myApp.iconLoader.event.put(className, instance);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		searchBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			}
		});
		
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the text hides the delete button. The query is reset only while the
				// contact adapter is bound, so the enterprise list is left alone.
				if (s == null || searchBox.getText().length() <= 0) {
					deleteButton.setVisibility(View.GONE);
					if (contactsList.getAdapter() instanceof ContactAdapter)
						linkmanList.addressbookQuery("", false);
				} else {
					// Walks every list position, the header included, and scrolls to the first
					// plain contact whose text contains the typed string. Typing "Li" jumps to the
					// first such contact containing "Li". If none matches, the list stays where it
					// is.
					for (int i = 0; i < contactsList.getCount(); i++) {

						// Only rows of view type 0 are considered, and the instanceof check then
						// skips anything that is not a User.
						if (contactsList.getAdapter().getItemViewType(i) == 0) {
							Object item = contactsList.getAdapter().getItem(i);
							if (!(item instanceof User)) {
								continue;
							}
							User user = (User) item;

							if (user.getUsertype() == 0
									&& user.toString().contains(s)) {
								contactsList.setSelection(i);
								break;
							}
						}

					}
					deleteButton.setVisibility(View.VISIBLE);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		Logger.debug(
				"isEnterprise:" + MyApp.myApp.isEnterprise
						+ ",isCompanyNull:" + (MyApp.myApp.company != null));
		// Recomputed here because buildPopupMenu and the listeners above ran before the mode was
		// known.
		isEnterpriseMode = (MyApp.myApp.isEnterprise && (MyApp.myApp.company != null));
		Logger.debug("local isEnterprise:" + isEnterpriseMode);
		checkConnection();
		
		allTabButton.setOnClickListener(allTabClick);
		if (isEnterpriseMode) {
			Logger.debug("in enterprise seting");
			umTabButton.setText("UMcall");
			umTabButton.setOnClickListener(enterpriseClick);
			showMenu(false);
			show(enterpriseLayout);
			hide(addressFrame);
			loadList(false);
		} else {
			Logger.debug("in um seting");
			umTabButton.setText("UMcall");
			umTabButton.setOnClickListener(umCallClick);			
			
			loadList(true);
			show(addressFrame);
			hide(enterpriseLayout);
		}
		ready = true;
		// Runs after the mode branch, so contactsList ends with the contact adapter bound even
		// when loadList(false) ran above.
		loadList(true);
	}
	
	public void showEnterprise(boolean show){
		if(show){
			show(enterpriseLayout);
			hide(addressFrame);
		}else{
			show(addressFrame);
			hide(enterpriseLayout);
		}
	}
	
	/**
	 * Counts the rows in the system contacts provider. Returns 0 when the cursor is null or empty,
	 * or when reading throws. Any exception from closing, including a null cursor, is swallowed.
	 */
	final int contactCount() {
		Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);
		int count = 0;

		try {
			if (cur != null && cur.getCount() > 0) {
				count = cur.getCount();
			}
		} catch (Exception ex) {
		} finally {
			try {
				cur.close();
			} catch (Exception ex) {
			}
		}

		return count;
	}

	
	/**
	 * Posts a fresh message 200 ms ahead on each call; calls are not merged. Each delivered
	 * message notifies the contact adapter.
	 */
	public void scheduleUpdate() {		
		updateHandler.sendEmptyMessageDelayed(0, 200);		
	}
	
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (linkmanList != null)
				linkmanList.notifyDataSetChanged();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Only request code 0 with RESULT_OK triggers a refresh, 5 s later. The timer task goes
		// through the handler, so notifying happens on the handler's thread.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			MyApp.myApp.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					scheduleUpdate();
				}
			}, 5000);

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty connection name sets the static hint flag and nothing more. Otherwise, if the leaf
	 * server address and port equal the configured ones, a one-time toast is shown. The index
	 * serverAddressCount % 3 maps a count of 4 to slot 1.
	 */
	private void checkConnection() {		
		if(MobileToolKit.getCurrrentConnectionName(this).equals("")&&!networkHintShown){
			if(!networkHintShown){
				networkHintShown = true;
			}
		}else if(MyApp.myApp.leafServerAdd[MyApp.myApp.serverAddressCount%3].equals(MyApp.myApp.serverAddress[MyApp.myApp.serverAddressCount%3])
				&& MyApp.myApp.leafServerPort==MyApp.myApp.serverPort && !serverErrorShown){
			UIToolKit.showToastShort(this,
						getString(R.string.connect_server_failed_prompt));
			serverErrorShown=true;
		}
	}
	
	/**
	 * Removes the circle or user from the shared list only after the dialog's confirm button is
	 * pressed, then re-runs the empty query so the row disappears.
	 */
	private void confirmDeleteUser(final User u) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyApp.myApp.userList.remove(u);
				MyApp.myApp.userList.remove(u);
				linkmanList.addressbookQuery("", false);
			}
		};
		SysDialogToolKit.ShowInfoBuilder(context, "提示",
				"将同时删除系统通讯录对应联系人，确定删除？",
				"确定", "", "取消", ok, null, null);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		com.mobclick.android.MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Removes the same className keys that registerCallbacks and onCreate put, so the protocol
		// objects stop calling this instance.
		unregisterCallbacks();
		MyApp.myApp.iconLoader.event.remove(className);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
			UIToolKit.showExitDialog(instance);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Also done in onResume, which always follows onRestart, so both paths register under the
		// same key.
		registerCallbacks();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerCallbacks();
		// Circles are merged into the shared list before refreshView rebinds the contact adapter,
		// so they appear in the refreshed rows.
		if(!this.isEnterpriseView)
			loadCircleUsers();
		Log.i("mylog", "addressBook onResume act isnull:" + (instance == null));
		MyApp.currentActivity = this;
		MyApp.myApp.iconLoader.event.put(className, this);
		com.mobclick.android.MobclickAgent.onResume(this);
		input(addressbookLayout, false);
		scheduleUpdate();		
		// Restores the static reference if something cleared it while this instance was alive.
		if (instance == null) {
			instance = this;
		}
		if (umTabButton != null)
			refreshView();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		input(v, false);
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			UIToolKit.showExitDialog(this);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Rebinds contactsList. Normal mode uses the static contact adapter with checkbox-style
	 * clicks; otherwise an enterprise staff adapter is built. The first line triggers an immediate
	 * notify through updateHandler.
	 */
	public void loadList(boolean normalMode) {
		updateHandler.obtainMessage(0).sendToTarget();

		if (normalMode) {
			contactsList.setAdapter(linkmanList);
			Logger.debug("clist adapter adapter.listsize:"+ContactAdapter.userList.size());
			contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Clicks act only when the adapter was built in checking mode. In normal mode
					// a tap does nothing here.
					if (!linkmanNormal) {						
						User u = linkmanList.getItem(position - 1);
						// remove returns false when the user was not checked, which causes an add,
						// so each tap toggles membership.
						if (!checkedUsers.remove(u)) {
							checkedUsers.add(u);
						}
						if (checkedUsers.contains(u)) {
							deleteButton.setVisibility(View.VISIBLE);
							// A circle row (usertype 1) opens the delete confirmation as soon as
							// it is checked.
							if (u.getUsertype() == 1) {
								confirmDeleteUser(u);
							}
						} else {
							deleteButton.setVisibility(View.GONE);
						}
						linkmanList.notifyDataSetChanged();
					}
				}
			});

			contactsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					int pos = position - 1;
					// pos < 0 is the header row. Both cases consume the event without scheduling
					// anything.
					if (pos < 0 || lastIndex==pos)
						return true;
					lastIndex=pos;

					// Re-registers as the icon listener 500 ms later on the timer's thread.
					MyApp.myApp.timer.schedule(new TimerTask() {
						@Override
						public void run() {
							MyApp.myApp.iconLoader.event.put(className, instance);
						}
					}, 500);

					return true;
				}
			});
		} else {
			// Requires MyApp.myApp.company to be non-null. Staff held in the expandable tree take
			// precedence over the database rows. If that tree is empty, enterpriseAdapter keeps
			// whatever it held before.
			List<StaffInfoBean> list = finalDb.findAllByWhere(StaffInfoBean.class, "enterpriseId=="+MyApp.myApp.company.getOrgId());
			Logger.debug("local db size:"+list.size());
			if(expandableAdapter!=null){
				List<StaffInfoBean> mainlist=new ArrayList<StaffInfoBean>();
				// Flattens every group's staff list into one list. The order follows the HashMap's
				// key iteration, not the group order.
				Iterator<String> iterator=expandableAdapter.staffsByGroup.keySet().iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					List<StaffInfoBean> temp=expandableAdapter.staffsByGroup.get(key);
					Iterator<StaffInfoBean> staffList=temp.iterator();
					while(staffList.hasNext()){
						mainlist.add(staffList.next());
					}
				}
				// If the tree holds no staff, enterpriseAdapter is left as it was, which may still
				// be null on first use.
				if(mainlist.size()>0){
					Logger.verbose("this is mainlist data in");
					enterpriseAdapter = new EnterpriseMemberAdapter(context, mainlist);
				}
			}else{
				Logger.verbose("this is db list data in");
				enterpriseAdapter = new EnterpriseMemberAdapter(context, list);
			}
			
			
			contactsList.setAdapter(enterpriseAdapter);
			Logger.debug("elist adapter");			
			contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}
			});
			contactsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						final int position, long id) {
					return true;
				}
			});
		}
	}
	
	
	public void openEnterprise() {
		EnterpriseOpener opener = new EnterpriseOpener(context);
		opener.open();
	}
	
	/**
	 * On confirmation, clears the global company and enterprise flag and switches back to the
	 * contact adapter. isEnterpriseView and the menus are left unchanged.
	 */
	public void confirmExit() {
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyApp.myApp.company = null;
				MyApp.myApp.isEnterprise = false;
				isEnterpriseMode = false;
				loadList(true);
				
			}
		};
		SysDialogToolKit.ShowInfoBuilder(context, "提示",
				"是否要退出企业帐号？", "是", "", "否", click,
				null, null);
	}
	
	
	/**
	 * Rebuilds enterprisePopupMenu with six entries when isEnter is true and four otherwise.
	 * Refresh is at position 0 in both, but exit is at position 5 in one and position 3 in the
	 * other, so each listener switches on its own indices.
	 */
	public void showMenu(boolean isEnter) {
		if (isEnter) {
			List<MenuBean> menuItems = new ArrayList<MenuBean>();
			final MenuBean item = new MenuBean(R.drawable.pop_refresh, "刷新通讯录");
			final MenuBean item1 = new MenuBean(R.drawable.pop_add_contact, "添加成员");
			final MenuBean item2 = new MenuBean(R.drawable.icon_addgroup, "添加部门");
			final MenuBean item5 = new MenuBean(R.drawable.icon_enterprise_list,
					"列表显示");
			final MenuBean item6 = new MenuBean(R.drawable.pop_echat, "创建群组");
			final MenuBean item3 = new MenuBean(R.drawable.pop_eexit, "退出企业");
			menuItems.add(item);
			menuItems.add(item1);
			menuItems.add(item2);
			menuItems.add(item5);
			menuItems.add(item6);
			menuItems.add(item3);

			enterprisePopupMenu = new PopupMenu(context, menuItems);

			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					enterprisePopupMenu.dismiss();
					// Only refresh and exit have actions. The other positions just close the menu.
					switch (position) {
					case 0:
						// 刷新通讯录
						loadEnterprise();
						break;
					case 5:
						confirmExit();
						break;
					}
				}

			};

			enterprisePopupMenu.setOnItemClickListener(listener);
		} else {
			List<MenuBean> menuItems = new ArrayList<MenuBean>();
			final MenuBean item = new MenuBean(R.drawable.pop_refresh, "刷新通讯录");
			final MenuBean item5 = new MenuBean(R.drawable.icon_enterprise_list,
					"列表显示");
			final MenuBean item6 = new MenuBean(R.drawable.pop_echat, "创建群组");
			final MenuBean item3 = new MenuBean(R.drawable.pop_eexit, "退出企业");
			menuItems.add(item);
			menuItems.add(item5);
			menuItems.add(item6);
			menuItems.add(item3);

			enterprisePopupMenu = new PopupMenu(context, menuItems);

			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {				

					enterprisePopupMenu.dismiss();
					switch (position) {
					case 0:
						// 刷新通讯录
						loadEnterprise();
						break;
					case 3:
						confirmExit();
						break;
					}
				}

			};

			enterprisePopupMenu.setOnItemClickListener(listener);
		}
	}

	
	/**
	 * Does nothing without a company. The tab shows the short name, or the org id when that is
	 * blank. Cached data is cleared and reloaded from the database before the group and staff
	 * requests go out, and the replies arrive through onGroupResponse and onStaffResponse.
	 */
	public void loadEnterprise(){
		if(MyApp.myApp.company!=null){
			String name=MyApp.myApp.company.getShortname();
			if(StringToolKit.notBlank(name)){
				umTabButton.setText(name);
			}else{
				umTabButton.setText("" + MyApp.myApp.company.getOrgId());
			}
			
			groups.clear();
			staffsByGroup.clear();
			
			// The adapter holds its own collections, so these are cleared too. Otherwise, stale
			// entries would stay until loadGroups replaces the adapter.
			if (expandableAdapter != null) {
				expandableAdapter.groups.clear();
				expandableAdapter.staffsByGroup.clear();
			}
			
			loadGroups();
			Logger.trace("send get group request start.");
			MyApp.myApp.enterprise.getGroup.getGroup(requestId, MyApp.myApp.company.getOrgId());
			Logger.trace("send get group request end.");
			
			Logger.trace("send get staff request start.");
			MyApp.myApp.enterprise.getStaff.getStaff(requestId, MyApp.myApp.company.getOrgId(), "0");
			Logger.trace("send get staff request end.");
		}
	}
	
	/**
	 * Fixed when the activity is constructed, from the signed-in user's id. Every enterprise
	 * request uses it.
	 */
	int requestId = DataManager.getInstance().mySelf().UMId(); 
	List<GroupInfoBean> groups = new ArrayList<GroupInfoBean>();
	/**
	 * Keyed by group number. A group gets an entry only if the database held at least one staff
	 * row for it.
	 */
	HashMap<String,List<StaffInfoBean>> staffsByGroup = new HashMap<String,List<StaffInfoBean>>();
	
	/**
	 * Replaces groups with the cached database rows for the current company, fills staffsByGroup
	 * per group, and installs a new GroupStaffAdapter on the expandable list. It needs a non-null
	 * company and finalDb.
	 */
	private void loadGroups() {
		//先查询本地数据库中的数据进行缓冲显示
		
		groups = finalDb.findAllByWhere(GroupInfoBean.class, "enterpriseId=="+MyApp.myApp.company.getOrgId());
		Logger.info("group data size:"+groups.size());
		for (GroupInfoBean g:groups) {
			// The group number is quoted through escapeSql. A number such as O'B becomes O''B
			// inside the literal.
			List<StaffInfoBean> subs = finalDb.findAllByWhere(StaffInfoBean.class, "enterpriseId=="+MyApp.myApp.company.getOrgId()+" and groupNo='"+escapeSql(g.getNo())+"'");
			if(subs!=null && subs.size()>0){
				staffsByGroup.put(g.getNo(), subs);
			}
		}
		
		groupsExpanded = true;
		staffsExpanded = true;
		
		expandableAdapter = new GroupStaffAdapter(this, groups,
				staffsByGroup);
		expandList.setGroupIndicator(null);
		Logger.debug("set adapter");
		expandList.setAdapter(expandableAdapter);
	}
	
	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// String.valueOf turns a null value into the text "null" instead of throwing.
		return String.valueOf(value).replace("'", "''");
	}
	
	public void expandGroup(int groupIndex){
		expandList.expandGroup(groupIndex);
		// Selects the group row itself (child index -1) and asks for it to be expanded.
		expandList.setSelectedChild(groupIndex, -1, true);
	}
	public void collapseGroup(int groupIndex){
		expandList.collapseGroup(groupIndex);
	}
	
	/**
	 * Leaves the holder's current image when the icon loader has no bitmap for this staff id.
	 */
	public void setAvatar(StaffAvatarHolder view,StaffInfoBean staff){
		Bitmap img = MyApp.myApp.iconLoader.getIcon(staff.getUmid());		
		if(img!=null)
			view.setAvatar(img);
	}

	
	@Override
	public void onGetPartUserStatus(int resultType, HashMap<String, UMer> map) {
		// The result type and map are not used. Each reply only schedules a refresh through
		// eventHandler.
		onServiceEvent(resultType);
	}

	@Override
	public void onGetCirclesInfroFromServer(int result, int count, List<CircleBean> cList) {
		onCircleEvent(result);
	}

	@Override
	public void onUMIconSuccess(int umid) {
		// The id is ignored. Any loaded icon refreshes the whole contact list after the 200 ms
		// delay.
		scheduleUpdate();
	}

	public void onServiceEvent(int index) {
		this.eventHandler.obtainMessage(2).sendToTarget();
	}
	
	

	
	/**
	 * Shows the touched letter and hides it 500 ms after the last touch. The search symbol scrolls
	 * to the header, "#" to position 1, and a letter scrolls to the first contact whose pinyin
	 * starts with it.
	 */
	@Override
	public void onTouchingLetterChanged(String word) {
		letterView.setText(word);
		letterView.setVisibility(View.VISIBLE);
		input(letterView, false);
		
		hideHandler.removeCallbacks(hideLetterTask);
		hideHandler.postDelayed(hideLetterTask, 500);
		
		Logger.debug("s:"+word);
		if("搜".equals(word)){
			contactsList.setSelectionFromTop(0, 0);
		}else if("#".equals(word)){
			contactsList.setSelectionFromTop(1, 0);
		}else{
			// A result of 0 means no match, but it is also returned for a match at index 0, so in
			// that case the list does not move. For example, index 3 is sent as message 4, which
			// is the list position once the header is counted.
			if(findLetterPosition(word)>0){
				int position = findLetterPosition(word);
				Log.i("coder","position:"+position);
				
				this.letterHandler.obtainMessage(position + 1).sendToTarget();
			}
		}
	}

	public void onCircleEvent(int index) {
		this.eventHandler.obtainMessage(2).sendToTarget();
	}
	
	Handler letterHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The position is the ContactAdapter.userList index plus one for the header. Any exception from setSelection is dropped,
			// so a stale position leaves the list where it is.
			try{contactsList.setSelection(msg.what);}catch(Exception err){}
			}
	};
	/**
	 * Scans the static adapter list for the first plain contact (usertype 0) whose name, converted
	 * to upper-case pinyin, starts with the given initial. Returns that index, or 0 when nothing
	 * matches.
	 */
	public int findLetterPosition(String initial){
		for(int i = 0; i < ContactAdapter.userList.size(); i++){
			User u = ContactAdapter.userList.get(i);
			if(u.getUsertype() != 0){
				continue;
			}
			String userName = u.name() ;
			Im helper = new Im();
			String charactersPinyin = helper.strToPinYin(userName);
			if(charactersPinyin != null && charactersPinyin.toUpperCase().startsWith(initial) ){
				return i;
			}
		}
		return 0;
	}
	
	private Handler hideHandler = new Handler(){			
		@Override
		public void handleMessage(Message msg) {
			letterView.setVisibility(View.GONE);			
		}
	};
	
	/**
	 * Puts this activity into the six protocol listener maps under className. unregisterCallbacks
	 * removes exactly these keys.
	 */
	public void registerCallbacks(){
		MyApp.myApp.enterprise.getGroup.event.put(className, this);
		MyApp.myApp.enterprise.editGroup.event.put(className, this);
		MyApp.myApp.enterprise.getStaff.event.put(className, this);
		MyApp.myApp.enterprise.editStaff.event.put(className, this);
		MyApp.myApp.queryPartUser.ehMap.put(className, this);
		MyApp.myApp.getcircleList.ehMap.put(className, this);
	}
	
	/**
	 * Instance field initializers run before onCreate, so the key is ready for the registration
	 * there.
	 */
	String className = this.getClass().getSimpleName();
	
	public void unregisterCallbacks(){
		MyApp.myApp.enterprise.getGroup.event.remove(className);
		MyApp.myApp.enterprise.editGroup.event.remove(className);
		MyApp.myApp.enterprise.getStaff.event.remove(className);
		MyApp.myApp.enterprise.editStaff.event.remove(className);
		MyApp.myApp.queryPartUser.ehMap.remove(className);
		MyApp.myApp.getcircleList.ehMap.remove(className);
	}
	
	/**
	 * Only a result of 0 is acted on. The staff is stamped with the org id and handed to
	 * dataHandler as message 1 so it is saved on the handler's thread.
	 */
	@Override
	public void onStaffResponse(int result, int orgId, int version, StaffInfoBean lastestStaff,int staffversion) {
		Logger.info("address act onStaffResponse,result:"+result+",version:"+version+",orgid:"+orgId);
		Logger.trace("staff:"+lastestStaff.getName()+",type:"+lastestStaff.getType());
		if(result==0){
			lastestStaff.setEnterpriseId(orgId);
			this.dataHandler.obtainMessage(1, lastestStaff).sendToTarget();
		}
	}

	@Override
	public void onGroupResponse(int result, GroupInfoBean group, int version,
			int requestId) {
		Logger.info("address act onGroupResponse,result:"+result+",version:"+version);
		if(group!=null){
			Logger.debug(group.toString());
		}
		// Result 0 goes to dataHandler as message 2, and -2 means the server reported no elements.
		// Any other result is dropped.
		if(result==0){
			this.dataHandler.obtainMessage(2, group).sendToTarget();
		}else if(result==-2){
			Logger.info("Elements count is zero.");
		}
	}
	
	/**
	 * Message codes: 0 shows the text in obj as a toast, 1 saves a staff row and its group, 2
	 * syncs one group's staff with the in-memory map, and 3 reloads the groups from the database.
	 */
	Handler dataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) { 
			if(msg.what==1){
				StaffInfoBean staff = (StaffInfoBean) msg.obj;
				if(staff!=null){
					Logger.debug("save staff to db:"+staff.toString());
					finalDb.save(staff);
					// Only the first in-memory group whose number matches the staff's group is
					// saved with it.
					for(GroupInfoBean g:groups){
						if(g.getNo().equals(staff.getGroupNo())){
							Logger.debug("save group to db:"+g.toString());
							finalDb.save(g);
							break;
						}
					}
				}	
				
			}else if(msg.what==2){
				GroupInfoBean group = (GroupInfoBean) msg.obj;
				if(group!=null){
					Logger.debug("delete local db staffs which in group:"+group.getNo());
					// Deleting first means the database ends up holding exactly the in-memory
					// staff list for this group, with no leftover rows.
					finalDb.deleteByWhere(StaffInfoBean.class, "enterpriseId=="+MyApp.myApp.company.getOrgId()+" and groupNo=='"+escapeSql(group.getNo())+"'");
					
					List<StaffInfoBean> list = staffsByGroup.get(group.getNo());					
					if(list!=null){
						Logger.debug("list size:"+list.size()+",save to db");	
						
						finalDb.save(group);
						
						for(StaffInfoBean temp:list){
							finalDb.save(temp);
						}						
					}else if(expandableAdapter!=null){
						Logger.debug("delete group from db,and group name:"+group.getName());
						finalDb.deleteById(GroupInfoBean.class, group.getNo());
						groups.remove(group);
					}
				}
			}else if(msg.what==0){
				String message = (String) msg.obj;
				if(message!=null){
					UIToolKit.showToastShort(context, message);
				}
			}else if(msg.what ==3){
				loadGroups();
			}
		}
	};

	/**
	 * On success with a selected group, deletes its database row, clears the selection and queues
	 * a toast. A reload (message 3) is queued whatever the result.
	 */
	@Override
	public void onModifyGroupResponse(int type, int result, int orgId, int version) {
		Logger.trace("onModifyStaffResponse type="+type+",result="+result+",orgid="+orgId+",version="+version);
		if(result==0){
			if(selectedGroup!=null){
				finalDb.deleteByWhere(GroupInfoBean.class, "enterpriseId=="+MyApp.myApp.company.getOrgId()+" and no=='"+escapeSql(selectedGroup.getNo())+"'");
				selectedGroup = null;
				dataHandler.obtainMessage(0,"删除部门成功！").sendToTarget();
			}
		}		
		dataHandler.obtainMessage(3).sendToTarget();
	}

	/**
	 * Matches the deleted staff row by company, group number and phone. As with groups, a reload
	 * is queued on every response.
	 */
	@Override
	public void onModifyStaffResponse(int types, int errid, int workno, int version, int staffVersion) {
		Logger.trace("onModifyStaffResponse type="+types+",result="+errid+",orgid="+workno+",version="+version);
		if(errid==0){
			if(selectedStaff!=null){
				finalDb.deleteByWhere(StaffInfoBean.class, "enterpriseId=="+MyApp.myApp.company.getOrgId()+" and groupNo=='"+escapeSql(selectedStaff.getGroupNo())+"' and phone=='"+escapeSql(selectedStaff.getPhone())+"'");
				selectedStaff = null;
				dataHandler.obtainMessage(0,"删除人员成功！").sendToTarget();
			}
		}
		dataHandler.obtainMessage(3).sendToTarget();
	}

	
	/**
	 * Reads the circles flagged for the address book and wraps each as a User with usertype 1, the
	 * circle id as key and status 4. All earlier usertype 1 entries are replaced with these at the
	 * front. [A, old circle, B] with circles X and Y becomes [X, Y, A, B].
	 */
	public void loadCircleUsers(){
		CircleDB cache = new CircleDB(context);
		cache.open();
		
		List<CircleBean> users = cache.queryCircleShow_In_Addressbook(1);
		cache.close();
		
		List<User> c_users = new ArrayList<User>();
		User temp_u;
		CircleBean temp_b;
		for(int i=0;i<users.size();i++){
			temp_u = new User();
			temp_b = users.get(i);
			temp_u.setName(temp_b.getCircleName());
			temp_u.defaultUmer().setKey(temp_b.getCircleid()+"");
			temp_u.setUsertype(1);			
			temp_u.setUser_Infor(temp_b);
			
			temp_u.defaultUmer().setStatus(4);
			
			c_users.add(temp_u);
		}
		
		for(int i=0;i<MyApp.myApp.userList.size();i++){
			User u = MyApp.myApp.userList.get(i);
			if(u.getUsertype()==1){
				MyApp.myApp.userList.remove(i);
				// The list shifts left after a removal, so stepping i back keeps the next element
				// from being skipped.
				i--;
			}
		}
		// With no circles, the old circle rows are still removed and nothing is inserted.
		if(c_users.size()>0)
			MyApp.myApp.userList.addAll(0, c_users);
	}
	
}
