/*
 * Runs the organization address-book tab: one ViewPager page with rows that open the
 * personal-contacts, org-info, circle-list and CRM screens, a list of up to ten frequent contacts
 * with online status, and a search that merges personal contacts, org staff and CRM records.
 * onCreate sets the static act, builds the views and starts building two in-memory search indexes
 * on a pool thread. onResume registers this page with the shared staff-query and online-status
 * protocols and refreshes contacts, title and connection state; onPause drops those registrations.
 * Network callbacks pass their data to the hd handler, which updates the result lists and views on
 * its own thread. The static act and isActivityLive fields, switched by the lifecycle methods,
 * decide whether dialogs, toasts and delayed messages may run.
 */
package cn.beldano.enterprise.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.AllListAdapter;
import cn.beldano.enterprise.adapter.AllListAdapter1;
import cn.beldano.enterprise.adapter.CommonPersonAdapter;
import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.enterprise.db.bean.OnlineStatus;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.CrmDao;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.searchcard.Protocol_QueryStaff;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.toolkit.zxing.MipcaActivityCapture;
import cn.beldano.enterprise.view.PopGridMenu;
import cn.beldano.enterprise.view.PopTipCallBack;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.CommonContactPersonBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.circle.Circle_Name;
import cn.beldano.um3.ui.circle.ECircleList;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlx.utils.PermissionsUtils;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.SearchEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/***
 * 通讯页面
 *
 */
public class AddressbookVMain extends BaseActivity implements
        Protocol_QueryStaff.QueryStaffListener, PopTipCallBack,
        Protocol_GetStaffOnlineStatus.IStaffOnlineStatus {
    /**
     * Static reference to the live instance. onCreate and onResume set it and onPause clears it,
     * so it is null while the page is paused. The progress dialogs, the menu key handler and
     * popClick build on it.
     */
    public static AddressbookVMain act;

    public static final int testCRMGroupType = 213;

    /**
     * Set true in onResume and false in onPause. While it is false, mHandler drops every message
     * and neither progress dialog can be created or shown.
     */
    public static boolean isActivityLive = false; //当前页面是否处于活动状态
    public static boolean isLoadingCRMStaff = false; //标识:是否正在加载CRM组织信息
    public static final String CRM_MARK_Parent = "CRMParent";
    public static final String CRM_MARK = "CRM";

    public static boolean isHasShownPwdTip = false; //是否已显示初始密码的提示

    /**
     * 界面主要元素
     */
    public ViewPager vp;
    /**
     * Created in initView, then handed to setTitlePanel, which attaches the menu, title-bar and
     * scan listeners.
     */
    public TitlePanel tp;
    private PopGridMenu popMenu;
    private PinnedHeaderListView searchView;
    private ImageView btnSearch;
    private SearchEditText etSearch;
    /**
     * search_layout holds the result list and search_blank is the no-hit view. setSearchViewStatus
     * shows at most one of them, and a blank keyword hides both.
     */
    private LinearLayout search_layout;
    private LinearLayout search_blank;
    private LinearLayout experLayout;
    private TextView close_exper_tip;
    private TextView exper_regeister;
    private TextView open_exper_tip;
    private TextView restartcon;
    private RelativeLayout addressbookLayout;
    private RelativeLayout orgInfoLayout;
    private RelativeLayout orgCircleLayout;
    private RelativeLayout orgCrmLayout;
    private TextView orgName;
    private LayoutInflater mLayoutInflater;
    private View v;
    private AllListAdapter allListAdapter;
    private int currenUmid;
    private MyPagerAdapter myAdapter;
    private ScrollView scroll;
    private TextView tvMySpace; //我的联系人, 常用联系人

    private MenuDialog menuDialog = null;
    /**
     * Full-screen progress dialog used for reconnect progress. initProgressbar creates it lazily
     * and keeps it for the rest of the instance's life.
     */
    private Dialog progressBarDialog = null;//full screen progress bar dialog
    private Dialog pb = null;

    /**
     * Message codes for hd, kept apart from codes 0 to 3, which hd also handles. This way
     * removeMessages(DismissDialogTag) cancels only the pending dismiss timeout.
     */
    private final int DismissDialogTag = 17;
    private final int CommonStatusTag = 18;

    /**
     * Ordered rows shown by the search list. setSearchViewStatus rebuilds it from the three
     * per-source result lists.
     */
    private List<Object> allList = new ArrayList<Object>();
    private String clsName = null;
    private LinearLayout mLLayoutCommon = null;//常用联系人
    private ListView mListVCommonPerson = null;
    private CommonPersonAdapter mCommonPersonAdapter = null;
    /**
     * Backing list of mCommonPersonAdapter. It is changed in place (clear, add, remove), so
     * notifyDataSetChanged on the one adapter instance picks up every change.
     */
    private List<CommonContactPersonBean> mListCommonPerson = new ArrayList<CommonContactPersonBean>();

    /**
     * Search indexes over org staff (s) and personal contacts (p), built on a pool thread started
     * from initView. They are volatile so the UI thread reading them in queryStaffPersonCrmByInput
     * sees the instances that thread assigned.
     */
    private volatile ContactSearch sContactSearch = null;
    private volatile ContactSearch pContactSearch = null;
    /**
     * Pages of the ViewPager. initView adds exactly one page, so the pager shows a single page.
     */
    private List<View> viewList = new ArrayList<View>(2);// 将要分页显示的View装入数组中
    private int currenOrgid;

    /**
     * Per-source search results. setSearchViewStatus merges them into allList in the order
     * personal, staff, CRM.
     */
    private List<StaffInfoBean> staffSearch = new ArrayList<StaffInfoBean>();
    private List<User> personSearch = new ArrayList<User>();
    private List<CrmPersonBean> crmSearch = new ArrayList<CrmPersonBean>();

    /**
     * One listener for all clickable rows and buttons of the page, dispatching on the view id.
     */
    private View.OnClickListener viewClickEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int viewId = v.getId();
            if (viewId == R.id.addressbook_rlayout_pulltofreshpage) {
                startActivity(new Intent(AddressbookVMain.this,
                        PersonalCantact.class));
            } else if (viewId == R.id.orgInfoLayout) {
                // act is null while the page is paused, so it is restored to this instance before
                // being used as the Intent context.
                if (act == null) {
                    act = AddressbookVMain.this;
                }
                startActivity(new Intent(act, OrgInfo.class));
            } else if (viewId == R.id.orgCircleLayout) {
                // Sends the same mode=false and isnew=true extras that popClick case 2 passes to
                // Circle_Name.
                Intent i = new Intent(context, ECircleList.class);
                i.putExtra("mode", false);
                i.putExtra("isnew", true);
                startActivity(i);
            }else if (viewId == R.id.orgCrmLayout) {
                //上传CRM
                ThreadPool.runMethod(new UpLoadCrmThread(context,0));
                // The upload with argument 0 and the one with argument 1 both run on the pool
                // while CrmActivity opens. That screen can therefore appear before either upload
                // finishes.
                ThreadPool.runMethod(new UpLoadCrmThread(context,1));

                Intent intent = new Intent();
                intent.setClass(context, CrmActivity.class);
                startActivity(intent);
            } else if (viewId == R.id.et_search) {
                // Focus is switched off in onResume and by hd message 1 to keep the keyboard away.
                // A tap switches it back on and requests focus, which fires the focus listener set
                // in initView.
                etSearch.setFocusable(true);
                etSearch.setFocusableInTouchMode(true);
                etSearch.requestFocus();
            } else if (viewId == R.id.btn_search) {
                // Hides the keyboard through input(..., false) before reading the trimmed text. An
                // empty keyword makes queryStaffPersonCrmByInput hide the results instead of
                // searching.
                input(etSearch, false);
                final String search_staff = etSearch.getText().toString().trim();
                queryStaffPersonCrmByInput(search_staff);
            } else if (viewId == R.id.close_exper_tip) {
                experLayout.setVisibility(View.GONE);
            } else if (viewId == R.id.restartcon) {
                // The progress dialog is paired with a DismissDialogTag message sent 8000 ms later
                // as a timeout. hd case 0 removes that pending message when a status update
                // arrives first. A failure in the reconnect calls dismisses the dialog at once and
                // shows a toast.
                showProgressbar("正在重连服务器...");
                hd.sendEmptyMessageDelayed(DismissDialogTag, 8000);
                try {
                    Logger.t("click RECONNECT button in AddressbookVMain");
                    // Stopping before starting resets any reconnect already in progress before a
                    // new one begins.
                    Core.getInstance().stopReconnect();
                    Core.getInstance().startReconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.t(e.toString());
                    hd.sendEmptyMessage(DismissDialogTag);
                    UIToolKit.showToastShort(context, "重连服务器失败,请重试！");
                }
            } else if (viewId == R.id.exper_regeister) {
                // On SDK levels above 13 the general settings screen opens, and on older levels
                // the wireless settings screen opens. Both tip links take this same branch.
                if (Build.VERSION.SDK_INT > 13) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                } else {
                    startActivity(new Intent(
                            Settings.ACTION_WIRELESS_SETTINGS));
                }
            } else if (viewId == R.id.open_exper_tip) {
                if (Build.VERSION.SDK_INT > 13) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                } else {
                    startActivity(new Intent(
                            Settings.ACTION_WIRELESS_SETTINGS));
                }
            }
        }
    };
    /**
     * Dispatches UI work. Code 0 applies a connection status carried in msg.obj, 1 drops search
     * focus, 2 and 3 replace staff or CRM hits and redraw, 17 closes the progress dialog, and 18
     * refreshes the frequent list.
     */
    public Handler hd = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    removeMessages(DismissDialogTag);
                    dismissProgressbar();
                    Logger.t("addressbookvmain hd obj:" + msg.obj);
                    // msg.obj must be an Integer, because it is cast and unboxed into
                    // setTitleStatus(int).
                    setTitleStatus((Integer) msg.obj);
                    break;
                case 1:
                    etSearch.setFocusable(false);
                    etSearch.setHint("请输入姓名、手机、单位搜索");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the window token of the single pager page to hide the keyboard, so
                    // viewList must already hold that page, which initView adds.
                    imm.hideSoftInputFromWindow(viewList.get(0).getWindowToken(),
                            0);
                    break;
                case 2:
                    final List<StaffInfoBean> search = (List<StaffInfoBean>) msg.obj;
                    // Server results replace only the staff hits. The personal and CRM hits from
                    // the local search stay, so the redraw merges them with the server's staff
                    // list.
                    staffSearch.clear();
                    if (search != null && search.size() > 0) {
                        staffSearch.addAll(search);
                    }
                    setSearchViewStatus();
                    break;
                case 3:
                    final List<CrmPersonBean> crmList = (List<CrmPersonBean>) msg.obj;
                    crmSearch.clear();
                    if (crmList != null && crmList.size() > 0) {
                        crmSearch.addAll(crmList);
                    }
                    setSearchViewStatus();
                    break;
                case DismissDialogTag:
                    removeMessages(DismissDialogTag);
                    dismissProgressbar();
                    break;
                case CommonStatusTag:
                    // Removing pending copies collapses several queued refresh requests into one
                    // notifyDataSetChanged.
                    removeMessages(CommonStatusTag);

                    if (mCommonPersonAdapter != null) {
                        mCommonPersonAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * True while the pop menu is open and the plus icon is turned to -45 degrees. The title-panel
     * click handler toggles it and popDismiss resets it.
     */
    private boolean isRotate = false;

    private AdapterView.OnItemClickListener popClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            // Closes the menu and turns the icon back before any navigation starts.
            popDismiss();
            //当前登录账号是否管理员，
            if(!MyApp.myApp.isEnterpriseAdmin){
                // Non-admins see a three-item menu without the first two admin entries, so pos is
                // shifted by 2 to reuse the admin switch. For example, tapping the first item
                // gives pos 0, which becomes 2 and opens Circle_Name.
                pos+=2;
            }
            switch (pos) {
                case 0:
                    startActivity(new Intent(context, NewAddStaffActivity.class));
                    break;
                case 1:
                    Intent i = new Intent();
                    i.setClass(act, EnterpriseGroupSelect.class);
                    i.putExtra("EnterpriseGroupSelect_isAddGroup", true);
                    startActivity(i);
                    break;
                case 2:
                    Intent mulselect = new Intent(context, Circle_Name.class);
                    mulselect.putExtra("mode", false);
                    mulselect.putExtra("isnew", true);
                    startActivity(mulselect);

                    break;
                case 3:
                    Intent next = new Intent(context, AddCrmMain.class);
                    startActivity(next);
                    break;
                case 4:
                    Intent invite = new Intent(context, InvitePeopleMainActivity.class);
                    startActivity(invite);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs whenever the popup closes, including a touch outside it. After an item click this is a
     * second popDismiss call, but isRotate is already false, so the icon is not animated twice.
     */
    private PopupWindow.OnDismissListener popDismiss = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            popDismiss();
        }
    };

    /**
     * Ignores every message while the page is not live, so toasts and the delayed code 4 are
     * dropped after onPause. Code 0 shows obj.toString() and code 3 casts obj to String.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isActivityLive) {
                switch (msg.what) {
                    case 0:
                        UIToolKit.showToastShort(context, msg.obj.toString());
                        break;
                    case 3:
                        UIToolKit.showToastShort(context, (String) msg.obj);
                        break;
                    case 4:
                        showMaskLayerGuide();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // act must be set before initView, which passes it to LayoutInflater.from.
        this.act = this;
        clsName = getClass().getSimpleName();

        // On Android 6.0 and later only CALL_PHONE is checked. When it is missing, both
        // READ_CALL_LOG and CALL_PHONE are requested with code 19, the same code the scan button
        // passes for the camera request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = act.checkSelfPermission(
                    Manifest.permission.CALL_PHONE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Log.i("checkSelfPermission","有()");
            } else {
                //还未授权, 第二个参数是一个字符串数组，里面是需要申请的权限

                Log.i("checkSelfPermission","无()");

                act.requestPermissions(
                        new String[]{Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.CALL_PHONE
                        },
                        19);
            }
        }
        // The org id must be known before initView, because the pool thread started there builds
        // the staff index for currenOrgid.
        currenOrgid = getCurOrgid_Base();
        currenUmid = DataManager.getInstance().mySelf().UMId();

        setContentView(R.layout.addressbookvmain);
        initView();
        // Runs after initView because tp is created there. The same panel is passed back so its
        // buttons receive their listeners.
        setTitlePanel(tp);
    }

    /**
     * Runs one search. It clears earlier hits, fills the staff and personal hits from the local
     * indexes and the CRM hits from CrmDao, and draws them at once. It then starts the server
     * staff query, whose answer later replaces the staff hits through hd message 2. An empty
     * keyword only hides both result areas.
     */
    private void queryStaffPersonCrmByInput(String keyword) {
        this.allList.clear();

        staffSearch.clear();
        personSearch.clear();
        crmSearch.clear();

        if (keyword.length() == 0) {
            search_layout.setVisibility(View.GONE);
            search_blank.setVisibility(View.GONE);
        } else {
            List<ContactSearch.Contact> sContacts = null;
            List<ContactSearch.Contact> pContacts = null;
            // An exception from either search leaves that result null, and the size checks below
            // count it as zero hits.
            try {
                sContacts = sContactSearch.search(keyword, 0);
                pContacts = pContactSearch.search(keyword, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int sContactSize, pContactSize;
            sContactSize = sContacts == null ? 0 : sContacts.size();
            pContactSize = pContacts == null ? 0 : pContacts.size();

            for (int i = 0; i < sContactSize; i++) {
                // user_data holds the bean stored when the index was built, so these casts match
                // initStaffContactSearch and initPersonalContactSearch.
                staffSearch.add((StaffInfoBean) sContacts.get(i).user_data);
            }
            for (int i = 0; i < pContactSize; i++) {
                personSearch.add((User) pContacts.get(i).user_data);
            }
            // Assigns the list returned by CrmDao instead of filling the cleared one, so crmSearch
            // now refers to a new list object.
            crmSearch = CrmDao.queryByKeyWords(currenOrgid, keyword);
            final boolean noStaff, noCrm;

            noStaff = staffSearch.size() == 0;
            noCrm = crmSearch.size() == 0;
            setSearchViewStatus();
            // A keyword made only of digits is also passed as the phone argument; otherwise that
            // argument is empty. For example, "13800" is passed twice, while "Wang" passes "".
            queryStaff_CrmPerson(keyword, StringToolKit.isOnlyNum(keyword) ? keyword : "", keyword, !noStaff, noCrm);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the protocol listeners and clears act and the live flag. Responses that arrive
        // while paused are no longer delivered here, and no dialog is built on a paused page.
        removeProtocol();
        dismissProgressbar();
        isActivityLive = false;
        act = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        act = this;
        isActivityLive = true;
        MyApp.currentActivity = this;
        // The org id is re-read on every resume, because the current organization can be switched
        // while this page is away.
        currenOrgid = getCurOrgid_Base();
        addProtocol();
        String orgNameStr = getCurCompanyName_Base();
        this.orgName.setText(StringToolKit.isBlank(orgNameStr) ? "组织通讯录" : orgNameStr);
        if (MConfiguration.getInstance().isAddressBookLoadFirst()) {
            // The int addition happens before the string concatenation, so umid 100 and orgid 5
            // store "105", not "1005".
            MConfiguration.getInstance().setAddressBookLoad(currenUmid + currenOrgid + "");
        }
        boolean isTip = MConfiguration.getInstance().getPassTip();
        boolean isFrom = MConfiguration.getInstance().getIsFromPass();
        // The password screen is considered only when the user has not come back from it
        // (isFromPass) and the pass-tip flag is unset.
        if (!isFrom) {
            if (!isTip) {
                showPwdTip();
            }
        }
        // mHandler acts on code 4 only if the page is still live one second later.
        this.mHandler.sendEmptyMessageDelayed(4, 1000);

        // 是否切换了组织结构， 有变化了需要重新刷入新的内容
        if (MoreApp_EnterpriseVersion.isCompanyChange) {
            setTitle(false);
            // The flag is cleared after the title refresh, so later resumes skip the refresh until
            // another switch sets it again.
            MoreApp_EnterpriseVersion.isCompanyChange = false;
        }

        //隐藏搜索框的键盘焦点，防止输入法出现
        etSearch.setFocusable(false);

        // 刷新常用联系人
        initCommonPersonList();

        // Brings the warning layout and progress dialog in line with the app-wide connection
        // state, which may have changed while the page was paused.
        setTitleStatus();
    }

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the calling
     * thread's queue. The scroll runs after the messages already in that queue.
     */
    public void scrollToTop(final ScrollView scroll) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scroll != null) {
                    scroll.scrollTo(0, 0);
                    scroll.smoothScrollTo(0, 0);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back is always consumed because result stays true and super is never called for it. With
        // search text present it clears the text, which the TextWatcher turns into hidden results;
        // otherwise exitIncomplete runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (etSearch.getText().toString().trim().length() > 0) {
                etSearch.setText("");
            } else {
                UIToolKit.exitIncomplete(this);
            }
        } else {
            // Menu builds a new MenuDialog on act for each press and sets
            // MainActivity.act.ismenuShow. Any exception returns false, leaving the key unhandled.
            // Every non-Back key then falls through to super.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                try {
                    if (AddressbookVMain.act != null) {
                        menuDialog = new MenuDialog(AddressbookVMain.act);
                        menuDialog.init();
                        menuDialog.show();
                        MainActivity.act.ismenuShow = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

	/* 协议数据 */

    private void addProtocol() {
        // Registers this page under its simple class name in both protocol listener maps.
        // removeProtocol removes it again using the same key.
        MyApp.myApp.enterprise.queryStaff.event.put(clsName, this);
        MyApp.myApp.enterprise.staffOnlineStatus.event.put(clsName, this);
    }

    private void deleteCommonPerson(int position) {
        // Reads the record by its position in mListCommonPerson, so it must run before that entry
        // is removed from the list.
        MyApp.db.delete(this.mListCommonPerson.get(position));
    }


    /**
     * Exceptions during removal are caught and logged so onPause always completes.
     */
    private void removeProtocol() {
        try {
            MyApp.myApp.enterprise.queryStaff.event.remove(clsName);
            MyApp.myApp.enterprise.staffOnlineStatus.event.remove(clsName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the single pager page, binds views and listeners, and starts building both search
     * indexes off the UI thread. It must run after setContentView, because some views
     * (experLayout, restartcon and the tip links) come from the activity layout and the rest from
     * the inflated page.
     */
    private void initView() {
        this.tp = new TitlePanel(this);
        this.vp = (ViewPager) findViewById(R.id.viewpagerLayout);
        if (this.mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(act);
        }
        // Inflated without a parent. MyPagerAdapter attaches it when the pager asks for page 0.
        v = mLayoutInflater.inflate(R.layout.pulltofreshpage, null); // 引入页卡布局

        viewList.add(v); // 将要分页显示的View装入数组中

        myAdapter = new MyPagerAdapter();
        vp.setAdapter(myAdapter);// 设置填充ViewPager页面的适配器
        vp.setOnPageChangeListener(new MyOnPageChangeListener());
        this.scroll = (ScrollView) this.v.findViewById(R.id.scrollLayout);
        this.searchView = (PinnedHeaderListView) this.v
                .findViewById(R.id.alllist);
        // The list is passed as parent only for layout params; the header is not attached and is
        // handed to the list as its pinned header.
        View headerView = getLayoutInflater().inflate(R.layout.listview_item_header, searchView, false);
        searchView.setPinnedHeader(headerView);

        this.search_layout = (LinearLayout) this.v.findViewById(R.id.ln_search1);
        this.search_blank = (LinearLayout) this.v.findViewById(R.id.ln_search2);
        this.etSearch = (SearchEditText) this.v.findViewById(R.id.et_search);
        this.experLayout = (LinearLayout) findViewById(R.id.exper_account_layout);
        this.close_exper_tip = (TextView) findViewById(R.id.close_exper_tip);
        this.exper_regeister = (TextView) findViewById(R.id.exper_regeister);
        this.open_exper_tip = (TextView) findViewById(R.id.open_exper_tip);
        this.restartcon = (TextView) findViewById(R.id.restartcon);
        this.btnSearch = (ImageView) this.v.findViewById(R.id.btn_search);
        this.addressbookLayout = (RelativeLayout) this.v
                .findViewById(R.id.addressbook_rlayout_pulltofreshpage);
        this.orgInfoLayout = (RelativeLayout) this.v
                .findViewById(R.id.orgInfoLayout);
        this.orgCircleLayout = (RelativeLayout) this.v
                .findViewById(R.id.orgCircleLayout);
        this.orgCrmLayout = (RelativeLayout) this.v
                .findViewById(R.id.orgCrmLayout);
        this.orgName = (TextView) this.v.findViewById(R.id.orgName);

        this.mLLayoutCommon= (LinearLayout) this.v.findViewById(R.id.common_person_llayout_pulltofreshpage);
        this.tvMySpace =(TextView) this.v.findViewById(R.id.MySpace);
        this.mListVCommonPerson = (ListView) this.v.findViewById(
                R.id.common_person_list_pulltofreshpage);


        // Sets the title once here. onResume repeats it only after an organization switch.
        setTitle(false);
        // 对页面添加OnClickListener
        this.exper_regeister.setOnClickListener(viewClickEvent);
        this.close_exper_tip.setOnClickListener(viewClickEvent);
        this.open_exper_tip.setOnClickListener(viewClickEvent);
        this.restartcon.setOnClickListener(viewClickEvent);
        this.etSearch.setOnClickListener(viewClickEvent);
        this.btnSearch.setOnClickListener(viewClickEvent);
        this.addressbookLayout.setOnClickListener(viewClickEvent);

        this.orgInfoLayout.setOnClickListener(viewClickEvent);
        this.orgCircleLayout.setOnClickListener(viewClickEvent);
        this.orgCrmLayout.setOnClickListener(viewClickEvent);
        this.mListVCommonPerson.setOnItemClickListener(new MyItemClickListener());

        mListVCommonPerson.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The "是" button deletes the entry; the "否" button has a null listener, so the
                // dialog just closes.
                SysDialogToolKit.ShowInfoBuilder(context, "提示", "是否移除常用联系人?", "是", "", "否",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletes the database row first, because that lookup is by
                                // position. It then removes the list entry, notifies the adapter
                                // and recomputes the list height for the shorter list.
                                deleteCommonPerson(position);
                                mListCommonPerson.remove(position);
                                mCommonPersonAdapter.notifyDataSetChanged();
                                UIToolKit.setListViewHeightBasedOnChildren(mListVCommonPerson);
                            }
                        }, null, null);
                return true;
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only a blank text hides the results. Non-blank text does nothing here; searching
                // starts from the search button.
                String text = etSearch.getText().toString().trim();
                if (StringToolKit.isBlank(text))
                {
                    search_layout.setVisibility(View.GONE);
                    search_blank.setVisibility(View.GONE);
                }
            }
        });

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Gaining focus calls input(v, true). Losing focus does nothing here.
                if (hasFocus)
                {
                    input(v, true);
                }
            }
        });

        // Until this pool task finishes, the index fields are still null, so searches return no
        // local staff or personal hits.
        ThreadPool.runMethod(new Runnable() {
            @Override
            public void run() {
                initStaffContactSearch();
                // Builds the personal index from MyApp.myApp.userList as it stands when the task
                // runs.
                initPersonalContactSearch(MyApp.myApp.userList);
            }
        });
    }

    /**
     * Puts staff whose first pinyin letter is a capital A to Z ahead of all others, and compares
     * two such entries by their full pinyin. For example, with "Li" against "#x", 'L' is in A to Z
     * and '#' is not, so the result is -1. getFirstPinyin() must not be empty, or charAt(0)
     * throws.
     */
    class PinyinComparator implements Comparator<StaffInfoBean> {
        @Override
        public int compare(StaffInfoBean lhs, StaffInfoBean rhs) {
            // 取拼音第一个字符比较
            char a = lhs.getFirstPinyin().charAt(0);
            char b = rhs.getFirstPinyin().charAt(0);

            //字母排第一，非字母排第二
            if (a >= 'A' && a <= 'Z') {
                if (b >= 'A' && b <= 'Z') {
                    return lhs.getPinyin().compareTo(rhs.getPinyin());
                }
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Reads the state kept on MyApp, so it reflects changes made while this page was paused.
     */
    public void setTitleStatus() {
        Logger.t("addressbookvmain setTitleStatus mode:"
                + MyApp.myApp.connNotificationState);
        setTitleStatus(MyApp.myApp.connNotificationState);
    }

    /**
     * Each contact gets gid equal to its index in userList, four searchable strings and the User
     * as user_data. Concatenating with "" turns a null field into the text "null". After an
     * exception, pContactSearch keeps whatever contacts were added before it.
     */
    private void initPersonalContactSearch(ArrayList<User> userList) {
        try {
            pContactSearch = new ContactSearch(0);
            User user;
            ContactSearch.Contact c;
            int dataSize = userList.size();
            for (int i = 0; i < dataSize; i++) {
                user = userList.get(i);
                c = pContactSearch.new Contact();
                c.gid = i;
                c.infos.add("" + user.name());
                c.infos.add("" + user.umer1());
                c.infos.add("" + user.umer2());
                c.infos.add("" + user.umer3());
                c.user_data = user;

                pContactSearch.add(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexes all staff of currenOrgid by name, phone, company, job and address. Staff with a
     * positive UMID get an extra entry "um". If the DAO query throws, the earlier index stays
     * because the new ContactSearch is assigned only after the query. A failure inside the loop
     * leaves a partly filled new index.
     */
    private void initStaffContactSearch() {
        try {
            List<StaffInfoBean> data = StaffInforBeanDao
                    .queryAllByOrgid(currenOrgid);
            ContactSearch.Contact c = null;
            sContactSearch = new ContactSearch(3);
            StaffInfoBean user = null;
            int dataSize = data.size();
            for (int i = 0; i < dataSize; i++) {
                user = data.get(i);
                c = sContactSearch.new Contact();
                c.gid = i;
                c.infos.add("" + user.getName());
                c.infos.add("" + user.getPhone());
                c.infos.add("" + user.getScompany());
                c.infos.add("" + user.getJob());
                c.infos.add("" + user.getAddress());

                if (user.getUmid() > 0) {
                    c.infos.add("um");
                }

                c.user_data = user;

                sContactSearch.add(c);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTitle(boolean isExpend) {
        this.tp.setTtile(TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
        this.tp.setLittleTitleIsShow(true);
        // The subtitle falls back to an empty string when no company is loaded.
        this.tp.setLittleTitleText(MyApp.myApp.company == null ? ""
                : MyApp.myApp.company.getShortname());
    }

    /**
     * Must run on the UI thread because it changes views. With no hits in any source it shows the
     * blank view and hides the list. Otherwise it rebuilds allList and sets a new AllListAdapter,
     * which is also the scroll listener for the pinned header.
     */
    private synchronized void setSearchViewStatus() {
        boolean noStaff, noPerson, noCrm;
        noStaff = staffSearch.size() == 0;
        noPerson = personSearch.size() == 0;
        noCrm = crmSearch.size() == 0;
        if (noStaff && noPerson && noCrm) {
            search_layout.setVisibility(View.GONE);
            search_blank.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.GONE);
        } else {
            allList.clear();
            if (!noPerson)
                allList.addAll(personSearch);
            if (!noStaff)
                allList.addAll(staffSearch);
            if (!noCrm)
                allList.addAll(crmSearch);

            search_layout.setVisibility(View.VISIBLE);
            search_blank.setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);
            allListAdapter = new AllListAdapter(this.allList, this.context);
            searchView.setAdapter(allListAdapter);
            searchView.setOnScrollListener(allListAdapter);
        }
    }

    /**
     * Maps the connection-state code to the view. Codes 0 and 2 hide the warning layout, 1 and 4
     * show it (looking it up again if it is null), 3 shows the reconnect progress, and 5 shows a
     * toast that no UMID was found. Codes 0, 1, 2, 4 and 5 also close the progress dialog, and any
     * other value changes nothing.
     */
    protected void setTitleStatus(int status) {
        switch (status) {
            case 0:
            case 2: {
                experLayout.setVisibility(View.GONE);
                dismissProgressbar();
            }
            break;
            case 1:
            case 4: {
                if (experLayout == null)
                    experLayout = (LinearLayout) findViewById(R.id.exper_account_layout);
                experLayout.setVisibility(View.VISIBLE);
                dismissProgressbar();
            }
            break;
            case 3:{
                showProgressbar("正在重连服务器...");
            }
            break;
            case 5:{
                dismissProgressbar();
                UIToolKit.showToastLong(this,"未获取到用户UMID,请退出重新登录");
            }
            break;
        }
    }

    private void setTitlePanel(TitlePanel panel) {
        this.tp = panel;

        this.tp.doLeft(false);
        this.tp.doRight(false);
        this.tp.setRightImg(R.drawable.title_add);
        this.tp.rightImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A second tap while the menu is open closes it instead of opening a new one.
                if (isRotate) {
                    popDismiss();
                } else {
                    List<PopGridMenu.MenuBean> popData;
                    //当前登录账号是否管理员，
                    boolean isAdmain = MyApp.myApp.isEnterpriseAdmin;
                    popData = new ArrayList<PopGridMenu.MenuBean>(isAdmain ? 4 : 2);
                    // Admins get five entries and others three. popClick relies on this order: add
                    // staff, add group, new circle, add CRM, invite.
                    if(isAdmain) {
                        //管理员显示全部菜单
                        popData.add(new PopGridMenu.MenuBean(R.drawable.add_staff,
                                "添加成员"));
                        popData.add(new PopGridMenu.MenuBean(R.drawable.add_group,
                                "添加部门"));
                        popData.add(new PopGridMenu.MenuBean(R.drawable.msg_circle,
                                "新建群组"));
                        popData.add(new PopGridMenu.MenuBean(R.drawable.add_crm,
                                "添加客户"));
                        popData.add(new PopGridMenu.MenuBean(R.drawable.msg_invite,
                                "邀请加入"));
                    }
                    else{
                        //普通员工只显示：新建群组、添加客户、邀请加入菜单
                        popData.add(new PopGridMenu.MenuBean(R.drawable.msg_circle,
                                "新建群组"));
                        popData.add(new PopGridMenu.MenuBean(R.drawable.add_crm,
                                "添加客户"));
                        popData.add(new PopGridMenu.MenuBean(R.drawable.msg_invite,
                                "邀请加入"));
                    }

                    popMenu = new PopGridMenu(context, popData, popClick,
                            popDismiss);
                    popMenu.showAsDropDown(tp.main);

                    // The animation is chosen from isRotate before it is toggled. When the menu
                    // opens, isRotate is false, so the icon turns from 0 to -45 degrees.
                    tp.rightImg.startAnimation(createHintSwitchAnimation(isRotate));
                    isRotate = !isRotate;
                }
            }
        });

        this.tp.main.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the title bar drops search focus and hides the keyboard through hd.
                hd.sendEmptyMessage(1);
            }
        });


        tp.setRightImg1(R.drawable.scan_img_blue);
        tp.rightImg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startMipca runs only when the permission call returns false. On a true result
                // this click does not open the scanner.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //检查是否有相机权限，有权限startMipca，没权限生成申请并return
                    if (!PermissionsUtils.getInstance().requestCamerAPermissions(AddressbookVMain.act
                            ,19))
                        startMipca();
                } else {
                    startMipca();
                }
            }
        });
    }

    private void startMipca() {
        Intent in = new Intent(context, MipcaActivityCapture.class);
        startActivity(in);
    }

    /**
     * popMenu must already exist. Every caller runs from the menu's own callbacks or while
     * isRotate is true, which only happens after the menu was built.
     */
    private void popDismiss() {
        popMenu.dismiss();
        if (isRotate) {
            tp.rightImg.startAnimation(
                    createHintSwitchAnimation(isRotate));
            isRotate = false;
        }
    }

    /**
     * With isRotate false the icon turns from 0 to -45 degrees, and with true from -45 back to 0.
     * It pivots on the view's center, and setFillAfter keeps the end angle after the 100 ms run.
     */
    private static Animation createHintSwitchAnimation(boolean isRotate) {
        Animation animation = new RotateAnimation(isRotate ? -45f : 0f,
                isRotate ? 0f : -45f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setStartOffset(0L);
        animation.setDuration(100);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Serves the fixed pages in viewList, reusing the same View objects instead of inflating one
     * per position.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(viewList.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // A View can have only one parent, so it is detached first; otherwise addView would
            // throw.
            View v = viewList.get(position);
            if (v.getParent() != null)
                ((ViewPager) container).removeView(v);

            ((ViewPager) container).addView(viewList.get(position), 0);
            return viewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the View itself, so an identity check is enough.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, because the pages come back from viewList.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * ViewPager移动后调用
         */
        @Override
        public void onPageSelected(int arg0) {
            switch (arg0) {
                case 0:
                case 1:
                    // 对应于第一页、第二页
                    break;
                default:
                    // 超出范围时回到有效页面
                    if (myAdapter.getCount() > 1) {
                        vp.setCurrentItem(1);
                    } else {
                        vp.setCurrentItem(0);
                    }
                    break;
            }

            setTitle(false);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }
    }

    /* 对话框相关 */

    private void dismissPb() {
        if (pb != null && pb.isShowing()) {
            pb.dismiss();
        }
    }

    private void showPb(String pbInfo) {
        initPb();
        if (pb != null && !pb.isShowing() && isActivityLive) {
            pb.show();
            TextView pTip = (TextView) pb.findViewById(R.id.progressTip);
            if (pTip != null && StringToolKit.notBlank(pbInfo))
                pTip.setText(pbInfo);
        }
    }

    private void initPb() {
        if (pb == null) {
            if (act != null && isActivityLive) {
                pb = new Dialog(act, R.style.Dialog_Fullscreen);
                pb.setContentView(R.layout.fullscreenprogressbar);
            }
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so onPause and the
     * status updates can call it at any time.
     */
    private void dismissProgressbar() {
        if (progressBarDialog != null && progressBarDialog.isShowing()) {
            progressBarDialog.dismiss();
        }
    }

    /**
     * Shows the dialog only while the page is live and the dialog is not already showing. The tip
     * text is replaced only for non-blank info, so a call made while the dialog is showing keeps
     * the first text.
     */
    private void showProgressbar(String info) {
        initProgressbar();
        if (progressBarDialog != null && !progressBarDialog.isShowing()
                && isActivityLive) {
            progressBarDialog.show();
            TextView pTip = (TextView) progressBarDialog
                    .findViewById(R.id.progressTip);
            if (pTip != null && StringToolKit.notBlank(info))
                pTip.setText(info);
        }
    }

    /**
     * Nothing is created while act is null or the page is not live, in which case showProgressbar
     * does nothing.
     */
    private void initProgressbar() {
        if (progressBarDialog == null) {
            if (act != null && isActivityLive) {
                progressBarDialog = new Dialog(act, R.style.Dialog_Fullscreen);
                progressBarDialog.setContentView(R.layout.fullscreenprogressbar);
            }
        }
    }

    @Override
    public void dismiss() {

    }

    private void showPwdTip() {

        // Compares the stored last-login password with a fixed literal. On a match the password
        // screen opens with request code 1, which onActivityResult handles.
        String pwd = app.getString("LastLoginAccountPwd");
        if (pwd.equals("123456")) {
            Intent intent = new Intent(context, SetPassActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // After a successful change the from-pass flag is saved, so later onResume calls
                // skip the password check.
                MConfiguration.getInstance().setIsFromPass(context, true);
                showMaskLayerGuide();
            }
        }
    }

    private void showMaskLayerGuide() {
    }

    private void addPersonAction() {
        startActivity(new Intent(context, NewAddStaffActivity.class));
    }

    @Override
    public void OnQueryStaffResponse(int type, int orgId, int umid,
                                     List<StaffInfoBean> getSearchList) {
        // Callback of the shared query protocol. It passes the list as hd message 2 so the staff
        // hits and views change on the handler's thread rather than the caller's.
        final Message msg = Message.obtain();
        msg.obj = getSearchList;
        msg.what = 2;
        this.hd.sendMessage(msg);
    }

    private void queryStaff_CrmPerson(final String name, final String phone,
                                      final String job, final boolean hasStaff, final boolean isQueryCrm) {
        // Sends the staff query for the current user and org on a pool thread, with the name as
        // keyword. The answer returns through OnQueryStaffResponse.
        ThreadPool.runMethod(new Runnable() {

            @Override
            public void run() {
                MyApp.myApp.enterprise.queryStaff.query(currenUmid, currenOrgid,
                        name);
            }
        });
    }

    public void clickAction(int actionCode) {
        // Lets outside code trigger actions here. Code 1 acts as a tap on the org-info row, code 3
        // calls etSearch.showIatDialog(), and any other code does nothing.
        switch (actionCode) {
            case 1:
                if (orgInfoLayout != null)
                    this.orgInfoLayout.performClick();
                break;
            case 3:
                if (this.etSearch != null)
                    etSearch.showIatDialog();
                break;
        }
    }

    /*
     * 获取常用人列表
     */
    public void initCommonPersonList() {
        // Stays hidden until at least one stored record is matched to a staff member below.
        mLLayoutCommon.setVisibility(View.GONE);//获取数据之前，常用联系人不可见

        //获取本地存储的常用联系人
        final StringBuilder strSql = new StringBuilder();
        // The always-true "1 = 1" lets the order and limit clauses follow, so the query returns
        // the 10 records with the highest count.
        strSql.append("1 = 1 order by count desc limit 10");

        //赋值给常用联系人列表
        List<CommonContactPersonBean> listData =
                MyApp.db.findAllByWhere(CommonContactPersonBean.class, strSql.toString());

        mListCommonPerson.clear();

        if (listData != null && listData.size() > 0) {
            //常用联系人与组织成员通过UMID相对应
            List<StaffInfoBean> staffList = new ArrayList<StaffInfoBean>();

            for (int i = 0; i < listData.size(); i++) {
                // Records are matched to staff of the login org by UMID, and records without a
                // match are left out of the shown list. The matched staff go into one
                // online-status request, whose answer arrives in OnGetOnlineStatus.
                StaffInfoBean staffBean = StaffInforBeanDao.queryOneByUmid(
                        listData.get(i).getUmid(),
                        MConfiguration.getInstance().getLoginOrgid());
                if (staffBean != null) {

                    staffList.add(staffBean);

                    listData.get(i).setStaff(staffBean);

                    mListCommonPerson.add(listData.get(i));
                }
            }

            //获取在线状态
            MyApp.myApp.enterprise.staffOnlineStatus.sendGetOnlineStatusReq(staffList);
        }

        //有数据时显示常用联系人
        if(mListCommonPerson.size() > 0) {
            mLLayoutCommon.setVisibility(View.VISIBLE);
        }

        // The adapter is created once over mListCommonPerson. Later calls only notify it, which
        // works because that list stays the same object.
        if (mCommonPersonAdapter == null) {
            mCommonPersonAdapter = new CommonPersonAdapter(this, 0, mListCommonPerson);
            mListVCommonPerson.setAdapter(mCommonPersonAdapter);
        } else {
            mCommonPersonAdapter.notifyDataSetChanged();
        }
        // Recomputes the list height after every refresh, since the item count can change each
        // time.
        UIToolKit.setListViewHeightBasedOnChildren(mListVCommonPerson);
    }

    @Override
    public void OnGetOnlineStatus(int requestType,
                                  HashMap<Integer, OnlineStatus> statusMap) {
        // Only request types 0 and 1 update statuses. statusMap is keyed by UMID, and entries
        // without a status keep their earlier values. Every entry here has a staff object, because
        // initCommonPersonList adds only matched records.
        switch (requestType) {
            case 0:
            case 1:
                for (CommonContactPersonBean s : mListCommonPerson) {
                    OnlineStatus status = statusMap.get(s.getUmid());
                    if (status != null) {
                        s.getStaff().setOnline(status.getStatus());
                        s.getStaff().setPcOnline(status.isPcOnline());
                        s.getStaff().setPhoneOnline(status.isPhoneOnline());
                    }
                }
                break;
        }
        // The refresh is posted to hd for every request type, so the adapter is notified on the
        // handler's thread.
        this.hd.sendEmptyMessage(CommonStatusTag);
    }

    /*
     * 常用人列表ItemClickListener
     */
    private class MyItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            CommonContactPersonBean data = (CommonContactPersonBean) parent
                    .getAdapter().getItem(position);

            StaffInfoBean staffBean;
            // A missing staff object is looked up and cached on the record. If none is found, the
            // click does nothing.
            if (data.getStaff() == null) {
                staffBean = StaffInforBeanDao.queryOneByUmid(data.getUmid(),
                        MConfiguration.getInstance().getLoginOrgid());
                data.setStaff(staffBean);
            } else {
                staffBean = data.getStaff();
            }

            if (staffBean != null) {
                // 清零，便于下次点进会话
                MessageActivity_Ver3.curDeviceUuid = "";
                clickStaff(staffBean);
            }
        }

        private void clickStaff(StaffInfoBean mSelectedStaff) {
            // The extras carry phone, group number and the whole staff object. MultiCardUtils.go
            // then starts the card with type Card, the name, phone and UMID, and the "enterprise"
            // origin.
            Intent pcard = new Intent(AddressbookVMain.this, Personal_Card.class);
            pcard.putExtra(Personal_Card.TARGET, "enterprise");
            pcard.putExtra("phone", mSelectedStaff.getPhone());
            pcard.putExtra("clickgroupno", mSelectedStaff.getGroupNo());
            pcard.putExtra("staff", mSelectedStaff);

            //跳转为名片界面, 新增参数
            pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));

            //名片界面的传参方式与原先不同
            MultiCardUtils.go(AddressbookVMain.this, //当前页面
                    pcard, //跳转的名片页面
                    LXMultiCard.MultiCardType.Card, //名片类型
                    mSelectedStaff.getName(), //跳转目标用户名
                    mSelectedStaff.getPhone(), //跳转目标用户电话
                    mSelectedStaff.getUmid(), //跳转目标UMID
                    "enterprise", //名片界面引用位置
                    false); //是否直接弹出虚拟键盘
        }
    }

    /*
    * 暂未使用
    */
    class StaffInfoAsyncTaskAs extends AsyncTask {
        /**
         * 子线程开始执行之前调用
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("initCommonPersonList", "onPreExecute");
        }

        /**
         * 在子线程中执行耗时操作
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Log.i("initCommonPersonList", "doInBackground");

            //查询当前组织的所有联系人
            staffList = StaffInforBeanDao
                    .queryAllByOrgid(MyApp.myApp.company.getOrgId());

            Log.i("initCommonPersonList", ": " + staffList.size());
            //排序
            Collections.sort(staffList, new PinyinComparator());
            return null;
        }

        /**
         * 在主线程中显示异步操作执行的结果
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Log.i("initCommonPersonList", "onPostExecute");

            if (staffList.size() > 0) {
                mLLayoutCommon.setVisibility(View.VISIBLE);
                tvMySpace.setText("商会联系人");
            }

            if (adapter == null) {
                adapter = new AllListAdapter1(staffList, context);
                mListVCommonPerson.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            UIToolKit.setListViewHeightBasedOnChildren(mListVCommonPerson);
            dismissPb();
        }
    }
    private AllListAdapter1 adapter = null;
    private volatile List<StaffInfoBean> staffList = new ArrayList<StaffInfoBean>();
}
