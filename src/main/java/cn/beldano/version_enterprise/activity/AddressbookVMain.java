/*
 * Runs the enterprise address book screen: one pager page with a search box, organization entry
 * rows, a trial/offline banner and a list of frequently contacted staff. onCreate inflates the
 * page, wires the shared listeners and starts a background task through TaskRunner. Typing feeds
 * search(), which queries the staff and user indexes (staffSearch, userSearch) and CrmDao, then
 * merges the hits in updateListView(). While resumed, the activity registers under its simple
 * class name with the staff-list and online-status protocols, and their callbacks post messages to
 * uiHandler. The static instance and isForeground fields say whether the screen is live, and
 * onPause clears both.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.CommonContactPersonBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.toolKits.SearchItem;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.view.KeyMenuHelper;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CommonPersonAdapter;
import cn.beldano.version_enterprise.adapter.ContactListAdapter;
import cn.beldano.version_enterprise.db.bean.CrmPersonBean;
import cn.beldano.version_enterprise.db.bean.OnlineStatus;
import cn.beldano.version_enterprise.db.settings.SettingsStore;
import cn.beldano.version_enterprise.db.dao.CrmDao;
import cn.beldano.version_enterprise.db.dao.StaffDao;
import cn.beldano.version_enterprise.protocol.staff.StaffListListener;
import cn.beldano.version_enterprise.protocol.online.OnlineStatusListener;
import cn.beldano.version_enterprise.toolkit.TabInfoUtil;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.view.MenuCallback;
import cn.beldano.version_enterprise.view.AddMenuPopup;

import com.beldano.mytextedit.SearchEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressbookVMain extends BaseActivity implements StaffListListener, OnlineStatusListener, MenuCallback {

    /**
     * Set in onCreate and onResume and nulled in onPause, so it is null whenever the screen is
     * paused; ensureProgressDialog and the menu-key path check it before use.
     */
    public static AddressbookVMain instance;
    /**
     * Only while this is true does ensureProgressDialog create the dialog and showProgress show
     * it.
     */
    public static boolean isForeground = false;
    public static boolean needRefresh = false;
    public static boolean hasPendingLoad = false;
    private KeyMenuHelper toolMenu = null;
    private Dialog progressDialog = null;
    /**
     * What-codes for uiHandler; onOnlineStatusChanged posts 18 as a literal, so changing
     * msgRefreshOnline must be mirrored there.
     */
    private final int msgShowTips = 17;
    private final int msgRefreshOnline = 18;

    // Combined search results shown in the list
    private List<Object> mergedResults = new ArrayList<Object>();

    // Key under which this activity registers as a listener
    private String className = null;

    // Frequent contacts layout and list
    private LinearLayout commonPersonLayout = null;
    private ListView commonPersonList = null;
    /**
     * Created lazily on the first loadCommonPersons call and then reused; it wraps commonPersons,
     * so refilling that list and calling notifyDataSetChanged updates the rows.
     */
    CommonPersonAdapter commonPersonAdapter = null;
    private List<CommonContactPersonBean> commonPersons = new ArrayList<CommonContactPersonBean>();

    // Contact search engines — volatile for safe publication
    private volatile ContactSearch staffSearch = null;
    private volatile ContactSearch userSearch = null;

    public ViewPager viewPager;

    // Pager pages (a single page)
    List<View> pageViews = new ArrayList<View>(2);
    /**
     * Per-source hit lists; search() clears all three on every keystroke, and crmResults is
     * replaced by the list CrmDao returns rather than filled.
     */
    List<StaffInfoBean> staffResults = new ArrayList<StaffInfoBean>();
    private List<User> userResults = new ArrayList<>();
    List<CrmPersonBean> crmResults = new ArrayList<>();
    /**
     * Taken from getAccountId in onCreate and again in each onResume; it scopes StaffDao.findAll
     * and CrmDao.search and is part of the settings sync key.
     */
    int userId;
    int companyId;

    // Page elements
    SearchEditText searchEdit;
    private ImageView searchButton;
    private View pageView;
    AddressbookPagerAdapter pagerAdapter;
    LinearLayout searchResultLayout;
    /** 搜索无结果时显示的“无结果”的提示 */
    LinearLayout emptyResultLayout;
    LinearLayout trialAccountLayout;
    private RelativeLayout pullRefreshLayout;
    private RelativeLayout orgInfoLayout;
    private RelativeLayout orgCircleLayout;
    private RelativeLayout orgCrmLayout;
    private TextView trialRegisterText;
    private TextView closeTipText;
    private TextView openTipText;
    private TextView orgNameText;
    private ContactListAdapter searchAdapter;
    private PinnedHeaderListView allContactList;

    TitleBar titleBar;
    AddMenuPopup popupMenu;

    private LayoutInflater inflater;

    // Cached state flags
    boolean isTrialMode = false;
    /**
     * Reset in onCreate and set true once SetPassActivity returns RESULT_OK; while false, onResume
     * may open the password setup.
     */
    public boolean tipsShown = false;

    /** Click listener shared by the page's views */
    private View.OnClickListener clickListener = new TabClickListener(this);

    /**
     * Protocol callbacks go through this handler: onStaffListLoaded sends what=2 with the list,
     * and onOnlineStatusChanged sends 18.
     */
    public Handler uiHandler = new UiHandler(this);

    // Title bar plus-button rotation state
    boolean isMenuRotated = false;

    // Item click listener
    AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

    // Popup dismiss listener
    PopupWindow.OnDismissListener dismissListener = new DismissListener(this);

    // Handler for delayed messages
    public Handler delayHandler = new DelayHandler(this);

    public AddressbookVMain() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initViews, which takes its LayoutInflater from instance.
        AddressbookVMain.instance = this;
        this.className = this.getClass().getSimpleName();
        userId = getAccountId();
        // Read once per creation, unlike userId; it is combined with userId to build the sync key
        // in onResume.
        companyId = AppContext.getInstance().getCompany().getId();
        setContentView(R.layout.addressbookvmain);
        this.tipsShown = false;
        initViews();
        setTitleBar(titleBar);
    }

    /**
     * An empty keyword restores the status banner and hides both result panels. Any other keyword
     * fills the three source lists, redraws synchronously, then hands the keyword to a background
     * task.
     */
    private void search(String sk) {
        // Collect user, staff and CRM matches into one result list
        this.mergedResults.clear();

        this.staffResults.clear();
        this.userResults.clear();
        this.crmResults.clear();

        if (sk.length() == 0) {
            refreshStatus();
            searchResultLayout.setVisibility(View.GONE);
            emptyResultLayout.setVisibility(View.GONE);
        } else {
            ArrayList sRets = null;
            ArrayList uRets = null;
            boolean sIsEmpty = false;
            boolean cIsEmpty = false;
            try {
                // If staffSearch is still null, the exception is thrown before userSearch runs, so
                // both hit lists stay null and count as zero.
                sRets = this.staffSearch.search(sk, 0);
                uRets = this.userSearch.search(sk, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int sSize = sRets == null ? 0 : sRets.size();
            int uSize = uRets == null ? 0 : uRets.size();

            for (int i = 0; i < sSize; ++i) {
                this.staffResults.add((StaffInfoBean) ((SearchItem) sRets.get(i)).data);
            }
            for (int i = 0; i < uSize; ++i) {
                this.userResults.add((User) ((SearchItem) uRets.get(i)).data);
            }
            // CRM matches come from a database query on each call, not from an in-memory index.
            this.crmResults = CrmDao.search(userId, sk);

            if (this.staffResults.size() == 0) {
                sIsEmpty = true;
            }
            if (this.crmResults.size() == 0) {
                cIsEmpty = true;
            }

            // updateListView picks between the "no result" panel and the merged list from the
            // three lists filled above.
            this.updateListView();

            // Continue the search in the background
            String pinyinKeyword = "";
            // pinyinKeyword stays empty unless DateRangeUtils.isPinyin accepts the keyword.
            if (DateRangeUtils.isPinyin(sk)) {
                pinyinKeyword = sk;
            }
            this.loadSearchResult(sk, pinyinKeyword, sk, !sIsEmpty, cIsEmpty);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listeners here stops protocol callbacks from driving views while the screen
        // is paused.
        unregisterCallbacks();
        this.dismissProgress();
        AddressbookVMain.isForeground = false;
        AddressbookVMain.instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AddressbookVMain.instance = this;
        AddressbookVMain.isForeground = true;
        MyApp.currentActivity = this;
        userId = getAccountId();
        registerCallbacks();
        String orgName = getOrgName();
        // Falls back to the fixed team label when the stored organization name is empty.
        orgNameText.setText(DateRangeUtils.isEmpty(orgName) ? "我的团队" : orgName);

        if (SettingsStore.getInstance().needsSync()) {
            // The key is the numeric sum turned into a string: companyId 100 and userId 23 give
            // "123", not "10023".
            SettingsStore.getInstance().sync("" + (companyId + userId));
        }

        // Check whether the default password is still in use
        boolean shouldChangePassword = SettingsStore.getInstance().isPasswordSet();
        if (!tipsShown && !shouldChangePassword) {
            this.showPasswordSetup();
        }

        delayHandler.sendEmptyMessageDelayed(4, 1000);

        this.refreshStatus();

        // Another screen raises shortNameChanged; the title is reapplied and the flag cleared, so
        // this runs once per change.
        if (MoreApp_EnterpriseVersion.shortNameChanged) {
            this.applyTabInfo(false);
            MoreApp_EnterpriseVersion.shortNameChanged = false;
        }

        if (searchEdit.getText().length() != 0) {
            trialAccountLayout.setVisibility(View.GONE);
        }
        // Keeps the search box from taking focus on every resume; taps still reach it through
        // clickListener.
        this.searchEdit.setFocusable(false);
        this.loadCommonPersons();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back first clears a non-blank search and only otherwise goes to ToastUtils.handleBack.
        // Either way true is returned, so Back never reaches super.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (searchEdit.getText().toString().trim().length() > 0) {
                searchEdit.setText("");
            } else {
                ToastUtils.handleBack(this);
            }
        } else {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                try {
                    // The menu is built on the live instance; any exception returns false before
                    // super.onKeyDown is called.
                    if (AddressbookVMain.instance != null) {
                        this.toolMenu = new KeyMenuHelper(AddressbookVMain.instance);
                        this.toolMenu.build();
                        this.toolMenu.show();
                        MainActivity.instance.menuShowing = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }

    /**
     * Register this activity as staff list and online status listener.
     */
    private void registerCallbacks() {
        // Listeners are keyed by simple class name, so a second put with the same key replaces the
        // earlier entry, and removal uses the same key.
        MyApp.app.protocols.staffProtocol.listeners.put(className, this);
        MyApp.app.protocols.onlineProtocol.listeners.put(className, this);
    }

    /**
     * Remove callback listeners.
     */
    private void unregisterCallbacks() {
        try {
            MyApp.app.protocols.staffProtocol.listeners.remove(className);
            MyApp.app.protocols.onlineProtocol.listeners.remove(className);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        titleBar = new TitleBar(this);
        viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(AddressbookVMain.instance);
        }

        // The single inflated page is stored in pageViews for AddressbookPagerAdapter; every later
        // findViewById in this method searches that page.
        pageView = this.inflater.inflate(R.layout.pulltofreshpage, null);
        pageViews.add(pageView);
        pagerAdapter = new AddressbookPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener(this));

        this.allContactList = (PinnedHeaderListView) pageView.findViewById(R.id.alllist);
        // The header is inflated against the list for its layout params but not attached; the list
        // receives it through setPinnedHeader.
        View headerView = this.getLayoutInflater().inflate(R.layout.listview_item_header, this.allContactList, false);
        this.allContactList.setPinnedHeader(headerView);

        this.searchResultLayout = (LinearLayout) pageView.findViewById(R.id.ln_search1);
        this.emptyResultLayout = (LinearLayout) pageView.findViewById(R.id.ln_search2);
        this.searchEdit = (SearchEditText) pageView.findViewById(R.id.et_search);
        this.searchButton = (ImageView) pageView.findViewById(R.id.btn_search);
        this.trialRegisterText = (TextView) pageView.findViewById(R.id.exper_regeister);
        this.closeTipText = (TextView) pageView.findViewById(R.id.close_exper_tip);
        this.openTipText = (TextView) pageView.findViewById(R.id.open_exper_tip);
        this.trialAccountLayout = (LinearLayout) pageView.findViewById(R.id.exper_account_layout);
        this.pullRefreshLayout = (RelativeLayout) pageView.findViewById(R.id.addressbook_rlayout_pulltofreshpage);
        this.orgInfoLayout = (RelativeLayout) pageView.findViewById(R.id.orgInfoLayout);
        this.orgCircleLayout = (RelativeLayout) pageView.findViewById(R.id.orgCircleLayout);
        this.orgCrmLayout = (RelativeLayout) pageView.findViewById(R.id.orgCrmLayout);
        this.orgNameText = (TextView) pageView.findViewById(R.id.orgName);
        this.commonPersonLayout = (LinearLayout) pageView.findViewById(R.id.common_person_llayout_pulltofreshpage);
        this.commonPersonList = (ListView) pageView.findViewById(R.id.common_person_list_pulltofreshpage);

        // titleBar must already exist here, which is why it is constructed at the top of
        // initViews.
        this.applyTabInfo(false);

        this.searchEdit.setOnClickListener(clickListener);
        this.searchButton.setOnClickListener(clickListener);
        this.trialRegisterText.setOnClickListener(clickListener);
        this.closeTipText.setOnClickListener(clickListener);
        this.openTipText.setOnClickListener(clickListener);
        this.pullRefreshLayout.setOnClickListener(clickListener);
        this.orgInfoLayout.setOnClickListener(clickListener);
        this.orgCircleLayout.setOnClickListener(clickListener);
        this.orgCrmLayout.setOnClickListener(clickListener);
        this.commonPersonList.setOnItemClickListener(new CommonPersonClickListener(this));
        this.searchEdit.addTextChangedListener(new SearchTextWatcher(this));

        // Background work is started only after every view and listener is wired.
        TaskRunner.execute(new ContactLoadCallback(this));
    }

    /**
     * Builds a mode-0 index over the given users; each item keeps its list position as index and
     * the User as data.
     */
    private void buildUserSearch(ArrayList<User> userList) {
        try {
            this.userSearch = new ContactSearch(0);
            int size = userList.size();

            for (int i = 0; i < size; ++i) {
                User user = userList.get(i);
                SearchItem item = new SearchItem(this.userSearch);
                item.index = i;
                // Appending "" turns a null field into the text "null", which then becomes a
                // searchable key.
                item.keys.add(user.getName() + "");
                item.keys.add(user.getPhone() + "");
                item.keys.add(user.getCompany() + "");
                item.keys.add(user.getRemark() + "");
                item.data = user;
                this.userSearch.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads all staff for userId and indexes them in mode 3 by name, phone, scompany, job and
     * address. Any exception is printed and leaves staffSearch as far as it got.
     */
    final void buildStaffSearch() {
        try {
            List<StaffInfoBean> staffList = StaffDao.findAll(userId);

            this.staffSearch = new ContactSearch(3);
            int size = staffList.size();

            for (int i = 0; i < size; ++i) {
                StaffInfoBean bean = staffList.get(i);
                SearchItem item = new SearchItem(this.staffSearch);
                item.index = i;
                item.keys.add(bean.getName() + "");
                item.keys.add(bean.getPhone() + "");
                item.keys.add(bean.getScompany() + "");
                item.keys.add(bean.getJob() + "");
                item.keys.add(bean.getAddress() + "");
                // Staff with a positive umid get an extra "um" key, so searching for "um" matches
                // them.
                if (bean.getUmid() > 0) {
                    item.keys.add("um");
                }
                item.data = bean;
                this.staffSearch.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTipsClosed() {
    }

    /**
     * loginState 1 shows online and hides the banner; 2 shows offline, enters trial mode and shows
     * the disconnection text; any other value leaves the UI unchanged.
     */
    public void refreshStatus() {
        switch (MyApp.app.loginState) {
            case 1:
                titleBar.showOnline();
                this.isTrialMode = false;
                if (this.trialAccountLayout != null) {
                    this.trialAccountLayout.setVisibility(View.GONE);
                }
                break;
            case 2:
                titleBar.showOffline();
                this.isTrialMode = true;
                this.showTrialTip(false);
                break;
        }
    }

    private void showTrialTip(boolean showForward) {
        // Falls back to a lookup on the activity's own layout when the fields from initViews are
        // not set.
        if (this.trialAccountLayout == null) {
            this.trialAccountLayout = (LinearLayout) findViewById(R.id.exper_account_layout);
        }
        if (this.trialRegisterText == null) {
            this.trialRegisterText = (TextView) findViewById(R.id.exper_regeister);
        }
        if (showForward) {
            this.trialRegisterText.setText("立即注册自己的组织，进行移动办公");
        } else {
            this.trialRegisterText.setText("与服务器断开连接，请检查网络设置");
        }
        this.trialAccountLayout.setVisibility(View.VISIBLE);
    }

    private void applyTabInfo(boolean reload) {
        titleBar.setTitle(TabInfoUtil.getTabTitle(TabInfoUtil.TabTAG.addressbook));
    }

    /**
     * Synchronized on the activity. Results are merged users first, then staff, then CRM: 2 users,
     * 3 staff and 0 CRM give 5 rows, with the users on top. A new adapter is built on every call
     * and also serves as the scroll listener.
     */
    synchronized final void updateListView() {
        boolean staffEmpty = this.staffResults.size() == 0;
        boolean userEmpty = this.userResults.size() == 0;
        boolean crmEmpty = this.crmResults.size() == 0;

        if (staffEmpty && userEmpty && crmEmpty) {
            this.trialAccountLayout.setVisibility(View.GONE);
            this.searchResultLayout.setVisibility(View.GONE);
            this.emptyResultLayout.setVisibility(View.VISIBLE);
            this.allContactList.setVisibility(View.GONE);
        } else {
            mergedResults.clear();
            if (!userEmpty) {
                mergedResults.addAll(userResults);
            }
            if (!staffEmpty) {
                mergedResults.addAll(staffResults);
            }
            if (!crmEmpty) {
                mergedResults.addAll(crmResults);
            }
            this.trialAccountLayout.setVisibility(View.GONE);
            this.searchResultLayout.setVisibility(View.VISIBLE);
            this.emptyResultLayout.setVisibility(View.GONE);
            this.allContactList.setVisibility(View.VISIBLE);
            this.searchAdapter = new ContactListAdapter(mergedResults, context);
            this.allContactList.setAdapter(this.searchAdapter);
            this.allContactList.setOnScrollListener(this.searchAdapter);
        }
    }

    /**
     * Applies the same 1/2 mapping as refreshStatus, but to a status value passed in by the
     * caller.
     */
    protected void applyStatus(int status) {
        switch (status) {
            case 1:
                titleBar.showOnline();
                this.isTrialMode = false;
                if (this.trialAccountLayout != null) {
                    this.trialAccountLayout.setVisibility(View.GONE);
                }
                break;
            case 2:
                titleBar.showOffline();
                this.isTrialMode = true;
                this.showTrialTip(false);
                break;
        }
    }

    private void setTitleBar(TitleBar tb) {
        // The titleBar passed in is the one created in initViews; this only configures its buttons
        // and click targets.
        titleBar = tb;
        titleBar.showBackButton(false);
        titleBar.showRightText(false);
        titleBar.setRightIcon(R.drawable.title_add);
        titleBar.addButton.setOnClickListener(new TitleLeftClickListener(this));
        titleBar.rightButton.setOnClickListener(new TitleRightClickListener(this));
        titleBar.titleText.setOnClickListener(new TitleMiddleClickListener(this));
    }

    final void rotateMenu() {
        // The popup always closes; the plus icon is rotated back only if it was rotated.
        this.popupMenu.close();
        if (this.isMenuRotated) {
            titleBar.addButton.startAnimation(createRotateAnimation(this.isMenuRotated));
            this.isMenuRotated = false;
        }
    }

    private static Animation createRotateAnimation(boolean rotated) {
        float from = rotated ? -45.0f : 0.0f;
        float to = rotated ? 0.0f : -45.0f;
        // Mode 1 is Animation.RELATIVE_TO_SELF, so 0.5/0.5 pivots about the view's center.
        // rotated=true animates -45° to 0°, and false animates 0° to -45°.
        Animation anim = new RotateAnimation(from, to, 1, 0.5f, 1, 0.5f);
        anim.setStartOffset(0);
        anim.setDuration(100);
        anim.setInterpolator(new DecelerateInterpolator());
        // fillAfter keeps the icon at its final angle once the 100 ms animation ends.
        anim.setFillAfter(true);
        return anim;
    }

    final void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    private void showProgress(String tip) {
        this.ensureProgressDialog();
        // The dialog appears only in the foreground; the tip text is replaced only when a
        // non-empty tip is given.
        if (this.progressDialog != null && !this.progressDialog.isShowing() && AddressbookVMain.isForeground) {
            this.progressDialog.show();
            TextView tv = (TextView) this.progressDialog.findViewById(R.id.progressTip);
            if (tv != null && DateRangeUtils.isNotEmpty(tip)) {
                tv.setText(tip);
            }
        }
    }

    private void ensureProgressDialog() {
        // The dialog is created at most once and never while the screen is paused.
        if (this.progressDialog == null && AddressbookVMain.instance != null &&
                AddressbookVMain.isForeground) {
            this.progressDialog = new Dialog(AddressbookVMain.instance, R.style.Dialog_Fullscreen);
            this.progressDialog.setContentView(R.layout.fullscreenprogressbar);
        }
    }

    /**
     * If the last login password is still the default "123456",
     * open SetPassActivity so the user can change it.
     */
    private void showPasswordSetup() {
        String pass = settings.getString("LastLoginAccountPwd");
        if (pass.equals("123456")) {
            Intent i = new Intent(AddressbookVMain.this.context, SetPassActivity.class);
            // Request code 1 is the code onActivityResult checks.
            AddressbookVMain.this.startActivityForResult(i, 1);
        }
    }

    /**
     * Handles the result of SetPassActivity (request code 1).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            tipsShown = true;
            this.showTips();
        }
    }

    /**
     * Show the usage tips overlay if needed.
     */
    final void showTips() {
        try {
            if (ToastUtils.shouldShowTips(context, 2, true)) {
                // Users who are neither admin nor manager get the normal tips image; an admin or a
                // manager gets the admin image.
                if (!MyApp.app.isAdmin && !NetworkUtil.isManager()) {
                    ToastUtils.showTips(context, R.layout.enterprise_page_tips, R.drawable.addressbook_normal_tips, this, MainActivity.tipsParent);
                } else {
                    ToastUtils.showTips(context, R.layout.enterprise_page_tips, R.drawable.addressbook_admin_tips, this, MainActivity.tipsParent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStaffListLoaded(int flag, int total, int loaded, List<StaffInfoBean> staffList) {
        // Only the list is forwarded; flag, total and loaded do not reach the handler.
        Message msg = Message.obtain();
        msg.obj = staffList;
        msg.what = 2;
        this.uiHandler.sendMessage(msg);
    }

    /**
     * Runs the rest of the search in the background.
     */
    private void loadSearchResult(String keyword, String pinyinKeyword,
                                  String rawKeyword, boolean hasStaffResults, boolean hasCrmResults) {
        // The keyword is the only argument SearchCallback receives.
        TaskRunner.execute(new SearchCallback(this, keyword));
    }

    /**
     * action = 1: open organization info page
     * action = 3: activate the search box
     */
    public void triggerAction(int action) {
        // Values other than 1 and 3 do nothing, and each branch skips a view that has not been
        // initialized.
        switch (action) {
            case 3:
                if (this.searchEdit != null) {
                    this.searchEdit.activate();
                }
                break;
            case 1:
                if (this.orgInfoLayout != null) {
                    this.orgInfoLayout.performClick();
                }
                break;
        }
    }

    public void loadCommonPersons() {
        // The section stays hidden unless at least one stored contact maps to a staff record.
        commonPersonLayout.setVisibility(View.GONE);
        if (commonPersonAdapter == null) {
            commonPersonAdapter = new CommonPersonAdapter(this, 0, commonPersons);
            commonPersonList.setAdapter(commonPersonAdapter);
        }
        // "1 = 1" always holds, so the clause only orders by count and caps the rows at ten.
        String where = "1 = 1 order by count desc limit 10";
        List<CommonContactPersonBean> list = MyApp.db.findAllByWhere(CommonContactPersonBean.class, where);
        commonPersons.clear();
        if (list != null && list.size() > 0) {
            List<StaffInfoBean> staffList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                // Each row is resolved to a staff member of the current organization, and rows
                // without one are dropped: 10 rows with 7 matches show 7.
                StaffInfoBean staff = StaffDao.find(list.get(i).getUmid(), SettingsStore.getInstance().getOrgId());
                if (staff != null) {
                    staffList.add(staff);
                    list.get(i).setStaff(staff);
                    commonPersons.add(list.get(i));
                }
            }
            // Online status is queried only for the resolved staff; the answer arrives through
            // onOnlineStatusChanged.
            MyApp.app.protocols.onlineProtocol.queryOnline(staffList);
        }
        if (commonPersons.size() > 0) {
            commonPersonLayout.setVisibility(View.VISIBLE);
        }
        commonPersonAdapter.notifyDataSetChanged();
        // Sizes the list to its rows after the data change.
        ToastUtils.setListViewHeight(commonPersonList);
    }

    @Override
    public void onOnlineStatusChanged(int i, HashMap<Integer, OnlineStatus> statusMap) {
        switch (i) {
            case 0:
            case 1:
                for (CommonContactPersonBean bean : this.commonPersons) {
                    OnlineStatus status = statusMap.get(bean.getUmid());
                    if (status != null) {
                        bean.getStaff().setOnline(status.getStatus());
                        bean.getStaff().setPcOnline(status.isPcOnline());
                        bean.getStaff().setPhoneOnline(status.isPhoneOnline());
                    }
                }
                break;
            default:
                break;
        }
        this.uiHandler.sendEmptyMessage(18);
    }
}
