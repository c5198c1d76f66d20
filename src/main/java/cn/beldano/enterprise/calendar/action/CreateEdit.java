package cn.beldano.enterprise.calendar.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.calendar.protocol.Protocol_Agenda_Manager;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.SupervisedMessage;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.LabelSelectActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.WheelDateTimeActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;
import com.beldano.mytextedit.VoiceInputFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import sun.bob.pooredit.PoorEdit;
import sun.bob.pooredit.views.EditView;
import sun.bob.pooredit.views.Text;

/**
 * 提交|编辑 日程Todo
 */
@SuppressWarnings("deprecation")
public class CreateEdit extends BaseActivity implements Protocol_Agenda_Manager.IAgenda_Manager {

    /**
     * Built on the first showProgress call and reused after that; dismissProgress is safe to call
     * before it exists.
     */
    private ProgressDialog progress;
    public static final String isCreate = "isCreate";
    /**
     * Taken from the isCreate extra, with true as the default. It decides whether
     * sendActionRequest builds a fresh bean and calls save, or reuses the loaded bean and calls
     * update.
     */
    private boolean isNew = true;
    public Panel p = null;
    public static final String TAG = "CreateEdit_Agenda";
    public static final String WARN_BLANK = "无";
    public static final String WARN_SPLIT = ",";
    public static final String SHARE_SPLIT = ",";
    /**
     * Request codes that onActivityResult uses to route each picker's reply: reminder, time range
     * and importance label.
     */
    private static final int REQUEST_WARN = 1;
    private static final int REQUEST_TIME = 2;
    private static final int REQUEST_LABEL = 3;
    private FinalDb db;
    private int orgid = 0;
    private int myUmid = 0;
    public final static String DATA = "CreateEdit_data";
    public static int TEXT_MAX_LEN = 1000;
    /**
     * Null in create mode until the first save. In edit mode it comes from the DATA extra, and
     * every mHandle path returns it to the caller as the result.
     */
    private AgendaBean agendaBean = null;
    private String mStrFrom;
    /**
     * Read from the intent only for personal-chat launches; sendMessageOpt uses it once and then
     * resets it to false.
     */
    private boolean mIsChooseSevice = false;
    private TitlePanel titlePanel;
    private VoiceInputFunction mVoiceInput = null;
    /**
     * Static handle to the visible instance, set in onResume. onDestroy clears it only if it still
     * points to this instance, so a newer instance's reference survives.
     */
    public static CreateEdit act = null;

    /**
     * Codes handled here: 0 is a server reply, with arg1 the result and arg2 the action type; 1 is
     * the timeout armed one second after sending; 2 means no connection. Each code falls through
     * to the shared finish block below.
     */
    private Handler mHandle = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Cancels the pending timeout, so a reply that beats the one-second delay does
                    // not also show the timeout toast and run finish a second time.
                    removeMessages(1);
                    dismissProgress();
                    String result = "成功";
                    String editStr = "操作";
                    boolean isFinish = true;
                    // A nonzero result counts as failure. Only failures show a toast; success
                    // finishes silently.
                    if (msg.arg1 != 0) {
                        isFinish = false;
                        result = "失败";
                    }
                    // Action type 0, 1 or 2 picks the verb for the toast, for example arg1=1 with
                    // arg2=1 gives "编辑失败，已保存到本地". Any other value keeps the generic "操作".
                    switch (msg.arg2) {
                        case 0:
                            editStr = "新建";
                            break;
                        case 1:
                            editStr = "编辑";
                            break;
                        case 2:
                            editStr = "删除";
                            break;
                    }
                    if (!isFinish) {
                        UIToolKit.showToastShort(context, editStr + result + "，已保存到本地");
                    }
                    break;
                case 1:
                    dismissProgress();
                    UIToolKit.showToastShort(context, "操作超时，已保存到本地");
                    break;
                case 2:
                    UIToolKit.showToastShort(context, "无法连接至服务器，已保存到本地");
                    break;
            }
            // Runs for success, failure, timeout and no connection alike. The bean was already
            // written to the local database in sendActionRequest, so the caller always gets it
            // back.
            Intent in = new Intent();
            in.putExtra(DATA, agendaBean);
            setResult(RESULT_OK, in);
            finish();
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first, because the edit-mode branch below depends on it.
        isNew = getIntent().getBooleanExtra(isCreate, true);
        setContentView(R.layout.activity_agenda_create_or_edit);
        db = MyApp.db;
        p = new Panel(this);
        titlePanel = new TitlePanel(this);
        orgid = getCurOrgid_Base();
        myUmid = DataManager.getInstance().mySelf().UMId();

        titlePanel.setTtile("日程Todo");
        if (!isNew)
            agendaBean = (AgendaBean) getIntent().getSerializableExtra(DATA);

        titlePanel.doLeft(true);
        titlePanel.doRight(true);
        titlePanel.setRightTitle("保存");
        titlePanel.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the soft keyboard using the focused view's window token before the save
                // runs.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                sendActionRequest();
            }
        });

        // A "personalchat" launch adds the chat partner as a share contact that cannot be removed,
        // and after a successful create it also posts a chat message (see
        // onAgendaManagerResponse).
        mStrFrom = getIntent().getStringExtra("from");
        if (mStrFrom != null && mStrFrom.equals("personalchat")) {
            mIsChooseSevice = getIntent().getBooleanExtra("isChooseSevice", false);
            initShare();
        }

        input(p.mPoorEditContent, true);

        // For a new item, share contacts are prefilled from the comma-separated umid string kept
        // by Protocol_Agenda_Manager. An edit with no bean in the intent takes this branch too.
        if (isNew || agendaBean == null) {
            String userList = Protocol_Agenda_Manager.getUserList();
            if (StringToolKit.notBlank(userList)) {
                List<StaffInfoBean> l = getShareUser(userList, orgid);
                if (l != null && l.size() > 0)
                    p.setUserList(l);
            }
        } else
            setValueEditMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here and removal in onPause mean a server reply that arrives while the
        // screen is paused is never delivered to it. In that case only the timeout message
        // finishes the screen.
        act = this;
        addProtocol();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (act == this)
            act = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeProtocol();
    }

    private void addProtocol() {
        app.enterprise.manageAgenda.event.put(TAG, this);
    }

    private void removeProtocol() {
        app.enterprise.manageAgenda.event.remove(TAG);
    }

    /**
     * The umid extra defaults to 0. If no staff row matches in the current org, no contact is
     * added.
     */
    private void initShare() {
        int shareUmid = getIntent().getIntExtra("umid", 0);
        StaffInfoBean bean = StaffInforBeanDao.queryOneByUmid(shareUmid, getCurOrgid_Base());
        if (bean != null) {
            p.add(bean, false);
        }
    }

    /**
     * Checks the content, parses both dates, fills the bean and saves it locally. Then it either
     * posts code 2 right away (offline) or sends the bean and arms the one-second timeout (code
     * 1).
     */
    private void sendActionRequest() {
        // 验证合法性

        Date date_current = new Date();
        String content = p.mPoorEditContent.exportMKContent();

        // Empty content only shows a toast; nothing is saved or sent.
        if (content.length() == 0) {
            UIToolKit.showToastShort(context, "内容不可为空");
        } else {
            // 日期文本缺少世纪部分时补全
            String currentYearHundred = getCurrentYearHundred();
            // The date fields may hold a year without its century. getCurrentYearHundred gives
            // 2024/100 = 20, so "24-05-01 09:00" becomes "2024-05-01 09:00", while "2024-05-01
            // 09:00" stays as it is.
            String startDateStr = p.mTextDateStart.getText().toString();
            if (!startDateStr.startsWith(currentYearHundred))
                startDateStr = currentYearHundred + startDateStr;
            Date date_begin = StringToolKit.String2Date(startDateStr, "yyyy-MM-dd HH:mm");
            String endDateStr = p.mTextDateEnd.getText().toString();
            if (!endDateStr.startsWith(currentYearHundred))
                endDateStr = currentYearHundred + endDateStr;
            Date date_end = StringToolKit.String2Date(endDateStr, "yyyy-MM-dd HH:mm");
            // Comma-joined umids of the current share chips, for example "12,34", or "" if there
            // are none.
            String commitList = p.getUserList();
            String warnStr = p.mTextNotify.getText().toString();

            // Only a new item gets identity fields: a localId from 0 to 999, an upper-case UUID as
            // agendaId, and type 0. Type 0 later selects action 0 in sendAction; a successful
            // reply sets type 1, so the next save is sent as action 1.
            if (isNew) {
                agendaBean = new AgendaBean();
                agendaBean.setLocalId(random());
                agendaBean.setCreateumid(myUmid);
                agendaBean.setOrgid(orgid);
                agendaBean.setAgendaId(UUID.randomUUID().toString().toUpperCase());
                agendaBean.setType(0);
                agendaBean.setCreatedate(date_current.getTime());
            }
            // Stays false until a successful server reply sets it true in onAgendaManagerResponse.
            agendaBean.setLocalStatus(false);
            // Keeps any tail of the previous text that starts at "-[*]", joined with "_". For
            // example, old "a-[*]x" with new content "b" gives "b_-[*]x"; without the marker the
            // new content is stored as it is.
            agendaBean.setSmsg(content + (agendaBean.getSmsg().indexOf("-[*]") >= 0 ? "_"
                    + agendaBean.getSmsg().substring(agendaBean.getSmsg().indexOf("-[*]")) : ""));
            agendaBean.setStartdate(date_begin.getTime());
            agendaBean.setEnddate(date_end.getTime());
            agendaBean.setImportant(p.selectedImportanId);
            // The "无" placeholder shown for "no reminder" is stored as an empty string.
            agendaBean.setWarnTips(warnStr.equals(WARN_BLANK) ? "" : warnStr);
            agendaBean.setCommittelist(commitList);
            agendaBean.setEditdate(date_current.getTime());
            if (isNew)
                db.save(agendaBean);
            else
                db.update(agendaBean);
            // Any connection state other than 2 skips the network send; the item stays saved
            // locally only.
            if (app.connNotificationState != 2) {
                mHandle.sendEmptyMessage(2);
            } else {
                app.enterprise.manageAgenda.sendAction(agendaBean.getType() == 0 ? 0 : 1,
                        agendaBean);
                showProgress("", "正在提交...");
                // If no reply removes this message within 1000 ms, the timeout branch dismisses
                // the dialog and finishes.
                mHandle.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    /**
     * 显示进度
     */
    private void showProgress(String title, String message) {
        if (progress == null)
            progress = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog);
        // Style, message and title are applied again on every call, because the dialog object is
        // reused.
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(message);
        progress.setTitle(title);
        progress.show();
    }

    private void dismissProgress() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
    }

    /**
     * Fills the panel from agendaBean. Importance 1 to 3 is shown as A, B or C, and 0 leaves the
     * label row hidden. A blank reminder shows "无" but keeps its row hidden.
     */
    private void setValueEditMode() {
        p.mPoorEditContent.loadMKContent(agendaBean.getSmsg(), false);
        p.text(p.mTextDateStart, getShowDate(new Date(agendaBean.getStartdate())));
        p.text(p.mTextDateEnd, getShowDate(new Date(agendaBean.getEnddate())));
        p.mLLayoutTime.setVisibility(View.VISIBLE);
        p.selectedImportanId = agendaBean.getImportant();
        if (p.selectedImportanId != 0) {
            p.mLLayoutLabel.setVisibility(View.VISIBLE);
            switch (p.selectedImportanId) {
                case 1:
                    p.mTextLabel.setText("A级");
                    break;
                case 2:
                    p.mTextLabel.setText("B级");
                    break;
                case 3:
                    p.mTextLabel.setText("C级");
                    break;
            }
        }
        String warn = agendaBean.getWarnTips();
        if (!StringToolKit.isBlank(warn))
            p.mLLayoutNotify.setVisibility(View.VISIBLE);
        p.mTextNotify.setText(StringToolKit.isBlank(warn) ? WARN_BLANK : warn);
        // Uses the bean's own org id, not the current org, to resolve share umids.
        List<StaffInfoBean> l = getShareUser(agendaBean.getCommittelist(), agendaBean.getOrgid());
        if (l != null && l.size() > 0)
            p.setUserList(l);
    }

    /**
     * Splits on commas, trims each part and skips blank or non-numeric parts. For each umid it
     * queries StaffInfoBean rows in the given org with deleteTag=0 and version=0. For "12, x,34"
     * it queries 12 and 34. It returns null for blank input and an empty list when nothing
     * matches.
     */
    private List<StaffInfoBean> getShareUser(String share, int orgid) {
        List<StaffInfoBean> l = null;
        if (StringToolKit.notBlank(share)) {
            String[] shareArr = share.split(SHARE_SPLIT);
            int shareLen = shareArr == null ? 0 : shareArr.length;
            if (shareLen > 0) {
                l = new ArrayList<>(shareLen);
                String w_umid = null;
                List<StaffInfoBean> list;
                for (int i = 0; i < shareLen; i++) {
                    if (StringToolKit.notBlank(shareArr[i])) {
                        w_umid = shareArr[i].trim();
                        int umid;
                        try {
                            umid = Integer.parseInt(w_umid);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // The umid and org come from integer values, so only digits are
                        // concatenated into the where clause.
                        list = db.findAllByWhere(StaffInfoBean.class, "umid=" + umid + " and enterpriseId=" + orgid
                                + " and deleteTag=0 and version=0");
                        if (list != null && list.size() > 0)
                            l.addAll(list);
                    }
                }
            }
        }
        return l;
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm", the same pattern sendActionRequest parses; returns "" if
     * formatting throws.
     */
    private String getShowDate(Date date) {
        String s = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            s = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Year divided by 100 as text, for example "20" for 2024; used as the century prefix check.
     */
    private String getCurrentYearHundred() {
        return (Calendar.getInstance().get(Calendar.YEAR) / 100) + "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_WARN:
                // Writes the reminder text returned by the picker and reveals its row.
                if (resultCode == RESULT_OK && data != null && p != null && p.mTextNotify != null) {
                    p.mTextNotify.setText(data.getStringExtra("RESULT"));
                    p.mLLayoutNotify.setVisibility(View.VISIBLE);
                }
                break;
            case REQUEST_TIME:
                // The returned times go into the fields as they are; sendActionRequest adds the
                // century later if it is missing.
                if (resultCode == RESULT_OK && data != null) {
                    p.mTextDateStart.setText(data.getStringExtra("retstarttime"));
                    p.mTextDateEnd.setText(data.getStringExtra("retendtime"));
                    p.mLLayoutTime.setVisibility(View.VISIBLE);
                }
                break;
            case REQUEST_LABEL:
                if (resultCode == RESULT_OK && data != null) {
                    // A missing extra means 0, which is shown as "无" here, unlike
                    // setValueEditMode, which hides the row for 0.
                    p.selectedImportanId = data.getIntExtra("important", 0);
                    p.mLLayoutLabel.setVisibility(View.VISIBLE);
                    switch (p.selectedImportanId) {
                        case 0:
                            p.mTextLabel.setText("无");
                            break;
                        case 1:
                            p.mTextLabel.setText("A级");
                            break;
                        case 2:
                            p.mTextLabel.setText("B级");
                            break;
                        case 3:
                            p.mTextLabel.setText("C级");
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onAgendaManagerResponse(int result, int etype, AgendaBean data) {
        if (agendaBean != null && data != null && agendaBean.getAgendaId().equals(data.getAgendaId())) {
            if (result == 0) {
                agendaBean.setCreatedate(data.getCreatedate());
                agendaBean.setExtra2(data.getExtra2());
                agendaBean.setStatus(data.getStatus());
                agendaBean.setType(1);
                agendaBean.setLocalStatus(true);
                switch (etype) {
                    // Only a successful create from a personal chat sends the chat message. Its
                    // exceptions are caught so the reply is still reported and the screen still
                    // finishes.
                    case 0:
                        if (mStrFrom != null && mStrFrom.equals("personalchat")) {
                            try {
                                sendMessageOpt(agendaBean);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            mHandle.obtainMessage(0, result, etype).sendToTarget();
        }
    }

    /**
     * Returns 0 to 999 inclusive, from a double in [0,1) times 1000, truncated.
     */
    public static int random() {
        return (int) (Math.random() * 1000);
    }

    /**
     * Holds the form's views, the list of share chips and the chosen importance, and keeps the
     * chips and the share layout in step.
     */
    public class Panel extends BasePanel {
        LinearLayout mLLayoutTime, mLLayoutNotify, mLLayoutLabel, mLLayoutCustomer, mLLayoutShare;
        ImageView mImgVoice;
        PoorEdit mPoorEditContent;
        TextView mTextDateStart, mTextDateEnd, mTextNotify, mTextLabel;
        FlowLayout mFLayoutCustomer, mFLayoutShare;
        RelativeLayout mRLayoutTime, mRLayoutNotify, mRLayoutLabel, mRLayoutShare;
        Date mDateCur;
        String userList = "";

        /**
         * 0 means no label; 1, 2 and 3 are shown as A, B and C.
         */
        int selectedImportanId = 0;
        /**
         * One chip per umid, in the order added; getUserList builds the saved share string from
         * this list.
         */
        List<Editable> share = new ArrayList<>();

        /**
         * Loads every view, wires the row click listeners, and defaults the start and end fields
         * to the beginning and end of today through StringToolKit.
         */
        public Panel(Activity act) {
            super(act);
            mPoorEditContent = (PoorEdit) load(R.id.content_poor_activity_agenda_create_or_edit);
            mPoorEditContent.setBManager(false);
            mLLayoutTime = (LinearLayout) load(R.id.time_llayout_activity_agenda_create_or_edit);
            mLLayoutNotify = (LinearLayout) load(R.id.notify_llayout_activity_agenda_create_or_edit);
            mLLayoutLabel = (LinearLayout) load(R.id.label_llayout_activity_agenda_create_or_edit);
            mLLayoutCustomer = (LinearLayout) load(R.id.customer_llayout_activity_agenda_create_or_edit);
            mLLayoutShare = (LinearLayout) load(R.id.share_llayout_activity_agenda_create_or_edit);
            mImgVoice = loadImage(R.id.voice_img_activity_agenda_create_or_edit);
            mImgVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Voice input works only while a block of the rich editor is being edited;
                    // that block is cast to Text to get its text field.
                    if (EditView.editing != null) {
                        mVoiceInput = new VoiceInputFunction(CreateEdit.this.context, ((Text) EditView.editing).getBaseText());
                        mVoiceInput.beginVoiceInput();
                    }
                }
            });
            mTextDateStart = loadText(R.id.start_date_text_activity_agenda_create_or_edit);
            mTextDateEnd = loadText(R.id.end_date_text_activity_agenda_create_or_edit);
            mTextNotify = loadText(R.id.notify_text_activity_agenda_create_or_edit);
            mTextLabel = loadText(R.id.label_text_activity_agenda_create_or_edit);
            mFLayoutCustomer = (FlowLayout) load(R.id.customer_fl_activity_agenda_create_or_edit);
            mFLayoutShare = (FlowLayout) load(R.id.share_fl_activity_agenda_create_or_edit);
            mRLayoutTime = (RelativeLayout) load(R.id.time_rlayout_activity_agenda_create_or_edit);
            mRLayoutNotify = (RelativeLayout) load(R.id.notify_rlayout_activity_agenda_create_or_edit);
            mRLayoutLabel = (RelativeLayout) load(R.id.label_rlayout_activity_agenda_create_or_edit);
            mRLayoutShare = (RelativeLayout) load(R.id.share_rlayout_activity_agenda_create_or_edit);
            setAction();
            mDateCur = new Date();
            long dayBegin = StringToolKit.get24HourMillis(mDateCur, true);
            long dayEnd = StringToolKit.get24HourMillis(mDateCur, false);
            String todayBegin = StringToolKit.Long2WordYMD(dayBegin);
            String todayEnd = StringToolKit.Long2WordYMD(dayEnd);
            text(mTextDateStart, todayBegin);
            text(mTextDateEnd, todayEnd);
        }

        public void setTips(String str) {}

        /**
         * The linear and relative layouts of each row share one listener, which tells them apart
         * by view id.
         */
        public void setAction() {
            mLLayoutTime.setOnClickListener(OnMyClickListener);
            mRLayoutTime.setOnClickListener(OnMyClickListener);
            mLLayoutNotify.setOnClickListener(OnMyClickListener);
            mRLayoutNotify.setOnClickListener(OnMyClickListener);
            mLLayoutLabel.setOnClickListener(OnMyClickListener);
            mRLayoutLabel.setOnClickListener(OnMyClickListener);
            mLLayoutShare.setOnClickListener(OnMyClickListener);
            mRLayoutShare.setOnClickListener(OnMyClickListener);
        }

        /**
         * Skips a umid that already has a chip, comparing umids as strings. With iscandelete false
         * the delete mark is hidden and clicks on the chip are ignored.
         */
        public void add(StaffInfoBean bean, boolean iscandelete) {
            boolean isExist = false;
            for (Editable sea : share) {
                if (sea.umid.equals(bean.getUmid() + "")) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                Editable ea = new Editable(CreateEdit.this.context);
                setIcon(ea.mIconLogo, bean.getUmid(), bean.getName(), 14);
                ea.umid = bean.getUmid() + "";
                if (!iscandelete)
                    ea.setDeleteDisable();
                share.add(ea);
                mFLayoutShare.addView(ea.v);
            }
        }

        /**
         * Uses the cached avatar bitmap if the icon loader has one; otherwise it draws a text icon
         * from the name at the given font size.
         */
        private void setIcon(IconPanel view, int umid, String name, int fontSize) {
            Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
            if (bm != null)
                view.setIcon(bm);
            else
                view.setIcon(name, fontSize);
        }

        /**
         * Finds the chip whose root view is v and drops it from the list. The view is removed from
         * the layout even if no chip matched.
         */
        public void delete(View v) {
            Editable removeItem = null;
            for (Editable b : share) {
                if (v.equals(b.v)) {
                    removeItem = b;
                }
            }

            if (removeItem != null) {
                share.remove(removeItem);
            }
            mFLayoutShare.removeView(v);
        }

        /**
         * Adds a chip for each user (duplicates are skipped by add) and shows the share row. It
         * also sets userList to the umids joined with ':', which the next getUserList call
         * replaces.
         */
        public void setUserList(List<StaffInfoBean> data) {
            StringBuilder builder = null;
            if (data != null && data.size() > 0) {
                CreateEdit.this.p.mLLayoutShare.setVisibility(View.VISIBLE);
                builder = new StringBuilder("");
                for (StaffInfoBean user : data) {
                    add(user, true);
                    builder.append(user.getUmid()).append(":");
                }
            }

            // Removes the trailing separator: umids 12 and 34 give "12:34:", then "12:34".
            String s = builder == null ? "" : builder.toString();
            int len = s.length();
            userList = len > 1 ? s.substring(0, len - 1) : s;

        }

        /**
         * Joins the chip umids with commas and drops the final comma: chips 12 and 34 give
         * "12,34,", then "12,34"; no chips give "".
         */
        public String getUserList() {
            StringBuilder builder = new StringBuilder("");
            for (Editable ea : share) {
                builder.append(ea.umid).append(SHARE_SPLIT);
            }
            userList = builder.toString();
            int len = userList.length();
            if (len > 1)
                userList = userList.substring(0, len - 1);
            return userList;
        }
    }

    /**
     * One removable contact chip inflated from a list-item layout. Clicking its root view asks the
     * Panel to remove it, unless it is a header, is not deletable, or has a viewType other than 0.
     */
    public class Editable {
        public View v;
        public RelativeLayout background;
        public FrameLayout mFLayoutTitle;
        public IconPanel mIconLogo;
        public TextView mTextTitle;
        public TextView delete;
        public boolean canDelete = true;
        public boolean isHeader = false;
        public String umid = "";
        public int viewType = 0;
        public int type;
        Context context = null;

        public Editable(Context context) {
            this.context = context;
            init();
        }

        public void setHeader() {
            mTextTitle.setVisibility(View.VISIBLE);
            mFLayoutTitle.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
            isHeader = true;
        }

        public void setDeleteDisable() {
            delete.setVisibility(View.GONE);
            canDelete = false;
        }

        private void init() {
            // Inflated without a parent; the Panel attaches v to the share FlowLayout itself.
            v = LayoutInflater.from(context).inflate(R.layout.lx_log_reviewer_list_item, null);
            background = (RelativeLayout) v.findViewById(R.id.background_rlayout_log_reviewer_list_item);
            mTextTitle = (TextView) v.findViewById(R.id.title_text_log_reviewer_list_item);
            mFLayoutTitle = (FrameLayout) v.findViewById(R.id.title_flayout_log_reviewer_list_item);
            mIconLogo = new IconPanel(mFLayoutTitle);
            delete = (TextView) v.findViewById(R.id.delete_text_log_reviewer_list_item);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!isHeader && canDelete) {
                        switch (viewType) {
                            case 0:
                                p.delete(v);
                                break;
                        }
                    }
                }
            });
        }

    }

    /**
     * Opens the picker for whichever row was tapped, passing the current values. Time, reminder
     * and label replies come back through onActivityResult. The share picker is started without a
     * request code, so no reply reaches onActivityResult.
     */
    View.OnClickListener OnMyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.time_llayout_activity_agenda_create_or_edit:
                case R.id.time_rlayout_activity_agenda_create_or_edit:
                    intent.setClass(context, WheelDateTimeActivity.class);
                    intent.putExtra("starttime", p.mTextDateStart.getText().toString());
                    intent.putExtra("endtime", p.mTextDateEnd.getText().toString());
                    startActivityForResult(intent, REQUEST_TIME);
                    break;
                case R.id.notify_llayout_activity_agenda_create_or_edit:
                case R.id.notify_rlayout_activity_agenda_create_or_edit:
                    intent.setClass(context, ChooseTips.class);
                    intent.putExtra("RESULT", p.mTextNotify.getText().toString());
                    startActivityForResult(intent, REQUEST_WARN);
                    break;
                case R.id.label_llayout_activity_agenda_create_or_edit:
                case R.id.label_rlayout_activity_agenda_create_or_edit:
                    intent.setClass(context, LabelSelectActivity.class);
                    intent.putExtra("important", p.selectedImportanId);
                    startActivityForResult(intent, REQUEST_LABEL);
                    break;
                case R.id.share_llayout_activity_agenda_create_or_edit:
                case R.id.share_rlayout_activity_agenda_create_or_edit:
                    intent.setClass(context, EnterpriseMultiSelect.class);
                    intent.putExtra("mode", 18);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Posts the saved agenda as a chat message to the launching contact. The timestamp is forced
     * above LXMultiMessageDetail.lastestMsgTime: with a last time of 1000 and a clock of 900, it
     * uses 1100 and stores that. The message is registered for monitoring by its GUID before any
     * database write or send.
     */
    private void sendMessageOpt(AgendaBean data) throws Exception {
        long nowTime = System.currentTimeMillis();
        if (nowTime < LXMultiMessageDetail.lastestMsgTime) {
            nowTime = LXMultiMessageDetail.lastestMsgTime + 100;
            LXMultiMessageDetail.lastestMsgTime = nowTime;
        } else {
            LXMultiMessageDetail.lastestMsgTime = nowTime;
        }
        String number = getIntent().getStringExtra("number");
        String name = getIntent().getStringExtra("name");
        int toUmid = getIntent().getIntExtra("umid", 0);
        SupervisedMessage monitorMsg = new SupervisedMessage(toUmid, app.messageId, data.getSmsg(), nowTime, number,
                LXMultiMessageDetail.iSimportant);
        monitorMsg.setMsgTag(1);
        UUID uuid = UUID.randomUUID();
        monitorMsg.setGuid(uuid.toString());
        app.monitorMap.put(uuid.toString(), monitorMsg);
        // Both database inserts run under the app-wide message lock, so they are serialized with
        // other code holding msgLock.
        synchronized (MyApp.myApp.msgLock) {
            String deviceStr = "";
            // The selected device UUID is used only once, for this message, because the flag is
            // cleared here.
            if (mIsChooseSevice) {
                if (StringToolKit.notBlank(MessageActivity_Ver3.curDeviceUuid))
                    deviceStr = MessageActivity_Ver3.curDeviceUuid;
                mIsChooseSevice = false;
            }
            MessageDetailDBAdapter msgDetailDB = new MessageDetailDBAdapter(context);
            msgDetailDB.open();
            msgDetailDB.insertFileData_Umid(7000, data.getSmsg(), nowTime, number, 1, data.getAgendaId(), "", toUmid,
                    deviceStr, (uuid == null ? app.messageId + "" : uuid.toString()), "[日程]", LXMultiMessageDetail.iSimportant, 0);
            msgDetailDB.close();

            MessageDBAdapter msgDB = new MessageDBAdapter(context);
            // Recipient umid 800 is stored with app.secretaryNum instead of the intent's number.
            String no = toUmid == 800 ? app.secretaryNum : number;
            msgDB.open();
            msgDB.insertData(name, no, "[日程]", nowTime, 0, toUmid, true, 0, deviceStr, toUmid, 0);
            msgDB.close();
        }
        ArrayList<String> extras = new ArrayList<String>();
        extras.add(String.valueOf(data.getAgendaId()));

        app.message.sendMessage(toUmid, app.messageId, data.getSmsg(), (byte) 6, extras, uuid, LXMultiMessageDetail.iSimportant);
        app.beginMsgMonitor(0, monitorMsg);
        // At Integer.MAX_VALUE the counter resets to 0 before the increment, so the next id is 1
        // rather than a negative overflow.
        if (app.messageId == Integer.MAX_VALUE)
            app.messageId = 0;
        app.messageId++;

        Message msg = new Message();
        msg.setUmid(toUmid + "");
        msg.setMsgType(0);
        msg.setName(name);
        // With no number in the intent, the recipient's umid as text is used as the list entry's
        // number.
        msg.setNumber(number == null ? (toUmid + "") : number);
        msg.setLastContent("[日程]");

        msg.setLastDate(nowTime);
        msg.setDate(nowTime);
        MsgListUtils ml = new MsgListUtils().setCount(false);
        ml.update(msg);

    }
}
