/*
 * Runs the app screen, a two-page ViewPager. Its first page is a grid of app entries: displayList,
 * which is the server-derived remoteList followed by the built-in localList. Its second page is a
 * fixed grid of nine system items. onCreate and onResume fill the lists from the FinalDb table
 * through loadTaxList and queryLocalTaxes, and fall back to buildDefaultItems when no rows match.
 * onResume also registers the activity in GetTaxInfors.ehMap and sends a sync request through
 * sendTaxCommand. An accepted onGetTaxInfor callback merges one bean into remoteList and schedules
 * a delayed message 0, on which RefreshHandler rebuilds displayList and notifies the grid. The
 * title bar shows the organisation name and a login or logout button depending on MyApp state, and
 * the static saveTax persists beans and their images.
 */
package cn.beldano.um3.ui;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.content.DialogInterface;
import android.app.AlertDialog;
import cn.beldano.enterprise.activity.LoginEnterprise;
import java.util.Comparator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.adapter.TaxGridAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.tax.Protocol_GetTaxInfor;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.circle.ECircleList;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EditStaffActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.um3.ui.enterprise.EnterpriseOpener;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlx.ui.notepad.LXActivityLog;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlan;
import cn.beldano.umlx.ui.todo.LXActivityTodoMain;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 应用
 */
public class MoreApp_AlumniRecord_Ver2 extends BaseActivity implements Protocol_GetTaxInfor.EventHandler {

    /**
     * Static handle to the live screen. onCreate and onResume set it and onPause and onDestroy
     * clear it, so readers elsewhere see null whenever the activity is paused.
     */
    public static MoreApp_AlumniRecord_Ver2 instance;
    private TabPagerAdapter pagerAdapter;
    /**
     * Holds the two pages by ViewPager position, app entries at 0 and system items at 1.
     * TabPagerAdapter serves views straight from this list, so the order used in initViews is the
     * page order.
     */
    List<View> pageViews = new ArrayList<>();
    private View recommendPage;
    private View appPage;
    ViewPager viewPager;
    GridView recommendGrid; // 推荐列表
    GridView appGrid; // 应用列表
    LinearLayout mainLayout; // 背景layout
    /**
     * True from the end of onCreate until the first onPause. While it is set, onResume skips
     * refreshTitle and the grid rebinding that onCreate has already done.
     */
    boolean firstLoad; // 是否首次加载
    TextView mainTab1;
    TextView mainTab2;
    ImageView cursorView;
    /**
     * Pixel width of the viewpage_line drawable, measured in initCursor. Together with
     * cursorOffset it gives the tab width 2*cursorOffset + cursorWidth used by the cursor
     * animations.
     */
    int cursorWidth;
    /**
     * Left margin that centres the cursor inside half the screen width.
     */
    int cursorOffset = 0;
    /**
     * Page currently shown, kept by PagePageChangeListener; the next cursor animation starts from
     * this page.
     */
    int currentIndex = 0; // 当前页下标
    /**
     * Always true; it only decides which tab gets the highlight colour in initViews.
     */
    private final boolean enabled = true; // 是否启用精品推荐模块
    /**
     * Given displayList in onCreate. Refreshes change that list in place with clear and addAll and
     * then call notifyDataSetChanged.
     */
    public TaxGridAdapter gridAdapter; // 推荐列表 Adapter
    SimpleAdapter iconAdapter;

    // 当前应用列表数据
    public List<UMTaxBean> displayList = new ArrayList<UMTaxBean>();
    /**
     * Entries from the database and from the server. onGetTaxInfor merges into it by id and orgid,
     * and loadTaxList sorts it by show order.
     */
    public List<UMTaxBean> remoteList = new ArrayList<UMTaxBean>();
    /**
     * Built-in entries from buildDefaultItems, filled only when the database has no matching rows
     * and emptied otherwise. loadTaxList may assign a fresh list here, which RefreshHandler picks
     * up because it reads the field each time.
     */
    public List<UMTaxBean> localList = new ArrayList<UMTaxBean>();

    ImageView workOrgTip;

    /**
     * Set on every onResume. onGetTaxInfor stamps incoming beans with localItemType -1 when this
     * is true and -2 when it is false, the same values loadTaxList queries with.
     */
    public boolean enterpriseMode = false; // 是否处于企业模式

    /**
     * When set, the next onResume switches to page 0 and clears the flag.
     */
    public static boolean pendingReset = false;
    /**
     * Opened in onCreate before loadTaxList, which reads it through queryLocalTaxes.
     */
    FinalDb database;
    /**
     * Row threshold in loadTaxList. Fewer saved entries than this, for example 5 against 7, reset
     * the organisation's stored last date to 0 through Protocol_GetTaxInfor.setLastDate.
     */
    public static int minListSize = 7;
    /**
     * Organisation id passed to every sync request; it is 0 outside enterprise mode.
     */
    int currentOrgId = 0;
    private TitlePanel titleBar;
    /**
     * Title text for the bar and for the two-line enterprise title. It is also passed to the card
     * screen as LXMultiCardPathName.
     */
    public static  String appTitle = "应用";

    /**
     * The order of calls in onCreate matters. The database must exist before loadTaxList and
     * titleBar before refreshTitle. displayList must be filled before gridAdapter is built with it
     * and before initViews binds that adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_more_viewpage);
        // Set before initTitleBar, because the TitlePanel is constructed with instance.
        instance = this;
        database = EnterpriseDB.getDB(context);
        initTitleBar();
        refreshTitle();

        if (MyApp.myApp.company != null) {
            currentOrgId = MyApp.myApp.company.getOrgId();
            // The type comes from the stored organisation record; onResume repeats this lookup so
            // that a change made while paused is picked up.
            MyApp.myApp.EnterpriseType = EnterpriseDB.getEnterpriseType(currentOrgId);
        }

        // -2 selects the personal list, and loadTaxList then queries with enterprise type -1
        // whatever type is passed.
        loadTaxList(-2, MyApp.myApp.EnterpriseType);

        gridAdapter = new TaxGridAdapter(displayList, instance);

        initCursor();

        initViews();

        // Set after initViews so that the first onResume does not rebind the grids a second time.
        firstLoad = true;

        Logger.info("MoreApp_AlumniRecord onCreate isfirstload:" + firstLoad);

        initActivityTags();
    }

    /**
     * Reloads the personal (-2) list, which already refills displayList, then posts message 0.
     * RefreshHandler then rebuilds displayList from remoteList and localList and notifies the grid
     * adapter.
     */
    public void reload() {
        loadTaxList(-2, MyApp.myApp.EnterpriseType);
        handler.sendEmptyMessage(0);
    }


    /**
     * Points the title bar's right button at logout when MyApp reports an organisation login and
     * at login otherwise, restoring the single-line title in that case. It also refreshes
     * MainActivity's unread counts when that activity exists.
     */
    public void updateLoginButton() {

        if(MainActivity.act != null) {
            MainActivity.act.setUnreadCallAndMsgNum();
        }

        if(MyApp.myApp.isEnterprise) {
            titleBar.right.setText("登出");
            titleBar.right.setOnClickListener(new LogoutClickListener(this));
        } else {
            refreshTitle();
            titleBar.right.setText("登录");
            titleBar.right.setOnClickListener(new LoginClickListener(this));
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info("MoreApp_AlumniRecord onDestroy isfirstload"+firstLoad);
        // Code reading the static handle finds null once the activity is destroyed.
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the first pause clears firstLoad; from then on every onResume rebuilds the grids.
        if(firstLoad){
            firstLoad = false;
        }
        Logger.info("MoreAppActivity_ViewPage_LX onPause isfirstload:"+firstLoad);
        // The handle stays null while paused, until onResume sets it again.
        instance = null;
        // Unregisters from sync callbacks; the key must match the one put in onResume.
        MyApp.myApp.GetTaxInfors.ehMap.remove("MoreApp_AlumniRecord");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("MoreApp_AlumniRecord onResume isfirstload:" +firstLoad + " currIndex:"+currentIndex);
        // Registers under the key that onPause removes, before any sync request below is sent.
        MyApp.myApp.GetTaxInfors.ehMap.put("MoreApp_AlumniRecord", this);
        instance = this;

        updateWorkOrgTip();

        // On the first resume onCreate has already set the title.
        if (!firstLoad) {
            refreshTitle();
        }

        // Each handled enterprise type reloads the enterprise (-1) list, notifies the grid, labels
        // the first tab and sends a sync request.
        if (MyApp.myApp.isEnterprise) {
            // Assumes MyApp.myApp.company is non-null whenever isEnterprise is true.
            currentOrgId = MyApp.myApp.company.getOrgId();
            MyApp.myApp.EnterpriseType = EnterpriseDB.getEnterpriseType(currentOrgId);
            Logger.info("onresume app.EnterpriseType:" + MyApp.myApp.EnterpriseType);

            // A negative type matches no case and falls into default, which does nothing, so the
            // list and the tab label stay as they were.
            switch (MyApp.myApp.EnterpriseType) {

                case 0: {// 移动办公
                    loadTaxList(-1, MyApp.myApp.EnterpriseType);
                    gridAdapter.notifyDataSetChanged();
                    mainTab1.setText("移动办公");
                    enterpriseMode = true;

                    // Types 0 and 1 sync only when MyApp.myApp.getLoginFlag() is set. Types 2 and
                    // above sync on every resume.
                    if (MyApp.myApp.getLoginFlag()) {
                        // sendTaxCommand passes the same two constants in every branch; only the
                        // organisation id and the token differ.
                        String token = DataManager.getInstance().mySelf().key();
                        try {
                            sendTaxCommand(0, 3, token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                case 1: { // 校友空间
                    loadTaxList(-1, MyApp.myApp.EnterpriseType);
                    gridAdapter.notifyDataSetChanged();
                    mainTab1.setText("校友空间");
                    enterpriseMode = true;

                    if (MyApp.myApp.getLoginFlag()) {
                        String token = DataManager.getInstance().mySelf().key();
                        try {
                            sendTaxCommand(0, 3, token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                case 2: { // 移动税务
                    enterpriseMode = true;
                    loadTaxList(-1, MyApp.myApp.EnterpriseType);
                    gridAdapter.notifyDataSetChanged();
                    mainTab1.setText("移动税务");
                    String token = DataManager.getInstance().mySelf().key();
                    try {
                        sendTaxCommand(0, 3, token);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                default: {
                    // Types above 4 get no label of their own and keep whatever text the first tab
                    // already shows.
                    if (MyApp.myApp.EnterpriseType > 2) {

                        if (MyApp.myApp.EnterpriseType == 3) {
                            mainTab1.setText("协会空间");
                        } else if (MyApp.myApp.EnterpriseType == 4) {
                            mainTab1.setText("商会空间");
                        }
                        enterpriseMode = true;
                        loadTaxList(-1, MyApp.myApp.EnterpriseType);
                        gridAdapter.notifyDataSetChanged();
                        String token = DataManager.getInstance().mySelf().key();
                        try {
                            sendTaxCommand(0, 3, token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        } else if (!MyApp.myApp.isEnterprise) {
            // Outside enterprise mode the personal list is loaded and the sync request goes out
            // with organisation 0.
            currentOrgId = 0;
            loadTaxList(-2, MyApp.myApp.EnterpriseType);
            mainTab1.setText("移动办公");
            enterpriseMode = false;
            String token = DataManager.getInstance().mySelf().key();
            try {
                sendTaxCommand(0, 3, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Later resumes rebuild the system grid adapter and rebind both grids and their listeners.
        if (!firstLoad) {
            initIconGrid();
            bindRecommendGrid();
            initIconGridListeners();
            initRecommendGridListeners();

            firstLoad = false;
            // Page 1 was showing, so the cursor jumps at once to the second tab. It ends at
            // 2*cursorOffset + cursorWidth, which is half the screen: with a 1080-pixel screen and
            // a 200-pixel line, cursorOffset is 170 and the end point is 540. setFillAfter keeps
            // it there after the zero-length animation.
            if (currentIndex == 1) {
                int offset = 2 * cursorOffset + cursorWidth;
                Animation animation = new TranslateAnimation(cursorOffset, offset, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(0);
                cursorView.startAnimation(animation);
            }
        }

        // 需要重置时切回第一页
        if (pendingReset) {
            if (currentIndex != 0) {
                // Changing the page fires PagePageChangeListener, which moves the cursor and
                // recolours the tabs.
                viewPager.setCurrentItem(0);
            }
            pendingReset = false;
        }

        // Runs last so that the button reflects the enterprise state read above.
        updateLoginButton();
        MyApp.currentActivity = this;
    }

    /**
     * 界面初始化
     */
    public void initViews() {

        // Both pages are inflated without a parent; TabPagerAdapter attaches them to the ViewPager
        // when they are needed.
        recommendPage = getLayoutInflater().inflate(R.layout.umrecommend_grid_viewpage, null);
        workOrgTip = (ImageView) recommendPage.findViewById(R.id.workorg_tip);
        appPage = getLayoutInflater().inflate(R.layout.app_more_viewpage_item, null);

        // The order of adding decides the page index: app entries at 0, system items at 1.
        pageViews.add(recommendPage);
        pageViews.add(appPage);

        viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);

        cursorView = (ImageView) findViewById(R.id.cursor);

        mainTab1 = (TextView) findViewById(R.id.main_btn1);
        mainTab2 = (TextView) findViewById(R.id.main_btn2);
        // Placeholder labels; onResume replaces the first with the enterprise type's name.
        mainTab1.setText("移动办公");
        mainTab2.setText("系统管理");

        pagerAdapter = new TabPagerAdapter(this);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PagePageChangeListener(this));
        viewPager.setCurrentItem(0);

        // currentIndex is 0 at creation, so the first tab normally gets the highlight colour.
        if (currentIndex == 0) {

            if (enabled) {
                mainTab1.setTextColor(Color.parseColor("#005999"));
                mainTab2.setTextColor(Color.parseColor("#333333"));
            } else {
                mainTab1.setTextColor(Color.parseColor("#333333"));
                mainTab2.setTextColor(Color.parseColor("#005999"));
            }
        }

        mainTab1.setOnClickListener(new TabOneClickListener(this));
        mainTab2.setOnClickListener(new TabTwoClickListener(this));

        // Both pages use the id app_gridlist, so each grid is looked up in its own page view
        // rather than in the activity.
        recommendGrid = (GridView) recommendPage.findViewById(R.id.app_gridlist);
        recommendGrid.setNumColumns(4);

        appGrid = (GridView) appPage.findViewById(R.id.app_gridlist);
        appGrid.setNumColumns(4);

        mainLayout = (LinearLayout) appPage.findViewById(R.id.main);

        // 绑定监听器
        initIconGridListeners();
        initRecommendGridListeners();
        // These calls set the adapters; gridAdapter must already exist, as onCreate ensures.
        initIconGrid();
        bindRecommendGrid();
    }

    /**
     * 初始化游标
     */
    private void initCursor() {
        cursorView = (ImageView) findViewById(R.id.cursor);

        // The drawable is decoded only to read its width.
        cursorWidth = BitmapFactory.decodeResource(getResources(), R.drawable.viewpage_line).getWidth();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;

        Logger.info("bmpw:" + cursorWidth + "screenW:" + screenW);

        // Each of the two tabs takes half the screen.
        int width = screenW / 2;

        int offsetX = (width - cursorWidth);
        // Centres the line in its tab: with a 1080-pixel screen and a 200-pixel line, (540 - 200)
        // / 2 = 170.
        cursorOffset = offsetX / 2;

        Matrix matrix = new Matrix();
        // Shifts the cursor image right by that margin so that it starts under the first tab.
        matrix.postTranslate(cursorOffset, 0);
        System.out.println("offset:" + cursorOffset);

        cursorView.setImageMatrix(matrix);
    }

    /**
     * 初始化应用Icon列表
     */
    private void initIconGrid() {
        // 数据适配器
        iconAdapter = new SimpleAdapter(context, buildAppItems(), R.layout.item_grid_enterprise_or_personal_app, new String[] { "icon", "text" }, new int[] { R.id.icon, R.id.text });

        // Rows bind only their "icon" and "text" keys to views; the "id" key stays in the row map
        // for IconItemClickListener.
        appGrid.setAdapter(iconAdapter);
    }

    /**
     * 绑定Adapter
     */
    private void bindRecommendGrid() {
        // gridAdapter is created in onCreate before initViews, so the check only skips when this
        // is called earlier.
        if (gridAdapter != null) {
            recommendGrid.setAdapter(gridAdapter);
        }
    }

    /**
     * 初始化Icon列表监听器
     */
    private void initIconGridListeners() {
        // A transparent selector hides the press highlight on the system grid.
        appGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        appGrid.setOnItemClickListener(new IconItemClickListener(this));
    }

    /**
     * 初始化推荐列表监听器
     */
    private void initRecommendGridListeners() {
        // 设置背景透明
        recommendGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        recommendGrid.setOnItemClickListener(new RecommendItemClickListener(this));
    }

    /**
     * 初始化企业选择对话框
     */
    public void openEnterpriseDialog() {
        EnterpriseOpener eo = new EnterpriseOpener(context);
        eo.show();
        // Refreshes the title bar button right after showing the organisation chooser.
        updateLoginButton();
    }

    /**
     * 构建应用列表数据集合
     *
     * @return List<HashMap<String, Object>>
     */
    private ArrayList<HashMap<String, Object>> buildAppItems() {
        // Each row maps "text", "icon" and "id", where id is the position 0 to 8.
        // IconItemClickListener switches on that id, so the order of the arrays below decides
        // which screen each item opens.
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

        String[] itemText = { "我的名片", "系统设置", "文件夹", "云通讯录", "流量统计", "建议反馈", "精品推荐", "推荐下载", "关于" };
        // The two arrays are parallel: the loop runs over itemText.length and indexes itemImgs
        // with the same i, so both must have the same length.
        int[] itemImgs = { R.drawable.item_grid_appmore_mypersonalinfor, R.drawable.item_grid_appmore_umset, R.drawable.item_grid_appmore_myfile, R.drawable.item_grid_appmore_addressbook_internet, R.drawable.item_grid_appmore_flowstatistic, R.drawable.item_grid_appmore_feedback, R.drawable.item_grid_appmore_recommend, R.drawable.item_grid_appmore_download_qrcode, R.drawable.item_grid_appmore_about };

        int length = itemText.length;
        for (int i = 0; i < length; i++) {

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("text", itemText[i]);

            // A zero resource id stores a null icon instead.
            if (itemImgs[i] != 0) {
                item.put("icon", itemImgs[i]);
            } else {
                item.put("icon", null);
            }

            // 设置 Tag，用于区分点击的是哪一个item
            item.put("id", i);

            data.add(item);
        }

        return data;
    }

    final void openEnterpriseControl() {
        // The current user's key is matched against the phone column to find the staff row for the
        // current organisation.
        String phone = DataManager.getInstance().mySelf().key();
        // 转义单引号，避免拼接查询条件出错
        String safePhone = phone == null ? null : phone.replace("'", "''");
        FinalDb db = EnterpriseDB.getDB(context);
        // Requires MyApp.myApp.company to be non-null. Only the first matching staff row is used.
        List<StaffInfoBean> size = db.findAllByWhere(StaffInfoBean.class, "phone==\'" + safePhone + "\' and enterpriseId==" + MyApp.myApp.company.getOrgId());
        Logger.debug("bean size:" + size.size());
        if (size.size() > 0) {
            StaffInfoBean bean = size.get(0);
            // Staff type 0 opens ConfigEnterpriseActivity1 and any other type opens
            // CreateEnterPriseActivity1, both with type false.
            if (bean.getType() == 0) {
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
            // With no staff row the screen shows an error toast and closes itself.
            UIToolKit.showToastShort(context, "数据异常");
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the exit entry handled in onMenuItemSelected.
        menu.add(Menu.NONE, 0, 0, R.string.exit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
        case 0:
            UIToolKit.showExitDialog(this);
            break;

        default:
            break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        // Back shows the exit dialog instead of closing the screen, since super is not called.
        Logger.warn("onBackPressed", "MoreActivity onKeyPressed!");
        UIToolKit.showExitDialog(context);
    }

    @Override
    public void onGetTaxInfor(final int result, List<Object> tagList, final UMTaxBean taxInfo, int allcount, int start) {

        Logger.debug("MoreApp_UmTax", "MoreApp_AlumniRecord onGetTaxInfor result:" + result + " allcount:" + allcount + " leftlist.size:" + displayList.size() + " app.isEnterprise:" + MyApp.myApp.isEnterprise + " app.EnterpriseType:" + MyApp.myApp.EnterpriseType);

        // Only result 0 is handled; any other result is ignored without a refresh.
        if (result == 0) {
            // Personal-mode beans get enterprise type -1, matching the enterpriseType filter that
            // loadTaxList uses for the personal list.
            int localItemType = MyApp.myApp.EnterpriseType;
            if (MyApp.myApp.isEnterprise == false) {
                localItemType = -1;
            }

            if (taxInfo == null) {
                return;
            }

            // Entries of itype 3 with a funtype above 12 are dropped before stamping.
            if (taxInfo != null && taxInfo.getItype() == 3 && taxInfo.getFuntype() > 12) {
                return;
            }

            taxInfo.setEnterpriseType(localItemType);
            // Server entries get localItemType -1 or -2. Positive types belong to
            // buildDefaultItems entries, which RecommendItemClickListener opens as built-in
            // screens.
            if (enterpriseMode) {
                taxInfo.setLocalItemType(-1);
            } else if (!enterpriseMode) {
                taxInfo.setLocalItemType(-2);
            }

            // When remoteList is empty, the item is added only if its localShowState is 0.
            if (remoteList.size() != 0) {

                boolean isNew = true;
                // Linear scan in which rows with a positive localItemType are built-ins and never
                // match.
                for (int m = 0; m < remoteList.size(); m++) {
                    UMTaxBean tax = remoteList.get(m);
                    if (tax.getLocalItemType() > 0) {
                        continue;
                    } else if (taxInfo.getId() == tax.getId() && taxInfo.getOrgid() == tax.getOrgid()) {
                        isNew = false;

                        // A non-zero show state removes the row and state 0 replaces it with the
                        // new bean. The break that follows keeps the removal from disturbing the
                        // loop's index.
                        if (taxInfo.getLocalShowState() != 0) {
                            remoteList.remove(m);
                        } else if (taxInfo.getLocalShowState() == 0) {
                            remoteList.set(m, taxInfo);
                        }

                        Logger.debug("protocol ", "11111111111111111111111111");
                        // Removing the pending message before posting a new one with a 500 ms
                        // delay collapses a burst of callbacks into one refresh. Ten beans
                        // arriving 100 ms apart cause a single rebuild 500 ms after the tenth.
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 500);

                        break;
                    }
                }

                if (isNew) {
                    // An unknown bean is added only when its show state is 0, but a refresh is
                    // scheduled either way.
                    if (taxInfo.getLocalShowState() == 0) {
                        remoteList.add(taxInfo);
                    }

                    Logger.debug("protocol ", "adddddddddddddddddddddddd");
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 500);
                }

            } else {
                if (taxInfo.getLocalShowState() == 0) {
                    remoteList.add(taxInfo);
                }

                Logger.debug("protocol ", "000000000000000000000000");
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    /**
     * Rebuilds remoteList, localList and displayList from the database for the given local item
     * type. -2 stands for the personal list and forces enterprise type -1, the value onGetTaxInfor
     * stamps on personal beans.
     */
    private void loadTaxList(int localitemtype, int enterprisetype) {
        displayList.clear();
        remoteList.clear();

        // Without a company the query uses organisation 0.
        int orgid = 0;
        if (MyApp.myApp.company != null) {
            orgid = MyApp.myApp.company.getOrgId();
        }
        if (localitemtype == -2) {
            enterprisetype = -1;
        }
        List<UMTaxBean> tempList = queryLocalTaxes(localitemtype, enterprisetype, orgid);

        if (tempList != null && tempList.size() > 0) {

            // The reset happens only when at least one row came back; an empty result goes to the
            // defaults branch instead.
            if (tempList.size() < minListSize) {
                Protocol_GetTaxInfor.setLastDate(0, orgid);
            }
            Logger.info("initLeftGridViewData 00000000000000000000000000 tempList.size():" + tempList.size());
            remoteList.addAll(tempList);

            // The query returns rows by show order descending; this sort puts them in ascending
            // show order.
            Collections.sort(remoteList, new TaxOrderComparator());

            // Saved rows exist, so the built-in defaults are hidden.
            localList.clear();
        } else {
            // With base 1000 the defaults get ids 1001 to 1004, 1007, 1008 and 1012.
            localList = buildDefaultItems(1000);
            Logger.info("initLeftGridViewData 111111111111111111111111111 localtaxlist.size():" + localList.size());
        }

        // Server entries come first and built-ins after; RefreshHandler rebuilds in the same
        // order.
        displayList.addAll(remoteList);
        displayList.addAll(localList);

    }

    /**
     * Returns rows with show state 0 for the given local item type, enterprise type and
     * organisation, ordered by show order descending. A null or empty result is returned
     * unchanged, and the loop after it only logs each row.
     */
    private List<UMTaxBean> queryLocalTaxes(int localitemtype, int enterprisetype, int orgid) {
        FinalDb database2 = database;

        List<UMTaxBean> tempList;

        Logger.debug("tax", "getlocalShowData localitemtype:" + localitemtype + " enterprisetype:" + enterprisetype + " orgid:" + orgid);

        // Repeats the -2 rule from loadTaxList so that this method gives the same result when
        // called on its own.
        if (localitemtype == -2) {
            enterprisetype = -1;
        }

        // The condition is built by concatenating the three integers into the query string.
        tempList = database2.findAllByWhere(UMTaxBean.class, "localShowState==0 And localItemType==" + localitemtype + "  And enterpriseType==" + enterprisetype + "  And orgid==" + orgid, "showorder desc");

        if (tempList == null || tempList.size() <= 0) {
            return tempList;
        }

        Logger.debug("tax", "tempList.size():" + tempList.size());

        for (int i = 0; i < tempList.size(); i++) {

            UMTaxBean tax = tempList.get(i);

            Logger.debug("tax", "id:" + tax.getId() + " title:" + tax.getSCaption() + "img[]:" + tax.getImgbyte() + " image:" + tax.getImage() + " getLocalShowState:" + tax.getLocalShowState() + " tax.getShoworder():" + tax.getShoworder());
        }

        return tempList;
    }

    /**
     * Writes one bean to the shared database. Show state 2 deletes the stored row and its image,
     * an existing row is updated, and a new row is inserted only with show state 0. Image bytes
     * are saved as a JPEG file unless the bean is being deleted or has itype 3. Last, the bean's
     * datetime is recorded as the organisation's last date.
     */
    public static void saveTax(UMTaxBean tax) {
        // Opens the database lazily, since this static method does not go through an activity's
        // fields.
        if (MyApp.db == null) {
            MyApp.db = EnterpriseDB.getDB(MyApp.myApp);
        }

        List<UMTaxBean> templist = null;
        UMTaxBean taxbean = null;
        try {
            Logger.debug("tax", "tax.getId():" + tax.getId() + " orgid:" + tax.getOrgid() + " getLocalShowState:" + tax.getLocalShowState());

            // Stored rows are keyed by id together with orgid, and only the first match is used.
            templist = MyApp.db.findAllByWhere(UMTaxBean.class, "id==" + tax.getId() + " and orgid==" + tax.getOrgid());

            if (templist != null) {
                Logger.debug("tax", "SaveTax templist.size():" + templist.size());
                if (templist.size() > 0) {
                    taxbean = templist.get(0);
                }
            }

            String filename = null;
            // No new image is written for a delete (state 2) or for itype 3.
            if (tax.getLocalShowState() == 2 || tax.getItype() == 3) {
                filename = null;
            } else {
                Bitmap bmp = BitmapFactory.decodeByteArray(tax.getImgbyte(), 0, tax.getImgbyte().length);
                // The caption becomes part of the file name, and saveBitmapToSd adds a time prefix
                // to it.
                filename = saveBitmapToSd(bmp, tax.getSCaption() + ".jpg");
            }

            Logger.debug("tax", "filename:" + filename);

            // A fresh file path replaces the bean's image path; otherwise the stored path is
            // reused below.
            if (filename != null) {
                tax.setImage(filename);
            }

            if (taxbean != null) {
                if (tax.getLocalShowState() == 2) {
                    Logger.debug("tax", "taxdb delete tax.getid():" + tax.getId());
                    // Deletes the row first and then its image file, if that path names an
                    // existing regular file.
                    MyApp.db.deleteByWhere(UMTaxBean.class, "id==" + tax.getId() + " and orgid==" + tax.getOrgid());

                    // 删除本地已经存在的图片
                    if (taxbean.getImage() != null) {
                        File f = new File(taxbean.getImage());
                        if (f.isFile() && f.exists()) {
                            f.delete();
                        }
                    }

                } else {
                    // A new file was written, so the old one is deleted, leaving one image per
                    // row.
                    if (filename != null) {
                        Logger.debug("tax", "filename:" + filename + "taxbean.getImage():" + taxbean.getImage());
                        // 删除本地已经存在的图片
                        if (taxbean.getImage() != null) {
                            File f = new File(taxbean.getImage());
                            if (f.isFile() && f.exists()) {
                                f.delete();
                            }
                        }
                    } else if (filename == null) {
                        // 沿用已保存的图片
                        filename = taxbean.getImage();
                        Logger.debug("tax", "update set  image:" + filename);
                        tax.setImage(filename);
                    }

                    // 保存自增id
                    tax.setId0(taxbean.getId0());

                    Logger.debug("tax", "taxdb update tax.getid():" + tax.getId() + " tax.getImage():" + tax.getImage());
                    // The bean carries the stored row's id0, copied just above, so this update
                    // targets that row.
                    MyApp.db.update(tax);
                }
            } else {
                Logger.debug("tax", "taxdb save tax.getid():" + tax.getId() + "getLocalShowState:" + tax.getLocalShowState());

                // A bean never stored before is inserted only with show state 0; other states for
                // unknown rows are dropped.
                if (tax.getLocalShowState() == 0) {
                    MyApp.db.save(tax);
                }
            }

            if (tax != null) {
                // Reached on every path that does not throw, deletes included, and uses the bean's
                // datetime.
                Protocol_GetTaxInfor.setLastDate(tax.getDatetime(), tax.getOrgid());
            }

        } catch (Exception e) {
            // The catch logs the stack trace and swallows any exception from the steps above.
            e.printStackTrace();
        }
    }

    /**
     * 存Bitmap到sd卡
     *
     * @param bmp
     * @param name
     * @return 文件路径，失败时为 null
     */
    private static String saveBitmapToSd(Bitmap bmp, String name) {
        // Returns null when the bitmap is null, when FileUtils gives no file or when writing
        // fails; saveTax treats null as no new image.
        if (bmp == null) {
            return null;
        }

        // The current time in milliseconds prefixes the name, so two beans with the same caption
        // get different files.
        File imageFile = FileUtils.getPicFile(System.currentTimeMillis() + name);
        Logger.info("storeInSD imagefile " + (imageFile == null) + "  name:" + name);
        if (imageFile == null) {
            return null;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // Written as JPEG at quality 100.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Logger.info("imageFile.getName()==" + imageFile.getAbsolutePath());

        return imageFile.getAbsolutePath();
    }

    /**
     * Builds the seven built-in entries. Each gets id baseId + n, localItemType n and an sUrl
     * naming an ActivityTag, which RecommendItemClickListener parses to open the screen. n runs
     * over 1 to 4, 7, 8 and 12, so with base 1000 the ids are 1001 to 1004, 1007, 1008 and 1012.
     * Nothing here writes them to the database.
     */
    private List<UMTaxBean> buildDefaultItems(int baseId) {
        List<UMTaxBean> taxlist = new ArrayList<>();

        // 项目计划
        UMTaxBean project_plan = new UMTaxBean();
        project_plan.setId(baseId + 1);
        project_plan.setSCaption("项目计划");
        project_plan.setLocalItemType(1);
        project_plan.setSUrl("project_plan");
        taxlist.add(project_plan);

        // 待办事宜
        UMTaxBean lysy = new UMTaxBean();
        lysy.setId(baseId + 2);
        lysy.setSCaption("待办事宜");
        lysy.setLocalItemType(2);
        lysy.setSUrl("lxtodo");
        taxlist.add(lysy);

        // 工作日志
        UMTaxBean log = new UMTaxBean();
        log.setId(baseId + 3);
        log.setSCaption("工作日志");
        log.setLocalItemType(3);
        log.setSUrl("lxlog");
        taxlist.add(log);

        // 云记事本
        UMTaxBean np = new UMTaxBean();
        np.setId(baseId + 4);
        np.setSCaption("云记事本");
        np.setLocalItemType(4);
        np.setSUrl("internet_notepad");
        taxlist.add(np);

        // 通知公告
        UMTaxBean notice = new UMTaxBean();
        notice.setId(baseId + 7);
        notice.setSCaption("通知公告");
        notice.setLocalItemType(7);
        notice.setSUrl("enterprise_notice");
        taxlist.add(notice);

        // 群组
        UMTaxBean discuss = new UMTaxBean();
        discuss.setId(baseId + 8);
        discuss.setSCaption("群组");
        discuss.setLocalItemType(8);
        discuss.setSUrl("create_discuss");
        taxlist.add(discuss);

        // 创建组织
        UMTaxBean createEnterprise = new UMTaxBean();
        createEnterprise.setId(baseId + 12);
        createEnterprise.setSCaption("创建组织");
        createEnterprise.setSUrl("create_enterprise");
        createEnterprise.setLocalItemType(12);
        taxlist.add(createEnterprise);

        return taxlist;
    }

    /**************************************************/
    /***************** 以下方法实现每一个子项具体的逻辑 *********************/
    /**************************************************/

    /**
     * 待办事宜
     */
    public void openTodo() {
        Intent todo = new Intent(context, LXActivityTodoMain.class);
        startActivity(todo);
    }

    /**
     * 项目计划
     */
    public void openProjectPlan() {
        Intent projectPlan = new Intent(context, LXActivityProjectPlan.class);
        startActivity(projectPlan);
    }

    /**
     * 浏览日志
     */
    public void openLog() {
        context.startActivity(new Intent(context, LXActivityLog.class));
    }

    /**
     * 云记事本
     */
    final void openNotePad() {
        context.startActivity(new Intent(context, LXActivityNotePad.class));
    }

    /**
     * 单选文件选取
     */
    final void openFileExplorer() {
        Intent intent = new Intent(context, FileExplorerNext.class);
        // filetag 0 and isonlycheck true are extras read by FileExplorerNext.
        intent.putExtra("filetag", 0);
        intent.putExtra("isonlycheck", true);
        startActivity(intent);
    }

    /**
     * 扫码名片+个人名片
     */
    final void openPersonalCard() {
        Intent intent = new Intent(context, Personal_Card.class);
        intent.putExtra(Personal_Card.TARGET, "OthersActivity");
        intent.putExtra("LXMultiCardPathName", appTitle);
        // The intent is handed to MultiCardUtils.goCard together with the user's name, key and
        // UMId rather than started here.
        MultiCardUtils.goCard(context, intent, MyApp.myApp.myName, DataManager.getInstance().mySelf().key(), DataManager.getInstance().mySelf().UMId());
    }

    /**
     * 系统设置
     */
    final void openSystemSetting() {
        startActivity(new Intent(context, UMSystemSetting_New.class));
    }

    /**
     * 云通讯录
     */
    final void openAddressBook() {
        startActivity(new Intent(context, AddressBook_Internet.class));
    }

    /**
     * 建议反馈
     */
    final void openFeedBack() {
        startActivity(new Intent(context, FeedBackActivity.class));
    }

    /**
     * 流量统计
     */
    final void openFlowStat() {
        Intent intent = new Intent(context, FlowStatActivity2.class);
        startActivity(intent);
    }

    /**
     * 精品推荐
     */
    final void openRecommend() {
        startActivity(new Intent(context, UmRecommend.class));
    }

    /**
     * 推荐下载(生成个人二维码)
     */
    final void openQRCodeDownload() {
        startActivity(new Intent(context, UMQRCodeDownload.class));
    }

    /**
     * 关于
     */
    final void openAbout() {
        startActivity(new Intent(context, AboutActivity.class));
    }

    // /////////////////////////////////////////////
    // enterprise
    // /////////////////////////////////////////////

    /**
     * 通知公告
     */
    final void openEnterpriseNotice() {
        Intent intent = new Intent();
        intent.setClass(context, EnterpriseNotice.class);
        startActivity(intent);
    }

    final void openCircleList() {
        Intent intent = new Intent(context, ECircleList.class);
        // mode false and isnew true are extras read by ECircleList.
        intent.putExtra("mode", false);
        intent.putExtra("isnew", true);
        startActivity(intent);
    }

    final void openInputActivity() {
        Intent intent = new Intent(context, InputActivity.class);
        intent.putExtra("type", true);
        startActivity(intent);
    }

    final void openEditStaff() {
        Intent intent = new Intent(context, EditStaffActivity.class);
        intent.putExtra("mode", true);
        startActivity(intent);
    }

    final void openConfigEnterprise() {
        Intent intent = new Intent(context, ConfigEnterpriseActivity1.class);
        // Passes type true, while openEnterpriseControl passes false to the same screen.
        intent.putExtra("type", true);
        context.startActivity(intent);
    }

    private void showEnterpriseTitle() {
        // Reads MyApp.myApp.company, while refreshTitle checks MyApp.myApp.company before calling
        // this.
        String shortname = MyApp.myApp.company.getShortname();
        Logger.info("setDiytitle tp null :" + (titleBar == null));
        Logger.info("setDiytitle tp title null :" + (titleBar.title == null));
        Logger.info("setDiytitle tp main null :" + (titleBar.main == null));

        // Swaps the single title view for a vertical two-line block tagged doubleLine. The block
        // shows appTitle at 20sp over the organisation's short name at 12sp, centred in the title
        // bar.
        titleBar.main.removeView(titleBar.title);
        // Any earlier two-line block is removed first, so repeated calls leave only one.
        LinearLayout view = (LinearLayout) titleBar.main.findViewWithTag("doubleLine");
        if (view != null) {
            titleBar.main.removeView(view);
        }

        LinearLayout title = new LinearLayout(this);
        title.setTag("doubleLine");
        title.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(this);
        TextView textView2 = new TextView(this);

        textView.setText(appTitle);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        textView.setTextSize(20f);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        textView2.setText(shortname);
        textView2.setTextSize(12f);
        textView2.setTextColor(Color.WHITE);

        title.addView(textView);
        title.addView(textView2);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        titleBar.main.addView(title, params);
    }

    private void initTitleBar() {
        titleBar = new TitlePanel(instance);

        titleBar.setTtile(appTitle);

        titleBar.doLeft(false);
        // Shows the right button, which updateLoginButton later points at login or logout.
        titleBar.doRight(true);
    }

    /**
     * Shows the two-line title when a company is selected and the plain appTitle otherwise.
     */
    private void refreshTitle() {
        if (MyApp.myApp.company != null) {
            showEnterpriseTitle();
        } else {
            resetTitleToDefault();
        }

    }
    public void resetTitleToDefault() {

        // Acts only when a two-line block exists: it empties that block and puts a single appTitle
        // line in it. The tag is kept so that a later showEnterpriseTitle removes the block;
        // without a block, the title set in initTitleBar is already showing.
        LinearLayout llayout = (LinearLayout) titleBar.main.findViewWithTag("doubleLine");

        if (llayout != null) {
            titleBar.main.removeView(titleBar.title);
            llayout.removeAllViews();

            TextView textView = new TextView(this);
            textView.setTextColor(Color.WHITE);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            textView.setText(appTitle);
            textView.setTextSize(20f);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);

            llayout.addView(textView);
        }
    }

    /**
     * Constant names are the sUrl values of built-in entries, and RecommendItemClickListener
     * switches on them.
     */
    enum ActivityTag {
        project_plan, // 项目计划
        lxtodo, // 待办事宜
        lxlog, // 工作日志
        internet_notepad, // 云记事本
        enterprise_notice, // 通知公告
        create_discuss, // 群组
        create_enterprise, // 创建组织
        repair_enterprise, // 修改组织
        add_department, // 增加部门
        add_staffinfor, // 增加成员
        myfiles, // 文件夹
        addressbook_internet, // 云通讯录
        add_mode; // 模式切换

        /**
         * Lower-cases the name before valueOf, so "LXTODO" also maps to lxtodo. A name with no
         * constant throws IllegalArgumentException, and a null name throws NullPointerException.
         */
        public static ActivityTag fromName(String tag) {
            return valueOf(tag.toLowerCase());
        }
    }

    /**
     * Created with the activity object; message 0 rebuilds displayList and notifies the grid.
     */
    private Handler handler = new RefreshHandler(this);

    Map<Integer, String> activityTags = new HashMap<>();

    /**
     * Keys 1 to 12 follow the enum order from project_plan to addressbook_internet; add_mode has
     * no key.
     */
    private void initActivityTags() {
        activityTags.put(1, "project_plan");
        activityTags.put(2, "lxtodo");
        activityTags.put(3, "lxlog");
        activityTags.put(4, "internet_notepad");
        activityTags.put(5, "enterprise_notice");
        activityTags.put(6, "create_discuss");
        activityTags.put(7, "create_enterprise");
        activityTags.put(8, "repair_enterprise");
        activityTags.put(9, "add_department");
        activityTags.put(10, "add_staffinfor");
        activityTags.put(11, "myfiles");
        activityTags.put(12, "addressbook_internet");
    }

    /**
     * Shows the work-organisation hint once when the current organisation is the one
     * ConfigEnterpriseActivity1 flagged. It then sets the flag to -1, so later resumes skip this
     * branch.
     */
    private void updateWorkOrgTip() {

        Logger.info("SetShowWorkOrg_Tip createOrgidMoreTag:" + ConfigEnterpriseActivity1.createOrgidMoreTag);

        if (workOrgTip != null) {
            // 如果pendingOrgId为-1，则表明没有待定编辑或创建事件
            if (MyApp.myApp.company != null && MyApp.myApp.company.getOrgId() == ConfigEnterpriseActivity1.createOrgidMoreTag) {
                workOrgTip.setVisibility(View.VISIBLE);
                workOrgTip.setBackgroundResource(R.drawable.workorg_tip);
                ConfigEnterpriseActivity1.createOrgidMoreTag = -1;
            } else {
                // 检测是否有组织存在
                List<EnterpriseSimpleBean> tmpOrgl = database.findAll(EnterpriseSimpleBean.class);
                // Any stored organisation hides the hint, and with none stored and no company the
                // no-organisation hint shows. With none stored but a company set, the hint stays
                // as it was.
                if (tmpOrgl != null && tmpOrgl.size() != 0) {
                    hideWorkOrgTip();
                } else if (MyApp.myApp.company == null) {
                    workOrgTip.setVisibility(View.VISIBLE);
                    workOrgTip.setBackgroundResource(R.drawable.noorg_tip);
                }
            }
        }
    }

    private void hideWorkOrgTip() {
        if (workOrgTip != null) {
            workOrgTip.setVisibility(View.GONE);
        }
    }

    /**
     * 发送同步请求
     *
     * @param localitemtype
     * @param enterprisetype
     * @param token
     */
    private void sendTaxCommand(int localitemtype, int enterprisetype, String token) throws Exception {
        // localitemtype is cast to byte, so only values from -128 to 127 pass unchanged; every
        // call here uses 0. The other arguments are the organisation id, the user's UMId, fixed
        // zeros, the enterprise type and the token.
        MyApp.myApp.GetTaxInfors.getTaxInfor(currentOrgId, DataManager.getInstance().mySelf().UMId(), (byte) localitemtype, 0, 0.0d, enterprisetype, token);
    }

	/** The pages of the view pager. */
	static class TabPagerAdapter extends PagerAdapter {
		private final MoreApp_AlumniRecord_Ver2 act;

		TabPagerAdapter(MoreApp_AlumniRecord_Ver2 act) {
			this.act = act;
		}

		@Override
		public int getCount() {
			// Two pages, as filled by initViews.
			return act.pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity decides.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are inflated once and reused; this only attaches the stored view.
			View page = act.pageViews.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the view but keeps it in pageViews for the next instantiateItem.
			container.removeView((View) object);
		}
	}

	/** Moves the underline to the chosen page, colours its tab and keeps the page index. */
	static class PagePageChangeListener implements ViewPager.OnPageChangeListener {
		private final MoreApp_AlumniRecord_Ver2 act;

		PagePageChangeListener(MoreApp_AlumniRecord_Ver2 act) {
			this.act = act;
		}

		@Override
		public void onPageSelected(int index) {
			// Distance between tab positions, half the screen, which is 540 in the example from
			// initCursor.
			int one = act.cursorOffset * 2 + act.cursorWidth;
			// Starts from the old page's offset, so currentIndex must be updated only after this.
			// Going from page 0 to 1 animates 0 to 540, and going back animates 540 to 0.
			Animation animation = new TranslateAnimation(one * act.currentIndex, one * index, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			act.cursorView.startAnimation(animation);
			act.currentIndex = index;
			// Highlights the chosen tab and greys the other.
			act.mainTab1.setTextColor(Color.parseColor(index == 0 ? "#005999" : "#333333"));
			act.mainTab2.setTextColor(Color.parseColor(index == 1 ? "#005999" : "#333333"));
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** Shows page 0. */
	static class TabOneClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord_Ver2 act;

		TabOneClickListener(MoreApp_AlumniRecord_Ver2 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.viewPager.setCurrentItem(0);
		}
	}

	/** Shows page 1. */
	static class TabTwoClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord_Ver2 act;

		TabTwoClickListener(MoreApp_AlumniRecord_Ver2 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.viewPager.setCurrentItem(1);
		}
	}

	/** "注销": after a confirmation, logs out of the organisation and starts again at activation. */
	static class LogoutClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord_Ver2 act;

		LogoutClickListener(MoreApp_AlumniRecord_Ver2 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Confirming clears the stored last organisation, logs out, starts
			// ActivateMainActivity in a new task, and finishes MainActivity if it exists and then
			// this screen. Cancelling only closes the dialog.
			new AlertDialog.Builder(act).setTitle("提示").setMessage("确定退出组织吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyApp.myApp.setLong(MyApp.LastOrg, 0);
							MyApp.myApp.logout.logout();
							Intent intent = new Intent(act, ActivateMainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							act.startActivity(intent);
							if (MainActivity.act != null) {
								MainActivity.act.finish();
							}
							act.finish();
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/** "登录": the organisation login. */
	static class LoginClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord_Ver2 act;

		LoginClickListener(MoreApp_AlumniRecord_Ver2 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, LoginEnterprise.class));
		}
	}

	/** Orders the server's entries by their show order. */
	static class TaxOrderComparator implements Comparator<UMTaxBean> {
		@Override
		public int compare(UMTaxBean a, UMTaxBean b) {
			// Ascending show order: 3 against 7 gives -4, so the entry with 3 comes first.
			return a.getShoworder() - b.getShoworder();
		}
	}

	/** Message 0: the app grid shows displayList again. */
	static class RefreshHandler extends Handler {
		private final MoreApp_AlumniRecord_Ver2 act;

		RefreshHandler(MoreApp_AlumniRecord_Ver2 act) {
			this.act = act;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// Refills displayList in place, the list handed to gridAdapter in onCreate, then
			// notifies the adapter; other message codes are ignored.
			if (msg.what == 0 && act.gridAdapter != null) {
				act.displayList.clear();
				act.displayList.addAll(act.remoteList);
				act.displayList.addAll(act.localList);
				act.gridAdapter.notifyDataSetChanged();
			}
		}
	}

	/** The system items, by the "id" buildAppItems gives each. */
	static class IconItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreApp_AlumniRecord_Ver2 act;

		IconItemClickListener(MoreApp_AlumniRecord_Ver2 act) {
			this.act = act;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Switches on the row's "id", its position in buildAppItems; id 8 and anything else
			// fall to About.
			switch ((Integer) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("id")) {
			case 0: act.openPersonalCard(); break;
			case 1: act.openSystemSetting(); break;
			case 2: act.openFileExplorer(); break;
			case 3: act.openAddressBook(); break;
			case 4: act.openFlowStat(); break;
			case 5: act.openFeedBack(); break;
			case 6: act.openRecommend(); break;
			case 7: act.openQRCodeDownload(); break;
			default: act.openAbout(); break;
			}
		}
	}

	/**
	 * The apps: a built-in entry opens the screen its ActivityTag (kept in the URL) names, a
	 * server entry its page in the browser.
	 */
	static class RecommendItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreApp_AlumniRecord_Ver2 act;

		RecommendItemClickListener(MoreApp_AlumniRecord_Ver2 act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Indexes displayList, the list gridAdapter was given, so grid positions and list
			// positions line up.
			UMTaxBean tax = act.displayList.get(position);
			// Server entries carry localItemType -1 or -2 and open in UMWebBowser with the bean as
			// an extra.
			if (tax.getLocalItemType() <= 0) {
				Intent intent = new Intent(act, UMWebBowser.class);
				intent.putExtra("bean", tax);
				act.startActivity(intent);
				return;
			}
			// Built-ins parse their sUrl through fromName; add_mode matches no case and does
			// nothing.
			switch (ActivityTag.fromName(tax.getSUrl())) {
			case project_plan: act.openProjectPlan(); break;
			case lxtodo: act.openTodo(); break;
			case lxlog: act.openLog(); break;
			case internet_notepad: act.openNotePad(); break;
			case enterprise_notice: act.openEnterpriseNotice(); break;
			case create_discuss: act.openCircleList(); break;
			case create_enterprise: act.openEnterpriseDialog(); break;
			case repair_enterprise: act.openEnterpriseControl(); break;
			case add_department: act.openInputActivity(); break;
			case add_staffinfor: act.openEditStaff(); break;
			case myfiles: act.openFileExplorer(); break;
			case addressbook_internet: act.openAddressBook(); break;
			default: break;
			}
		}
	}
}
