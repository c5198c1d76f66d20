/*
 * Shows the address-book screen. It lists the phone's contacts together with circle entries, and
 * when the user has an organisation it can also show that organisation's department tree or a flat
 * staff list, both read from a local FinalDb database. onCreate binds the views, builds the
 * contact adapter and shows contact mode, then may restore the last organisation. From there, a
 * title click or a horizontal fling switches between contacts and organisation. Server callbacks,
 * icon callbacks and DataBus updates never touch views directly: they post messages to the nested
 * handlers, which redraw the lists or refill the tree through GroupLoadHandler. The contact data
 * is shared by reference between MyApp.myApp.userList, the static contactAdapter and
 * ContactAdapter.userList, so the code keeps these in step by hand.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.adapter.EnterpriseMemberAdapter;
import cn.beldano.um3.data.ContactDB;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditGroup;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.ToastUtil;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EnterpriseLogin_Ver4;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice_Send;
import cn.beldano.um3.ui.enterprise.EnterpriseOpener;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.circle.Circle_Main;
import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.activity.NewEditStaffActivity;
import cn.beldano.umlx.data.backstage.ReceiveEditDepartmentListener;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.PopupMenu.MenuBean;
import cn.beldano.um3.ui.view.StaffAvatarHolder;
import cn.beldano.enterprise.activity.GroupStaffAdapter;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.data.backstage.DataBus;
import cn.beldano.umlx.data.backstage.DataBusListener;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * Gesture, touch, edit-response, icon and side-bar callbacks are implemented by the activity
 * itself. All other listeners, handlers and tasks are static nested classes that keep a reference
 * back to this activity and reach its package-private fields through it.
 */
public class AddressBookActivity_Ver3 extends BaseActivity implements GestureDetector.OnGestureListener, View.OnTouchListener,
        Protocol_EditGroup.ModifyGroupListener, Protocol_EditStaff.ModifyStaffListener, IconLoader.IconListener,
        IconLoader.LocalIconListener, MySideBar.OnTouchingLetterChangedListener {

    /**
     * Static, so the nested handlers can reach the current contact adapter without going through
     * the activity. buildNormalData and reload replace it with a new instance, so after either
     * call the list must be bound again with setAdapter, or it keeps showing the old adapter.
     */
    public static ContactAdapter contactAdapter;
    /**
     * Set in onCreate, and set again in onResume if it was cleared elsewhere. onBackPressed passes
     * it, not this, to the exit dialog.
     */
    public static AddressBookActivity_Ver3 instance;
    private static boolean selfManager = false;
    private static boolean adminMode = false;
    /**
     * Local organisation database holding organisations, departments and staff rows. It is queried
     * with where-clause strings such as "enterpriseId==12", so text values put into a clause go
     * through escapeSql first.
     */
    FinalDb db;
    /**
     * Adapter of the department tree. resetGroupAdapter replaces it together with new groups and
     * groupStaff collections. While it is null, GroupLoadHandler and the what 1 and what 2 cases
     * of MessageHandler do nothing.
     */
    public GroupStaffAdapter groupAdapter; //organization
    EnterpriseMemberAdapter staffAdapter; //organization ListAdapter
    PopupMenu orgMenuPopup;
    Dialog progressDialog;

    private LinearLayout addressBookLayout;
    Handler listHandler;
    private MySideBar sideBar;
    TextView letterView;
    private View normalHeader;

    public EditText searchBox;
    public RelativeLayout netTips;
    Button setNetButton;

    FrameLayout contactsFrame;
    public ListView contactList;
    LinearLayout enterpriseLayout;
    ExpandableListView groupListView;
    Button deleteButton;

    /**
     * Flags read in onResume. A set flag triggers one rebuild of the contact adapter and is then
     * cleared (rebuildPending, refreshPending) or kept set (sortedListShown). Only one of them is
     * acted on per resume.
     */
    public boolean sortedListShown;
    public boolean rebuildPending;
    /**
     * The signed-in user's department number, filled by getMyGroupNo. When fromAddressBook is set,
     * startGroupLoad moves the department with this number to the head of the tree once and then
     * clears the flag.
     */
    public String myGroupNo;
    public boolean fromAddressBook;

    //enterprise data
    GroupInfoBean deletingGroup = null;
    /**
     * Kept between a delete request and the server's answer. The response handler removes the
     * matching database row only when the result is 0 and this field is non-null, and then clears
     * it, so one deletion is applied once.
     */
    StaffInfoBean deletingStaff = null;
    /**
     * Both are set back to true by resetGroupAdapter whenever a fresh tree is started.
     */
    boolean loadGroups = true;
    boolean loadStaff = true;
    public boolean showEnterprise = false; // 公司模式
    /**
     * The tree's data: the departments in display order, and for each department number its staff
     * list. groupAdapter holds the same two collections, so GroupLoadHandler clears and refills
     * them in place. Assigning new collections here would leave the adapter showing the old ones.
     */
    List<GroupInfoBean> groups = new ArrayList<GroupInfoBean>();
    HashMap<String, List<StaffInfoBean>> groupStaff = new HashMap<String, List<StaffInfoBean>>();
    /**
     * true shows the department tree and false shows the flat staff list inside contactList.
     * toggleGroupMode flips it, and getLetterPosition and SearchTextWatcher read it to pick the
     * adapter to use.
     */
    boolean groupMode = true; //default grouplist mode,false:stafflist

    public boolean addCircles = true;
    /**
     * Local copy of MyApp.myApp.isEnterprise && company != null. It is recomputed in initAdapters
     * and refreshEnterpriseState, so it can lag behind MyApp between those calls.
     */
    public boolean isEnterprise = false; //isEnterprise

    /**
     * Chooses the handleNetworkState branch while a connection name exists. 0 hides the tips, 1
     * also shows the linked state in the title, and 2 warns the user and shows the tips bar.
     */
    public int netState = 0;
    /**
     * Set true in onResume and false in onPause. showNetTips shows the tips bar only while it is
     * true, and clears it afterwards.
     */
    boolean foreground = false;
    int refreshCount = 0;
    /**
     * While false, dispatchTouchEvent consumes events without passing them to the views. onFling
     * sets it false only while it evaluates the gesture and sets it back to true on every return
     * path.
     */
    boolean dispatchEnabled = true;
    public boolean refreshPending;
    private LetterHideTask letterHideTask = new LetterHideTask(this);
    public ContactSearch contactSearch = null;

    User editingUser;
    int editingPosition;

    public int loadCount = 0;

    Runnable scrollToTopTask = new ScrollToTopTask(this);
    boolean groupLoading = false;

    TitlePanel titleBar;
    PopupMenu morePopup;
    PopupMenu listPopup;

    /**
     * Key under which this activity registers with the icon loader and the edit protocols. Removal
     * in onDestroy and unregisterListeners uses the same key, and registering again under the same
     * key replaces the earlier entry.
     */
    int counter = 0;
    String searchText;
    boolean inSearch;

    DataBusListener staffDataListener = new StaffDataListener(this);

    DataBusListener groupDataListener = new GroupDataListener(this);

    String tag = getClass().getSimpleName();
    AdapterView.OnItemClickListener itemClickListener = new ListItemClickListener(this);

    View.OnClickListener titleClickListener = new TitleClickListener(this);
    View.OnClickListener menuClickListener = new MenuClickListener(this);
    View.OnClickListener popupClickListener = new PopupClickListener(this);

    Runnable staffLoadTask = new StaffLoadTask(this);
    public boolean enterpriseChecked = false;

    Handler groupLoadHandler = new GroupLoadHandler(this);
    Handler refreshHandler = new RefreshHandler(this);

    Handler letterScrollHandler = new LetterScrollHandler(this);

    public Handler uiHandler = new UiHandler(this);

    /**
     * Built during field initialisation from BaseActivity's context, and initialised later in
     * initViews. The menu key and MenuClickListener both show it.
     */
    MenuDialog mainMenu = new MenuDialog(context);

    /**
     * In enterprise mode the adapter is rebuilt over a copy of MyApp.myApp.userList before
     * switching back to the contact view.
     */
    public void reload() {
        loadCount = 0;
        if (MyApp.myApp.isEnterprise && showEnterprise) {
            // addCircleEntries runs before the copy is taken, so the new adapter also starts with
            // the social entry, the circles and the address-book entry at its top.
            addCircleEntries();
            contactAdapter = new ContactAdapter(context, R.layout.contactitem, new ArrayList<User>(
                    MyApp.myApp.userList), true);
        }
        // showContactsMode calls refreshListAdapter(true), which binds the adapter built above to
        // the list, so it is the adapter the user sees.
        showContactsMode();
    }

    /**
     * Looks up the fixed views of R.layout.addressbook_ver3. It must run after setContentView, and
     * before anything that uses titleBar, letterView or the two lists.
     */
    private void bindViews() {
        // Uses the activity as its listener. It receives every event from dispatchTouchEvent,
        // which is how onFling sees swipes made over the lists.
        gestureDetector = new GestureDetector(this);

        titleBar = new TitlePanel(this);

        letterView = (TextView) findViewById(R.id.tvLetter);
        letterView.setVisibility(View.GONE);

        sideBar = (MySideBar) findViewById(R.id.mySideBarView);
        sideBar.setOnTouchingLetterChangedListener(this);
        sideBar.showSearch = true;

        addressBookLayout = (LinearLayout) findViewById(R.id.addressbook_layout);

        contactsFrame = (FrameLayout) findViewById(R.id.frameLayout_address);

        contactList = (ListView) findViewById(R.id.contactsList_addressBook);

        enterpriseLayout = (LinearLayout) findViewById(R.id.addressbook_enterprise);

        groupListView = (ExpandableListView) findViewById(R.id.addressbook_expandlistview);

        // Both lists close the soft keyboard when touched and return false, so their own scrolling
        // and clicks still happen.
        contactList.setOnTouchListener(new ListTouchListener(this));
        groupListView.setOnTouchListener(new EnterpriseTouchListener(this));
    }

    /**
     * Used only to post letterHideTask and to cancel a pending one.
     */
    private Handler letterHandler = new LetterHandler(this);

    /**
     * Needs searchBox and deleteButton from the header inflated in initViews, and contactAdapter
     * from buildNormalData. It ends by binding the contact list and its click listeners through
     * refreshListAdapter(true).
     */
    private void initAdapters() {
        showAddContactButton();
        showPopupMenu(false);

        listHandler = new ListHandler(this);
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        deleteButton.setVisibility(View.GONE);
        contactAdapter.setNotifyOnChange(true);
        // Queues a redraw 200 ms from now, which runs after the adapter is bound just below.
        scheduleRefresh();
        contactList.setAdapter(contactAdapter);
        onAdapterBound();
        contactList.setOnScrollListener(new ScrollListener(this));

        searchBox.setOnClickListener(new SearchClickListener(this));
        searchBox.addTextChangedListener(new SearchTextWatcher(this));

        Logger.info(new StringBuilder("isEnterprise:").append(MyApp.myApp.isEnterprise).append(",isCompanyNull:").append(MyApp.myApp.company != null).toString());
        // Same test as in refreshEnterpriseState. Both company and the flag are needed, because
        // the organisation code reads company.getOrgId() without checking it for null.
        if (MyApp.myApp.isEnterprise && MyApp.myApp.company != null) {
            isEnterprise = true;
        } else {
            isEnterprise = false;
        }
        Logger.info("local isEnterprise:" + isEnterprise);
        groupMode = true;
        refreshListAdapter(true);
    }

    /**
     * With show true, the visible pane follows groupMode: the tree when it is true, and the
     * contact frame, which then holds the flat staff list, when it is false. With show false the
     * contact frame is always shown.
     */
    public void showEnterpriseLayout(boolean show) {
        if (show) {
            // startGroupLoad writes the title before showEnterprise is set here.
            // showEnterpriseMode sets the flag beforehand, so that the title names the
            // organisation.
            startGroupLoad();
            showEnterprise = true;
            if (groupMode) {
                show(enterpriseLayout);
                hide(contactsFrame);
            } else {
                show(contactsFrame);
                hide(enterpriseLayout);
            }
        } else {
            show(contactsFrame);
            hide(enterpriseLayout);
        }
    }

    /**
     * Does nothing without MyApp.myApp.company, so no tree is built and the title keeps its
     * previous text.
     */
    public void startGroupLoad() {
        if (MyApp.myApp.company != null) {
            updateTitle(false);

            // A new adapter over empty collections replaces the tree before it is refilled, so
            // rows from an earlier organisation do not remain.
            this.resetGroupAdapter();
            Logger.error("send get group request start. isfromAddbook:" + fromAddressBook);
            // handleMessage is called directly rather than posted, so the tree is filled from the
            // database synchronously, before the reordering below inspects groups.
            groupLoadHandler.handleMessage(groupLoadHandler.obtainMessage(1));
            if (fromAddressBook) {
                // The flag is cleared whether or not a matching department is found, so the
                // reordering is tried once per request.
                fromAddressBook = false;
                // move the user's own department to the top
                if (groups.size() > 0) {
                    // Moves the first department whose number equals myGroupNo to index 0. For
                    // example, [A, B, C] with C matching becomes [C, A, B]. A null myGroupNo
                    // matches nothing and leaves the order unchanged.
                    for (int i = 0; i < groups.size(); i++) {
                        GroupInfoBean mybean = groups.get(i);
                        if (mybean != null && mybean.getNo().equals(myGroupNo)) {
                            groups.remove(i);
                            groups.add(0, mybean);
                            groupAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
            Logger.info("isfromAddbook == " + fromAddressBook);
        }
    }

    private void resetGroupAdapter() {
        groups = new ArrayList<GroupInfoBean>();
        groupStaff = new HashMap<String, List<StaffInfoBean>>();
        loadGroups = true;
        loadStaff = true;
        groupAdapter = new GroupStaffAdapter(this, groups, groupStaff);
        groupListView.setGroupIndicator(null);
        Logger.info("set adapter");
        groupListView.setAdapter(groupAdapter);
    }

    /**
     * Appends ▲ when expanded and ▼ when collapsed. In organisation mode the arrow follows the
     * company's short name, for example a short name "X" gives "X▼"; otherwise it follows the
     * address-book label. Needs company to be non-null while showEnterprise is true.
     */
    public void updateTitle(boolean expanded) {
        String s = "";

        if (expanded) {
            s = "▲";
        } else {
            s = "▼";
        }
        if (showEnterprise) {
            s = new StringBuilder(String.valueOf(MyApp.myApp.company.getShortname())).append(s).toString();
            titleBar.setTtile(s);
        } else {
            s = new StringBuilder("通讯录 ").append(s).toString();
            titleBar.setTtile(s);
        }
    }

    public void expandGroup(int groupPosition) {
        groupListView.expandGroup(groupPosition);
        // Scrolls the expanded department into view. The last argument asks the list to expand the
        // group as well.
        groupListView.setSelectedChild(groupPosition, -1, true);
    }

    public void collapseGroup(int groupPosition) {
        groupListView.collapseGroup(groupPosition);
    }

    /**
     * showEnterprise is set before updateTitle so the title uses the company name.
     * refreshListAdapter(false) also binds contactList to a fresh flat staff list, which stays
     * hidden while groupMode keeps the tree in front.
     */
    public void showEnterpriseMode() {
        showEnterprise = true;
        updateTitle(false);
        showEnterpriseLayout(true);
        refreshListAdapter(false);
        updateMoreButton();
    }

    /**
     * Sends the chosen organisation and its index to the login screen as the extras ORG and index.
     */
    public void openEnterpriseLogin(EnterpriseSimpleBean bean, int index) {
        Intent intent = new Intent(context, EnterpriseLogin_Ver4.class);
        intent.putExtra("ORG", bean);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * The popup's items depend on isEnterpriseAdmin: administrators get seven entries and other
     * members four (see showPopupMenu).
     */
    public void updateMoreButton() {
        titleBar.setRight(R.drawable.x_bg_btn_more);
        showPopupMenu(MyApp.myApp.isEnterpriseAdmin);
    }

    /**
     * refreshListAdapter(true) binds contactList back to contactAdapter before the contact frame
     * is made visible.
     */
    public void showContactsMode() {
        showEnterprise = false;
        updateTitle(false);
        showAddContactButton();
        refreshListAdapter(true);
        showEnterpriseLayout(false);
    }

    public void showAddContactButton() {
        titleBar.right.setBackgroundResource(R.drawable.x_addressbook_addcontact);
    }

    /**
     * Both branches post an immediate refresh message to refreshHandler first. The enterprise
     * branch needs MyApp.myApp.company to be non-null.
     */
    public void refreshListAdapter(boolean isNormal) {
        // The redraw is queued first and runs only after this method returns, once the new adapter
        // is in place.
        refreshHandler.obtainMessage(0).sendToTarget();
        if (isNormal) {
            show(normalHeader);
            contactList.setAdapter(contactAdapter);
            onAdapterBound();
            contactList.setOnItemClickListener(new ContactItemClickListener(this));
            contactList.setOnItemLongClickListener(new ContactItemLongClickListener(this));
        } else {
            hide(normalHeader);
            // All staff rows of the current organisation. An empty result gives an empty list and
            // an empty staff adapter.
            List list = db.findAllByWhere(StaffInfoBean.class, "enterpriseId==" + MyApp.myApp.company.getOrgId());
            Logger.info("local db size:" + list.size());
            Logger.debug("this is db list data in");
            // Indexes each staff's name and phone, so that searchContacts can return them in the
            // search index's order.
            buildSearchIndex(list);

            // The empty-query result replaces the database order only when it is non-empty. An
            // empty or failed search keeps the rows in database order.
            List<StaffInfoBean> tmplist = searchContacts();
            if (tmplist != null && tmplist.size() > 0)
            {
            	list = tmplist;
            }
            staffAdapter = new EnterpriseMemberAdapter(context, list);
            contactList.setAdapter(staffAdapter);
            onAdapterBound();
            Logger.info("elist adapter");
            // In this mode row clicks open staff cards, and long presses let administrators delete
            // staff.
            contactList.setOnItemClickListener(new EnterpriseItemClickListener(this));
            contactList.setOnItemLongClickListener(new EnterpriseItemLongClickListener(this));
        }
    }

    /**
     * Empty. It is called after each setAdapter in initAdapters and refreshListAdapter.
     */
    public void onAdapterBound() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressbook_ver3);
        instance = this;
        db = EnterpriseDB.getDB(context);
        // Registers this activity with the icon loader under tag. onIcon callbacks then post
        // redraws through uiHandler.
        MyApp.myApp.iconLoader.event.put(tag, this);
        MyApp.myApp.iconLoader.setIconListener(this);
        // initViews must come first, because showContactsMode uses titleBar, the header views and
        // contactAdapter, all of which initViews creates.
        initViews();
        showContactsMode();
        // Runs after the contact view exists, because restoring an organisation switches straight
        // to organisation mode.
        restoreLastOrg();

        // Staff and department synchronisation reach this screen only through the dataBus. Without
        // one, the tree changes only on local loads and edit responses.
        if (UMService.dataBus != null) {
            UMService.dataBus.register(DataBus.Type.AddressGetStaff, staffDataListener);
            UMService.dataBus.register(DataBus.Type.AddressGetGroup, groupDataListener);
        }
    }

    /**
     * Reads the organisation id saved under LastOrg; 0 or less means no saved organisation. If a
     * stored organisation has that id, it becomes current and organisation mode opens.
     * loadEnterprise then resets the saved id, so the restore happens once.
     */
    public void restoreLastOrg() {
        int c = (int) MyApp.myApp.getLong("LastOrg");
        if(c>0){
           List list =  db.findAllByWhere(EnterpriseInfoBean.class, "orgId=="+c);
            if(list.size()>0){
                MyApp.myApp.company = (EnterpriseInfoBean) list.get(0);
                MyApp.myApp.isEnterprise = true;
                loadEnterprise();
            }else{
                Logger.info("database don't have the org which orgId is "+c);
            }

            // The type is read even when the organisation row is missing. Types 1 and 2 are copied
            // to MyApp.curOrgType, and any other value leaves curOrgType as it was.
            MyApp.myApp.EnterpriseType = EnterpriseDB.getEnterpriseType(c);

            switch (MyApp.myApp.EnterpriseType)
            {
                case 1:
                    MyApp.curOrgType = 1;
                    break;
                case 2:
                    MyApp.curOrgType = 2;
                    break;
                default:
                    break;
            }
        }else{
            Logger.info("don't hava org which last time not exit.");
        }
    }

    public void loadEnterprise() {
        // refreshEnterpriseState recomputes isEnterprise and may load the tree. showEnterpriseMode
        // then switches the screen, and the saved organisation and login are cleared last.
        refreshEnterpriseState();
        showEnterpriseMode();
        clearLastOrganization();
    }

    public void initViews() {

        long tt1 = System.currentTimeMillis();

        bindViews();

        // If users are not loaded and no load is running, the rest of the set-up (header, search
        // box, adapters) is skipped.
        if (!MyApp.myApp.hasLoadedUser)
        {
            if (!MyApp.myApp.loadingContacts) {
                return;
            }
            // A full-screen progress dialog covers the screen until DialogTimerTask, which runs
            // first after 3 s and then every second, sees that hasLoadedUser is set.
            progressDialog = new Dialog(context, R.style.Dialog_Fullscreen);
            progressDialog.setContentView(R.layout.fullscreenprogressbar);
            progressDialog.show();
            MyApp.myApp.timer.scheduleAtFixedRate(new DialogTimerTask(this), 3000L,
                            1000L);
        }

        addressBookLayout.setOnClickListener(new LayoutClickListener(this));
        View view = LayoutInflater.from(this).inflate(R.layout.plus_address_list_header, null);
        // The header is added only while the list has no adapter yet, since ListView takes header
        // views before setAdapter. The header is row 0, which is why every click listener
        // subtracts one from the position.
        if(contactList.getAdapter()== null){
            contactList.addHeaderView(view);
        }
        // These views belong to the header, not to the activity layout, so they are looked up
        // through the inflated view.
        searchBox = (EditText) view.findViewById(R.id.searchBox_addressBook);
        deleteButton = (Button) view.findViewById(R.id.btn_del);
        netTips = (RelativeLayout) view.findViewById(R.id.net_tips);

        titleBar.left.setOnClickListener(titleClickListener);

        setNetButton = (Button) view.findViewById(R.id.btn_setNet);
        setNetButton.setOnClickListener(new SetNetClickListener(this));

        long tt2 = System.currentTimeMillis();
        Logger.infoWithTag("AddressBook", "onCreate:" + (tt2 - tt1) + "ms");

        mainMenu.init();

        // buildNormalData must run before initAdapters, which binds and configures contactAdapter.
        buildNormalData();

        initAdapters();
        refreshEnterpriseState();

        groupMode = true;
    }

    /**
     * Called from initViews, loadEnterprise, onResume and leaving the organisation. It brings the
     * title, the right button and the click listeners in line with the current organisation state.
     */
    public void refreshEnterpriseState() {
        if (MyApp.myApp.isEnterprise && MyApp.myApp.company != null) {
            isEnterprise = true;
        } else {
            isEnterprise = false;
        }
        Logger.info("local isEnterprise:" + isEnterprise);
        updateTitle(false);
        if (showEnterprise) {
            updateMoreButton();
        } else {
            showAddContactButton();
        }

        // New listeners are created on every call and replace the previous ones.
        titleBar.right.setOnClickListener(new AddClickListener(this));

        titleBar.title.setOnClickListener(new EnterpriseClickListener(this));
        // Loads the tree the first time an organisation is present. GroupLoadHandler sets
        // enterpriseChecked only after a load that got past its null checks, so later calls skip
        // this.
        if (isEnterprise && !enterpriseChecked) {
            groupLoadHandler.sendEmptyMessage(1);
        }
    }

    public Handler messageHandler = new MessageHandler(this);

    /**
     * In contact mode the circle entries are inserted first. The new adapter gets a new ArrayList
     * copy of MyApp.myApp.userList, so later changes to that list appear in it only after another
     * rebuild or through ContactAdapter.userList.
     */
    public void buildNormalData() {
        Logger.trace("buildNormalData showEnterprise " + showEnterprise);
        if (!showEnterprise) {
            addCircleEntries();
        }
        contactAdapter = new ContactAdapter(context, R.layout.contactitem, new ArrayList<User>(
                MyApp.myApp.userList), true);
    }

    public void scheduleRefresh() {
        // what 0 is handled by RefreshHandler, which redraws contactAdapter 200 ms later.
        refreshHandler.sendEmptyMessageDelayed(0, 200L);
    }

    /**
     * Sets the saved organisation id to 0, which restoreLastOrg skips, and blanks the saved
     * account and password.
     */
    public void clearLastOrganization() {
        MyApp.myApp.setLong(MyApp.LastOrg, 0);
        MyApp.myApp.setString(MyApp.LastLoginAccount, "");
        MyApp.myApp.setString(MyApp.LastLoginAccountPwd, "");
    }

    @Override
    public void onUMIconSuccess(int umid) {
        // Both icon callbacks only post what 2. uiHandler then redraws the contact list and the
        // tree on its own thread.
        uiHandler.obtainMessage(2).sendToTarget();
    }

    @Override
    public void onLocalIconSuccess(int umid) {
        uiHandler.obtainMessage(2).sendToTarget();
    }

    public void checkAdminPermissionLegacy() {
    }

    /**
     * Looks up the signed-in user's staff row by phone in the current organisation. Type 0 opens
     * ConfigEnterpriseActivity1 and any other type opens CreateEnterPriseActivity1, both with
     * type=false. With no row an error toast appears and the activity finishes.
     */
    final void checkAdminPermission() {
        String phone = DataManager.getInstance().mySelf().key();
        List list = EnterpriseDB.getDB(context).findAllByWhere(StaffInfoBean.class, "phone=='" + escapeSql(phone) + "' and enterpriseId==" + MyApp.myApp.company.getOrgId());

        Logger.info("bean size:" + list.size());
        if (list.size() > 0) {
            StaffInfoBean staff = (StaffInfoBean) list.get(0);
            if (staff.getType() == 0) {

                Logger.error("admin in to control");

                Intent intent = new Intent(context, ConfigEnterpriseActivity1.class);
                intent.putExtra("type", false);
                startActivity(intent);
            } else {
                Logger.error("user in to control");
                Intent intent = new Intent(context, CreateEnterPriseActivity1.class);
                intent.putExtra("type", false);
                startActivity(intent);
            }
        } else {

            UIToolKit.showToastShort(context, "数据异常");
            finish();
        }
    }

    // doubles single quotes so a value can be placed inside a quoted where clause
    private static String escapeSql(String value) {
        // Null stays null, which the callers' string concatenation writes as "null". For example
        // a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    public void openMultiSelect() {
        Intent intent = new Intent();
        intent.setClass(context, EnterpriseMultiSelect.class);
        // Opens the multi-select screen with mode 0. Both organisation menus use it for their
        // "创建群组" item.
        intent.putExtra("mode", 0);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.trace("requestCode:" + requestCode + ",resultCode" + resultCode + "data:" + data);
        if (data != null) {
            String contactId = null;
            String name = "";
            String number1 = "";
            String number2 = "";

            switch (requestCode) {
                case 0: {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = data.getData();
                        // The returned contact URI ends in the numeric contact id. A non-numeric
                        // id throws in parseInt, and the catch below logs it and skips the result.
                        contactId = uri.getLastPathSegment();
                        Logger.trace("contactId:" + contactId);
                        int id = 0;
                        try
                        {
	                        id = Integer.parseInt(contactId);
	                        PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(id, context);

	                        if (pinfor != null) {
	                            name = pinfor.getName();
	                            number1 = pinfor.getMobile();
	                            number2 = pinfor.getPhone();
	                            Logger.trace("name:" + name + " number1:" + number1 + " number2:" + number2 );
	                            // Only a contact with a mobile number is added. number2, the
	                            // landline, is only logged.
	                            if (number1 != null && number1.length() > 0) {
	                                addContactFromPicker(number1, name, contactId);
	                            }
	                        } else {
	                            Logger.trace("addressbookbook_ver3 requestCode == 0 onActivityResult>>>>>>>>>pinfor null:" );
	                        }
                        }
                        catch(Exception ee)
                        {
                        	ee.printStackTrace();
                        }
                    }
                }
                break;
                case 1: {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = data.getData();
                        contactId = uri.getLastPathSegment();
                        Logger.trace("contactId:" + contactId);
                        int id = 0;
		                try
		                {
	                        id = Integer.parseInt(contactId);

	                        PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(id, context);
	                        if (pinfor != null) {
	                            name = pinfor.getName();
	                            number1 = pinfor.getMobile();
	                            number2 = pinfor.getPhone();
	                            Logger.trace("name:" + name + " number1:" + number1 + " number2:" + number2 );
	                            // editingUser and editingPosition, set by the long-press edit, say
	                            // which entry this result updates.
	                            updateContactFromPicker(number1, name, id);
	                            Message msg = uiHandler.obtainMessage();
	                            // arg1 2 asks uiHandler to redraw both lists.
	                            msg.arg1 = 2;
	                            msg.sendToTarget();
	                        } else {
	                            Logger.trace("addressbookbook_ver3 requestCode == 1 onActivityResult>>>>>>>>>pinfor null:" );
	                        }
                        }catch(Exception ee)
                        {
                        	ee.printStackTrace();
                        }
                    }
                }
                break;
            }

            // After either request, what -110 hides the soft keyboard.
            messageHandler.obtainMessage(-110).sendToTarget();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void confirmDeleteContact(User user) {
        DeleteContactConfirm listener = new DeleteContactConfirm(this, user);
        SysDialogToolKit.ShowInfoBuilder(context, "提示", "将同时删除系统通讯录对应联系人，确定删除？", "确定", "", "取消", listener, null, null);
    }

    // puts the circle entries and the address book entry at the top of the user list
    public void addCircleEntries() {

        Logger.trace("void AddCircleInAddressBook");

        // A placeholder circle with a blank name and zero counts is the user info of both fixed
        // entries.
        CircleBean circle = new CircleBean();
        circle.setCircleName("");
        circle.setMsgcount(0);
        circle.setUsercount(0);

        User u = new User();
        u.setName("我的社交");
        // Usertype 1 with key "circle" is what ContactItemClickListener sends to Circle_Main.
        u.defaultUmer().setKey("circle");
        u.setUsertype(1);

        u.setUser_Infor(circle);
        u.defaultUmer().setStatus(4);

        CircleDB cache = new CircleDB(context);
        cache.open();
        List<CircleBean> list = cache.queryCircleShow_In_Addressbook(1);
        cache.close();

        List<User> users = new ArrayList<User>();
        users.add(u);

        for (int i=0;i< list.size();i++ ) {

            CircleBean cb = list.get(i);

            // Type 1 circles belong to an organization. They are listed only while signed in to
            // one whose org id matches, and MyApp.myApp.company is assumed to be non-null at that
            // point.
            if (cb.getBigType() == 1) {

                if (!MyApp.myApp.isEnterprise){
                    Logger.warn("enterprise not login");
                    continue;
                }

                Logger.info("now getOrgId="+MyApp.myApp.company.getOrgId());
                if (MyApp.myApp.company.getOrgId() != cb.getOrgId()) {
                    Logger.warn("enterprise not now login");
                    continue;
                }
            }

            User tmpu = new User();
            tmpu.setName(cb.getCircleName());
            // Circle entries use the circle id as their key, so they never carry the key "circle".
            tmpu.defaultUmer().setKey(cb.getCircleid()+"");
            tmpu.setUsertype(1);
            tmpu.setUser_Infor(cb);
            tmpu.defaultUmer().setStatus(4);
            users.add(tmpu);
        }

        // Old entries of usertype 1 (circles) and -1 (the address-book label) are removed before
        // the new ones go in, so repeated calls do not duplicate them. i-- re-checks the index
        // that remove shifted. For example, types [1, 1, -1, 0, 0] leave [0, 0].
        for(int i=0;i<MyApp.myApp.userList.size();i++){
            User u_tmp = MyApp.myApp.userList.get(i);
            if(u_tmp.getUsertype() == 1 || u_tmp.getUsertype() == -1)
            {
            	MyApp.myApp.userList.remove(i);
            	i--;
            }
        }

        // ContactAdapter.userList is static and is cleaned only once an adapter exists. Before
        // that, only MyApp.myApp.userList receives the entries.
        if (contactAdapter != null && ContactAdapter.userList.size() > 0)
        {
            for(int i=0;i<ContactAdapter.userList.size();i++){
                User u_tmp = ContactAdapter.userList.get(i);
                if(u_tmp.getUsertype() == 1 || u_tmp.getUsertype() == -1)
                {
                	ContactAdapter.userList.remove(i);
                	i--;
                }
            }
        }

        User u_3 = new User();
        u_3.setName("通讯录");
        u_3.defaultUmer().setKey("circle");
        // Usertype -1 marks the address-book label. It shares the "circle" key, but the click
        // listener acts only on types 1 and 0, so tapping it does nothing.
        u_3.setUsertype(-1);

        u_3.setUser_Infor(circle);
        u_3.defaultUmer().setStatus(4);

        users.add(u_3);

        // users always holds at least the two fixed entries. Inserting at 0 keeps the order:
        // social entry, circles, address-book label, then the contacts. With two circles the
        // contacts therefore start at index 4.
        if (users.size()>0) {
            MyApp.myApp.userList.addAll(0, users);
            if (contactAdapter != null) {
                ContactAdapter.userList.addAll(0, users);
            }
        }
    }

    /**
     * Builds a User for a contact just inserted in the system address book. It stores two
     * ContactDB rows that differ only in the "1"/"0" argument and then rebuilds the contact list.
     */
    private void addContactFromPicker(String number, String name, String contactId) {
        if (!StringToolKit.isBlank(number)) {
            User user = new User();
            try {
                int id = Integer.parseInt(contactId);
                // A contact id of 0 or less, or a non-numeric one, returns without adding
                // anything.
                if (id <= 0) {
                    return;
                }
                user.setId(id);
            } catch (Exception e) {
                return;
            }
            String displayName;
            // Without a name, the number is shown as the display name and the change notice
            // carries an empty name, giving "number;".
            if (name != null && name.length() != 0) {
                displayName = name;
            } else {
                name = "";
                displayName = number;
            }
            UMer umNumber = new UMer();
            UMer mainNumber = new UMer();
            umNumber.setKey(number);
            mainNumber.setKey(number);
            user.setUmer1(umNumber);
            user.setDefaultUmer(mainNumber);
            user.setName(displayName);
            ContactDB cache = new ContactDB(context);
            cache.open();
            cache.inserOneData(user.name(), mainNumber.key(), String.valueOf(mainNumber.UMId()), contactId, mainNumber.status(), "1", 0);
            cache.inserOneData(user.name(), mainNumber.key(), String.valueOf(mainNumber.UMId()), contactId, mainNumber.status(), "0", 0);
            cache.close();
            // With connNotificationState 2, the addition is announced as change type 0 with the
            // text key;name.
            if (MyApp.myApp.connNotificationState == 2) {
                MyApp.myApp.sendChangedUser.sendChangedUserList(0, user.defaultUmer().key() + ";" + name);
            }
            MyApp.myApp.userList.add(user);
            // refreshUserList posts arg1 3, so uiHandler rebuilds contactAdapter from
            // MyApp.myApp.userList and binds it again.
            refreshUserList(context);
        }
    }

    /**
     * Needs editingUser, and editingPosition must still point at that user in
     * ContactAdapter.userList. Changes are compared against the user's current fields before any
     * field is overwritten.
     */
    private void updateContactFromPicker(String number, String name, int contactId) {
        if (!StringToolKit.isBlank(number) && editingUser != null) {
            User user = editingUser;
            // All three comparisons run before any field is changed. user.defaultUmer().key() and
            // user.name() must be non-null here.
            boolean numberChanged = !user.defaultUmer().key().equals(number);
            boolean nameChanged = !user.name().equals(name);
            boolean idChanged = user.id() != contactId;
            int oldId = user.id();
            String oldKey = user.defaultUmer().key();
            String oldName = user.name();
            ContactDB cache = new ContactDB(context);
            cache.open();
            // Same id and a new number replaces the row. Same id with only a new name updates the
            // name in place. A new id deletes the row under the old id and inserts rows under the
            // new one. For example, id 42 with a new number deletes row 42 and inserts two rows
            // for 42.
            if (!idChanged) {
                if (numberChanged) {
                    user.defaultUmer().setKey(number);
                    user.setName(name);
                    cache.deleteOneRowData(String.valueOf(contactId));
                    cache.inserOneData(name, number, "0", String.valueOf(contactId), 2, "1", 0);
                    cache.inserOneData(name, number, "0", String.valueOf(contactId), 2, "0", 0);
                } else if (nameChanged) {
                    user.setName(name);
                    cache.UpdateContactNameByContactId(String.valueOf(contactId), name);
                }
            } else {
                Logger.trace("contactIdChanged>>>>>>>>>");
                user.defaultUmer().setKey(number);
                user.setName(name);
                user.setId(contactId);
                cache.deleteOneRowData(String.valueOf(oldId));
                cache.inserOneData(name, number, "0", String.valueOf(contactId), 2, "1", 0);
                cache.inserOneData(name, number, "0", String.valueOf(contactId), 2, "0", 0);
            }
            cache.close();
            // A notice is sent only when the number changed: type 1 removes oldKey;oldName, then
            // type 0 adds number;name. A change of name alone sends nothing.
            if (MyApp.myApp.connNotificationState == 2 && numberChanged) {
                MyApp.myApp.sendChangedUser.sendChangedUserList(1, oldKey + ";" + oldName);
                MyApp.myApp.sendChangedUser.sendChangedUserList(0, number + ";" + name);
            }
            // Writes the edited user back at its remembered position. No redraw is posted here;
            // the caller sends uiHandler arg1 2.
            ContactAdapter.userList.set(editingPosition, user);
        }
    }

    /**
     * AddContactRefresh_Search runs first, then uiHandler arg1 3 rebuilds the adapter.
     */
    private void refreshUserList(Context context) {
        UserListTookit.AddContactRefresh_Search(context);
        Message message = uiHandler.obtainMessage();
        message.arg1 = 3;
        message.sendToTarget();
    }

    public void handleNetworkState() {
        // An empty connection name means no connection, and then the tips are always shown
        // whatever netState holds.
        if (!MobileToolKit.getCurrrentConnectionName(context).equals("")) {
            switch (netState) {
                case 0:
                    hide(netTips);
                    break;
                case 1:
                    titleBar.showLink();
                    hide(netTips);
                    break;
                case 2:
                    ToastUtil.showNetworkTip(context, foreground);
                    showNetTips();
                    break;
            }
        } else {
            showNetTips();
        }
    }

    public void showNetTips() {
        titleBar.showOffline();
        if (foreground) {
            show(netTips);
        }
        // The tips bar is hidden again 10 s later by messageHandler what 4.
        messageHandler.sendEmptyMessageDelayed(4, 10000L);
        // foreground is cleared, so another call before the next onResume does not show the bar
        // again.
        foreground = false;
    }

    /**
     * Counts the rows of the system Contacts provider. It returns 0 for an empty cursor or when
     * the query throws.
     */
    final int countContacts() {
        int i = 0;
        try {
            Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                i = cursor.getCount();
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on each resume under the same tag, which replaces the earlier entry.
        // unregisterListeners in onDestroy removes it.
        registerListeners();
        MyApp.myApp.iconLoader.event.put(tag, this);
        MyApp.myApp.iconLoader.setIconListener(this);
        if (instance == null) {
            instance = this;
        }
        MyApp.currentActivity = this;

        refreshEnterpriseState();
        MyApp.myApp.callLogOrMessageDetailActivityFlag = 0;

        scheduleRefresh();
        input(getCurrentFocus(), false);
        refreshCount = 0;

        foreground=true;

        handleNetworkState();

        // addCircles starts true, so the circle entries are added on the first resume only, unless
        // something sets the flag again.
        if(addCircles){
            addCircleEntries();
            if(contactAdapter!=null){
                contactAdapter.notifyDataSetChanged();
            }
            addCircles=false;
        }

        // Selecting the first visible row again keeps the list where it was after the changes
        // above.
        contactList.setSelection(contactList.getFirstVisiblePosition());

        Logger.trace("addressbook_ver3 onresume isHasSortUserList:" +MyApp.myApp.isHasSortUserList + " isHasShowSortUserlist:"+sortedListShown+ " UserListTookit.isSortUserList:" + UserListTookit.isSortUserList);
        // At most one branch runs per resume, checked in this order. In organisation mode the
        // contact adapter is not rebuilt, but the flag is still consumed.
        if (MyApp.myApp.isHasSortUserList && !sortedListShown) {
            if(!isEnterprise){
                buildNormalData();
                contactList.setAdapter(contactAdapter);
            }
            sortedListShown = true;
        } else if (UserListTookit.isSortUserList) {
            if(!isEnterprise){
                buildNormalData();
                contactList.setAdapter(contactAdapter);
            }
            UserListTookit.isSortUserList = false;
        } else if (rebuildPending) {
            if(!isEnterprise){
                buildNormalData();
                contactList.setAdapter(contactAdapter);
            }
            rebuildPending = false;
        } else if(refreshPending){
            refreshPending=false;
            // The plain redraw assumes contactAdapter already exists.
            contactAdapter.notifyDataSetChanged();
        }
    }

    public void confirmExitEnterprise() {
        SysDialogToolKit.ShowInfoBuilder(context, "提示", "是否退出组织？", "是", "", "否", new ExitConfirmListener(this), null, null);
    }

    /**
     * Rebuilds morePopup. The toggle item names the mode it switches to: in tree mode it offers
     * the list ("列表显示"), in list mode the tree. Item order must match the switch cases in
     * ContactMenuListener (when b is true) and EnterpriseMenuListener (when it is false).
     */
    public void showPopupMenu(boolean b) {

        String sgroup = "列表显示";
        int dg = R.drawable.icon_enterprise_list;
        if (groupMode) {
            sgroup = "列表显示";
            dg = R.drawable.icon_enterprise_list;
        } else {
            sgroup = "组织显示";
            dg = R.drawable.icon_enterprise_group;
        }
        if (b) {

            List<MenuBean> pop_data1 = new ArrayList<MenuBean>();

            pop_data1.add(new MenuBean(R.drawable.pop_add_contact, "添加成员"));
            pop_data1.add(new MenuBean(R.drawable.icon_addgroup, "添加部门"));
            pop_data1.add(new MenuBean(R.drawable.pop_conf_e, "维护组织"));
            pop_data1.add(new MenuBean(dg, sgroup));
            pop_data1.add(new MenuBean(R.drawable.pop_echat, "创建群组"));
            pop_data1.add(new MenuBean(R.drawable.pop_send_notice, "发布通知"));
            pop_data1.add(new MenuBean(R.drawable.pop_eexit, "登出组织"));

            morePopup = new PopupMenu(context, pop_data1);
            morePopup.setOnItemClickListener(new ContactMenuListener(this));
        } else {
            List<MenuBean> pop_data1 = new ArrayList<MenuBean>();
            pop_data1.add(new MenuBean(dg, sgroup));
            pop_data1.add(new MenuBean(R.drawable.pop_conf_e, "修改密码"));
            pop_data1.add(new MenuBean(R.drawable.pop_echat, "创建群组"));
            pop_data1.add(new MenuBean(R.drawable.pop_eexit, "登出组织"));

            morePopup = new PopupMenu(context, pop_data1);

            morePopup.setOnItemClickListener(new EnterpriseMenuListener(this));
        }
    }

    /**
     * If the loader has no bitmap for the umid, the holder keeps its current avatar.
     */
    public void loadStaffIcon(StaffAvatarHolder holder, StaffInfoBean bean) {
        Bitmap bitmap = MyApp.myApp.iconLoader.getIcon(bean.getUmid());
        if (bitmap != null) {
            holder.setAvatar(bitmap);
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        letterView.setText(s);
        letterView.setVisibility(View.VISIBLE);
        input(letterView, false);
        letterHandler.removeCallbacks(letterHideTask);
        letterHandler.postDelayed(letterHideTask, 500L);
        Logger.info("s:" + s);
        if ("搜".equals(s)) {
            contactList.setSelectionFromTop(0, 0);
        } else if ("#".equals(s)) {
            contactList.setSelectionFromTop(1, 0);
        } else if (getLetterPosition(s) >= 0) {
            int position = getLetterPosition(s);
            Log.i("coder", "position:" + position);
            letterScrollHandler.obtainMessage(position).sendToTarget();
        }
    }

    /**
     * Uses the staff adapter's index in flat organisation mode and the contact adapter's index
     * otherwise. It returns -1 when the letter has no entry, in which case no scroll happens.
     */
    public int getLetterPosition(String s) {
        int position = -1;
        if (showEnterprise && !groupMode) {
            Logger.error("企业列表模式显示");
            if (staffAdapter.alphaIndexer.get(s) != null) {
                position = staffAdapter.alphaIndexer.get(s).intValue();
            }
            Logger.trace("elistadapter position:" + position);
        } else {
            if (contactAdapter.alphaIndexer.get(s) != null) {
                position = contactAdapter.alphaIndexer.get(s).intValue();
            }
            Logger.trace("addressbookactivity position:" + position);
        }
        return position;
    }

    public void registerListeners() {
        // The two edit protocols call onModifyStaffResponse and onModifyGroupResponse on the
        // registered activity.
        MyApp.myApp.enterprise.editStaff.event.put(tag, this);
        MyApp.myApp.enterprise.editGroup.event.put(tag, this);
    }

    public void unregisterListeners() {
        MyApp.myApp.enterprise.editStaff.event.remove(tag);
        MyApp.myApp.enterprise.editGroup.event.remove(tag);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        input(v, false);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            try {
                Logger.debug("KeyEvent.KEYCODE_MENU");
                mainMenu.show();
                MainActivity.act.ismenuShow = true;
            } catch (Exception e) {
                Logger.debug("KeyEvent.KEYCODE_MENU Exception");
            }
            return false;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
        if (orgMenuPopup != null) {
            orgMenuPopup.dismiss();
        }

        if (morePopup != null) {
            morePopup.dismiss();
        }
        if (listPopup != null)
            listPopup.dismiss();
    }

    @Override
    protected void onDestroy() {
        unregisterListeners();
        MyApp.myApp.iconLoader.event.remove(tag);
        MyApp.myApp.iconLoader.removeListener();
        if (UMService.dataBus != null) {
            UMService.dataBus.unregister(DataBus.Type.AddressGetStaff);
            UMService.dataBus.unregister(DataBus.Type.AddressGetGroup);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to UIToolKit.showExitDialog instead of the default finish.
        UIToolKit.showExitDialog(instance);
    }

    /**
     * Beans are posted as what 1, and null ones are only logged. StaffDataListener passes null, so
     * its reload comes from the what 3 it sends itself.
     */
    public void onStaffResponse(int type, int result, int orgId, StaffInfoBean obj, int arg) {
        Logger.info(new StringBuilder("onStaffReponseExecute bean null:").append(obj == null).toString());
        if (obj != null) {
            Logger.info("onStaffReponseExecute:" + obj.toString());
            Message message = messageHandler.obtainMessage();
            message.what = 1;
            message.obj = obj;
            message.arg1 = arg;
            message.sendToTarget();
        }
    }

    /**
     * Any response closes the progress dialog and cancels a pending what 5 timeout. A non-null
     * department is posted as what 2 for the tree.
     */
    public void onGroupResponse(int type, GroupInfoBean obj, int result, int arg) {
        Logger.info(new StringBuilder("onGroupResponseExecute bean null:").append(obj == null).toString());
        dismissProgress();
        groupLoadHandler.removeMessages(5);
        if (obj != null) {
            Logger.info("onGroupResponseExecute:" + obj.toString());
            Message message = messageHandler.obtainMessage();
            message.what = 2;
            message.obj = obj;
            message.arg1 = arg;
            message.sendToTarget();
        }
    }

    @Override
    public void onModifyGroupResponse(int type, int result, int orgId, int version) {
        Logger.error("onModifyStaffResponse type=" + type + ",result=" + result + ",orgid=" + orgId + ",version="
                + version);
        if (result == 0 && deletingGroup != null) {
            db.deleteByWhere(GroupInfoBean.class,
                    "enterpriseId==" + MyApp.myApp.company.getOrgId() + " and no=='" + escapeSql(deletingGroup.getNo()) + "'");
            deletingGroup = null;
            messageHandler.obtainMessage(0, "删除部门成功！").sendToTarget();
        }
        messageHandler.obtainMessage(3).sendToTarget();
    }

    @Override
    public void onModifyStaffResponse(int type, int result, int orgId, int version, int umid) {
        Logger.error("onModifyStaffResponse type=" + type + ",result=" + result + ",orgid=" + orgId + ",version="
                + version);
        if (result == 0 && deletingStaff != null) {
            db.deleteByWhere(StaffInfoBean.class,
                    "enterpriseId==" + MyApp.myApp.company.getOrgId() + " and groupNo=='" + escapeSql(deletingStaff.getGroupNo())
                    + "' and phone=='" + escapeSql(deletingStaff.getPhone()) + "'");
            deletingStaff = null;
            messageHandler.obtainMessage(0, "删除人员成功！").sendToTarget();
        }
        messageHandler.obtainMessage(3).sendToTarget();
    }

    /**
     * Creates the dialog only once. It is not shown here.
     */
    final void ensureProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
            progressDialog.setContentView(R.layout.fullscreenprogressbar);
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Looks up the user's staff row by UMId in the given organisation. With no row, the last
     * stored myGroupNo is returned unchanged, which is null before any match.
     */
    public String getMyGroupNo(int orgId)
    {
    	int umid = DataManager.getInstance().mySelf().UMId();
    	List list = db.findAllByWhere(StaffInfoBean.class, "enterpriseId==" + orgId + " And umid=="+umid);
    	if ((list != null) && (list.size() > 0))
		{
				StaffInfoBean siBean = (StaffInfoBean)list.get(0);
				myGroupNo = siBean.getGroupNo();
		}
    	Logger.trace("getMyGroupNo myGroupNo:"+myGroupNo);
    	return myGroupNo;
    }

    /**
     * gid is the staff's position in contacts, and infos holds [name, phone]. The staff itself
     * travels in user_data. An encoding failure skips that staff but keeps the rest.
     */
    private void buildSearchIndex(List<StaffInfoBean> contacts)
    {
        contactSearch = new ContactSearch(3);
        for (int i = 0; i < contacts.size(); i++) {
        	StaffInfoBean u = contacts.get(i);
            String str;
            str = u.getName();
            String str2 = u.getPhone();
            ContactSearch.Contact item = contactSearch.new Contact();
            item.gid = i;
            item.infos.add(str);
            item.infos.add(str2);
            item.user_data = u;
            try {
                contactSearch.add(item);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs buildSearchIndex to have run first. It maps each hit of the empty query back to its
     * StaffInfoBean through user_data. An encoding failure returns the list as collected so far.
     */
    private List<StaffInfoBean> searchContacts(){

        ArrayList contactTemp = new ArrayList();
        List<StaffInfoBean> contacts = new ArrayList<StaffInfoBean>();
        try {
        	contactTemp = contactSearch.search("",  0);

        	Logger.trace("contactTemp:" + contactTemp.size());
            for (int i = 0; i < contactTemp.size(); i++) {
                ContactSearch.Contact item = (ContactSearch.Contact) contactTemp.get(i);
                contacts.add( (StaffInfoBean)item.user_data);
            }
            return contacts;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    GestureDetector gestureDetector;

    /**
     * Every event goes to the gesture detector first, so a fling can switch modes even over the
     * lists. The event then reaches the views unless dispatchEnabled is false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(gestureDetector != null && event != null)
            gestureDetector.onTouchEvent(event);

        if(dispatchEnabled) {
            return super.dispatchTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        dispatchEnabled = false;
        if(!MyApp.myApp.isEnterprise || MyApp.myApp.company == null ) {
            dispatchEnabled = true;
            return false;
        }
        if(Math.abs(event1.getY()-event2.getY() )>120) {
            Logger.info("fling little space");
            dispatchEnabled =true;
            return false;
        } else {
            Logger.warn("fling Y space:"+Math.abs(event1.getY()-event2.getY() ));

            if(event1.getX()-event2.getX()>120 && Math.abs(velocityX)>200){
                Logger.info("left");
                if(showEnterprise == false)
                    showEnterpriseMode();
            } else if(event2.getX()-event1.getX()>120 && Math.abs(velocityX)>200){
                Logger.info("right");
                if(showEnterprise == true)
                    showContactsMode();
            }
            else{
                Logger.info("other");
            }
            dispatchEnabled = true;
            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent event) {
        return;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        return;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    // ---------------------------------------------------------------- listeners, handlers and tasks of this screen

    /** Hides the letter shown while the finger is on the side bar. */
    static class LetterHideTask implements Runnable {
        private final AddressBookActivity_Ver3 act;

        LetterHideTask(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void run() {
            act.letterView.setVisibility(View.GONE);
        }
    }

    /** Scrolls the list back to its first row (the search header). */
    static class ScrollToTopTask implements Runnable {
        private final AddressBookActivity_Ver3 act;

        ScrollToTopTask(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void run() {
            act.contactList.setSelection(0);
        }
    }

    /** Reloads the organisation from the local database. */
    static class StaffLoadTask implements Runnable {
        private final AddressBookActivity_Ver3 act;

        StaffLoadTask(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void run() {
            act.groupLoadHandler.sendEmptyMessage(1);
        }
    }

    /** The dialog shown while the contacts load: closed once they are loaded. */
    static class DialogTimerTask extends TimerTask {
        private final AddressBookActivity_Ver3 act;

        DialogTimerTask(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void run() {
            // The task cancels itself once hasLoadedUser is set, whether or not the dialog was
            // still showing.
            if (MyApp.myApp.hasLoadedUser) {
                if (act.progressDialog != null && act.progressDialog.isShowing()) {
                    act.progressDialog.dismiss();
                    act.progressDialog = null;
                    MyApp.myApp.loadingContacts = false;
                }
                cancel();
            }
        }
    }

    /** Staff of an organisation were synchronised (and stored by UMService): the tree is reloaded. */
    static class StaffDataListener implements DataBusListener {
        private final AddressBookActivity_Ver3 act;

        StaffDataListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onDataReceiver(Intent intent) {
            // The org id is read but unused, because the null bean makes onStaffResponse only log.
            int orgid = intent.getIntExtra("orgid", 0);
            act.onStaffResponse(0, 0, orgid, null, 0);
            act.messageHandler.sendEmptyMessage(3);
        }
    }

    /** Departments were synchronised or one was edited ("editGroup"): the tree is reloaded. */
    static class GroupDataListener implements DataBusListener {
        private final AddressBookActivity_Ver3 act;

        GroupDataListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onDataReceiver(Intent intent) {
            // If the extra is missing the group is null, and onGroupResponse then only closes the
            // progress dialog and logs.
            GroupInfoBean group = (GroupInfoBean) intent.getSerializableExtra(ReceiveEditDepartmentListener.EditedGroup);
            act.onGroupResponse(0, group, intent.getIntExtra("orgid", 0), 0);
            act.messageHandler.sendEmptyMessage(3);
        }
    }

    /** what 1: fills the department tree of the current organisation from the local database; 5: gives up waiting. */
    static class GroupLoadHandler extends Handler {
        private final AddressBookActivity_Ver3 act;

        GroupLoadHandler(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void handleMessage(Message msg) {
            // what 5 closes the progress dialog. what 1 needs a current company and an adapter;
            // anything else returns.
            if (msg.what == 5) {
                act.dismissProgress();
                return;
            }
            if (msg.what != 1 || MyApp.myApp.company == null || act.groupAdapter == null) {
                return;
            }
            int orgId = MyApp.myApp.company.getOrgId();
            // The collections are cleared in place because groupAdapter holds them. A department
            // with no staff gets no map entry. One staff query runs per department, so N
            // departments cost N + 1 queries.
            act.groups.clear();
            act.groupStaff.clear();
            List<GroupInfoBean> groups = act.db.findAllByWhere(GroupInfoBean.class, "enterpriseId==" + orgId);
            for (GroupInfoBean g : groups) {
                act.groups.add(g);
                List<StaffInfoBean> staffs = act.db.findAllByWhere(StaffInfoBean.class,
                        "enterpriseId==" + orgId + " and groupNo=='" + escapeSql(g.getNo()) + "'");
                if (staffs != null && staffs.size() > 0) {
                    act.groupStaff.put(g.getNo(), staffs);
                }
            }
            // Marks the tree as loaded, so refreshEnterpriseState stops requesting the first load.
            act.enterpriseChecked = true;
            act.groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 0 shows msg.obj as a toast, 1 puts a staff into the tree, 2 a department, 3 reloads the tree,
     * 4 hides the network tips, -110 hides the soft keyboard.
     */
    static class MessageHandler extends Handler {
        private final AddressBookActivity_Ver3 act;

        MessageHandler(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A toast is shown only when msg.obj carries a string.
                    if (msg.obj != null) {
                        UIToolKit.showToastShort(act.context, (String) msg.obj);
                    }
                    break;
                case 1:
                    if (act.groupAdapter != null) {
                        act.groupAdapter.addStaff((StaffInfoBean) msg.obj);
                        act.groupAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    if (act.groupAdapter != null) {
                        act.groupAdapter.addGroup((GroupInfoBean) msg.obj);
                        act.groupAdapter.notifyDataSetChanged();
                    }
                    break;
                case 3:
                    act.groupLoadHandler.sendEmptyMessage(1);
                    break;
                case 4:
                    act.hide(act.netTips);
                    break;
                case -110:
                    act.input(act.getCurrentFocus(), false);
                    break;
            }
        }
    }

    /** Redraws the contact list. */
    static class RefreshHandler extends Handler {
        private final AddressBookActivity_Ver3 act;

        RefreshHandler(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void handleMessage(Message msg) {
            if (contactAdapter != null) {
                contactAdapter.notifyDataSetChanged();
            }
        }
    }

    /** Redraws the contact list. */
    static class ListHandler extends Handler {
        private final AddressBookActivity_Ver3 act;

        ListHandler(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void handleMessage(Message msg) {
            if (contactAdapter != null) {
                contactAdapter.notifyDataSetChanged();
            }
        }
    }

    /** what 2 or arg1 2: redraws both lists (an icon or a contact changed); arg1 3: rebuilds the contact list. */
    static class UiHandler extends Handler {
        private final AddressBookActivity_Ver3 act;

        UiHandler(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 3 is checked first, so such a message rebuilds the contact adapter even when
            // what is 2.
            if (msg.arg1 == 3) {
                act.buildNormalData();
                act.contactList.setAdapter(contactAdapter);
            } else if (msg.what == 2 || msg.arg1 == 2) {
                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                }
                if (act.groupAdapter != null) {
                    act.groupAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Hides the side-bar letter. */
    static class LetterHandler extends Handler {
        private final AddressBookActivity_Ver3 act;

        LetterHandler(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void handleMessage(Message msg) {
            act.letterView.setVisibility(View.GONE);
        }
    }

    /** Scrolls the list to the row given as what; a stale position leaves the list where it is. */
    static class LetterScrollHandler extends Handler {
        private final AddressBookActivity_Ver3 act;

        LetterScrollHandler(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Any exception from an out-of-range position is ignored and the list stays put.
                act.contactList.setSelection(msg.what);
            } catch (Exception e) {
            }
        }
    }

    /** A touch on a list closes the soft keyboard. */
    static class ListTouchListener implements View.OnTouchListener {
        private final AddressBookActivity_Ver3 act;

        ListTouchListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            act.input(v, false);
            return false;
        }
    }

    /** A touch on the department tree closes the soft keyboard. */
    static class EnterpriseTouchListener implements View.OnTouchListener {
        private final AddressBookActivity_Ver3 act;

        EnterpriseTouchListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            act.input(v, false);
            return false;
        }
    }

    /** Scrolling the list closes the soft keyboard. */
    static class ScrollListener implements AbsListView.OnScrollListener {
        private final AddressBookActivity_Ver3 act;

        ScrollListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Fires on every scroll state change, including the return to idle.
            act.input(view, false);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /** A click on the screen outside the inputs closes the soft keyboard. */
    static class LayoutClickListener implements View.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        LayoutClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            act.input(v, false);
        }
    }

    /** The network tips' button opens the wireless settings. */
    static class SetNetClickListener implements View.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        SetNetClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            // NEW_TASK starts the settings screen as a task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(intent);
        }
    }

    /** A click on the search box opens the soft keyboard. */
    static class SearchClickListener implements View.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        SearchClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            act.input(v, true);
        }
    }

    /** The search box's clear button empties it. */
    static class DeleteClickListener implements View.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        DeleteClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            // setText("") also triggers SearchTextWatcher, which hides this button and passes the
            // empty query to the adapter.
            act.searchBox.setText("");
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Filters the shown list by the search text (the staff list in flat organisation mode, else the
     * contacts); the clear button shows while there is text.
     */
    static class SearchTextWatcher implements TextWatcher {
        private final AddressBookActivity_Ver3 act;

        SearchTextWatcher(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // grew tells the adapter whether the text got longer than before; a null previous text
            // counts as growth. For example "ab"→"abc" gives true and "abc"→"ab" gives false.
            boolean grew = act.searchText == null || text.length() > act.searchText.length();
            act.searchText = text;
            act.inSearch = text.length() > 0;
            if (act.inSearch) {
                act.show(act.deleteButton);
            } else {
                act.hide(act.deleteButton);
            }
            // The staff adapter is filtered only in flat organisation mode. The contact adapter's
            // flag is true only for non-empty text that grew.
            if (act.showEnterprise && !act.groupMode && act.staffAdapter != null) {
                act.staffAdapter.addressbookQuery(text, grew);
            } else if (contactAdapter != null) {
                contactAdapter.addressbookQuery(text, act.inSearch && grew);
            }
        }
    }

    /** The title's left button leaves the screen as the back key does. */
    static class TitleClickListener implements View.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        TitleClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            act.onBackPressed();
        }
    }

    /** Opens the menu-key menu. */
    static class MenuClickListener implements View.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        MenuClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            act.mainMenu.show();
        }
    }

    /** Opens the organisation's "more" menu under the clicked view. */
    static class PopupClickListener implements View.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        PopupClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            if (act.morePopup != null) {
                act.morePopup.showAsDropDown(v);
            }
        }
    }

    /** The title's right button: the organisation menu in organisation mode, else a new system contact (request 0). */
    static class AddClickListener implements View.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        AddClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            if (act.showEnterprise) {
                if (act.morePopup != null) {
                    act.morePopup.showAsDropDown(v);
                }
            } else {
                // Request 0; onActivityResult reads the new contact's id from the returned URI.
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                act.startActivityForResult(intent, 0);
            }
        }
    }

    /** The title switches between the contacts and the organisation; without one, the organisation chooser opens. */
    static class EnterpriseClickListener implements View.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        EnterpriseClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            // From organisation mode the title returns to the contacts. With an organisation
            // signed in it opens organisation mode, and otherwise it opens the chooser.
            if (act.showEnterprise) {
                act.showContactsMode();
            } else if (act.isEnterprise) {
                act.showEnterpriseMode();
            } else {
                new EnterpriseOpener(act.context).open();
            }
        }
    }

    /** Not used by the lists; a click just closes the soft keyboard. */
    static class ListItemClickListener implements AdapterView.OnItemClickListener {
        private final AddressBookActivity_Ver3 act;

        ListItemClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            act.input(view, false);
        }
    }

    /**
     * A contact row (row 0 is the search header): the "circle" entry opens the circles, a circle its
     * chat, a person the card.
     */
    static class ContactItemClickListener implements AdapterView.OnItemClickListener {
        private final AddressBookActivity_Ver3 act;

        ContactItemClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row 0 is the header. Row p maps to ContactAdapter.userList index p-1, which expects
            // that list to back the adapter in the same order.
            if (position == 0) {
                act.searchBox.requestFocus();
                return;
            }
            User user = ContactAdapter.userList.get(position - 1);
            // Usertype 1 covers the social entry (key "circle") and the circles. Usertype 0 is a
            // person. The -1 address-book label falls through and does nothing.
            if (user.getUsertype() == 1) {
                if ("circle".equals(user.defaultUmer().key())) {
                    act.startActivity(new Intent(act.context, Circle_Main.class));
                } else if (user.getUser_Infor() instanceof CircleBean) {
                    CircleBean cb = (CircleBean) user.getUser_Infor();
                    Intent chat = new Intent(act.context, Circle_Chat.class);
                    chat.putExtra("circleid", cb.getCircleid());
                    chat.putExtra("circlename", cb.getCircleName());
                    chat.putExtra("circleversion", cb.getVersion());
                    chat.putExtra("circletype", cb.getCircletype());
                    chat.putExtra("usertype", cb.getUserType());
                    chat.putExtra("mode", false);
                    act.startActivity(chat);
                }
            } else if (user.getUsertype() == 0) {
                Intent intent = new Intent(act.context, Personal_Card.class);
                intent.putExtra(Personal_Card.TARGET, "AddressBookActivity");
                intent.putExtra("linkmanIndex", position - 1);
                intent.putExtra("data", user);
                act.startActivity(intent);
            }
        }
    }

    /** A long press on a person (not the secretary) offers to edit (request 1) or delete the contact. */
    static class ContactItemLongClickListener implements AdapterView.OnItemLongClickListener {
        private final AddressBookActivity_Ver3 act;

        ContactItemLongClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                return false;
            }
            final int pos = position - 1;
            final User user = ContactAdapter.userList.get(pos);
            // Only persons can be edited or deleted; the header, circle entries and the 800 entry
            // are excluded.
            if (user.getUsertype() != 0 || user.defaultUmer().UMId() == 800) {
                return false;
            }
            String[] items = new String[] {act.getString(R.string.edit), act.getString(R.string.delete)};
            SysDialogToolKit.ShowListBuilder(act.context, items, user.name(), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // Kept for updateContactFromPicker, which writes the result back at this
                        // position when request 1 returns.
                        act.editingUser = user;
                        act.editingPosition = pos;
                        Intent edit = new Intent(Intent.ACTION_EDIT,
                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, user.id()));
                        act.startActivityForResult(edit, 1);
                    } else {
                        act.confirmDeleteContact(user);
                    }
                }
            }, "", "", "", null, null, null);
            return true;
        }
    }

    /** A staff row of the flat organisation list (row 0 is the search header) opens the staff's card. */
    static class EnterpriseItemClickListener implements AdapterView.OnItemClickListener {
        private final AddressBookActivity_Ver3 act;

        EnterpriseItemClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                return;
            }
            // Row p maps to index p-1 of the staff adapter's data, after the header.
            StaffInfoBean staff = act.staffAdapter.data.get(position - 1);
            Intent card = new Intent(act.context, Personal_Card.class);
            card.putExtra(Personal_Card.TARGET, "enterprise");
            card.putExtra("phone", staff.getPhone());
            card.putExtra("clickgroupno", staff.getGroupNo());
            card.putExtra("mygroupno", act.getMyGroupNo(staff.getEnterpriseId()));
            act.startActivity(card);
        }
    }

    /** An admin's long press on a staff row asks to delete the staff; the server's answer removes the row. */
    static class EnterpriseItemLongClickListener implements AdapterView.OnItemLongClickListener {
        private final AddressBookActivity_Ver3 act;

        EnterpriseItemLongClickListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Only administrators get the delete dialog; a long press by anyone else is not
            // consumed.
            if (position == 0 || !MyApp.myApp.isEnterpriseAdmin) {
                return false;
            }
            final StaffInfoBean staff = act.staffAdapter.data.get(position - 1);
            // Compares the signed-in user's key with the staff's phone, so nobody can delete their
            // own row.
            if (DataManager.getInstance().mySelf().key().equals(staff.getPhone())) {
                UIToolKit.showToastShort(act.context, "无法删除自己！");
                return true;
            }
            SysDialogToolKit.ShowInfoBuilder(act.context, "提示", "是否要删除" + staff.getName() + "?", "是", "", "否",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set before the request so that onModifyStaffResponse knows which
                            // database row to delete.
                            act.deletingStaff = staff;
                            MyApp.myApp.enterprise.editStaff.DeleteStaff(staff);
                        }
                    }, null, null);
            return true;
        }
    }

    /** Switches the organisation between the department tree and the flat staff list. */
    static void toggleGroupMode(AddressBookActivity_Ver3 act) {
        // Showing the flat list always rebuilds it from the database. updateMoreButton then
        // rebuilds the popup so that the toggle item's label follows the new mode.
        act.groupMode = !act.groupMode;
        if (act.groupMode) {
            act.show(act.enterpriseLayout);
            act.hide(act.contactsFrame);
        } else {
            act.show(act.contactsFrame);
            act.hide(act.enterpriseLayout);
            act.refreshListAdapter(false);
        }
        act.updateMoreButton();
    }

    /**
     * The admin's organisation menu: add staff, add department, maintain the organisation, tree or
     * list, new group chat, send a notice, leave.
     */
    static class ContactMenuListener implements AdapterView.OnItemClickListener {
        private final AddressBookActivity_Ver3 act;

        ContactMenuListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the seven items built by showPopupMenu(true).
            act.morePopup.dismiss();
            switch (position) {
                case 0:
                    act.startActivity(new Intent(act.context, NewEditStaffActivity.class).putExtra("mode", true));
                    break;
                case 1:
                    act.startActivity(new Intent(act.context, InputActivity.class).putExtra("mode", true));
                    break;
                case 2:
                    act.checkAdminPermission();
                    break;
                case 3:
                    toggleGroupMode(act);
                    break;
                case 4:
                    act.openMultiSelect();
                    break;
                case 5:
                    act.startActivity(new Intent(act.context, EnterpriseNotice_Send.class));
                    break;
                case 6:
                    act.confirmExitEnterprise();
                    break;
            }
        }
    }

    /** A member's organisation menu: tree or list, change password, new group chat, leave. */
    static class EnterpriseMenuListener implements AdapterView.OnItemClickListener {
        private final AddressBookActivity_Ver3 act;

        EnterpriseMenuListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the four items built by showPopupMenu(false).
            act.morePopup.dismiss();
            switch (position) {
                case 0:
                    toggleGroupMode(act);
                    break;
                case 1:
                    act.startActivity(new Intent(act.context, ModifyPassword.class).putExtra("mode", ModifyPassword.TAG_USER_PWD));
                    break;
                case 2:
                    act.openMultiSelect();
                    break;
                case 3:
                    act.confirmExitEnterprise();
                    break;
            }
        }
    }

    /** Leaving the organisation: back to the contacts, and the organisation is not restored at the next start. */
    static class ExitConfirmListener implements DialogInterface.OnClickListener {
        private final AddressBookActivity_Ver3 act;

        ExitConfirmListener(AddressBookActivity_Ver3 act) {
            this.act = act;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // company is cleared first, so addCircleEntries below skips organisation circles, and
            // reload sees no organisation and only switches to the contacts. Only LastOrg is
            // reset; the saved account and password are left as they are.
            MyApp.myApp.company = null;
            MyApp.myApp.isEnterprise = false;
            MyApp.myApp.setLong(MyApp.LastOrg, 0);
            act.addCircleEntries();
            act.reload();
            act.refreshEnterpriseState();
        }
    }

    /** Deletes the contact from the system address book and from the lists. */
    static class DeleteContactConfirm implements DialogInterface.OnClickListener {
        private final AddressBookActivity_Ver3 act;
        private final User user;

        DeleteContactConfirm(AddressBookActivity_Ver3 act, User user) {
            this.act = act;
            this.user = user;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Deletes the system raw contacts with this contact id, then the cache row, then the
            // user from both lists by object. A change notice of type 1 follows when
            // connNotificationState is 2.
            act.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] {String.valueOf(user.id())});
            ContactDB cdb = new ContactDB(act.context);
            cdb.open();
            cdb.deleteOneRowData(String.valueOf(user.id()));
            cdb.close();
            MyApp.myApp.userList.remove(user);
            ContactAdapter.userList.remove(user);
            if (MyApp.myApp.connNotificationState == 2) {
                MyApp.myApp.sendChangedUser.sendChangedUserList(1, user.defaultUmer().key() + ";" + user.name());
            }
            contactAdapter.notifyDataSetChanged();
        }
    }
}
