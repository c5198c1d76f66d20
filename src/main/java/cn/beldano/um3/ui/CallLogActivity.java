/*
 * Lists calls from two sources in one list: the app's own call records in CallLogDBAdapter and the
 * system call log. A MergeCursor joins them, with the app's rows first. filterMode selects all
 * calls (1) or missed calls only (2). Each reload closes the replaced cursors, except the observed
 * one, queries both sources again and builds a new CallLogAdapter, which is also published in the
 * static sharedAdapter. A ContentObserver registered on the first system cursor reloads the list
 * whenever the system log changes. Both delete actions remove records only through callLogStore.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.beldano.um3.adapter.CallLogAdapter;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

public class CallLogActivity extends Activity{

    private MyApp app;

    /**
     * 本地呼叫记录条目列表
     */
    ListView callLogList;
    /**
     * Kept as a field because onResume gives it focus and both tab listeners change its selected
     * state.
     */
    Button allTabButton;
    /**本地呼叫记录数据库工具*/
    CallLogDBAdapter callLogStore;

    ContentResolver resolver;
    /**呼叫记录数据库游标数组*/
    private Cursor[] cursors;
    /**内容观察者*/
    private CallLogObserver contentObserver;
    /** The system-log cursor the observer is registered on; reloads replace cursors[1]. */
    private Cursor observedCursor;
    /**
     * Rebuilt on every reload from the current two cursors.
     */
    private Cursor mergedCursor;
    /**本地呼叫记录列表适配器*/
    public static CallLogAdapter sharedAdapter;
    public static CallLogActivity instance;

    @Override
    protected void onCreate(Bundle icicle) {

        // Used only to log how long onCreate took.
        long startTime=System.currentTimeMillis();
        super.onCreate(icicle);
        app = (MyApp)this.getApplication();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calllog);
        instance=this;

        //缺失呼叫计数重新归零
        if(app.missedCallNum>0){

            // Resets the missed-call count, saves it as "missedCallNum" and updates the main
            // screen. MainActivity.act must already exist here.
            app.missedCallNum=0;
            // commit writes the preferences immediately, on this thread.
            SharedPreferences sp=CallLogActivity.this.getSharedPreferences("UM2config", MODE_PRIVATE);
            SharedPreferences.Editor editor=sp.edit();
            editor.putInt("missedCallNum", app.missedCallNum);
            editor.commit();
            MainActivity.act.setUnreadCallAndMsgNum();
        }
        callLogStore = new CallLogDBAdapter(this);
        
        
        //全部记录，未接通话记录按键，以及删除按键初始化
        allTabButton=(Button)this.findViewById(R.id.allTab_callLog);
        final Button missedTabButton=(Button)this.findViewById(R.id.missedTab_callLog);
        ImageButton deleteAllButton=(ImageButton)this.findViewById(R.id.deleteAll_callLog);
        callLogList=(ListView)this.findViewById(R.id.callLogList_callLog);
        //本地呼叫记录数据库以及数据库观察着初始化
        resolver=this.getContentResolver();
        cursors = new Cursor[2];
        // The observer needs a cursor, so it is registered only after the first load.
        contentObserver= new CallLogObserver(this);
        
        //打开本地呼叫记录数据库
        callLogStore.open();

        //加载本地呼叫记录数据库
        loadAllCalls();
        
        //数据库观察着初始化
        cursors[1].registerContentObserver(contentObserver);
        // The observer is registered only on the system cursor from the first load. observedCursor
        // keeps that reference, so reloads never close it and onDestroy can unregister from it.
        observedCursor = cursors[1];
        
        //由Activity管理游标
        startManagingCursor(cursors[0]);
        // The activity closes managed cursors when it is destroyed.
        startManagingCursor(cursors[1]);

        
        //重设adapter
        rebuildAdapter();
        startManagingCursor(mergedCursor);
        Log.v("mylog", "create init");

        // missedTabButton is not a field, so both tab listeners receive it to switch the selection
        // between the tabs.
        allTabButton.setOnClickListener(new AllTabClickListener(this, missedTabButton));

        missedTabButton.setOnClickListener(new MissedTabClickListener(this, missedTabButton));

        deleteAllButton.setOnClickListener(new DeleteAllClickListener(this));

        callLogList.setOnItemClickListener(new CallLogItemClickListener(this));

        callLogList.setOnItemLongClickListener(new CallLogItemLongClickListener(this));
        Log.v("mylog", "calllog onCreate");
        Log.i("CallLogActivity", "Oncreate time:"+(System.currentTimeMillis()-startTime)+"毫秒");
    }
    
    /**全局呼叫记录显示过滤参数*/
    int filterMode=1;

    @Override
    protected void onResume() {
        super.onResume();

        com.mobclick.android.MobclickAgent.onResume(this);

        MyApp.currentActivity= this;
        // Also runs right after onCreate, so the first load is replaced at once. That first reload
        // closes cursors[0] but keeps the observed cursors[1].
        reloadCallLog();
        Log.v("mylog", "calllog onResume");
        allTabButton.setFocusable(true);
        allTabButton.setFocusableInTouchMode(true);
        allTabButton.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.mobclick.android.MobclickAgent.onPause(this);
        Log.v("mylog", "calllog onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v("mylog", "calllog onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("mylog","calllog onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("mylog", "calllog onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the cursor it was registered on, even after reloads have replaced
        // cursors[1].
        observedCursor.unregisterContentObserver(contentObserver);
        callLogStore.close();
        Log.v("mylog", "calllog onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag=false;
        // Back shows the exit dialog instead of closing the screen and reports the key as handled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            UIToolKit.showExitDialog(CallLogActivity.this);
            flag=true;
        }else{
            flag=super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    final void rebuildAdapter() {
        // Rows of cursors[0] come first, followed by cursors[1]. The two sources are not
        // interleaved by date.
        mergedCursor = new MergeCursor(cursors);
        sharedAdapter= new CallLogAdapter(this, mergedCursor);
        callLogList.setAdapter(sharedAdapter);
    }

    /**读取数据库呼叫记录*/
    final void loadAllCalls() {
        cursors[0] = callLogStore.queryAllData();
        // Reads five columns from the system log, newest first.
        cursors[1] = resolver.query(
                CallLog.Calls.CONTENT_URI,
                new String[] { 
                        CallLog.Calls.CACHED_NAME, 
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.TYPE, 
                        CallLog.Calls.DURATION, 
                        CallLog.Calls.DATE, 
                }, null, null, CallLog.Calls.DATE + " DESC");
    }

    /**读取数据库未接记录*/
    final void loadMissedCalls() {
        cursors[0] = callLogStore.queryAllMissed();
        
        // The selection compares TYPE with MISSED_TYPE inline, with no selection arguments.
        cursors[1] = resolver.query(
                CallLog.Calls.CONTENT_URI,
                new String[] { 
                        CallLog.Calls.CACHED_NAME, 
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.TYPE, 
                        CallLog.Calls.DURATION, 
                        CallLog.Calls.DATE
                }, CallLog.Calls.TYPE + "="+CallLog.Calls.MISSED_TYPE, null,
                CallLog.Calls.DATE + " DESC");
    }

    final void reloadCallLog() {
        // The adapter copies the rows, so the cursors replaced here are closed, all but the one
        // the observer is registered on.
        for (Cursor c : cursors) {
            // The observed cursor must stay open while the observer is registered on it. After the
            // first reload, cursors[1] is a newer cursor and is closed on the next one.
            if (c != null && c != observedCursor) {
                // Released from activity management before closing, so the activity does not
                // handle a closed cursor later.
                stopManagingCursor(c);
                c.close();
            }
        }
        if (filterMode == 1) {
            this.loadAllCalls();
        } else {
            this.loadMissedCalls();
        }
        rebuildAdapter();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is matched in onMenuItemSelected to show the exit dialog.
        menu.add(0, 0, 0, R.string.exit);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        
        switch (item.getItemId()) {
        case 0:
            UIToolKit.showExitDialog(CallLogActivity.this);
            break;

        default:
            break;
        }
        
        return super.onMenuItemSelected(featureId, item);
    }

    /** Reloads the list when the system call log changes. */
    static class CallLogObserver extends android.database.ContentObserver {
        private final CallLogActivity act;

        CallLogObserver(CallLogActivity act) {
            // The handler is created in onCreate on the main thread, so onChange and the reload
            // run there.
            super(new android.os.Handler());
            this.act = act;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reloads with the current filterMode, so a change keeps the selected tab.
            act.reloadCallLog();
        }
    }

    /** The "all" tab: shows every call. */
    static class AllTabClickListener implements android.view.View.OnClickListener {
        private final CallLogActivity act;
        private final Button missedTab;

        AllTabClickListener(CallLogActivity act, Button missedTab) {
            this.act = act;
            this.missedTab = missedTab;
        }

        @Override
        public void onClick(android.view.View v) {
            act.filterMode = 1;
            act.allTabButton.setSelected(true);
            missedTab.setSelected(false);
            act.reloadCallLog();
        }
    }

    /** The "missed" tab: shows missed calls only. */
    static class MissedTabClickListener implements android.view.View.OnClickListener {
        private final CallLogActivity act;
        private final Button missedTab;

        MissedTabClickListener(CallLogActivity act, Button missedTab) {
            this.act = act;
            this.missedTab = missedTab;
        }

        @Override
        public void onClick(android.view.View v) {
            act.filterMode = 2;
            act.allTabButton.setSelected(false);
            missedTab.setSelected(true);
            act.reloadCallLog();
        }
    }

    /** Deletes the app's own call records after a confirmation. */
    static class DeleteAllClickListener implements android.view.View.OnClickListener {
        private final CallLogActivity act;

        DeleteAllClickListener(CallLogActivity act) {
            this.act = act;
        }

        @Override
        public void onClick(android.view.View v) {
            new android.app.AlertDialog.Builder(act).setTitle(R.string.prompt).setMessage("确定清空通话记录吗？")
                    .setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            // Clears only the app's own records; the system call log rows stay in
                            // the list after the reload.
                            act.callLogStore.deleteAllData();
                            act.reloadCallLog();
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /** A tap on a record calls its number again. */
    static class CallLogItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        private final CallLogActivity act;

        CallLogItemClickListener(CallLogActivity act) {
            this.act = act;
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
            // The adapter's items are cast to the app's CallLog records.
            cn.beldano.um3.data.CallLog c = (cn.beldano.um3.data.CallLog) parent.getItemAtPosition(position);
            String number = c.num();
            String name = c.name();
            // Without a cached name, the number is also passed as the name.
            act.app.jumpToCallAct(act, number, name == null ? number : name, 0, 0);
        }
    }

    /** A long press deletes one of the app's own records after a confirmation. */
    static class CallLogItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
        private final CallLogActivity act;

        CallLogItemLongClickListener(CallLogActivity act) {
            this.act = act;
        }

        @Override
        public boolean onItemLongClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
            cn.beldano.um3.data.CallLog c = (cn.beldano.um3.data.CallLog) parent.getItemAtPosition(position);
            // The key values are copied before the dialog opens, because the confirm runs later
            // and the list may have been reloaded by then.
            final String number = c.num();
            final int type = c.type();
            final long date = c.date();
            new android.app.AlertDialog.Builder(act).setTitle(R.string.prompt).setMessage("删除这条通话记录吗？")
                    .setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            act.callLogStore.deleteOneData(number, type, date);
                            act.reloadCallLog();
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
            return true;
        }
    }
}
