/*
 * Shows one agenda item and lets the user add a remark, toggle its done state, edit, delete or
 * turn it into a log entry. The bean comes from the intent extra DATA and is refreshed from the
 * local FinalDb row with the same agendaId. Submit, status toggle, delete and back press all go
 * through sendActionRequest. It rewrites the bean, saves it locally and, when connected, sends it
 * through the agenda manager. The reply arrives in onAgendaManagerResponse while the activity is
 * registered between onResume and onPause, and mHandle then finishes the activity.
 */
package cn.beldano.enterprise.calendar.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.enterprise.activity.AgendaViewActivity;
import cn.beldano.enterprise.calendar.protocol.Protocol_Agenda_Manager;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.notepad.LXActivityLogEdit;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;
import com.beldano.mytextedit.VoiceEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sun.bob.pooredit.PoorEdit;

/**
 * Acts as the agenda manager's listener, registered under TAG in the shared event map, so replies
 * for the item being sent come back through onAgendaManagerResponse.
 */
public class See extends BaseActivity implements Protocol_Agenda_Manager.IAgenda_Manager {
    public static final String TAG = "See_Agenda";
    public static final String DATA = "See_data";
    private Panel panel = null;
    private TitlePanel titlePanel = null;
    private PopupMenu menu = null;
    private FinalDb db;
    private AgendaBean agendaBean = null;
    private int myUmid = 0;
    private ProgressDialog progress;
    /**
     * Static handle to the live instance, set in onCreate and onResume and cleared in onDestroy;
     * the back-arrow listener uses it to reach the input method service.
     */
    public static See act;
    public static final int REQUEST_EDIT = 1;
    public static final int REQUEST_VIEW = 2;
    /**
     * Set just before a send; onAgendaManagerResponse ignores replies unless it is true, so
     * replies for other send paths are not handled here.
     */
    private boolean mSending = false;
    private ScrollView srcoll_detail;
    /**
     * Ends every send path, and every message finishes the activity. Message 0 is the server
     * reply, with its result in arg1. Message 1 is the 15 second timeout. Message 2 means there
     * was no connection.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean isSuccess = false;
            String result = "";
            switch (msg.what) {
                case 0:
                    // Cancels the pending timeout so a late message 1 cannot arrive after the real
                    // reply.
                    removeMessages(1);
                    dismissProgress();
                    // Only a result of 0 counts as success; any other code is reported as a
                    // failure with the data kept locally.
                    if (msg.arg1 == 0) {
                        isSuccess = true;
                    } else {
                        isSuccess = false;
                    }
                    if (isSuccess) {
                        result = "操作成功";
                    } else {
                        result = "操作失败，已保存到本地";
                    }
                    break;
                case 1:
                    dismissProgress();
                    result = "操作超时，已保存到本地";
                    break;
                case 2:
                    result = "无法连接至服务器，已保存到本地";
                    break;
            }
            // Success finishes silently; only failure, timeout and no-connection messages show a
            // toast.
            if (!isSuccess) {
                UIToolKit.showToastShort(context, result);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the intent carries no bean, the method returns early, before initPop, which reads the
        // creator id from the bean.
        super.onCreate(savedInstanceState);
        act = See.this;
        setContentView(R.layout.agenda_see);
        db = MyApp.db;
        panel = new Panel(this);
        titlePanel = new TitlePanel(this);
        titlePanel.setTtile("日程Todo");
        titlePanel.doLeft(true);
        titlePanel.left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) See.act.getSystemService(Context.INPUT_METHOD_SERVICE);// 撤销软键盘
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
                onBackPressed();
            }
        });
        srcoll_detail = (ScrollView) findViewById(R.id.srcoll_detail);
        // 获取参数
        agendaBean = (AgendaBean) getIntent().getSerializableExtra(DATA);
        if (agendaBean == null) {
            UIToolKit.showToastShort(context, "数据错误！");
            finish();
            return;
        } else {
            // The intent copy may be stale, so the stored row with the same agendaId replaces it
            // when one exists; otherwise the intent copy is used as is.
            List<AgendaBean> l = db.findAllByWhere(AgendaBean.class,
                    "agendaId='" + agendaBean.getAgendaId() + "'");
            if ((l != null) && (l.size() > 0)) {
                agendaBean = l.get(0);
            }
        }
        // Must be read before initPop, which compares it with the creator id to pick the menu.
        myUmid = DataManager.getInstance().mySelf().UMId();

        // 显示菜单
        initPop();
        titlePanel.doRight(true);
        titlePanel.setRight(R.drawable.x_bg_btn_more);
        titlePanel.right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu != null) {
                    menu.showAsDropDown(v);
                }
            }
        });
        panel.mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A blank remark is refused here. Back press still reaches sendActionRequest
                // without one, and then only content changes or a status change are saved.
                if(StringToolKit.isBlank(panel.getText(panel.mVoiceEditRemark))) {
                    UIToolKit.showToastShort(context, "备注内容不能为空");
                } else {
                    sendActionRequest(agendaBean, false, arg0);
                }
            }
        });
        // The status button sends its own view, and sendActionRequest uses the view's id to know
        // it must flip extra2.
        panel.m_BtnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendActionRequest(agendaBean, false, v);
            }
        });
        setPanelValue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters so the manager stops calling this activity once it is no longer in front.
        // The progress dialog is closed here, but a queued timeout message still fires.
        removeProtocol();
        dismissProgress();
    }


    @Override
    protected void onResume() {
        super.onResume();
        act = See.this;
        addProtocol();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        agendaBean = null;
        act = null;
    }


    /**
     * The creator gets edit, delete and generate-log items at positions 0, 1 and 2. Everyone else
     * gets only generate-log, at position 0, so the two click listeners map positions differently.
     */
    private void initPop() {
        List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>(1);
        if (myUmid == agendaBean.getCreateumid()) {
            PopupMenu.MenuBean m1 = new PopupMenu.MenuBean(R.drawable.pop_edit, "编辑");
            PopupMenu.MenuBean m2 = new PopupMenu.MenuBean(R.drawable.pop_del, "删除");
            PopupMenu.MenuBean m3 = new PopupMenu.MenuBean(R.drawable.pop_tolog, "生成日志");
            data.add(m1);
            data.add(m2);
            data.add(m3);
            menu = new PopupMenu(context, data);
            menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    menu.dismiss();
                    switch (position) {
                        case 0:
                            jumpToEdit();
                            break;
                        case 1:
                            showDeleteDialog();
                            break;
                        case 2:
                            Intent edit = new Intent(context, LXActivityLogEdit.class);
                            edit.putExtra("LXActivityLogEdit_TYPE", 1);
                            // Strips checklist markers, with optional spaces allowed, before
                            // handing the text to the log editor; for example "- [ * ]done" and
                            // "-[*]done" both become "done".
                            String strTemp = panel.pe_content.exportMKContent().replaceAll("- ?\\[ ?\\* ?\\]","");
                            edit.putExtra("content", strTemp);
                            context.startActivity(edit);
                            break;
                    }
                }
            });
        } else {
            PopupMenu.MenuBean m3 = new PopupMenu.MenuBean(R.drawable.pop_tolog, "生成日志");
            data.add(m3);
            menu = new PopupMenu(context, data);
            menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    menu.dismiss();
                    switch (position) {
                        case 0:
                            Intent edit = new Intent(context, LXActivityLogEdit.class);
                            edit.putExtra("LXActivityLogEdit_TYPE", 1);
                            String strTemp = panel.pe_content.exportMKContent().replaceAll("- ?\\[ ?\\* ?\\]","");
                            edit.putExtra("content", strTemp);
                            context.startActivity(edit);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Only the neutral "是" button acts; it sends a delete with no view, so no status toggle or
     * remark text is involved.
     */
    private void showDeleteDialog() {
        if (agendaBean != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
            builder.setTitle("提示");
            builder.setMessage("是否删除该日程Todo?");
            builder.setNegativeButton("否", null);
            builder.setNeutralButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    sendActionRequest(agendaBean, true, null);
                }
            });
            builder.show();
        }
    }

    private void addProtocol() {
        app.enterprise.manageAgenda.event.put(See.TAG, this);
    }

    private void removeProtocol() {
        app.enterprise.manageAgenda.event.remove(See.TAG);
    }

    /**
     * Fills every panel field from agendaBean and is called again after an edit or view result to
     * refresh the screen.
     */
    private void setPanelValue() {
        if (agendaBean != null) {
            panel.pe_content.setCurInstance();
            panel.setContent(agendaBean.getSmsg());
            // The plain click and PoorEdit's custom click both open the full viewer with the
            // current markdown, and its result comes back as REQUEST_VIEW.
            panel.pe_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (agendaBean != null) {
                        Intent i = new Intent(See.this, AgendaViewActivity.class);
                        i.putExtra("ExecutorViewTag", panel.pe_content.exportMKContent());
                        startActivityForResult(i, REQUEST_VIEW);
                    }
                }
            });
            panel.pe_content.setCustomOnClickListener(new PoorEdit.CustomOnClickListener() {
                @Override
                public void onMyClick() {
                    if (agendaBean != null) {
                        Intent i = new Intent(See.this, AgendaViewActivity.class);
                        i.putExtra("ExecutorViewTag", panel.pe_content.exportMKContent());
                        startActivityForResult(i, REQUEST_VIEW);
                    }
                }
            });

            // Start and end epoch milliseconds are shown as month-day and 24-hour time, without
            // the year.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            panel.setStartEnd(sdf.format(new Date(agendaBean.getStartdate())),
                    sdf.format(new Date(agendaBean.getEnddate())));
            String tag;
            // Importance 1, 2 and 3 map to labels A, B and C. Any other value gives "无", which
            // setLevel leaves hidden.
            switch (agendaBean.getImportant()) {
                case 1:
                    tag = "A";
                    break;
                case 2:
                    tag = "B";
                    break;
                case 3:
                    tag = "C";
                    break;
                default:
                    tag = "无";
                    break;
            }

            panel.setLevel(tag);
            panel.setWarn(StringToolKit.isBlank(agendaBean.getWarnTips()) ? "无"
                    : agendaBean.getWarnTips());
            panel.setTo(getShareData(agendaBean.getCommittelist(), agendaBean.getOrgid()));
            // extra2 holds the done flag: 0 is open and 1 is done. Any other value leaves the
            // status text and button as the layout set them.
            if(agendaBean.getExtra2() == 0) {
                panel.m_textStatus.setText("未完成");
                panel.m_BtnStatus.setText(" 完   成 ");
            } else if (agendaBean.getExtra2() == 1) {
                panel.m_textStatus.setText("已完成");
                panel.m_BtnStatus.setText("取消完成");
            }
        }
    }

    /**
     * Turns a comma-separated list of staff umids into a comma-separated list of names for the
     * given org. Blank entries and umids with no staff record are skipped. For example, "12,,34"
     * with both ids found gives "name12,name34" once the trailing comma is cut. A non-numeric
     * entry makes Integer.parseInt throw.
     */
    private String getShareData(String share, int orgid) {
        String retValue = "";
        if (StringToolKit.notBlank(share)) {
            StringBuilder sbf = null;
            String[] arr = share.split(",");
            int len = arr == null ? 0 : arr.length;
            if (len > 0) {
                sbf = new StringBuilder("");
                String name;
                for (int i = 0; i < len; i++) {
                    if (StringToolKit.notBlank(arr[i])) {
                        StaffInfoBean staffInfo = null;
                        staffInfo = StaffInforBeanDao
                                .queryOneByUmid(Integer.parseInt(arr[i]),orgid);
                        if (staffInfo != null) {
                            name = staffInfo.getName();
                            sbf.append(name).append(",");
                        }
                    }
                }
            }
            retValue = sbf == null ? "" : sbf.toString();
            // Every appended name is followed by a comma, so the last character is always a comma
            // and is dropped here.
            if (retValue.length() > 0) {
                retValue = retValue.substring(0, retValue.length() - 1);
            }
        }
        return retValue;
    }

    /**
     * Reuses one dialog instance across sends and only updates its text before showing it again.
     */
    private void showProgress(String title, String message) {
        if (progress == null) {
            progress = new ProgressDialog(context);
        }
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(message);
        progress.setTitle(title);
        progress.show();
    }

    private void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Holds the views of the agenda_see layout. Each setter writes a value and shows its row only
     * when there is something to display.
     */
    private class Panel extends BasePanel {
        private PoorEdit pe_content;
        private TextView tv_content;
        private TextView tv_to;
        private TextView date_start;
        private TextView date_end;
        private TextView level;
        private TextView warn;
        private TextView m_textStatus;
        private RelativeLayout m_rLayoutStatus;
        private LinearLayout mLLayoutTime;
        private LinearLayout mLLayoutWarn;
        private LinearLayout mLLayoutLabel;
        private LinearLayout mLLayoutCustomer;
        private LinearLayout mLLayoutShare;
        private VoiceEditText mVoiceEditRemark;
        private Button mBtnSubmit;
        private Button m_BtnStatus;

        public Panel(Activity activity) {
            super(activity);
            pe_content = (PoorEdit) load(R.id.pe_content);
            pe_content.setBManager(true);
            tv_to = loadText(R.id.tv_to);
            date_start = loadText(R.id.date_start);
            date_end = loadText(R.id.date_end);
            level = loadText(R.id.tv_todo_level_show);
            warn = loadText(R.id.tv_warn_show);
            m_textStatus = loadText(R.id.status_text_activity_agenda_see);
            m_rLayoutStatus = loadRelative(R.id.status_rlayout_activity_agenda_see);
            mLLayoutTime = (LinearLayout) load(R.id.time_llayout_activity_agenda_see);
            mLLayoutWarn = (LinearLayout) load(R.id.warn_llayout_activity_agenda_see);
            mLLayoutLabel = (LinearLayout) load(R.id.label_llayout_activity_agenda_see);
            mLLayoutCustomer = (LinearLayout) load(R.id.customer_llayout_activity_agenda_see);
            mLLayoutShare = (LinearLayout) load(R.id.share_llayout_activity_agenda_see);
            // The remark box is looked up on the activity directly rather than through the
            // BasePanel loaders.
            mVoiceEditRemark = (VoiceEditText) See.this.findViewById(R.id.remark_edit_activity_agenda_see);
            mBtnSubmit = loadButton(R.id.submit_btn_activity_agenda_see);
            m_BtnStatus = loadButton(R.id.status_btn_activity_agenda_see);
        }

        public void setContent(String text) {
            pe_content.loadMKContent(text, true);
        }

        public void setTo(String text) {
            // The share row stays at its layout visibility when no names were resolved; an empty
            // string hides nothing explicitly.
            if (!text.equals("")) {
                mLLayoutShare.setVisibility(View.VISIBLE);
            }
            text(tv_to, text);
        }

        public void setStartEnd(String start, String end) {
            // The time row is always shown, because every agenda has start and end dates.
            mLLayoutTime.setVisibility(View.VISIBLE);
            text(date_start, start);
            text(date_end, end);
        }

        public void setLevel(String text) {
            if (!text.equals("无")) {
                mLLayoutLabel.setVisibility(View.VISIBLE);
            }
            text(level, text);
        }

        public void setWarn(String text) {
            if (!text.equals("无")) {
                mLLayoutWarn.setVisibility(View.VISIBLE);
            }
            text(warn, text);
        }
    }

    /**
     * Passes the bean with isCreate false so CreateEdit opens in edit mode; the edited bean comes
     * back in onActivityResult under the same "CreateEdit_data" key.
     */
    private void jumpToEdit() {
        Intent in = new Intent(context, CreateEdit.class);
        in.putExtra("isCreate", false);
        in.putExtra("CreateEdit_data", agendaBean);
        startActivityForResult(in, REQUEST_EDIT);
    }

    /**
     * Returns true only when something was written to the database: a content change, a remark, a
     * status change or a delete. onBackPressed relies on this, and mHandle then closes the
     * activity. With a blank myName, a non-delete call does nothing and returns false.
     */
    private boolean sendActionRequest(AgendaBean bean, boolean isDelete, View v) {
        boolean retVal = false;
        if (!isDelete) {
            if(!StringToolKit.isBlank(MyApp.myApp.myName)) {
                String strAppendContent = "";

                Date curDate = new Date();
                String strCurDate = StringToolKit.Long2WordMDHM(curDate.getTime());
                if(!StringToolKit.isBlank(panel.getText(panel.mVoiceEditRemark))) {
                    // Each remark becomes a new checklist line in the form "\n-[*]<time> <user>
                    // <remark>", appended to the current editor markdown.
                    strAppendContent = "\n-[*]"+strCurDate+" "+MyApp.myApp.myName+" " + panel.getText(panel.mVoiceEditRemark);
                }
                String strStatus = "";
                // Only the status button flips the done flag, from 0 to 1 or from 1 to 0, and
                // records the change as another checklist line.
                if (v != null && v.getId() == R.id.status_btn_activity_agenda_see) {
                    if(agendaBean.getExtra2() == 0) {
                        agendaBean.setExtra2(1);
                        strStatus = "\n-[*]" +strCurDate+" "+MyApp.myApp.myName + " 确认完成";
                    } else if (agendaBean.getExtra2() == 1) {
                        agendaBean.setExtra2(0);
                        strStatus = "\n-[*]" +strCurDate+" "+MyApp.myApp.myName + " 取消完成";
                    }
                }

                // Compares the stored text with what would be saved. When nothing was added and
                // the content was not edited, the send is skipped, so back press with no change
                // just leaves.
                if (!agendaBean.getSmsg().equals(panel.pe_content.exportMKContent() + strAppendContent + strStatus)) {
                    retVal = true;
                    agendaBean.setSmsg(panel.pe_content.exportMKContent() + strAppendContent + strStatus);
                    // Marks the row as not yet synced and saves it locally before any network
                    // attempt, so the change survives a failure or timeout.
                    agendaBean.setLocalStatus(false);
                    db.update(agendaBean);
                    // A connection state other than 2 counts as offline: the row stays unsynced
                    // and message 2 finishes the activity with a toast.
                    if (app.connNotificationState != 2) {
                        mHandle.sendEmptyMessage(2);
                    } else {
                        agendaBean.setEditdate(new Date().getTime());
                        mSending = true;
                        // A bean of type 0 is sent with action code 0 and every other type with 1;
                        // deletes use code 2.
                        app.enterprise.manageAgenda.sendAction(agendaBean.getType() == 0 ? 0 : 1,
                                agendaBean);
                        showProgress("", "正在提交");
                        // Starts the 15 second timeout; message 0 from a reply removes it.
                        mHandle.sendEmptyMessageDelayed(1, 15000);
                    }
                }
            }
        } else {
            retVal = true;
            // A type-0 agenda is deleted only locally, marked with status 1 and localStatus true,
            // so no server call is made and the activity finishes right away.
            if (agendaBean.getType() == 0) {
                agendaBean.setLocalStatus(true);
                agendaBean.setStatus(1);
                db.update(agendaBean);
                UIToolKit.showToastShort(context, "删除成功");
                finish();
            } else {
                // Other types are marked deleted but unsynced, then sent the same way as an
                // update, with the same offline and timeout handling.
                agendaBean.setLocalStatus(false);
                agendaBean.setStatus(1);
                db.update(agendaBean);
                if (app.connNotificationState != 2) {
                    mHandle.sendEmptyMessage(2);
                } else {
                    mSending = true;
                    app.enterprise.manageAgenda.sendAction(2, agendaBean);
                    showProgress("", "正在提交");
                    mHandle.sendEmptyMessageDelayed(1, 15000);
                }
            }
        }
        return retVal;
    }


    /**
     * Ignores replies for other agendas and replies that arrive when no send is in progress. For
     * etype 1 with result 0, it takes the server's done flag. It then posts message 0 carrying the
     * result and etype.
     */
    @Override
    public void onAgendaManagerResponse(int result, int etype, AgendaBean data) {
        if (agendaBean != null && data != null && agendaBean.getAgendaId().equals(data.getAgendaId())
                && mSending) {
            if (result == 0) {
                switch (etype) {
                    case 1:
                        agendaBean.setExtra2(data.getExtra2());
                        break;
                }
            }
            mHandle.obtainMessage(0, result, etype).sendToTarget();
        }
    }

    /**
     * Logs an increasing counter every 5 seconds while m_bIsRunning is true. interrupt() only cuts
     * the current sleep short, because the exception is caught and the loop goes on. The loop ends
     * only after setM_bIsRunning(false).
     */
    class TestRunnableImp implements Runnable {
        private Thread m_thread = null;
        private boolean m_bIsRunning = false;  // 线程是否正在运行
        private int t;
        public boolean isM_bIsRunning() {
            return m_bIsRunning;
        }

        public void setM_bIsRunning(boolean m_bIsRunning) {
            this.m_bIsRunning = m_bIsRunning;
        }

        public TestRunnableImp() {
        }  
  
        public void start(){
            m_thread = new Thread(this);  
            setM_bIsRunning(true);
            m_thread.start();  
        }  
        public void interrupt() {
            if (m_thread != null) {
                m_thread.interrupt();
            }
        }
        @Override  
        public void run() {  
            while(m_bIsRunning){  
                try {  
                    t++;
                    Log.e("thread", t+"");
                    Thread.sleep(5000);  
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }  
        }  
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data leave the screen as it was.
        if (resultCode == RESULT_OK && data != null) {

            switch (requestCode) {
                case REQUEST_EDIT:
                    AgendaBean editedBean = (AgendaBean) data.getSerializableExtra("CreateEdit_data");
                    if (editedBean != null) {
                        // Keeps the current bean when the editor returns none. The activity's own
                        // result is then set to the editor's data, so the calling screen gets the
                        // edited agenda.
                        agendaBean = editedBean;
                    }
                    // The caller (the calendar's day list) refreshes from the edited agenda.
                    setResult(RESULT_OK, data);
                    break;
                case REQUEST_VIEW:
                    // The viewer returns the edited content text under "retvalue".
                    // The stored text stays in the bean so that back sees the edit as a change.
                    String oldSmsg = agendaBean.getSmsg();
                    agendaBean.setSmsg(data.getStringExtra("retvalue"));
                    setPanelValue();
                    agendaBean.setSmsg(oldSmsg);
                    // Returns here so the shared setPanelValue call below does not redraw the
                    // screen from the restored old text.
                    return;
            }
            setPanelValue();
        }
    }

    @Override
    public void onBackPressed() {
        // Back press first tries to save pending edits. If anything was saved, mHandle finishes
        // the activity after the send or the offline notice, instead of the default back action.
        if (!sendActionRequest(agendaBean, false, null)) {
            super.onBackPressed();
        }
    }
}
