/*
 * Runs the call-log screen with a built-in dial pad. Digits typed on the pad go into one input box
 * whose text is mirrored into the static number field. The list below shows call records read from
 * the app's own call-log database through a merged cursor. onCreate wires the views and listeners
 * and opens the database, onResume reopens it and rebuilds the list adapter from fresh cursors,
 * and onPause closes it again, so list queries belong between resume and pause. Dialing takes one
 * of three routes chosen by the app's dial mode, and a vertical fling anywhere on the window hides
 * the dial pad.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.CallRecord;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.ContactEditHelper;
import cn.beldano.um3.toolKits.ContactSaver;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.helper.MultiCardHelper;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * @ClassName: Calllog_E
 * @Description: 电话记录
 */
public class Calllog_E extends Activity implements OnGestureListener, OnTouchListener, cn.beldano.um3.protocol.UMerQueryListener {
    /**
     * Assigned in onCreate and again in onResume so other screens can reach the live instance of
     * this screen.
     */
    public static Calllog_E instance = null;
    /**
     * Static together with number and the two buttons below, so every listener, including the
     * separate pad listener classes, reaches the same box.
     */
    public static EditText numberEditText; // 输入框
    /**
     * refreshList scrolls the list so that the row three places above this index is at the top.
     */
    public int position;
    Context context = Calllog_E.this;
    /**
     * Static, so the typed number outlives the activity; onCreate writes it back into the new
     * input box. Every path that edits the box refreshes it from the box text, and onDialAction
     * reads only this field.
     */
    static String number = "";
    static Button deleteButton;
    static Button addContactButton;
    private TitleBar titleBar;
    private RelativeLayout topBar;
    private Button allTabButton;
    private LinearLayout dialLayout; // 拨号key
    MyApp app;
    InputMethodManager inputMethodManager;
    private GestureDetector gestureDetector;
    ListView listView;
    ContentResolver contentResolver;
    private Cursor mergedCursor;
    private Cursor[] cursors;
    cn.beldano.version_enterprise.adapter.CallLogAdapter callLogAdapter;
    ImageView emptyTip;// 空列表提示图片
    private CallLogChangeListener cursorListener;
    public cn.beldano.um3.adapter.ContactAdapter contactAdapter; // 搜索时列表适配器
    cn.beldano.um3.data.CallLogDbHelper dbHelper; // 通话记录数据库
    /**
     * Id and name of the person the current number belongs to. Every edit of the number resets
     * them to 0 and empty, so a name matched for an earlier number is not sent with a new one.
     */
    int contactId = 0;
    String contactName = "";
    /**
     * reloadCalls loads the full call log when this is 1 and only missed calls for any other
     * value.
     */
    private int tabIndex = 1;
    /**
     * Minimum vertical distance in pixels between the start and end of a fling before onFling
     * hides the dial pad.
     */
    private int flingThreshold = 10; // 滑动阀值，触发隐藏底部拨号栏
    /**
     * Item id of the single exit entry in the options menu, matched again in onMenuItemSelected.
     */
    private final int unused = 0;
    int flagV;
    boolean flagU;
    /**
     * When true, the next onResume reloads the contact list once and clears the flag; the
     * add-contact button and its result both set it to false.
     */
    boolean needsRefresh = false;// 是否刷新通话记录
    /**
     * Checked first in setPanelVisible; while it is true that method only hides the pad.
     */
    private boolean panelShown = true;
    /**
     * When true, the system call log is queried into the second cursor slot and merged after the
     * app's own records.
     */
    private boolean showSecondCursor = false;
    /**
     * onResume reloads and redraws the list only while this is 0.
     */
    int state;
    Handler handler;
    /**
     * Number that onUMerQuery matches returned users against to fill contactId.
     */
    String currentNumber; // 当前通话号码

    /**
     * 该方法在活动一旦被创建时就会被调用
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (MyApp) getApplication();

        // requestWindowFeature has to come before setContentView; the framework rejects feature
        // requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calllog_dial_e);
        instance = this;
        MyApp.currentActivity = instance;
        // Registered under the same key that onPause and onDestroy remove.
        app.activityManager.activities.put("Calllog_DialActivity", this);
        titleBar = new TitleBar(this);
        titleBar.setTitle("通话记录");
        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        gestureDetector = new GestureDetector(this);
        topBar = (RelativeLayout) findViewById(R.id.calllog_dial_relative_topbar);
        dialLayout = (LinearLayout) findViewById(R.id.calllog_dialLL_dial);
        allTabButton = (Button) findViewById(R.id.allTab_callLog);
        numberEditText = (EditText) findViewById(R.id.numEditText_dial);
        // Input type 0 keeps the system keyboard from opening for this box while the caret stays
        // visible, so the on-screen pad is the only way to type.
        numberEditText.setInputType(0);
        numberEditText.setCursorVisible(true);
        // Restores the number kept in the static field from an earlier instance.
        numberEditText.setText(number);
        listView = (ListView) findViewById(R.id.calllog_dial_listview);
        emptyTip = (ImageView) findViewById(R.id.callognone_tip);
        deleteButton = (Button) findViewById(R.id.delNum_dial);
        addContactButton = (Button) findViewById(R.id.addContact_dial);
        ImageButton numButton1 = (ImageButton) findViewById(R.id.num1_dial);
        ImageButton numButton2 = (ImageButton) findViewById(R.id.num2_dial);
        ImageButton numButton3 = (ImageButton) findViewById(R.id.num3_dial);
        ImageButton numButton4 = (ImageButton) findViewById(R.id.num4_dial);
        ImageButton numButton5 = (ImageButton) findViewById(R.id.num5_dial);
        ImageButton numButton6 = (ImageButton) findViewById(R.id.num6_dial);
        ImageButton numButton7 = (ImageButton) findViewById(R.id.num7_dial);
        ImageButton numButton8 = (ImageButton) findViewById(R.id.num8_dial);
        ImageButton numButton9 = (ImageButton) findViewById(R.id.num9_dial);
        ImageButton numButton0 = (ImageButton) findViewById(R.id.num0_dial);
        ImageButton smsButton = (ImageButton) findViewById(R.id.message_dial);
        ImageButton callButton = (ImageButton) findViewById(R.id.call_dial);
        handler = new DialHandler(this);
        // afterTextChanged keeps the static number in step with every change, including those made
        // by setText, and drops any matched contact.
        numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                number = numberEditText.getText().toString();
                contactName = "";
                contactId = 0;
            }
        });
        inputMethodManager.hideSoftInputFromWindow(
                numberEditText.getWindowToken(), 0); // 输入法隐藏
        getWindow()
                .setSoftInputMode(
                        LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                | LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // 设置窗口的软键盘输入模式为隐藏，打开活动时一开始就不弹出输入法。
        // 输入框主动点击事件监听
        numberEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calllog_E.number = numberEditText.getText().toString();
                // The search adapter is only refreshed when there is a number to match.
                if (number.equals("") == false) {
                    contactAdapter.notifyDataSetChanged();
                }
            }
        });
        // 输入框焦点改变事件监听
        numberEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 按下事件时输入法隐藏；
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                if (number.equals("") == false) {
                    contactAdapter.notifyDataSetChanged();
                }
            }
        });
        // 输入框触摸监听
        numberEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                numberEditText.requestFocus();
                if (numberEditText.requestFocus()) {
                    moveCursorToEnd();
                }
                // Returning false lets the box run its own touch handling after the focus request
                // and caret move.
                return false;
            }
        });
        // 添加联系人算法
        addContactButton.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View view) {
        		//实例化一个Intent
	        	Intent intent=new Intent(Intent.ACTION_INSERT_OR_EDIT);
	        	//设置intent目标
	        	intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
	        	//把想要添加的号码置入
	        	intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
	        	//跳转到此层进行联系人编辑
	        	startActivityForResult(intent, 0);
	        	//不刷新
	        	needsRefresh=false;
        	}
        });
        // 删除按钮算法
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            // 点击删除
            public void onClick(View view) {
                // With a plain caret the character before it is removed, e.g. text 1380 with the
                // caret at 4 deletes index 3 to leave 138; with a selection only the selected
                // range goes; with the caret at 0 nothing is deleted.
                int selectionStart = numberEditText.getSelectionStart();
                int selectionEnd = numberEditText.getSelectionEnd();
                int index = selectionStart - 1;
                if (selectionStart != 0) {
                    if (selectionStart == selectionEnd) {
                        Editable editable = numberEditText.getText();
                        editable.delete(index, selectionEnd);
                        Calllog_E.number = numberEditText.getText().toString();
                    } else { // 删除选中的部分
                        Editable editable = numberEditText.getText();
                        editable.delete(selectionStart, selectionEnd);
                        Calllog_E.number = numberEditText.getText().toString();
                    }
                }
                // Once the number is empty, the delete and add-contact buttons are hidden; this
                // listener does not show them again.
                if (number == null || number.equals("")) {
                    // 隐藏删除键
                    deleteButton.setVisibility(View.GONE);
                    addContactButton.setVisibility(View.GONE);
                }
                contactName = "";
                contactId = 0;
            }
        });
        // A long press clears the whole number; returning true marks the long click as handled, so
        // the plain click listener does not also fire.
        deleteButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                number = "";
                numberEditText.setText(number);
                contactAdapter.notifyDataSetChanged();
                contactName = "";
                contactId = 0;
                return true;
            }
        });
        // 按 1 键
        numButton1.setOnClickListener(new Num1ClickListener(this));
        // 按 2 键
        numButton2.setOnClickListener(new Num2ClickListener(this));
        // 按 3 键
        numButton3.setOnClickListener(new Num3ClickListener(this));
        // 按 4 键
        numButton4.setOnClickListener(new Num4ClickListener(this));
        // 按 5 键
        numButton5.setOnClickListener(new Num5ClickListener(this));
        // 按 6 键
        numButton6.setOnClickListener(new Num6ClickListener(this));
        // 按 7 键
        numButton7.setOnClickListener(new Num7ClickListener(this));
        // 按 8 键 数字8按键算法
        numButton8.setOnClickListener(new Num8ClickListener(this));
        // 按 9 键 数字9按键算法
        numButton9.setOnClickListener(new Num9ClickListener(this));
        // 按 0 键 数字0按键算法
        numButton0.setOnClickListener(new Num0ClickListener(this));
        numButton0.setOnLongClickListener(new Num0LongClickListener(this));
        // 信息按键算法
        smsButton.setOnClickListener(new MessageButtonClickListener(this));
        // 拨号键按键算法
        callButton.setOnClickListener(new CallButtonClickListener(this));
        callButton.setOnLongClickListener(new CallButtonLongClickListener(this));
        // Search-result adapter that the input box listeners refresh; it is created after those
        // listeners are registered but before any of them can be triggered.
        contactAdapter = new cn.beldano.um3.adapter.ContactAdapter(
                this, R.layout.contactitem, new ArrayList<CallRecord>());
        dbHelper = new cn.beldano.um3.data.CallLogDbHelper(this);
        contentResolver = getContentResolver();
        // Slot 0 holds the app database cursor, and slot 1 holds the system call log cursor when
        // showSecondCursor is on.
        cursors = new Cursor[2];
        cursorListener = new CallLogChangeListener(this);
        // Opened here so the first onResume can query it; onPause closes it and onResume reopens
        // it.
        dbHelper.open(); // 数据库打开
        listView.setOnItemClickListener(new CallLogItemClickListener(this));
        listView.setOnItemLongClickListener(new CallLogItemLongClickListener(this));
        setPanelVisible(true);
        super.onCreate(savedInstanceState);
    }

    // 光标的位置方法
    final void moveCursorToEnd() {
        // Puts the caret after the last character, e.g. text 12345 gives selection 5, so the next
        // pad digit is appended.
        String number = numberEditText.getText().toString();
        int length = number.length();
        numberEditText.setSelection(length);
    }

    // 恢复时重新打开数据库并刷新通话记录
    @Override
    protected void onResume() {
        instance = this;
        app.currentTab = 1;
        app.activityManager.activities.put("Calllog_DialActivity", this);
        // Reopens the database that onPause closed; this has to happen before loadCursors queries
        // it below.
        if (this.dbHelper.getDatabase() != null && this.dbHelper.getDatabase().isOpen() == false) {
            this.dbHelper.open();
        }
        // When MainActivity asks to keep the pad, it is requested visible again on every resume.
        if (MainActivity.keepDialPanel) {
            setPanelVisible(true);
        }
        // Reloads the cursors first, because refreshList wraps whatever the two slots hold.
        if (state == 0) {
            loadCursors(); // 加载二元游标数组
            refreshList(); // 刷新通话列表
        }
        // Opening this screen clears the missed-call count: it is zeroed in memory, saved under
        // missedCallNum in the UM2config preferences, and the main screen is told to refresh its
        // missed-call display.
        if (app.missedCallCount > 0) {
            app.missedCallCount = 0;
            SharedPreferences preferences = getSharedPreferences("UM2config", Context.MODE_PRIVATE); // 未接来电计数清零
            Editor editor = preferences.edit();
            editor.putInt("missedCallNum", app.missedCallCount);
            editor.commit();
            MainActivity.instance.refreshMissedCalls();
        }
        if (needsRefresh) {
            needsRefresh = false;
            app.reloadContacts(false);
        }
        MyApp.currentActivity = this;
        super.onResume();
    }

    // 拨号按键的动作算法
    final void onDialAction() {
        // An empty number does not dial. The number of the first call record is copied into the
        // box, so a second press dials it; with an empty list a toast asks for a number.
        if (number.length() == 0) {
            if (callLogAdapter.records.size() > 0) {
            	// 根据时间获取号码，再次拨打
                CallRecord contact = callLogAdapter.records
                        .get(0);
                if (contact.getNumber().length() > 0) {
                    number = contact.getNumber();
                }
                numberEditText.setText(number);
                moveCursorToEnd();
            } else {
                ToastUtils.showToast(context, "请先输入对方电话号码"); // 如果没有获取的到电话号码，就Toast提示
            }
            return;
        }
        // Mode 0 makes a network call, mode 1 sends a request through app.requestCallback, and
        // mode 2 places a system phone call; any other value does nothing.
        switch (app.dialMode) { // 根据通话方式找到拨号方式
            case 0: // 网络电话拨打电话
                // Network calling needs connectState 2; any other state falls back to a system
                // call below.
                if (app.connectState == 2) { // 网络连接判断
                    String callNumber = number;
                    // Strips a leading country code, e.g. +8613800000000 becomes 13800000000 and
                    // 008613800000000 becomes 13800000000; 86 is tried before 0086, and they
                    // cannot clash because 0086 starts with 0.
                    if (callNumber.indexOf("+86") == 0) {
                        callNumber = callNumber.substring(3); // 修改号码
                    } else if (callNumber.indexOf("86") == 0) {
                        callNumber = callNumber.substring(2);
                    } else if (callNumber.indexOf("0086") == 0) {
                        callNumber = callNumber.substring(4);
                    }
                    // The number is looked up only when no contact was matched yet; an unknown
                    // number is used as its own display name.
                    if (contactName.equals("")) {
                        // 获取用户信息
                        User user2 = app.findUser(callNumber);
                        if (user2 == null) {
                            contactName = callNumber;
                        } else {
                            contactName = user2.getName();
                            contactId = user2.getAccountInfo().getUmid();
                        }
                    }
                    // 不能拨打自己的号码
                    if (callNumber.equals(AppContext.getInstance().getCurrentUser()
                            .getPhone())
                            || contactId == AppContext.getInstance()
                            .getCurrentUser().getUmid()
                            || callNumber.equals(""
                            + AppContext.getInstance().getCurrentUser()
                            .getUmid())) {
                        ToastUtils
                                .showToastById(context, R.string.circle_search_phone);
                    } else {
                        app.startNetCall(Calllog_E.this, callNumber, contactName,
                                contactId, 0);
                    }
                } else {
                    if (number == null || number.length() <= 0) {
                        app.onDialFailed(Calllog_E.this);
                    } else {
                        // Without a network connection the same number is dialed as an ordinary
                        // call, after a toast says so.
                        String toastStr = "网络连接失败，自动转为普通电话"; // 网络连接失败，自动播号
                        ToastUtils.showMessage(Calllog_E.this, toastStr);
                        Intent intent = new Intent(
                                android.content.Intent.ACTION_CALL, Uri
                                .parse("tel:" + number));
                        startActivity(intent);
                    }
                }
                break;
            case 1:
                CallRecord contact;
                // Names the record after the contact already matched or, failing that, the user
                // found for the number or the unknown-contact string.
                if (!contactName.equals("") && contactName != null) {
                    contact = new CallRecord(
                            contactName, number,
                            4, 0L,
                            System.currentTimeMillis());
                } else {
                    User user = app.findUser(number);
                    String name = user == null ? getString(R.string.unknown_contact) : user.getName();
                    contact = new CallRecord(
                            name, number,
                            4, 0L,
                            System.currentTimeMillis());
                }
                // Any exception from the request is caught and shown as a failure toast instead of
                // ending the activity.
                try {
                    app.requestCallback(AppContext.getInstance().getCurrentUser().getPhone(), contact);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showMessage(Calllog_E.this, "回拨请求失败");
                }
                break;
            case 2: // 普通拨号
                // ACTION_CALL dials at once without showing the system dialer, which needs the
                // call permission.
                Intent intent = new Intent(
                        android.content.Intent.ACTION_CALL, Uri
                        .parse("tel:" + number));
                startActivity(intent);
                break;
        }
    }

    // 拨号按键的数字算法
    final void appendDigit(String digit) {
        // Inserts the digit at the caret, e.g. number 135 with the caret at 1 and digit 8 gives
        // 1835 with the caret at 2. number and length are read before setText, because the text
        // watcher then overwrites number from the new text.
        int length = number.length();
        int selectionStart = numberEditText.getSelectionStart();
        // 在光标位置插入数字
        if (selectionStart == 0) {
            numberEditText.setText(digit + number);
        } else if (selectionStart == length) {
            numberEditText.setText(number + digit);
        } else {
            numberEditText.setText(number.substring(0, selectionStart) + digit
                    + number.substring(selectionStart, length));
        }
        numberEditText.setSelection(selectionStart + 1);
        contactName = "";
        contactId = 0;
    }

    // 底部按键的隐藏显示
    public void setPanelVisible(boolean visible) {
        // While panelShown is true the pad is only hidden. Otherwise the pad is animated in or out
        // only when it is not already in the requested state, and MainActivity is told the new
        // state; with no current activity or application context it returns without change.
        if (panelShown) {
            dialLayout.setVisibility(View.GONE);
        } else {
            int dialViewVisibilityS = dialLayout.getVisibility();
            if (MyApp.currentActivity == null) {
                return;
            }
            Context appContext = MyApp.instance.getApplicationContext();
            if (appContext == null) {
                return;
            }
            if (visible) {
                if (dialViewVisibilityS == View.GONE) {
                    Animation anim = ToastUtils.loadAnimation(appContext,
                            R.anim.down_in);
                    dialLayout.startAnimation(anim);
                    dialLayout.setVisibility(View.VISIBLE);
                    MainActivity.setDialPanelShown(true);
                }
            } else {
                if (dialViewVisibilityS == View.VISIBLE) {
                    Animation anim = ToastUtils.loadAnimation(appContext,
                            R.anim.down_out);
                    dialLayout.startAnimation(anim);
                    MainActivity.setDialPanelShown(false);
                    dialLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    // 刷新通话记录
    @SuppressWarnings("deprecation")
    private void refreshList() {
        // Wraps both cursor slots in one MergeCursor, which skips null entries, and builds a new
        // adapter over it on every call.
        mergedCursor = new MergeCursor(cursors);
        callLogAdapter = new cn.beldano.version_enterprise.adapter.CallLogAdapter(this,
                mergedCursor);
        // The empty-list image is shown when the merged result has no rows and hidden again once
        // rows appear.
        if (callLogAdapter.getCount() == 0) {
            emptyTip.setVisibility(View.VISIBLE); // 显示图片
        } else {
            if (emptyTip.getVisibility() == View.VISIBLE) {
                emptyTip.setVisibility(View.GONE); // 隐藏图片
            }
        }
        listView.setAdapter(callLogAdapter);
        cursors[0].close();
        if (showSecondCursor) {
            cursors[1].close();
        }
        listView.setSelection(position - 3);
        // 光标移到号码末尾
        String number2 = numberEditText.getText().toString();
        int length = number2.length();
        // The caret is only moved to the end for numbers longer than one character.
        if (length > 1) {
            numberEditText.setSelection(length);
        }
    }

    // 加载二元游标
    private void loadCursors() {
        // Fills slot 0 from the app database. With showSecondCursor on, slot 1 gets name, number,
        // type, duration and date from the system call log, newest first.
        cursors[0] = this.dbHelper.queryAll();
        if (showSecondCursor) {
            cursors[1] = contentResolver.query(
                    CallLog.Calls.CONTENT_URI
                    , new String[]{"name", "number", "type", "duration", "date"}, null, null, "date DESC");
        }
    }

    // 加载过滤游标
    private void loadFilteredCursors() {
        this.dbHelper.open(); // 打开数据库
        // Same slots as loadCursors, but only missed calls: queryMissed for the app database and
        // type 3, the system log's missed type, for the second slot.
        cursors[0] = this.dbHelper.queryMissed();
        this.dbHelper.close();
        if (showSecondCursor) {
            cursors[1] = contentResolver.query(CallLog.Calls.CONTENT_URI
                    , new String[]{"name", "number", "type",
                            "duration", "date"}, "type=3", null, "date DESC");
        }
    }

    // 重新加载通话记录
    final void reloadCalls() {
        // Picks all calls or missed calls from tabIndex, then rebuilds the list from the fresh
        // cursors.
        if (tabIndex == 1) {
            loadCursors(); // 调用所有电话
        } else {
            loadFilteredCursors(); // 调用过滤的错过的电话
        }
        refreshList(); // 刷新列表
    }

    @Override
    protected void onPause() {
        // Closing here pairs with the reopen in onResume.
        this.dbHelper.close(); // 关闭数据库
        app.activityManager.activities.remove("Calllog_DialActivity");
        // The pad is hidden on pause unless MainActivity asks for it to stay.
        if (!MainActivity.keepDialPanel) {
            setPanelVisible(false); // 底部拨号键盘不显示
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // 销毁时关闭数据库
    @Override
    protected void onDestroy() {
        this.dbHelper.close();
        app.activityManager.activities.remove("Calllog_DialActivity");
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    // 当触摸动作执行时调用
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event goes through the gesture detector before normal dispatch, so flings are seen
        // even when a child view such as the list consumes them; the detector's result is ignored.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    // 上下滑动隐藏拨号键盘
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Only the vertical distance counts, e.g. a fling from y 200 to y 215 moves 15 px, which
        // is over 10, so the pad is hidden unless MainActivity keeps it.
        if (Math.abs(e1.getY() - e2.getY()) > flingThreshold && !MainActivity.keepDialPanel) {
            setPanelVisible(false); // 底部拨号键盘
            dialLayout.setAnimation(null);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    // 选项菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the single exit entry with id unused.
        menu.add(0, unused, 0, R.string.exit);
        return super.onCreateOptionsMenu(menu);
    }

    // 退出菜单
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // The exit entry leaves the app through ToastUtils.exitApp.
            case unused:
                ToastUtils.exitApp(this);
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    // 跳转到信息详情页
    final void jumpToMessageDetail(String number, String name, int umid) {
        Logger.info("jumpToMessagedetail number:" + number
                + " name:" + name + " umid:" + umid);
        // Builds the intent for the message detail screen and hands it, with the same name, number
        // and umid, to MultiCardHelper to open as a message card.
        Intent intent = new Intent(context, LXMultiMessageDetail.class);
        intent.putExtra("number", number);
        intent.putExtra("name", name);
        intent.putExtra("umid", umid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LXMultiCardPathName", "通话");
        MultiCardHelper.open(context, intent,
                LXMultiCard.MultiCardType.Msg, name, number, umid, null, false);
    }

    // 根据电话号码获取到联系人Id
    @Override
    public void onUMerQuery(int errnum, HashMap<String, UMer> umers) {
        // Errors and empty results are ignored. The first returned user whose own number equals
        // currentNumber, or whose map key equals it after dropping a country prefix (8613800000000
        // becomes 13800000000), sets contactId, and the loop stops there.
        if (errnum == 0 && umers != null && umers.size() > 0) {
            Set<String> keys = umers.keySet();
            for (String number : keys) {
                UMer value = umers.get(number);
                if (value.getNumber().equals(currentNumber)) {
                    contactId = value.getUmid();
                    break;
                }
                String number2 = number;
                if (number2.indexOf("+86") == 0) {
                    number2 = number2.substring(3);
                } else if (number2.indexOf("86") == 0) {
                    number2 = number2.substring(2);
                } else if (number2.indexOf("0086") == 0) {
                    number2 = number2.substring(4);
                }
                if (number2.equals(currentNumber)) {
                    contactId = value.getUmid();
                    break;
                }
            }
        }
    }

    /**
     * Message 0 refreshes the search adapter on the main thread.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    contactAdapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posts that refresh one second later; each call queues its own refresh.
     */
    final void scheduleUiUpdate() {
        Message msg = uiHandler.obtainMessage();
        msg.what = 0;
        uiHandler.sendMessageDelayed(msg, 1000);
    }

    // 从联系人界面回归
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode标示请求的标示
        // resultCode表示有数据
        // 选择联系人返回信息之后，保存联系人
        if (requestCode == 0) {
            needsRefresh = false;
            // No data back means the contact editor was left without saving.
            if (data == null) {
                ContactEditHelper.onEditCancelled(); // 通讯录界面未返回数据
            } else {
                // OK
                if (resultCode == -1) {
                    Intent i = data;
                    Uri contactData = i.getData();
                    // The returned contact URI ends in the contact id, which ContactReader reads
                    // as a number; a non-numeric id throws and is caught below.
                    String contactID = contactData.getLastPathSegment();
                    Logger.info("contactId:" + contactID);
                    try {
                        // 得到联系人信息
                        PersonalInfor personalinfor = cn.beldano.um3.toolKits.ContactReader
                                .readContact(Integer.parseInt(contactID), Calllog_E.this.context);
                        if (personalinfor != null) {
                            // 读取个人信息
                            String name = personalinfor.getName();
                            String phone = personalinfor.getMobile();
                            personalinfor.getEmail();
                            // 保存联系人
                            if (phone != null && phone.length() > 0) {
                                ContactSaver.saveContact(phone, name, contactID, Calllog_E.this.context);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
