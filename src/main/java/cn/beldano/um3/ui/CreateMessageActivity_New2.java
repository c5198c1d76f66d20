/*
 * Composes a new message to one or more recipients: contacts are picked from the enterprise staff
 * list, from selector screens or by typing numbers, and each one becomes a chip in the FlowLayout
 * backed by an EditBean in `data`. On send, a recipient with a positive umid who is online gets
 * the message through the app's own messaging, and everyone else is handed to the system SMS
 * composer, sometimes only after an asynchronous status or phone query. Query results arrive
 * through the two EventHandler callbacks and are routed to mHandler, which also runs the delayed
 * timeouts. Pictures, files, voice clips and locations are uploaded first; upload callbacks post
 * to hd or uploadFileHandler, which write the message rows and send one message per recipient.
 * Shared fields (number, umid, name, isCard, queryPartUserType, queryTelByumid,
 * isQueryumidNeedAction, currentUploadFileTag) pick the branch a later callback takes, so they
 * must be set alongside the request they belong to.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.db.bean.PicInfoBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.toolkit.imgpicker.ImagePickerMain;
import cn.beldano.um3.adapter.EnterpriseMemberAdapter_Message;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.EditBean;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.SupervisedMessage;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.protocol.Protocol_QueryTelByUMid;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.toolKits.FileStoreToolkit;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.message.FileExplorer;
import cn.beldano.um3.ui.message.LocationFromGaodeMap;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;
import com.beldano.mytextedit.VoiceInputFunction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Receives phone-by-umid and user-status results as an EventHandler. It registers itself under
 * getMyName() in both query objects' ehMap in onCreate and onResume, and removes itself in onPause
 * and onDestroy.
 */
public class CreateMessageActivity_New2 extends BaseActivity implements
        Protocol_queryPartUserStatus.EventHandler, Protocol_QueryTelByUMid.EventHandler, View.OnTouchListener {
    /**
     * Importance flag, 0 or 1, passed into every send and every detail-row insert. It is static,
     * so the value toggled on one instance is still in effect the next time this screen opens.
     */
    public static int iSimportant = 0;
    private FinalDb finalDb = null;
    // 数据
    private List<EditBean> data;
    private InputMethodManager imm;
    public EnterpriseMemberAdapter_Message adapter = null;
    /**
     * Status results keyed by phone number with any country prefix already stripped. add() stores
     * an empty UMer as a placeholder, so readers treat an entry as a real result only when key()
     * is non-empty.
     */
    public HashMap<String, UMer> queryUmidMap = new HashMap<String, UMer>();

    /**
     * Rebuilt on every send press as all recipient numbers, each followed by ';', and used as the
     * SMS address list when falling back to the system composer.
     */
    private String contact = "";// 当前输入联系人号码
    /**
     * Number of the current single target. Intent extras, list picks, menu actions and query
     * callbacks overwrite it, and afterTextChanged clears it unless numberIsDefined is set.
     */
    private String number = "";
    private String name = "";
    /**
     * Count of recipient chips, kept in step with data by add and both delete methods. The bottom
     * menu branches on this value rather than on data.size().
     */
    private int count = 0;

    /**
     * Current single target's umid. Zero means no known registered account. A number that is just
     * this value's digits and shorter than 11 characters means the real phone number must first be
     * looked up.
     */
    private int umid = 0;
    /**
     * Action waiting on a status query: 0 text send, 1 file send, 2 picture send, -1 nothing. The
     * query callbacks and mHandler branch on it and reset it to -1 once handled.
     */
    private int queryPartUserType = -1;
    /**
     * Action waiting on a phone-by-umid lookup, with the same codes as queryPartUserType: 0 text,
     * 1 file, 2 picture, -1 none.
     */
    private int queryTelByumid = -1;


    private RelativeLayout main;
    private Panel p;
    private TitlePanel tp;
    private RelativeLayout ln_voice_service;
    private RelativeLayout editPanel;
    ImageView imageselect;
    ImageView send;
    private LinearLayout tipsPanel;
    private TextView tips;
    private EditText edit;
    private FlowLayout flowLayout;
    ImageView voice_enter;
    ImageView iv_important;

    Button add;



    private String tempEdit = "";

    private ProgressDialog download;
    private PopupWindow more_menu_popwindow;

    /**
     * First backspace on an empty input only highlights the last chip and sets this flag; a second
     * backspace removes the chip. Any text change clears it.
     */
    private boolean delMode = false;

    /**
     * Whether the bottom grid (emoji or menu) or the voice panel is open. The voice and emoji
     * buttons share this one flag, so each toggle reads the state the other left behind.
     */
    private boolean expressionShown = false;
    /**
     * Remembers whether the soft keyboard should come back after an emoji is inserted.
     */
    private boolean keybroadShown = false;

    /**
     * Makes the next status result drive the send flow. When false, onGetPartUserStatus only
     * caches results and updates the matching EditBeans. It is cleared as soon as one result is
     * consumed.
     */
    private boolean isQueryumidNeedAction = false;
    /**
     * Set when a business card is being sent. Query results then send the card, or an SMS text
     * version of it, instead of the typed content.
     */
    private boolean isCard = false;
    /**
     * One-shot guard read by afterTextChanged: paths that add a known recipient set it, so the
     * text change caused by clearing the input does not wipe number, umid and name.
     */
    private boolean numberIsDefined = false;
    /**
     * When false, a send press skips every check and opens the SMS composer for all recipients.
     */
    private boolean isSendUmMsg = true;
    private PersonalInfor personalInfor;
    private String content;

    /**
     * Created lazily by multiSendVoiceMessage and reopened and closed around each insert.
     */
    private MessageDetailDBAdapter dbAdapter;

    /* voice part */
    private VoiceInputFunction mVoiceInput = null;

    // 拍照临时存放文件
    private File tempPic = null;

    /**
     * Path of the clip currently being recorded. It is built from the start timestamp in
     * voicePressed, then reused by voicestop and multiSendVoiceMessage.
     */
    private String voiceFilePath;
    public PopupWindow pop;
    private TextView pop_tv_record_tip;
    private TextView pop_tv_recordstate;
    private ImageView voice_Msg_img;
    /**
     * Recording animation frame index, cycled 0 to 4 by hd message 6. It is reset to 0 when the
     * popup is dismissed.
     */
    private int pop_recordstateTag;
    /**
     * True while the finger is above the cancel threshold during recording, so moving back down
     * restores the normal prompt exactly once.
     */
    private boolean isMoveCancelSend;
    /**
     * Limits the offline toast to one per 3 seconds while the voice button keeps receiving touch
     * events.
     */
    private boolean isNetNotConnectToastShow;
    /**
     * Prevents a second recording from starting while one is running. voicestop clears it on every
     * path that ends a recording.
     */
    private boolean isbeginrecord;
    /**
     * Set while the finger sits in the cancel zone, so releasing discards the clip instead of
     * uploading it.
     */
    private boolean iscancelRecord;// 是否取消录音

    /**
     * Maps a file's MD5 to the UUID used as its message id. Entries are filled before upload and
     * read by the upload-success handlers, and identical bytes reuse, and overwrite, one key.
     */
    private HashMap<String, UUID> msgUuidMap = new HashMap<String, UUID>(8);
    /**
     * Maps a picture's MD5 to its local copy, which hd message 3 stores in the detail row and uses
     * to rebuild the extras.
     */
    private HashMap<String, String> picPathMap = new HashMap<String, String>(8);
    /**
     * Opening mode from the "From_TAG" extra. 9001 and 12 mean the intent carries a
     * selected-people list; the address-book tag opens the staff selector at once.
     */
    private int from_Tag;

    /**
     * Static handle to the live instance, set in onCreate and onResume and cleared in onDestroy.
     */
    public static CreateMessageActivity_New2 create_new1Act = null;

    /**
     * Request codes routed in onActivityResult. Code 2 (card picker) and 9001 are also used there
     * as literals.
     */
    public static final int REQUEST_CARMER = 9;
    public static final int REQUEST_GRALLY = 10;
    public static final int REQUEST_LOCATION = 11;
    public static final int REQUEST_GETFILE = 12;

    /**
     * Last path given to uploadFile or uploadVoiceMessage.
     */
    String file_path;

    /**
     * Path of the generic file being uploaded. uploadFileHandler message 3 reads it again to build
     * the file label and the extras.
     */
    private String fileUploadPath;

    /**
     * Main-thread dispatcher for picture uploads (1 to 5 and 14), the recording animation (6 and
     * 9), voice uploads (10 to 13) and plain toasts (2 and 7). Worker threads and the uploader
     * talk to the UI only by posting here.
     */
    private Handler hd = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Starts one picture upload. Tag 2 makes uploadListener route progress and results
                // back to this handler. The copy and hashing run on the thread pool, and the
                // dialog shows while they run.
                case 1:
                    currentUploadFileTag = 2;
                    PicInfoBean picInfo = (PicInfoBean) msg.obj;
                    ThreadPool.runMethod(new initUploadPic(picInfo));
                    download.show();
                    download.setMessage("正在连接...");
                    break;
                case 2:
                    String tips = msg.obj.toString();
                    UIToolKit.showToastShort(context, tips);
                    break;
                // Picture upload finished: msg.obj is the MD5. Each recipient gets a detail row
                // (code 3000, status 2, local path), a conversation-list row labelled as a
                // picture, and a protocol message of kind 2 carrying the extras. The UUID from
                // msgUuidMap is the message id; without one, the current app.messageId is written
                // instead.
                case 3:
                    download.setMessage("上传完成");
                    try {
                        String sfileMd5 = msg.obj.toString();
                        String sPath = picPathMap.get(sfileMd5);
                        ArrayList<String> extras = FileUtils.getExtra(sPath);
                        String extraString = "";
                        if (extras != null) {
                            extraString = FileUtils.expandExtra(extras);
                        }
                        MessageDetailDBAdapter dbAdapter = new MessageDetailDBAdapter(
                                context);
                        dbAdapter.open();
                        MessageDBAdapter listDb = new MessageDBAdapter(context);
                        listDb.open();
                        // Both tables are closed even when an insert or send throws. The outer
                        // catch then posts 5 to show the failure toast and skip navigation.
                        try {
                        UUID uuid = null;
                        if (msgUuidMap != null) {
                            uuid = msgUuidMap.get(sfileMd5);
                        }
                        long time = System.currentTimeMillis();
                        // app.messageId rises once per recipient, so three recipients use three
                        // consecutive ids while sharing one UUID.
                        for (EditBean eb : data) {
                            dbAdapter.insertFileData_Umid(3000, sfileMd5, time,
                                    eb.getCell() + "", 2, extraString, sPath,
                                    eb.getUmid(), "",
                                    uuid == null ? app.messageId + ""
                                            : uuid.toString(), "[图片]",
                                    iSimportant, 0);
                            listDb.insertData(eb.getName(), eb.getCell(),
                                    "[图片]", time, 0, eb.getUmid(), true, 0,
                                    "", eb.getUmid(), 0);
                            app.message.sendMessage(eb.getUmid(),
                                    app.messageId, sfileMd5, (byte) 2,
                                    extras == null ? null : extras, uuid,
                                    iSimportant);
                            app.messageId++;
                        }
                        } finally {
                            listDb.close();
                            dbAdapter.close();
                        }
                        dismissDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendEmptyMessage(5); // the failed upload's own message
                        return;
                    }
                    UIToolKit.showToastShort(context, "上传完成");
                    // A group send only closes the screen; a single send opens that conversation
                    // using the number, umid and name fields.
                    if (data != null && data.size() > 1) {
                        finish();
                        return;
                    }

                    jumpToMessageDetail(number, umid, name);
                    break;
                case 4:
                    String tips1 = msg.obj.toString();
                    download.setMessage("上传中 " + tips1 + "%");
                    break;
                case 5:
                    UIToolKit.showToastShort(context, "上传失败");
                    dismissDialog();
                    currentUploadFileTag = -1;
                    break;

                case 6:// 录音动画
                    // The counter steps 0, 1, 2, 3, 4, then back to 0. beginVoiceMsgAnim has
                    // images only for 0 to 3, so step 4 leaves the last frame up for one extra 200
                    // ms tick.
                    if (pop_recordstateTag < 4) {
                        pop_recordstateTag++;
                    } else {
                        pop_recordstateTag = 0;
                    }
                    beginVoiceMsgAnim(pop_recordstateTag);
                    break;

                case 7:
                    tips = msg.obj.toString();
                    UIToolKit.showToastShort(context, tips);
                    break;
                // Posted by the recording thread once recording has started. The prompt depends on
                // whether the volume-key mode is active, and the frame-0 call starts the
                // self-repeating animation.
                case 9:
                    if (!volumn_up_pressed) {
                        pop_tv_record_tip.setText("手指上滑,取消发送");
                    } else {
                        pop_tv_record_tip.setText("松开手指,发送语音");
                    }
                    beginVoiceMsgAnim(0);
                    break;

                // Voice upload started from voicestop. The dialog is created here if it does not
                // exist yet.
                case 10:
                    if (download == null) {
                        initDownload();
                    }
                    download.setMessage("正在上传语音...");
                    download.show();
                    break;
                case 11:
                    String level = (String) msg.obj;
                    download.setMessage("上传中 " + level + "%");
                    break;

                // Voice upload succeeded: msg.obj is the uploader's FileTransBean. Its path and
                // MD5 are sent to every non-null recipient, then one recipient opens the
                // conversation and several close the screen.
                case 12:
                    download.setMessage("上传成功");
                    FileTransBean ft = (FileTransBean) msg.obj;
                    if (ft != null) {
                        for (EditBean eb : data) {
                            if (eb != null) {
                                multiSendVoiceMessage(eb.getCell(),
                                        eb.getUmid(), eb.getName(),
                                        ft.getPath(), ft.getMd5());
                            }
                        }
                    }
                    dismissDialog();
                    if (data.size() > 1) {
                        finish();
                    } else if (data.size() == 1) {
                        EditBean eb = data.get(0);
                        jumpToMessageDetail(eb.getCell(), eb.getUmid(),
                                eb.getName());
                    }
                    break;
                case 13:
                    download.setMessage("上传失败");
                    dismissDialog();
                    break;
                // Second half of a picture or file start: the worker has put "path:md5" in obj,
                // and arg1 is 4 for a file or 3 for a picture. Splitting on ':' recovers both
                // parts, and the UUID stored for that MD5 becomes the upload's message id.
                case 14:
                    int flag = msg.arg1;
                    if (flag == 4) {
                        String[] fileArr = msg.obj.toString().split(":");
                        uploadFile(fileArr[0], fileArr[1], msgUuidMap
                                .get(fileArr[1]).toString());
                    } else if (flag == 3) {
                        String[] picArr = msg.obj.toString().split(":");
                        uploadPic(picArr[0], picArr[1], msgUuidMap
                                .get(picArr[1]).toString());
                    }
                    break;

                default:
                    break;
            }
        };
    };

    /**
     * Same flow as hd's picture codes, but for generic files (tag 3). Message 3 writes code 4000
     * rows of kind 3 labelled with the file name.
     */
    private Handler uploadFileHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // obj is the path chosen in the file explorer. initUploadFile hashes it on the
                // main thread and, unless the file is already in flight, posts hd message 14 with
                // arg1 4 to start the upload.
                case 1:
                    currentUploadFileTag = 3;
                    fileUploadPath = msg.obj.toString();
                    initUploadFile(fileUploadPath);
                    download.show();
                    download.setMessage("正在连接...");
                    break;
                case 2:
                    String tips = msg.obj.toString();
                    UIToolKit.showToastShort(context, tips);
                    break;
                case 3:
                    download.setMessage("上传完成");
                    try {
                        String sfileMd5 = msg.obj.toString();
                        // The first extra is used as the display name. For a first extra of
                        // "a.pdf" the label becomes "[a.pdf]"; a blank or missing name falls back
                        // to the generic file label.
                        ArrayList<String> extras = FileUtils
                                .getFileExtra(fileUploadPath);
                        String fileName = "";
                        if (extras == null) {
                            fileName = "";
                        } else {
                            fileName = extras.get(0);
                        }

                        if (StringToolKit.isBlank(fileName)) {
                            fileName = "[文件]";
                        } else {
                            fileName = "[" + fileName + "]";
                        }

                        // The extras string and local path are filled only when extras exist;
                        // otherwise the rows get empty strings.
                        String extraString = "";
                        String localpath = "";
                        File uploadfile = new File(fileUploadPath);
                        if (extras != null) {
                            extraString = FileUtils.expandExtra(extras);
                            localpath = uploadfile.getAbsolutePath();
                        }

                        MessageDetailDBAdapter dbAdapter = new MessageDetailDBAdapter(
                                context);
                        dbAdapter.open();
                        MessageDBAdapter listDb = new MessageDBAdapter(context);
                        listDb.open();
                        try {

                        long time = System.currentTimeMillis();
                        UUID uuid = null;
                        if (msgUuidMap != null) {
                            uuid = msgUuidMap.get(sfileMd5);
                        }

                        for (EditBean eb : data) {
                            dbAdapter.insertFileData_Umid(4000, sfileMd5, time,
                                    eb.getCell() + "", 2, extraString,
                                    localpath, eb.getUmid(), "",
                                    uuid == null ? app.messageId + ""
                                            : uuid.toString(), fileName,
                                    iSimportant, 0);
                            listDb.insertData(eb.getName(), eb.getCell(),
                                    fileName, time, 0, eb.getUmid(), true, 0,
                                    "", eb.getUmid(), 0);
                            app.message.sendMessage(eb.getUmid(),
                                    app.messageId, sfileMd5, (byte) 3,
                                    extras == null ? null : extras, uuid,
                                    iSimportant);
                            app.messageId++;
                        }
                        } finally {
                            listDb.close();
                            dbAdapter.close();
                        }
                        dismissDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendEmptyMessage(5); // the failed upload's own message
                        return;
                    }
                    UIToolKit.showToastShort(context, "上传完成");
                    if (data.size() > 1) {
                        finish();
                        return;
                    }
                    jumpToMessageDetail(number, umid, name);
                    break;
                case 4:
                    String tips1 = msg.obj.toString();
                    download.setMessage("上传中 " + tips1 + "%");
                    break;
                case 5:
                    currentUploadFileTag = -1;
                    UIToolKit.showToastShort(context, "上传失败");
                    dismissDialog();
                    break;
            }
        };
    };

    /**
     * Routes status and phone query outcomes. It also handles timeouts posted by msgDelaySend (5
     * s) or by the card flow (3 s). A real result cancels the pending timeout with removeMessages
     * before acting.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Card mode sends the card as SMS text; a pending file or picture action only
                // warns and resets both flags; otherwise the typed content goes to the SMS
                // composer for the current number.
                case 1:// 接收者为非UM用户
                    if (isCard) {
                        changeToCommonPersonalInforMsg("接收者为非UM用户");
                        finish();
                    } else if (queryPartUserType == 1
                            || queryTelByumid == 1) {
                        queryPartUserType = -1;
                        queryTelByumid = -1;
                        UIToolKit.showToastShort(context,
                                "接收者为非UM用户，不能发送文件");
                    } else if (queryPartUserType == 2
                            || queryTelByumid == 2) {
                        queryPartUserType = -1;
                        queryTelByumid = -1;
                        UIToolKit.showToastShort(context,
                                "接收者为非UM用户，不能发送图片");
                    } else {
                        UIToolKit.showToastShort(context,
                                "接收者为非UM用户，正在生成普通短信...");
                        MobileToolKit.SendSMSBySystem(context, number, content);
                        finish();
                    }
                    break;
                // Posted by the delayed timeouts when no result has come back. A text send waiting
                // on status treats the recipients as unregistered (dealAll(2)), a card falls back
                // to SMS, a picture or file shows a timeout toast, and a pending text send by umid
                // is sent through the app anyway.
                case 2:// QueryTel handle
                case 3:// QueryPartUser handle
                    if (queryPartUserType == 0) {
                        dealAll(2);
                        finish();
                    } else {
                        if (isCard) {
                            changeToCommonPersonalInforMsg("");
                            finish();
                        } else {
                            if (queryPartUserType == 1
                                    || queryPartUserType == 2) {
                                UIToolKit.showToastShort(context, "查询UM超时");
                            } else if (queryTelByumid == 0) {
                                if (!isCard && data != null) {
                                    EditBean eb = data.get(0);
                                    catchSendMessageToMyApp(eb.getUmid(),
                                            content, eb.getCell(),
                                            eb.getName(), 0);
                                    jumpToMessageDetail(eb.getCell(),
                                            eb.getUmid(), eb.getName());
                                }
                            }
                        }
                    }
                    queryPartUserType = -1;
                    queryTelByumid = -1;
                    break;
                // Some recipients have no account. A picture action is refused; otherwise
                // registered recipients get the app message and the rest get one SMS.
                case 4:// QueryPartUser handle
                    if (queryPartUserType == 2) {
                        queryPartUserType = -1;
                        UIToolKit.showToastShort(context,
                                "接收者含有非UM用户，不能群发图片");
                    } else {
                        Logger.i("createmsg", "handle case 4>>>>");
                        multiSendAllUMUser();
                        UIToolKit.showToastShort(context,
                                "接收者含有非UM用户，正在生成普通短信...");
                        String numberlist = getAllNumberByIsUM(false);
                        MobileToolKit.SendSMSBySystem(context, numberlist,
                                content);
                        finish();
                    }
                    break;
                // Every recipient resolved to an account: open the gallery for a pending picture
                // action, or send the text to all and close.
                case 5:// QueryPartUser handle
                    if (queryPartUserType == 2) {
                        queryPartUserType = -1;
                        showImagePicker(true);
                    } else {
                        multiSendAllUMUser();
                        finish();
                    }
                    break;
                // Debounced contact search: afterTextChanged replaces any pending 6 and posts this
                // one 200 ms later, so only the text present after a 200 ms pause is searched.
                case 6:
                    if (adapter != null) {
                        String searchStr = (String) msg.obj;
                        adapter.messageMemberQuery(searchStr, true);
                    }
                    break;

                case 7:// 接收者为UM用户，打开图片选择
                    queryPartUserType = -1;
                    showImagePicker(true);
                    break;
                case 8:// QueryPartUser handle
                    changeToCommonPersonalInforMsg("接收者当前离线");
                    finish();
                    break;
            }
        }
    };

    /**
     * Shared by picture and file uploads. currentUploadFileTag (2 or 3) decides which handler
     * receives each callback; with any other tag the callbacks post nothing.
     */
    private IFileUploadCallBack uploadListener = new IFileUploadCallBack() {

        @Override
        public void onTrans(FileTransBean file, int level) {
            if (currentUploadFileTag == 2) {
                hd.obtainMessage(4, level).sendToTarget();
            } else if (currentUploadFileTag == 3) {
                uploadFileHandler.obtainMessage(4, level).sendToTarget();
            }

        }

        @Override
        public void onSuccess(FileTransBean file) {
            // The MD5 leaves the app-wide in-flight set before the handlers run, so the same file
            // can be sent again afterwards.
            String fileMd5 = file.getMd5();
            MyApp.myApp.upfileSet.remove(fileMd5);
            if (currentUploadFileTag == 2) {
                hd.obtainMessage(2, "文件上传完成").sendToTarget();
                hd.obtainMessage(3, fileMd5).sendToTarget();
            } else if (currentUploadFileTag == 3) {
                uploadFileHandler.obtainMessage(2, "文件上传完成").sendToTarget();
                uploadFileHandler.obtainMessage(3, fileMd5).sendToTarget();
            }
        }

        @Override
        public void onStart(FileTransBean file) {
            if (adapter != null) {
                if (currentUploadFileTag == 2) {
                    hd.obtainMessage(0).sendToTarget();
                } else if (currentUploadFileTag == 3) {
                    uploadFileHandler.obtainMessage(0).sendToTarget();
                }
            }
            if (currentUploadFileTag == 2) {
                hd.obtainMessage(2, "文件传输开始").sendToTarget();
            } else if (currentUploadFileTag == 3) {
                uploadFileHandler.obtainMessage(2, "文件传输开始").sendToTarget();
            }
        }

        // Failure and connection error both drop the in-flight entry and post 5, which dismisses
        // the dialog and resets the tag to -1.
        @Override
        public void onFail(FileTransBean file) {
            MyApp.myApp.upfileSet.remove(file.getMd5());
            if (adapter != null) {
                if (currentUploadFileTag == 2) {
                    hd.obtainMessage(0).sendToTarget();
                } else if (currentUploadFileTag == 3) {
                    uploadFileHandler.obtainMessage(0).sendToTarget();
                }
            }
            if (currentUploadFileTag == 2) {
                hd.obtainMessage(5).sendToTarget();
            } else if (currentUploadFileTag == 3) {
                uploadFileHandler.obtainMessage(5).sendToTarget();
            }
        }

        @Override
        public void onConnectError(FileTransBean file) {
            Logger.i("up onFailed");
            MyApp.myApp.upfileSet.remove(file.getMd5());
            if (adapter != null) {
                if (currentUploadFileTag == 2) {
                    hd.obtainMessage(0).sendToTarget();
                } else if (currentUploadFileTag == 3) {
                    uploadFileHandler.obtainMessage(0).sendToTarget();
                }
            }
            if (currentUploadFileTag == 2) {
                hd.obtainMessage(5).sendToTarget();
            } else if (currentUploadFileTag == 3) {
                uploadFileHandler.obtainMessage(5).sendToTarget();
            }
        }

        @Override
        public void onConnect(FileTransBean file) {
        }

    };

    /**
     * Worker run through ThreadPool for one picture. It makes the local copy, hashes it, saves a
     * copy under "um_tmp" named by the MD5, records the UUID and path, then hands "path:md5" back
     * to hd message 14. Any exception posts 5.
     */
    private class initUploadPic extends Thread {
        private PicInfoBean picInfo;

        public initUploadPic(PicInfoBean picInfo) {
            this.picInfo = picInfo;
        }

        public void run() {
            try {
                String fPath = "";
                String fName = "";
                String fMd5 = "";

                fPath = picInfo.getDesPath();
                fName = picInfo.getName();

                // Camera shots are already written to the destination file, so only gallery picks
                // are copied.
                if (!picInfo.isCameraPic()) {
                    org.apache.commons.io.FileUtils
                            .copyFile(new File(picInfo.getSrcPath()), new File(
                                    fPath));
                }

                // The MD5 keys msgUuidMap, picPathMap and the upload, so it must be computed from
                // the final copy before those maps are filled.
                fMd5 = MD5Checksum.getMD5Checksum(fPath);
                Bitmap bm = FileUtils.getImage(fPath);
                bm = MobileToolKit.rotateBitmap(bm, fPath);
                FileUtils.savePic2SD("um_tmp", fMd5, bm, 100);
                ArrayList<String> extras = FileUtils.getExtra(fPath);
                if (extras != null) {
                    FileUtils.expandExtra(extras);
                }

                // A fresh UUID per picture becomes the message id used for every recipient of that
                // picture.
                UUID uuid = UUID.randomUUID();
                msgUuidMap.put(fMd5, uuid);
                picPathMap.put(fMd5, fPath);

                String objstr = fPath + ":" + fMd5;
                android.os.Message msg = hd.obtainMessage();
                msg.what = 14;
                msg.arg1 = 3;
                msg.obj = objstr;
                msg.sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                hd.obtainMessage(5).sendToTarget();
            }
        };
    }

    /*
     * 加载的时候查询界面传值
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the preset recipient from the intent, registers for query results, builds the UI,
        // then wires the contact input. A preset recipient is added as the first chip, and the
        // mode in From_TAG may add more recipients or open the selector.
        super.onCreate(savedInstanceState);
        create_new1Act = this;

        Intent intent = getIntent();
        number = intent.getStringExtra("number");
        umid = intent.getIntExtra("umid", 0);
        name = intent.getStringExtra("name");
        from_Tag = intent.getIntExtra("From_TAG", 0);

        // Registered before any request is made, so status queries fired by add() for preset
        // recipients can report back.
        app.queryPartUser.ehMap.put(getMyName(), this);
        app.queryTel.ehMap.put(getMyName(), this);

        init();

        // data is created after init(), and before anything calls add(); every chip path appends
        // to it.
        data = new ArrayList<EditBean>();
        tips.setText("输入姓名、号码或检索联系人");
        editPanel.setVisibility(View.GONE);
        tipsPanel.setVisibility(View.VISIBLE);
        // Tapping the summary line swaps it for the editable input, focuses it, shows the keyboard
        // and hides the bottom grid.
        tipsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPanel.setVisibility(View.VISIBLE);
                tipsPanel.setVisibility(View.GONE);
                edit.requestFocus();
                imm.showSoftInput(edit, 0);
                p.expression.setVisibility(View.GONE);
            }
        });

        edit.setOnClickListener(new View.OnClickListener() { // 点击edittext输入框时隐藏表情
                    @Override
                    public void onClick(View v) {
                        p.expression.setVisibility(View.GONE);
                    }
                });
        // Losing focus commits any typed text as a chip (name and number both the raw text), then
        // goes back to the summary line and refreshes it.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String content = edit.getText().toString();
                    if (!"".equals(content)) {
                        add(content, content, 0);
                        edit.setText("");
                    }
                    editPanel.setVisibility(View.GONE);
                    tipsPanel.setVisibility(View.VISIBLE);
                    loadTips();
                }
            }
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            // Snapshots the text before each change, so afterTextChanged can tell which single
            // character was appended. Any edit also ends delete mode and clears the chip
            // highlight.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                delMode = false;
                int flSize = flowLayout.getChildCount();
                if (flSize > 1) {
                    View v = flowLayout.getChildAt(flSize - 2);
                    v.setBackgroundColor(0);
                }
                tempEdit = s.toString();
            }

            // A separator typed at the end commits everything before it as a chip. For example,
            // "1380" followed by a space gives source "1380 " and nowStr " ", so "1380" is added
            // and the input cleared. Only an append is examined, never an insertion in the middle.
            @Override
            public void afterTextChanged(android.text.Editable s) {
                String source = s.toString();
                int tempLen = tempEdit.length();
                if (tempLen < source.length()) {
                    String nowStr = source.substring(tempLen);
                    if (" ".equals(nowStr)) {// 如果是空格，则添加这组数字
                        if (source.length() > 1) {
                            String nu = source.substring(0, source.length() - 1);
                            add(nu, nu, 0);
                        }
                        edit.setText("");
                    } else if ("\r".equals(nowStr) || "\n".equals(nowStr)) {
                        if (source.length() > 1) {
                            String nu = source.substring(0, source.length() - 1);
                            add(nu, nu, 0);
                        }
                        edit.setText("");
                    } else if (",".equals(nowStr) || "，".equals(nowStr)) {
                        if (source.length() > 1) {
                            String nu = source.substring(0, source.length() - 1);
                            add(nu, nu, 0);
                        }
                        edit.setText("");
                    }
                }
                // Non-empty text shows the suggestion list. Text without a comma cancels the
                // running search task and schedules a debounced search (mHandler 6). Empty text
                // hides the list, fully when no target number is set.
                String numbertemp = s.toString();
                int templen = numbertemp.length();
                if (templen > 0) {
                    p.createList.setVisibility(View.VISIBLE);
                    int i = numbertemp.lastIndexOf(",");
                    if (i != -1) {
                        if (templen > 0 && !numbertemp.endsWith(">")) {
                            p.createList.setVisibility(View.VISIBLE);
                            String addnum;
                            if ((i + 1) < numbertemp.length()) {
                                addnum = numbertemp.substring(i + 1,
                                        numbertemp.length());

                                if (addnum.length() > 0 && adapter != null) {
                                    adapter.messageMemberQuery(addnum, true);
                                }
                            }
                        } else {
                            if ("".equals(number)) {
                                p.createList.setVisibility(View.VISIBLE);
                            } else {
                                p.createList.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        if (templen > 0 && !numbertemp.endsWith(">")) {
                            p.createList.setVisibility(View.VISIBLE);
                            if (adapter != null) {
                                adapter.messageMemberQueryTask.cancel(true);
                            }
                            mHandler.removeMessages(6);
                            android.os.Message msg = mHandler.obtainMessage();
                            msg.what = 6;
                            msg.obj = numbertemp;
                            mHandler.sendMessageDelayed(msg, 200);
                        } else {
                            if ("".equals(number)) {
                                p.createList.setVisibility(View.VISIBLE);
                            } else {
                                p.createList.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    if ("".equals(number)) {
                        p.createList.setVisibility(View.GONE);
                    } else {
                        p.createList.setVisibility(View.INVISIBLE);
                    }
                }

                // Typing again forgets the previous single target, unless the change was the input
                // clear right after a defined recipient was added.
                if (!numberIsDefined) {
                    umid = 0;
                    name = "";
                    number = "";
                }
                numberIsDefined = false;
            }
        });


        // A preset number becomes the first chip, labelled with the name when one was given, and
        // focus moves to the message body.
        if (number != null && !number.equals("")) {
            numberIsDefined = true;
            if (name != null && name.length() > 0) {
                add(name, number, umid);
            } else {
                add(number, number, umid);
            }
            p.input_message.requestFocus();
        } else {
            number = "";
        }
        setGridView(0);
        loadTips();

        // From_TAG 9001 or 12 brings a list of Users to add; the address-book tag opens the
        // enterprise selector by clicking its button.
        if (from_Tag == 9001) {
            onMultiSelectPeopleResult(intent);
        } else if (from_Tag == MutilSelectPeopleActivity.AddressBook_TAG) {
            p.Add_contact.performClick();
        } else if (from_Tag == 12) {
            onMultiSelectPeopleResult(intent);
        }
    }


    // 检测点击键盘上删除键的动作
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL: // 点击删除键的事件
                delete();
                break;
            default:
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 监听点击事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity hides the keyboard. With no suggestions showing, it
        // also commits the typed text as a chip through setKeybroad.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);// 键盘消失
        if (adapter.getCount() == 0) {
            setKeybroad(getCurrentFocus(), false);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Inflates the layout, loads the current organisation's staff for suggestions, and wires every
     * button. The input views are looked up at the end, but only listeners that run later use
     * them.
     */
    private void init() {
        layout(R.layout.create_message_new2);
        if (finalDb == null) {
            finalDb = MyApp.db;
        }
        // Current organisation, not marked deleted, version 0; this list seeds the suggestion
        // adapter.
        List<StaffInfoBean> tempStaffList = finalDb.findAllByWhere(
                StaffInfoBean.class,
                "enterpriseId=" + getCurOrgid_Base()
                        + " and deleteTag <> 1 and version=0");

        adapter = new EnterpriseMemberAdapter_Message(this, tempStaffList);

        main = (RelativeLayout) findViewById(R.id.main);
        imageselect = ((ImageView) findViewById(R.id.imageselect));
        send = ((ImageView) findViewById(R.id.send_createMessage));
        ln_voice_service = (RelativeLayout) findViewById(R.id.ln_voice_service);
        voice_enter = (ImageView) findViewById(R.id.voice_enter);
        iv_important = (ImageView) findViewById(R.id.iv_important);
        if (iSimportant == 0) {
            iv_important.setImageResource(R.drawable.chat_letter_no);
        } else {
            iv_important.setImageResource(R.drawable.chat_letter_yes);
        }

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        tp = new TitlePanel(this);

        // Toggles the voice-message panel. It shares expressionShown with the emoji and menu grid,
        // so opening one and then tapping the other's button closes instead of switching.
        voice_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expressionShown) {
                    ln_voice_service.setVisibility(View.GONE);
                    expressionShown = false;
                } else {
                    setGridView(2);
                    expressionShown = true;
                }
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                keybroadShown = false;
            }
        });


        // Toggles the static importance flag and its icon; the flag applies to everything sent
        // afterwards.
        iv_important.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (iSimportant == 0) {
                    iSimportant = 1;
                    iv_important.setImageResource(R.drawable.chat_letter_yes);
                } else {
                    iSimportant = 0;
                    iv_important.setImageResource(R.drawable.chat_letter_no);
                }

            }
        });

        tp.setTtile("新建消息");
        tp.doRight(false);
        tp.left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Panel.init attaches leaving_voice_message_ontouch. That field is declared later, but
        // instance initializers run when the activity object is built, so it is already set.
        p = new Panel(this);

        initPopup();
        initDownload();

        imageselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!expressionShown) { // 如果表情面板没有打开，则打开表情面板
                    ln_voice_service.setVisibility(View.GONE);
                    setGridView(1);
                    p.expression.setVisibility(View.VISIBLE);
                    expressionShown = true;
                } else {
                    p.expression.setVisibility(View.GONE);
                    expressionShown = false;
                }
                // 隐藏输入法
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                keybroadShown = false;
            }
        });

        p.input_message.setOnClickListener(new View.OnClickListener() {// 点击输入框时显示输入键盘
            @Override
            public void onClick(View v) {
                // 显示输入法
                imm.showSoftInput(getCurrentFocus(), 0);
                p.expression.setVisibility(View.GONE);
                expressionShown = false;
                keybroadShown = true;
                p.expression.setVisibility(View.GONE);// 点击编辑框时隐藏表情
            }
        });
        p.input_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    p.createList.setVisibility(View.INVISIBLE);
                }
            }
        });

        p.createList.setAdapter(adapter);
        p.createList.setVisibility(View.INVISIBLE);
        // A suggestion tap sets the single target from the staff record, adds the chip and marks
        // the number defined. The input is cleared first, so the resulting text change does not
        // reset the target.
        p.createList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                edit.setText("");
                StaffInfoBean user = adapter.dataList.get(arg2);
                name = user.getName();
                number = user.getPhone();
                umid = user.getUmid();
                add(name, number, umid);
                numberIsDefined = true;
                loadTips();
            }
        });

        // 表情按钮
        p.expression_createMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!expressionShown) {
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);// 收缩键盘
                    keybroadShown = false;
                    setGridView(0);
                    ln_voice_service.setVisibility(View.GONE);
                    p.expression.setVisibility(View.VISIBLE);// 显示表情面板
                    expressionShown = true;
                } else {
                    Logger.i("song", keybroadShown + "keybroadShown");
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(getCurrentFocus(), 0);
                    p.input_message.requestFocus();// 当前焦点在编辑框
                    ln_voice_service.setVisibility(View.GONE);
                    p.expression.setVisibility(View.GONE);
                    expressionShown = false;
                    keybroadShown = true;
                }
            }
        });

        p.Add_contact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent addIntent = new Intent(context,
                        EnterpriseMultiSelect.class);
                addIntent.putExtra("mode", EnterpriseMultiSelect.MODE_MESSAGE_SELECT);
                startActivity(addIntent);
            }
        });

        // Send handler. It checks that recipients and content exist, goes straight to SMS if that
        // mode is set, and offers SMS when offline. Otherwise it decides between an immediate app
        // send, an SMS fallback, or a query whose result finishes the job. The screen closes here
        // unless a query is still pending.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCard = false;
                content = p.input_message.getText().toString();
                boolean isqueryumid = false;
                if (data.size() == 0) {
                    UIToolKit
                            .showToastShort(context,
                                    getString(R.string.choose_contant));
                } else if (content.length() == 0) {
                    UIToolKit.showToastShort(context, "发送内容不能为空");
                } else {
                    contact = "";
                    // i counts all recipients and j those with a positive umid; i > j means at
                    // least one has no known account.
                    int i = 0;
                    int j = 0;
                    for (EditBean eb : data) {
                        i++;
                        if (eb.getUmid() > 0) {
                            j++;
                        }
                        contact += eb.getCell() + ";";
                    }
                    Logger.i("createmsg", "p.send.setOnClickListener isSendUmMsg:"
                            + isSendUmMsg + " contact:" + contact
                            + " content:" + content);
                    if (!isSendUmMsg) {
                        MobileToolKit
                                .SendSMSBySystem(context, contact, content);
                        finish();
                    } else {
                        // Any connection state other than 2 counts as offline. The SMS offer is
                        // made only when a single target number is known.
                        if (app.connNotificationState != 2) {
                            if (number != null && number.length() > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        context)
                                        .setTitle(R.string.prompt)
                                        .setMessage("当前网络离线，点击发送普通短信")
                                        .setPositiveButton(
                                                R.string.send_sms,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        MobileToolKit
                                                                .SendSMSBySystem(
                                                                        context,
                                                                        contact,
                                                                        content);
                                                    }
                                                }).setNegativeButton(
                                                R.string.cancel, null);
                                builder.show();
                            } else {
                                app.showNoConnectToast(context);
                            }
                        } else {
                            // 是否执行查询UM操作，是则等待查询完成后在提交发送信息
                            if (data.size() == 1) {
                                EditBean eb = data.get(0);
                                if (eb.getUmid() != 0) {
                                    if (number == null || number.equals("")) {
                                        number = eb.getCell();
                                        umid = eb.getUmid();
                                        name = eb.getName();
                                    }

                                    if (number.length() < 11
                                            && ("" + umid).equals(number)) {
                                        try {
                                            app.queryTel.queryTelByUMid(umid);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        msgDelaySend(2);
                                        queryTelByumid = 0;
                                        isqueryumid = true;
                                    } else {
                                        catchSendMessageToMyApp(eb.getUmid(),
                                                content, eb.getCell(),
                                                eb.getName(), 0);
                                        jumpToMessageDetail(eb.getCell(),
                                                eb.getUmid(), eb.getName());
                                    }
                                } else {
                                    // Single recipient without a umid but in the local contacts:
                                    // the first non-null umer of the three supplies a umid, and
                                    // only while umid is still 0. With none found, an SMS is
                                    // composed.
                                    User user1 = app
                                            .getUserByTel(eb.getCell());
                                    if (user1 != null) {
                                        if (umid == 0 && user1.umer1() != null) {
                                            umid = user1.umer1().UMId();
                                        } else if (umid == 0
                                                && user1.umer2() != null) {
                                            umid = user1.umer2().UMId();
                                        } else if (umid == 0
                                                && user1.umer3() != null) {
                                            umid = user1.umer3().UMId();
                                        }

                                        if (umid == 0) {
                                            UIToolKit
                                                    .showToastShort(
                                                            context,
                                                            "接收者为非UM用户，正在生成普通短信...");
                                            MobileToolKit.SendSMSBySystem(
                                                    context, contact, content);
                                        } else {
                                            UMer um = queryUmidMap.get(eb
                                                    .getCell());
                                            if (um != null) {
                                            }
                                            catchSendMessageToMyApp(
                                                    eb.getUmid(), content,
                                                    eb.getCell(),
                                                    eb.getName(), 0);
                                            jumpToMessageDetail(eb.getCell(),
                                                    eb.getUmid(), eb.getName());
                                        }
                                    } else {
                                        if (number == null || number.equals("")) {
                                            number = eb.getCell();
                                            umid = eb.getUmid();
                                            name = eb.getName();
                                        }

                                        // A cached real status skips the network query; otherwise
                                        // a status query with type 0 (text) is sent and a 5 s
                                        // timeout armed.
                                        if (queryUmidMap.get(eb.getCell()) != null
                                                && queryUmidMap.get(eb.getCell()).key().length() > 0) {
                                            dealAll(queryUmidMap.get(
                                                    eb.getCell()).status());
                                        } else {
                                            app.queryPartUser.queryPartUserStatus(
                                                    2, eb.getCell());
                                            isQueryumidNeedAction = true;
                                            queryPartUserType = 0;
                                            msgDelaySend(3);
                                            isqueryumid = true;
                                        }
                                    }
                                }
                            } else if (data.size() > 1) {
                                // With any unregistered recipient, one batched status query is
                                // made, unless every number already has a real cached result, in
                                // which case getSendUserState decides directly.
                                if (i > j) {// 有非um用户存在
                                    String telList = "";
                                    boolean isneedquery = false;
                                    for (EditBean eb : data) {
                                        telList += eb.getCell() + ":";
                                        if ((queryUmidMap.get(eb.getCell()) == null
                                                || queryUmidMap.get(eb.getCell()).key().length() == 0)
                                                && !isneedquery) {
                                            isneedquery = true;
                                        }
                                    }
                                    // Numbers are joined with ':' and the trailing separator
                                    // dropped, for example "138:139" for two recipients.
                                    if (isneedquery) {
                                        telList = telList.substring(0,
                                                telList.lastIndexOf(":"));
                                        app.queryPartUser.queryPartUserStatus(
                                                2, telList);
                                        isQueryumidNeedAction = true;
                                        msgDelaySend(3);
                                        isqueryumid = true;
                                    } else {
                                        dealAll(getSendUserState());
                                    }
                                } else if (i == j) {// 全部为um用户，直接群发
                                    multiSendAllUMUser();

                                    if (MainActivity.act != null) {
                                        MainActivity.act.setActivity(1);
                                    }
                                    onBackPressed();
                                }
                            }

                            // Closes the screen unless a query was started; in that case the query
                            // result or the timeout finishes the flow.
                            if (!isqueryumid) {
                                contact = "";
                                finish();
                            }
                        }
                    }
                }
            }
        });

        // The expression list is shared app state, built on first use.
        if (app.expressionList == null) {
            app.initExpressionList();
        }
        p.expression.setVisibility(View.GONE);

        SimpleAdapter expressionAdapter = new SimpleAdapter(context,
                app.expressionList, R.layout.expressionitem, new String[]{
                "expressionImage", "expressionDescription"}, new int[]{
                R.id.expressionIV_expressionItem,
                R.id.expressionItem_description});
        p.expression.setAdapter(expressionAdapter);
        p.expression.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                HashMap<String, Object> map = app.expressionList.get(arg2);
                int selection = p.input_message.getSelectionStart();
                p.input_message
                        .getText()
                        .insert(selection,
                                app.appendExpression((String) map
                                        .get("expressionCode")));
                p.expression.setVisibility(View.GONE);
                expressionShown = false;
                if (keybroadShown) {
                    imm.showSoftInput(getCurrentFocus(), 0);
                } else {
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), 0);
                }
            }
        });

        editPanel = (RelativeLayout) findViewById(R.id.editPanel);
        tipsPanel = (LinearLayout) findViewById(R.id.editTipsPanel);
        tips = (TextView) findViewById(R.id.editTips);
        edit = (EditText) findViewById(R.id.contact);
        // Fixes the input to the screen width and 24 dp high; at density 2.0 the height is 48 px.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        edit.setWidth(width);
        float scale = context.getResources().getDisplayMetrics().density;
        int height = (int) (24 * scale);
        edit.setHeight(height);
        flowLayout = (FlowLayout) findViewById(R.id.area);

        // Hides the keyboard but returns false, so the touch still reaches the child views.
        main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });

        // Touching the list while it has no suggestions commits the typed text, as touching the
        // background does.
        p.createList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (adapter.getCount() <= 0) {
                    setKeybroad(v, false);
                }
                return false;
            }
        });

    }

    // 设置底部面板：0 功能菜单，1 表情，2 语音留言
    private void setGridView(int flag) {
        // The emoji grid: 5 columns of the shared expression list. A tap inserts the code at the
        // cursor, closes the grid and restores the keyboard only if it was shown before.
        if (flag == 1) {
            p.expression.setSelector(new ColorDrawable(Color
                    .parseColor("#dee3e8")));
            if (app.expressionList == null) {
                app.initExpressionList();
            }
            p.expression.setBackgroundColor(Color.WHITE);
            p.expression.setNumColumns(5);
            SimpleAdapter expressionAdapter = new SimpleAdapter(context,
                    app.expressionList, R.layout.expressionitem, new String[]{
                    "expressionImage", "expressionDescription"},
                    new int[]{R.id.expressionIV_expressionItem,
                            R.id.expressionItem_description});
            p.expression.setAdapter(expressionAdapter);
            p.expression.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                    HashMap<String, Object> map = app.expressionList.get(arg2);
                    int selection = p.input_message.getSelectionStart();
                    p.input_message
                            .getText()
                            .insert(selection,
                                    app.appendExpression((String) map
                                            .get("expressionCode")));
                    p.expression.setVisibility(View.GONE);
                    expressionShown = false;
                    if (keybroadShown) {
                        imm.showSoftInput(getCurrentFocus(), 0);
                    } else {
                        imm.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(), 0);
                    }
                }
            });
        }
        if (flag == 2) {
            p.expression.setVisibility(View.GONE);
            ln_voice_service.setVisibility(View.VISIBLE);
        }

        // The function menu: 4 columns built from getMenuData, whose order fixes each position
        // handled below.
        if (flag == 0) {
            p.expression.setSelector(new ColorDrawable(0));
            p.expression.setNumColumns(4);
            p.expression.setBackgroundColor(Color.parseColor("#f6f6f6"));
            SimpleAdapter menuAdapter = new SimpleAdapter(context, getMenuData(),
                    R.layout.item_chat_menu, new String[]{"icon", "text"},
                    new int[]{R.id.icon, R.id.text});
            p.expression.setAdapter(menuAdapter);
            p.expression.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int pos, long arg3) {
                    // Position 0 is the gallery and 1 the camera, hence showImagePicker(pos == 0).
                    switch (pos) {
                        case 0:
                        case 1:
                            if (count > 0) {
                                if (count == 1) {
                                    EditBean eb = data.get(0);
                                    name = eb.getName();
                                    number = eb.getCell();
                                    umid = eb.getUmid();
                                    // An unknown umid means a status query with type 2 (picture);
                                    // mHandler 7 opens the picker on success.
                                    if (umid == 0) {
                                        MyApp.myApp.queryPartUser
                                                .queryPartUserStatus(2,
                                                        number);
                                        isQueryumidNeedAction = true;
                                        queryPartUserType = 2;
                                        msgDelaySend(3);
                                    } else if (umid > 0) {
                                        // A umid-only number needs a phone lookup first (type 2),
                                        // with a 5 s timeout.
                                        if (number.length() < 11
                                                && number.equals(""
                                                + umid)) {
                                            try {
                                                MyApp.myApp.queryTel
                                                        .queryTelByUMid(umid);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            queryTelByumid = 2;
                                            msgDelaySend(2);
                                        } else {
                                            showImagePicker(pos == 0);
                                        }
                                    }
                                } else if (count > 0) {
                                    // Several recipients: open the picker directly only when all
                                    // have accounts; otherwise one batched status query decides
                                    // (mHandler 4 or 5).
                                    if (isAllUM()) {
                                        showImagePicker(pos == 0);
                                    } else {
                                        String telList = "";
                                        for (EditBean eb : data) {
                                            telList += eb.getCell() + ":";
                                        }
                                        telList = telList.substring(0,
                                                telList.lastIndexOf(":"));
                                        app.queryPartUser
                                                .queryPartUserStatus(2, telList);
                                        isQueryumidNeedAction = true;
                                        queryPartUserType = 2;
                                        msgDelaySend(3);
                                    }
                                }
                            } else {
                                UIToolKit
                                        .showToastShort(context,
                                                "发送图片需要先选择联系人");
                            }
                            break;
                        // Same resolution steps as pictures but with type 1, ending in the file
                        // explorer, whose result comes back as REQUEST_GETFILE.
                        case 2:// 发送文件界面
                            p.input_message.requestFocus();
                            if (count == 0) {
                                UIToolKit
                                        .showToastShort(context,
                                                "发送文件需要先选择联系人");
                            } else if (count == 1) {
                                EditBean eb = data.get(0);
                                name = eb.getName();
                                number = eb.getCell();
                                umid = eb.getUmid();
                                if (umid == 0) {
                                    MyApp.myApp.queryPartUser
                                            .queryPartUserStatus(2,
                                                    number);
                                    queryPartUserType = 1;
                                    isQueryumidNeedAction = true;
                                    msgDelaySend(3);
                                } else if (umid > 0) {
                                    if (number.length() < 11
                                            && number.equals(""
                                            + umid)) {
                                        try {
                                            MyApp.myApp.queryTel
                                                    .queryTelByUMid(umid);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        queryTelByumid = 1;
                                        msgDelaySend(2);
                                    } else {
                                        jumpToFileExplorer(name, number,
                                                umid);
                                    }
                                }

                            } else if (count > 1) {
                                // A group file send opens the explorer only when every recipient
                                // has an account; otherwise the tap does nothing.
                                if (isAllUM()) {
                                    jumpToFileExplorer(name, number, umid);
                                }
                            }
                            break;
                        case 3:
                            if (count > 0) {
                                p.expression.setVisibility(View.GONE);
                                sendCard();
                            } else {
                                UIToolKit.showToastShort(context,
                                        "发送名片需要先选择联系人");
                            }
                            break;
                        case 4:// 发送位置信息
                            SendMapAction();
                            break;
                        // A call needs exactly one recipient. A missing umid is looked up in the
                        // staff table by phone, and the number must be all digits.
                        case 5:// 免费电话
                            if (count == 0) {
                                UIToolKit.showToastShort(context,
                                        "免费电话需要先选择联系人");
                            } else if (count == 1) {
                                EditBean eb = data.get(0);
                                String name_call = eb.getName();
                                String number_call = eb.getCell();
                                int umid_call = eb.getUmid();
                                if (umid_call == 0) {
                                    List<StaffInfoBean> slist = MyApp.db
                                            .findAllByWhere(
                                                    StaffInfoBean.class,
                                                    "phone=='"
                                                            + number_call
                                                            + "' and deleteTag=0 and version=0");
                                    if (slist.size() > 0) {
                                        StaffInfoBean s = slist.get(0);
                                        umid_call = s.getUmid();
                                    }
                                }
                                if (name_call == null) {
                                    name_call = number_call;
                                }
                                if (StringToolKit.isOnlyNum(number_call)) {
                                    app.jumpToCallAct(context, number_call,
                                            name_call, umid_call, 0);
                                } else {
                                    UIToolKit
                                            .showToastShort(context, "未获取到号码");
                                }
                            } else if (count > 1) {
                                UIToolKit
                                        .showToastShort(context, "抱歉暂时只支持单人通话");
                            }
                            break;
                        // Voice dictation into the message body, created once and reused.
                        case 6:
                            if (mVoiceInput == null) {
                                mVoiceInput = new VoiceInputFunction(
                                        context, p.input_message);
                            }
                            mVoiceInput.beginVoiceInput();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Cards go to the first recipient only. Its fields become the single target, and the picker
     * returns with request code 2.
     */
    private void sendCard() {
        p.input_message.requestFocus();
        if (data.size() > 0) {
            if (data.size() > 1) {
                UIToolKit.showToastShort(context, "名片只能发给一个人,多选默认发给第一个人");
            }
            EditBean eb = data.get(0);
            umid = eb.getUmid();
            name = eb.getName();
            number = eb.getCell();
            Intent intent = new Intent(context, PersonalCardSelectActivity.class);
            intent.putExtra("tag", 1);
            startActivityForResult(intent, 2);
        } else {
            UIToolKit.showToastShort(context,
                    "请先选择联系人，才能发送名片,联系人只能是单人");
        }
    }

    /**
     * Temp file for camera or copied pictures, placed in umcall/um_temp on external storage or in
     * app storage otherwise. If a directory cannot be made, tempPic keeps its earlier value.
     */
    private void initTempFile(String filename) {
        if (MobileToolKit.isSDCardEnable()) {
            String pathStr = Environment.getExternalStorageDirectory()
                    + "/umcall";
            File root = new File(pathStr);
            if (MobileToolKit.checkDir(root, true)) {
                pathStr = root.getPath() + "/um_temp";
                File path = new File(pathStr);
                if (MobileToolKit.checkDir(path, true)) {
                    tempPic = new File(path.getPath() + "/" + filename);
                }
            }
        } else {
            tempPic = FileStoreToolkit.getInnerStoreFile(context, filename, "");
        }
    }

    /**
     * Small 150×70 dp popup with emoji and card buttons. The empty BitmapDrawable background lets
     * an outside touch dismiss it.
     */
    private void initPopup() {
        View popWindowView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.messagedetail_popup_view, null);
        int pWidth = UIToolKit.dip2px(context, 150);
        // 转换高度，dip转px
        int pHeight = UIToolKit.dip2px(context, 70);

        more_menu_popwindow = new PopupWindow(popWindowView, pWidth, pHeight,
                true);
        more_menu_popwindow.setContentView(popWindowView);
        more_menu_popwindow.setOutsideTouchable(true);
        more_menu_popwindow.setBackgroundDrawable(new BitmapDrawable());

        // 表情按钮
        Button btn_expression = (Button) popWindowView
                .findViewById(R.id.messagedetailpopup_expression_show);
        // 个人名片按钮
        Button btn_personalCard = (Button) popWindowView
                .findViewById(R.id.messagedetailpopup_personalcard_show);

        btn_expression.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!expressionShown) {
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                                    .getWindowToken(), 0);// 收缩键盘
                    p.expression.setVisibility(View.VISIBLE);
                    expressionShown = true;
                }
                p.input_message.requestFocus();
                more_menu_popwindow.dismiss();
            }
        });

        btn_personalCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                p.input_message.requestFocus();
                if (data.size() > 0) {
                    if (data.size() > 1) {
                        UIToolKit.showToastShort(context,
                                "名片只能发给一个人,多选默认发给第一个人");
                    }
                    EditBean eb = data.get(0);
                    umid = eb.getUmid();
                    name = eb.getName();
                    number = eb.getCell();
                    Intent intent = new Intent(context,
                            PersonalCardSelectActivity.class);
                    intent.putExtra("tag", 1);
                    startActivityForResult(intent, 2);
                    more_menu_popwindow.dismiss();
                } else {
                    UIToolKit.showToastShort(context,
                            "请先选择联系人，才能发送名片,联系人只能是单人");
                }
            }
        });
    }

    /**
     * When the name is empty or only repeats the number or umid, the contact's name is taken from
     * the local contacts. The conversation row for umid and number then feeds the detail screen's
     * extras. The screen finishes whether or not a row was found.
     */
    private void jumpToMessageDetail(String number, int umid, String name) {
        if (number.equals(name) || "".equals(name)
                || ("" + umid).equals(name)) {
            // 先查联系人列表
            User user = app
                    .getUserByTel(number);
            if (user != null) {
                name = user.name();
            }
        }

        MessageDBAdapter db = new MessageDBAdapter(context);
        db.open();
        Cursor cursor = db.queryOne(umid, number, "0");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Intent intent = new Intent(context,
                    LXMultiMessageDetail.class);
            intent.putExtra("number",
                    cursor.getString(cursor.getColumnIndex("number")));
            intent.putExtra("name", name);
            intent.putExtra("status", cursor.getInt(cursor
                    .getColumnIndex("messagelastStatus")));
            intent.putExtra("umid", umid);
            intent.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.message));
            MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Msg, name, number, umid, "", false);
        }
        cursor.close();
        db.close();
        finish();
    }

    /**
     * Handles results from the image picker, camera, people selector, card picker, location picker
     * and file explorer.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GRALLY:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String[] urls = data.getStringArrayExtra("imagelist");
                        if (urls != null) {
                            // Each selected image gets its own temp file and hd message 1, so
                            // several images upload one after another. Free space is checked only
                            // when external storage is enabled; otherwise freeBlocks stays 0 and
                            // the image is refused.
                            long freeBlocks = 0;
                            for (String url : urls) {
                                if (MobileToolKit.isSDCardEnable()) {
                                    StatFs stat = new StatFs(Environment
                                            .getExternalStorageDirectory()
                                            .getPath());
                                    freeBlocks = stat.getAvailableBlocks();
                                }
                                if (freeBlocks > 0) {
                                    String fName = StringToolKit
                                            .getTempPictureName("pic_");
                                    initTempFile(fName);
                                    hd.obtainMessage(
                                            1,
                                            new PicInfoBean(url, tempPic
                                                    .getPath(),
                                                    tempPic.getName(), false))
                                            .sendToTarget();
                                } else {
                                    UIToolKit.showToastShort(context,
                                            "SD卡已无可用空间，不能发送");
                                }
                            }
                        } else {
                            UIToolKit.showToastShort(context, "没获取到图片");
                        }
                    } else {
                        UIToolKit.showToastShort(context, "没获取到图片");
                    }
                }
                break;
            // The camera result code is not examined; success is judged by whether the temp file
            // now exists.
            case REQUEST_CARMER:
                if (tempPic != null && tempPic.exists()) {
                    hd.obtainMessage(
                            1,
                            new PicInfoBean(tempPic.getPath(), tempPic
                                    .getName(), true)).sendToTarget();
                } else {
                    UIToolKit.showToastShort(context, "拍照失败");
                }
                break;
            case 9001:
                if (resultCode == 9001)
                    onMultiSelectPeopleResult(data);
                break;
            // Card picker result: a positive peronalInfor id is a system contact card; otherwise
            // it is the user's own card, if it belongs to this account and its number is verified.
            case 2: // 名片选择界面返回
                if (resultCode == 2) {
                    isCard = true;
                    if (this.data.size() > 0) {
                        int contactId = data.getIntExtra("peronalInfor", 0);
                        int umid1 = data.getIntExtra("umid", 0);
                        String number1 = data.getStringExtra("number");
                        if (contactId > 0) {
                            personalInfor = null;
                            personalInfor = SysContactToolkit
                                    .QueryDataTableInforByContactId(
                                            contactId, context);
                            // umid and number were set from the first recipient in sendCard. A
                            // umid-only number needs a phone lookup, and a cached online status
                            // (0) sends the card at once.
                            if (umid != 0) {
                                if (number.length() < 11
                                        && ("" + umid).equals(number)) {
                                    try {
                                        app.queryTel
                                                .queryTelByUMid(umid);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    queryTelByumid = 0;
                                    msgDelaySend(2);
                                } else {
                                    if (name.equals("")) {
                                        User user = app
                                                .getUserByUmid(umid);
                                        if (user != null) {
                                            name = user.name();
                                        } else {
                                            name = this.data.get(0)
                                                    .getName();
                                        }
                                    }
                                    UMer user = queryUmidMap.get(number);
                                    if (user != null && user.key().length() > 0) {
                                        if (user.status() == 0) {
                                            sendPersonalCardAction_txt();
                                        } else {
                                            changeToCommonPersonalInforMsg("用户离线,");
                                        }
                                    } else {
                                        app.queryPartUser
                                                .queryPartUserStatus(
                                                        2, number);
                                        msgDelaySend(3);
                                        isQueryumidNeedAction = true;
                                    }
                                }
                            } else {
                                UMer user = queryUmidMap.get(number);
                                if (user != null && user.key().length() > 0) {
                                    if (user.status() == 0) {
                                        sendPersonalCardAction_txt();
                                    } else if (user.status() == 1) {
                                        changeToCommonPersonalInforMsg("用户离线,");
                                    } else if (user.status() == 2) {
                                        changeToCommonPersonalInforMsg("非UM用户,");
                                    }
                                } else {
                                    // Without a cached status, a query is sent with a 3 s timeout
                                    // (mHandler 3) instead of the usual 5 s.
                                    app.queryPartUser.queryPartUserStatus(
                                            2, number);
                                    android.os.Message msg = mHandler
                                            .obtainMessage();
                                    msg.what = 3;
                                    mHandler.sendMessageDelayed(msg,
                                            3000);
                                    isQueryumidNeedAction = true;
                                }
                            }
                        } else {
                            // Own card: needs a non-empty profile name. The stored profile is
                            // used, or, failing that, the staff record for this account in the
                            // current organisation.
                            if (umid1 == DataManager.getInstance().mySelf()
                                    .UMId()
                                    && !number1.contains("待验证")) {
                                if (app.myName.length() > 0) {
                                    PersonalInforDB perDb = new PersonalInforDB(
                                            context);
                                    perDb.open();
                                    personalInfor = null;
                                    personalInfor = perDb
                                            .queryAllPersonalInfor("0");
                                    perDb.close();
                                    if (personalInfor != null) {
                                        if (umid != 0) {
                                            if (number.length() < 11
                                                    && ("" + umid)
                                                    .equals(number)) {
                                                try {
                                                    app.queryTel
                                                            .queryTelByUMid(umid);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                queryTelByumid = 0;
                                                msgDelaySend(2);
                                            } else {
                                                sendPersonalCardAction_txt();
                                            }
                                        } else {
                                            app.queryPartUser
                                                    .queryPartUserStatus(
                                                            2, number);
                                            android.os.Message msg = mHandler
                                                    .obtainMessage();
                                            msg.what = 3;
                                            mHandler.sendMessageDelayed(
                                                    msg, 3000);
                                            isQueryumidNeedAction = true;
                                        }
                                    } else {
                                        try {
                                            StaffInfoBean s = StaffInforBeanDao.queryOneByUmid(umid1, getCurOrgid_Base());
                                            if (s != null) {
                                                personalInfor = new PersonalInfor();
                                                personalInfor.setName(s.getName());
                                                personalInfor.setMobile(s.getPhone());
                                                personalInfor.setJob(s.getJob());
                                                personalInfor.setCompany(s.getScompany());
                                                personalInfor.setAddress(s.getAddress());
                                                personalInfor.setPhone(s.getTel());
                                                personalInfor.setEmail(s.getEmail());
                                                personalInfor.setRemark(s.getRemark());
                                                sendPersonalCardAction_txt();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    UIToolKit
                                            .showToastShort(context,
                                                    "请编辑名片填写姓名");
                                }
                            } else if (number1.contains("待验证")) {
                                UIToolKit
                                        .showToastShort(context,
                                                "当前手机号未验证,不可发送个人名片");
                            }
                        }
                    }
                }
                break;
            case REQUEST_LOCATION:
                if (resultCode == RESULT_OK) {
                    onGaodeMapResult(data);
                }
                break;
            // A non-blank path starts the file upload through uploadFileHandler message 1.
            case REQUEST_GETFILE:// 发送文件
                int result = resultCode;
                if (result == RESULT_OK) {
                    if (data != null) {
                        String filepath = data.getStringExtra("path");
                        if (StringToolKit.notBlank(filepath)) {
                            uploadFileHandler.obtainMessage(1, filepath)
                                    .sendToTarget();
                        } else {
                            UIToolKit.showToastShort(app, "未获取到文件路径");
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaced on every call; handlers call it lazily when the dialog is missing.
     */
    public void initDownload() {
        download = new ProgressDialog(context);
        download.setMessage("正在上传。。。");
    }

    /**
     * Dismisses dialogs and the recording popup and unregisters from both query objects.
     * Registration comes back in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dismissDialog();
        dismissPopWindow();
        app.queryTel.ehMap.remove(getMyName());
        app.queryPartUser.ehMap.remove(getMyName());
        View v = getWindow().getDecorView();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.queryPartUser.ehMap.put(getMyName(), this);
        app.queryTel.ehMap.put(getMyName(), this);
        if (create_new1Act == null) {
            create_new1Act = this;
        }
    }

    /**
     * Unregisters and drops view and data references. Callbacks that still arrive would find data
     * and the views null.
     */
    @Override
    protected void onDestroy() {
        create_new1Act = null;
        app.queryPartUser.ehMap.remove(getMyName());
        app.queryTel.ehMap.remove(getMyName());
        data = null;
        imm = null;
        personalInfor = null;
        adapter = null;
        tempPic = null;
        file_path = null;
        tipsPanel = null;
        editPanel = null;
        flowLayout = null;
        main = null;
        p = null;
        tp = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * 查询电话结果
     *
     * @param result 查询结果
     * @param umer   查询到的用户
     */
    public void onGetTelByUMid(int result, UMer umer) {
        // Cancels the phone-lookup timeout first. A usable result (non-zero umid and a phone key)
        // sets number and name, then continues with whatever was waiting: card status check, file
        // explorer, picker (via 7), or the text send. Result 1 goes to the not-registered path.
        mHandler.removeMessages(2);
        switch (result) {
            case 0:
                if (umer != null && umer.UMId() != 0 && umer.key().length() > 0) {
                    User user;
                    name = umer.key();
                    user = app.getUserByTel(umer.key());
                    if (user != null) {
                        name = user.name();
                    } else {
                        name = umer.UMId() + "";
                    }
                    number = umer.key();
                    if (isCard) {// 解析名片结果
                        isQueryumidNeedAction = true;
                        app.queryPartUser.queryPartUserStatus(2,
                                number);
                        msgDelaySend(3);
                    } else if (queryTelByumid == 1) {
                        queryTelByumid = -1;
                        jumpToFileExplorer(name, number, umid);
                    } else if (queryTelByumid == 2) {
                        android.os.Message msg = mHandler.obtainMessage();
                        msg.what = 7;
                        msg.sendToTarget();
                    } else {
                        catchSendMessageToMyApp(umid, content, umer.key(), name, 0);
                        jumpToMessageDetail(umer.key(), umid, name);
                    }
                }
                break;
            case 1:
                android.os.Message msg = mHandler.obtainMessage();
                msg.what = 1;
                msg.sendToTarget();
                break;
        }
    }

    /**
     * 查询用户状态结果
     */

    public void onGetPartUserStatus(int result,
                                    HashMap<String, UMer> map) {
        // In passive mode (no pending action) results are only cached. Prefixes are stripped in
        // order "+86", "86", "0086", so "+8613800000000" is stored as "13800000000", and matching
        // recipients get their umid and status.
        if (!isQueryumidNeedAction) {
            if (result == 0) {
                if (map != null && map.size() > 0) {
                    for (String s : map.keySet()) {
                        UMer um = map.get(s);
                        if (s.indexOf("+86") == 0) {
                            s = s.substring(3);
                        } else if (s.indexOf("86") == 0) {
                            s = s.substring(2);
                        } else if (s.indexOf("0086") == 0) {
                            s = s.substring(4);
                        }
                        queryUmidMap.put(s, um);

                        for (int i = 0; i < data.size(); i++) {
                            EditBean eb = data.get(i);
                            if (eb.getCell().equals(s)) {
                                eb.setUmid(um.UMId());
                                eb.setUserstate(um.status());
                                data.set(i, eb);
                            }
                        }
                    }
                }
            }
        } else if (isQueryumidNeedAction) {
            // In active mode the first result consumes the pending action and cancels the timeout.
            // Result 1 means not registered.
            isQueryumidNeedAction = false;
            mHandler.removeMessages(3);
            if (result == 1) {
                android.os.Message msg = mHandler.obtainMessage();
                msg.what = 1;
                msg.sendToTarget();
            } else if (result == 0) {
                if (map != null && map.size() > 0) {
                    if (data.size() == 1) {
                        UMer umer = null;
                        // The number is tried as typed, then with its country prefix stripped,
                        // because the map may key it either way.
                        if (map.get(number) != null) {
                            umer = map.get(number);
                            umid = umer.UMId();
                        }

                        if (umid == 0) {
                            if (number.indexOf("+86") == 0) {
                                number = number.substring(3);
                            } else if (number.indexOf("86") == 0) {
                                number = number.substring(2);
                            } else if (number.indexOf("0086") == 0) {
                                number = number.substring(4);
                            }

                            if (map.get(number) != null) {
                                umer = map.get(number);
                                umid = umer.UMId();
                            }
                        }

                        // A resolved single recipient gets a display name if it has none, then
                        // continues with the card (online only), the file explorer, the picker or
                        // the text send.
                        if (umid != 0) {
                            if (name.equals("")) {
                                User user = app.getUserByUmid(umid);
                                if (user != null) {
                                    name = user.name();
                                } else {
                                    name = number;
                                }
                            }

                            if (isCard) { // 解析名片结果
                                if (umer != null && umer.status() == 0) {
                                    sendPersonalCardAction_txt();
                                } else {
                                    android.os.Message msg = mHandler
                                            .obtainMessage();
                                    msg.what = 8;
                                    msg.sendToTarget();
                                }
                            } else {
                                if (queryPartUserType == 1) {
                                    queryPartUserType = -1;
                                    jumpToFileExplorer(name, number, umid);
                                } else if (queryPartUserType == 2) {
                                    android.os.Message msg = mHandler
                                            .obtainMessage();
                                    msg.what = 7;
                                    msg.sendToTarget();
                                } else {
                                    catchSendMessageToMyApp(umid, content,
                                            number, name, 0);
                                    jumpToMessageDetail(number, umid, name);
                                }
                            }
                        } else { // 非um
                            android.os.Message msg = mHandler.obtainMessage();
                            msg.what = 1;
                            msg.sendToTarget();
                        }
                    } else if (data.size() > 1) {
                        boolean ishasNoUm = false;
                        for (int i = 0; i < data.size(); i++) {
                            EditBean eb = data.get(i);
                            if (eb.getUmid() == 0) {
                                if (map.get(eb.getCell()) != null) {
                                    int umid = map.get(eb.getCell()).UMId();
                                    if (umid != 0) {
                                        if (umid > 0) {
                                            eb.setUmid(umid);
                                            data.set(i, eb);
                                        }
                                    } else {
                                        ishasNoUm = true;
                                        break;
                                    }
                                } else {
                                    ishasNoUm = true;
                                    break;
                                }
                            }
                        }
                        android.os.Message msg = mHandler.obtainMessage();
                        msg.what = 5;
                        if (ishasNoUm) {
                            msg.what = 4;
                        }
                        msg.sendToTarget();
                        return;
                    }
                } else { // 无一为UM用户
                    // An empty result means nobody is registered: 4 for a group text send,
                    // otherwise 1.
                    android.os.Message msg = mHandler.obtainMessage();
                    msg.what = data.size() > 1 && !isCard ? 4 : 1;
                    msg.sendToTarget();
                }
            }
        }
    }

    /**
     * True for an empty list; a umid of 0 or below counts as unregistered.
     */
    public boolean isAllUM() {
        for (EditBean eb : data) {
            if (eb.getUmid() <= 0) {
                return false;
            }
        }
        return true;
    }

    // 更新已选联系人提示
    public void loadTips() {
        String tips = "";
        for (EditBean b : data) {
            tips += b.getName() + ",";
        }
        if (tips.length() > 1) {
            tips = tips.substring(0, tips.length() - 1);
            this.tips.setText(tips + "（共" + count + "人）");
        } else {
            this.tips.setText("请输入号码或选择联系人,选择多人群发");
        }

    }

    // 隐藏键盘
    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        super.onBackPressed();
    }

    // 添加流布局控件
    public void add(String title, String number, int umid) {

        int n = flowLayout.getChildCount();
        System.out.println("now have element:" + n);
        // 判断是否是数字
        if (!StringToolKit.isOnlyNum(number)) {
            UIToolKit.showToastShort(context, "'" + title + "'的号码格式不正确");
        } else {

            // 判断用户是否已在列表中。
            if (n > 0) {
                for (EditBean heb : data) {
                    if (number.equals(heb.getCell())) {
                        UIToolKit.showToastShort(context, "此号码已存在");
                        return;
                    }

                    if (heb.getUmid() > 0 && heb.getUmid() == umid) {
                        UIToolKit.showToastShort(context, "此UM用户已存在");
                        return;
                    }
                }
            }

            Editable ea = new Editable(context);
            ea.title.setText(title);

            if (umid > 0) {
                ea.setUM(true);
            } else {
                ea.setUM(false);
            }

            ea.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(v);
                }
            });


            if (StringToolKit.isOnlyNum(number)) {
                data.add(new EditBean(umid, title, number, ea.mView));
                // 查询用户类型
                app.queryPartUser.queryPartUserStatus(2, number);
                // The empty placeholder marks the number as queried; callers check key() to tell
                // it apart from a real result.
                UMer umer = new UMer();
                queryUmidMap.put(number, umer);
            } else {
                data.add(new EditBean(umid, title, number, ea.mView));
            }

            // The input field is always the last child, so index n - 1 places the chip just before
            // it; with only the input present (n = 1) the chip goes to index 0.
            flowLayout.addView(ea.mView, n - 1);
            count++;
        }
    }

    // 删除流布局控件
    public void delete(View v) {
        // Removes the data entry whose chip is v. count drops even if no entry matched.
        EditBean removeItem = null;
        for (EditBean b : data) {
            if (v.equals(b.getView())) {
                removeItem = b;
            }
        }

        if (removeItem != null) {
            data.remove(removeItem);
        }
        count--;
        flowLayout.removeView(v);
    }

    // 输入框为空时删除最后一个联系人
    private void delete() {

        // Works only when the input is empty and at least one chip exists. The chip just before
        // the input is the one at flSize - 2; it is highlighted first, then removed with the last
        // data entry.
        String content = edit.getText().toString();
        int flSize = flowLayout.getChildCount();
        if (flSize > 1 && "".equals(content)) {
            if (delMode) {
                delMode = false;
                flowLayout.removeViewAt(flSize - 2);
                count--;
                if (data.size() > 0) {
                    data.remove(data.size() - 1);
                }
            } else {
                View v = flowLayout.getChildAt(flSize - 2);
                v.setBackgroundResource(R.drawable.del_msg_contact_bg);
                delMode = true;
            }
        }
    }

    /**
     * Builds a plain-text card (name, then company, mobile, phone and email when not blank) and
     * opens the SMS composer for the current number. With no card loaded it does nothing.
     */
    private void changeToCommonPersonalInforMsg(String tips) {
        if (personalInfor != null) {
            StringBuilder contentStr = new StringBuilder("UM名片\n姓名:");
            contentStr.append(personalInfor.getName());
            String company = personalInfor.getCompany();
            String cellphone = personalInfor.getMobile();
            String phone = personalInfor.getPhone();
            String email = personalInfor.getEmail();
            if (StringToolKit.notBlank(company)) {
                contentStr.append("\n单位:").append(company);
            }
            if (StringToolKit.notBlank(cellphone)) {
                contentStr.append("\n手机:").append(cellphone);
            }
            if (StringToolKit.notBlank(phone)) {
                contentStr.append("\n电话:").append(phone);
            }
            if (StringToolKit.notBlank(email)) {
                contentStr.append("\n邮箱:").append(email);
            }
            UIToolKit.showToastShort(context, tips + "正在生成普通短信...");
            MobileToolKit.SendSMSBySystem(context, number,
                    contentStr.toString());
        }
    }

    /**
     * One recipient chip, inflated from item_editable; mView is the view stored in EditBean and in
     * the FlowLayout.
     */
    private class Editable {
        private Context context;
        private View mView;
        private RelativeLayout background;
        private TextView title;

        public Editable(Context context) {
            this.context = context;
            init();
        }

        private void init() {
            mView = LayoutInflater.from(context).inflate(
                    R.layout.item_editable, null);
            background = (RelativeLayout) mView.findViewById(R.id.background);
            title = (TextView) mView.findViewById(R.id.title);
        }

        private void setUM(boolean flag) {
            background
                    .setBackgroundResource(flag ? R.drawable.um_msg_contact_bg
                            : R.drawable.common_msg_contact_bg);
        }

    }

    /**
     * Holds the message-body views. It also wires the voice button and the send/voice toggle
     * driven by the body's length.
     */
    private class Panel extends BasePanel {

        TextView Add_contact;
        GridView expression;
        EditText input_message;
        ListView createList;
        ImageButton expression_createMessage;

        public Panel(Activity act) {
            super(act);
            init();
        }

        private void init() {
            input_message = (EditText) view(R.id.messageET_createMessage);
            Add_contact = (TextView) view(R.id.add_contact);
            expression_createMessage = (ImageButton) view(R.id.expression_createMessage);
            expression = (GridView) view(R.id.expressionGridView_createMessage);
            createList = (ListView) view(R.id.contactsList_createMessage);
            voice_Msg_img = (ImageView) findViewById(R.id.button_leaving_message);
            voice_Msg_img.setOnTouchListener(leaving_voice_message_ontouch);
            input_message.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int len,
                                          int arg3) {
                    int len2 = s.length();
                    Logger.i("onTextChanged len:" + len2);
                    // Non-empty text swaps the voice entry for the send button; empty text swaps
                    // back.
                    if (len2 > 0) // 显示发送图标或“发送”按钮
                    {
                        voice_enter.setVisibility(View.GONE);
                        send.setVisibility(View.VISIBLE);
                    } else // 显示语音留言入口
                    {
                        voice_enter.setVisibility(View.VISIBLE);
                        send.setVisibility(View.GONE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(android.text.Editable s) {

                }
            });
        }
    }

    /**
     * Activity-level touch listener; it always returns false and consumes nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Sends the typed content through the app to each recipient with a positive umid, with a toast
     * per recipient; others are skipped.
     */
    private void multiSendAllUMUser() {
        for (EditBean eb : data) {
            if (eb.getUmid() > 0) {
                UIToolKit.showToastShort(context, "正在给" + eb.getName()
                        + "发送消息...");
                catchSendMessageToMyApp(eb.getUmid(), content, eb.getCell(),
                        eb.getName(), 0);
            }
        }
    }

    /**
     * Arms a timeout: after 5 s mHandler receives an empty message with this what, unless a result
     * removes it first.
     */
    private void msgDelaySend(int what) {
        android.os.Message msg = mHandler.obtainMessage();
        msg.what = what;
        mHandler.sendEmptyMessageDelayed(msg.what, 5000);
    }

    /**
     * Uses uploadListener, so hd receives the callbacks only while currentUploadFileTag is 2.
     */
    public void uploadPic(String path, String fileMd5, String msgId) {
        try {
            MyApp.myApp.gFileUploader.uploadFile(path, fileMd5,
                    msgId, "", uploadListener);
        } catch (Exception e) {
            hd.obtainMessage(5).sendToTarget();
            e.printStackTrace();
        }
    }

    private void jumpToFileExplorer(String name, String number, int umid) {
        Intent in = new Intent(context, FileExplorer.class);
        in.putExtra("number", number);
        in.putExtra("name", name);
        in.putExtra("umid", umid);
        in.putExtra("fromActivity", FileExplorer.CREATEMESSAGEDETAILTAG);
        startActivityForResult(in, REQUEST_GETFILE);
    }

    /**
     * Does nothing when there is no network. The camera writes straight into tempPic through
     * EXTRA_OUTPUT, which the REQUEST_CARMER result then checks.
     */
    private void showImagePicker(boolean isGallery) {
        if (UIToolKit.checkNet(context)) {
            p.expression.setVisibility(View.GONE);
            if (isGallery) {
                Intent grally = new Intent(context, ImagePickerMain.class);
                startActivityForResult(grally, REQUEST_GRALLY);
            } else {
                // 照相并上传的操作
                String fName = StringToolKit.getTempPictureName("pic_");
                initTempFile(fName);
                Intent intent2 = new Intent(
                        "android.media.action.IMAGE_CAPTURE");
                intent2.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(tempPic));
                startActivityForResult(intent2, REQUEST_CARMER);
            }
        }

    }

    /**
     * With false, the typed text or the single suggestion is committed as a chip before the
     * keyboard is hidden.
     */
    private void setKeybroad(View v, boolean flag) {// 设置是否显示键盘，true时显示，false时关闭
        input(v, flag);
        if (!flag) {
            // 做添加联系人的操作
            addEditText();
            input(v, false);
        } else {
            input(v, true);
        }
    }

    /**
     * With exactly one suggestion, that staff member is added; otherwise the raw text becomes both
     * name and number. The input is cleared either way.
     */
    public void addEditText() {
        if (adapter.dataList.size() == 1) {
            StaffInfoBean u = adapter.dataList.get(0);
            add(u.getName(), u.getPhone(), u.getUmid());
        } else {
            String text = edit.getText().toString();
            if (StringToolKit.notBlank(text)) {
                add(text, text, 0);
            }
        }
        edit.setText("");
    }

    /**
     * 0: all online, send via the app, then finish or open the single conversation. 1: some
     * offline, SMS to everyone. 2: some unregistered, app send to those with a umid and SMS to the
     * rest. Other values do nothing.
     */
    private void dealAll(int userstate) {
        switch (userstate) {
            case 0:
                for (EditBean eb : data) {
                    catchSendMessageToMyApp(eb.getUmid(), content, eb.getCell(),
                            eb.getName(), 0);
                }
                if (data.size() > 1) {
                    finish();
                } else if (data.size() == 1) {
                    EditBean eb = data.get(0);
                    jumpToMessageDetail(eb.getCell(), eb.getUmid(), eb.getName());
                }
                break;
            case 1:
                String numberlist1 = getSendAllNumber();
                UIToolKit.showToastShort(context, "接收者含有离线用户，正在生成普通短信...");
                MobileToolKit.SendSMSBySystem(context, numberlist1, content);
                finish();
                break;
            case 2:
                multiSendAllUMUser();
                String numberlist = getAllNumberByIsUM(false);
                UIToolKit.showToastShort(context, "接收者含有非UM用户，正在生成普通短信...");
                MobileToolKit.SendSMSBySystem(context, numberlist, content);
                finish();
                break;
        }
    }

    /**
     * Offline (1) wins as soon as it is seen; otherwise any 2 gives 2. States [0, 2, 1] return 1,
     * and [0, 2] return 2.
     */
    private int getSendUserState() {
        int userstate = 0;
        for (EditBean eb : data) {
            if (eb.getUserstate() == 1) {
                return 1;
            }
            if (eb.getUserstate() == 2) {
                userstate = 2;
            }
        }
        return userstate;
    }

    /**
     * Joins all numbers with ';' without a trailing one. Expects at least one recipient, since the
     * trim relies on a ';' being present.
     */
    private String getSendAllNumber() {
        String number = "";
        for (EditBean eb : data) {
            number += eb.getCell() + ";";
        }
        return number.substring(0, number.lastIndexOf(";"));
    }

    /**
     * Selects umid > 0 or umid == 0 by the flag, so a negative umid appears in neither list.
     * Returns "" when nothing matches.
     */
    private String getAllNumberByIsUM(boolean isum) {
        String number = "";
        if (isum) {
            for (EditBean eb : data) {
                if (eb.getUmid() > 0) {
                    number += eb.getCell() + ";";
                }
            }
        } else {
            for (EditBean eb : data) {
                if (eb.getUmid() == 0) {
                    number += eb.getCell() + ";";
                }
            }
        }

        if (number.length() > 0) {
            number = number.substring(0, number.lastIndexOf(";"));
        }
        return number;
    }

    /**
     * Splits content into 900-character pieces sent in order. Length 2000 gives count 2 and remain
     * 200: pieces 0–900, 900–1800 and 1800–2000. Exactly 900 sends one piece, and anything
     * shorter, empty included, is sent whole.
     */
    public static void sendMessageToMyApp(int umid, String content,
                                          String number, String name, int type, int sign) throws Exception {
        Logger.O("sendMessageToMyApp content：" + content);

        int length = content.length();

        int count = length / 900;
        int i;
        int remain = length % 900;
        if (count == 0) {
            MyApp.myApp.sendMessage(umid, content, number, name, type, "", sign);
        } else {
            for (i = 0; i < count; ++i) {
                int start = i * 900;
                int end = (i + 1) * 900;
                String sendmsg = content.substring(start, end);
                MyApp.myApp.sendMessage(umid, sendmsg, number, name, type, "", sign);
            }
            if (remain > 0 && count > 0) {
                int start = count * 900;
                String sendmsg = content.substring(start, content.length());
                MyApp.myApp.sendMessage(umid, sendmsg, number, name, type, "", sign);
            }
        }

    }

    /**
     * Any send exception marks the message as failed in storage instead of propagating.
     */
    private void catchSendMessageToMyApp(int umid, String content,
                                         String number, String name, int type) {
        try {
            sendMessageToMyApp(umid, content, number, name, type, iSimportant);
        } catch (Exception e) {
            ProtocolUtil.updateMessageSendFailed(number, content, umid, type);
            e.printStackTrace();
        }
    }

    /**
     * Adds each selected User by its default umer's key and umid, refreshing the summary after
     * each.
     */
    private void onMultiSelectPeopleResult(Intent intentData) {
        if (intentData != null) {
            List<User> cdata = (List<User>) intentData
                    .getSerializableExtra("data");
            if (cdata != null && cdata.size() > 0) {
                for (User u : cdata) {
                    add(u.name(), u.defaultUmer().key(), u.defaultUmer().UMId());
                    loadTips();
                }
            }
        }
    }

    /**
     * Replaces the current selection: existing chips and entries are removed and count reset, then
     * each staff member is added. An empty or null list changes nothing.
     */
    public void onSelectEnterprisePeopleResult(List<StaffInfoBean> backList) {
        if (backList != null && backList.size() >= 1) {
            if (flowLayout != null && data != null && data.size() > 0) {
                count = 0;
                for (EditBean eb : data) {
                    flowLayout.removeView(eb.getView());
                }
                data.clear();
            }
            for (StaffInfoBean u : backList) {
                add(u.getName(), u.getPhone(), u.getUmid());
                loadTips();
            }
        }
    }

    /**
     * Type -1 marks a card message. The card text is generated from personalInfor and sent to the
     * current single target, then the conversation opens.
     */
    private void sendPersonalCardAction_txt() {
        catchSendMessageToMyApp(umid, PersonalCardToolKit.getPersonalInforEntity(
                personalInfor, context), number, name, -1);
        jumpToMessageDetail(number, umid, name);
    }

    /*
     * 语音对讲,录音动画弹出框
     */
    private void setpopwindow(int resid) {
        // Builds a new recording popup on every call and keeps references to its state image and
        // prompt text.
        pop = new PopupWindow(context);
        View member = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popupcontent, null);

        pop_tv_recordstate = (TextView) member.findViewById(R.id.tv_recordstate);
        pop_tv_record_tip = (TextView) member.findViewById(R.id.recordtext);

        pop.setContentView(member);
    }

    /**
     * Square popup, 200 px, or width/3 + 30 on screens narrower than 480 px (136 px at 320). The x
     * offset centres it on screen relative to the voice button, and the y offset lifts it only
     * when the button sits well below centre.
     */
    private void showPopWindow(View parent) {
        int popwidth = 200;
        int myheight = 50;

        int[] position = new int[2];
        voice_Msg_img.getLocationOnScreen(position);

        int windowheight = getWindow().getWindowManager().getDefaultDisplay()
                .getHeight();
        int windowwidth = getWindow().getWindowManager().getDefaultDisplay()
                .getWidth();

        if (windowwidth > 0 && windowwidth < 480) {
            popwidth = windowwidth / 3 + 30;
        }
        pop.setHeight(popwidth);
        pop.setWidth(popwidth);// 设置大小
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setAnimationStyle(0);

        int mywidth = (windowwidth / 2 - popwidth / 2) - position[0];
        if (position[1] - 50 > windowheight / 2 + popwidth / 2) {
            myheight = position[1] - (windowheight / 2 + popwidth / 2);
        }
        pop.showAsDropDown(parent, mywidth, myheight);
    }

    /**
     * Resetting the frame index starts the next recording's animation at frame 0.
     */
    private void dismissPopWindow() {
        if (pop != null) {
            pop.dismiss();
        }
        pop_recordstateTag = 0;
    }

    private void dismissDialog() {
        if (download != null) {
            download.dismiss();
        }
    }

    /**
     * 开始录制语音留言
     */

    private void voicePressed(boolean isButtonPressed) {

        if (data.size() == 0) {
            UIToolKit.showToastShort(context, "发送语音需要先选择联系人");
        } else {

            boolean isAllUm = true;
            for (EditBean eb : data) {
                if (eb.getUmid() == 0) {
                    isAllUm = false;
                    break;
                }
            }

            if (!isAllUm) {
                UIToolKit.showToastShort(context, "接收者含有非UM用户，不能发送语音");
                return;
            }

            try {
                if (!isbeginrecord) {
                    Logger.i("语音对讲", "按住了");
                    isbeginrecord = true;
                    if (isButtonPressed) {
                        isbutton_voice_message_pressed = true;
                    }
                    setpopwindow(R.layout.popupcontent);
                    showPopWindow(voice_Msg_img);

                    SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");

                    voicebegintime = System.currentTimeMillis();
                    voicecurrenttime = sdf0.format(new Date(voicebegintime))
                            .replace("-", "");
                    voicecurrenttime += sdf1.format(new Date(voicebegintime))
                            .replace(":", "");

                    voiceFilePath = FileUtils.getDownFilePath("voice/"
                            + voicecurrenttime);
                    Logger.O(">>>>>>>>>>voiceFilePath:" + voiceFilePath);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (RecordToFile.getInstance().isRunning()) {
                                    RecordToFile.getInstance().StopPlay();
                                }

                                RecordToFile.getInstance()
                                        .StartRecordToFile(voiceFilePath);

                                hd.sendEmptyMessage(9);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    ThreadPool.runMethod(r);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 播放动画序列
     */

    private void beginVoiceMsgAnim(int showtag) {
        // Reschedules itself every 200 ms only while the popup is showing, so dismissing the popup
        // ends the loop.
        if (pop != null && pop.isShowing()) {
            switch (showtag) {
                case 0:
                    pop_tv_recordstate
                            .setBackgroundResource(R.drawable.leaving_voice_msg1);
                    break;
                case 1:
                    pop_tv_recordstate
                            .setBackgroundResource(R.drawable.leaving_voice_msg2);
                    break;
                case 2:
                    pop_tv_recordstate
                            .setBackgroundResource(R.drawable.leaving_voice_msg3);
                    break;
                case 3:
                    pop_tv_recordstate
                            .setBackgroundResource(R.drawable.leaving_voice_msg4);
                    break;
            }
            hd.sendEmptyMessageDelayed(6, 200);
        }
    }

    // 录音停止
    void voicestop(boolean isButtonpressed) {
        // Stops the recorder, then either discards the clip (cancel zone) or measures its length
        // in whole seconds. 900 ms truncates to 0 and is rejected; 1 s or more gets a UUID and is
        // uploaded.
        try {
            Logger.i("语音对讲", "松开了");

            dismissPopWindow();
            if (isButtonpressed) {
                isbutton_voice_message_pressed = false;
            }
            RecordToFile.getInstance().StopRecordToFile();

            if (!iscancelRecord) {
                int during = (int) ((System.currentTimeMillis() - voicebegintime) / 1000);

                if (during < 1) {
                    UIToolKit.showToastShort(context, "按住时间太短,请重试");
                    isbeginrecord = false;
                } else {
                    // 发送语音
                    String fileMd5 = MD5Checksum.getMD5Checksum(voiceFilePath);
                    msgUuidMap.put(fileMd5, UUID.randomUUID());
                    voice_during = during;
                    isbeginrecord = false;
                    uploadVoiceMessage(voiceFilePath, fileMd5, msgUuidMap
                            .get(fileMd5).toString());
                    hd.sendEmptyMessage(10);
                }
            } else {
                iscancelRecord = false;
                if (isButtonpressed) {
                    isbeginrecord = false;
                }
            }
        } catch (Exception e) {
            isbeginrecord = false;
            e.printStackTrace();
        }
    }

    /**
     * Start time and timestamp name of the current clip, and its length in seconds stored for the
     * send.
     */
    private long voicebegintime = 0;
    private String voicecurrenttime = "";
    private int voice_during = 0;
    private boolean volumn_up_pressed = false;// 音量键是上键是否按下
    boolean isbutton_voice_message_pressed = false; // 语音留言按钮是否按下

    /**
     * 2 while a picture upload is active, 3 for a file, -1 when idle or after a failure;
     * uploadListener routes callbacks by it.
     */
    private int currentUploadFileTag = -1;

    /**
     * Offline or storage-missing touches only warn and return false. Otherwise every event is
     * consumed (true), so the button keeps getting MOVE and UP events for the whole gesture.
     */
    View.OnTouchListener leaving_voice_message_ontouch = new View.OnTouchListener() {

        // 语音对话
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (app.connNotificationState != 2) {
                if (!isNetNotConnectToastShow) {
                    UIToolKit.showToastShort(context,
                            getString(R.string.no_net_contect));
                    hd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isNetNotConnectToastShow = false;
                        }
                    }, 3 * 1000);
                }
                isNetNotConnectToastShow = true;
            } else if (!MobileToolKit.isSDCardEnable()) {
                UIToolKit.showToastShort(context, "SD卡不存在或者不可用，不能语音留言");
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Logger.i("song", "ACTION_DOWN");
                        voicePressed(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Logger.i("song", "ACTION_UP");
                        // 音量键是上键是否按下,
                        if (isbutton_voice_message_pressed
                                && !volumn_up_pressed) {
                            voicestop(true);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        Logger.i("song", "ACTION_MOVE");
                        // Y is relative to the button's top, so moving more than 30 px above it
                        // arms cancel; moving back below restores the send prompt.
                        if (event.getY(0) < -30 && !volumn_up_pressed) {
                            isMoveCancelSend = true;
                            iscancelRecord = true;
                            pop_tv_record_tip
                                    .setBackgroundResource(R.drawable.bg_popupwindow_cancelsend);
                            pop_tv_record_tip.setText("松开手指,取消发送");
                        }

                        if (event.getY(0) > -30 && !volumn_up_pressed
                                && isMoveCancelSend) {
                            isMoveCancelSend = false;
                            iscancelRecord = false;
                            pop_tv_record_tip
                                    .setBackgroundResource(R.drawable.bg_popupwindow);
                            pop_tv_record_tip.setText("手指上划,取消发送");
                        }
                        break;
                    }

                }
                return true;
            }

            return false;
        }
    };

    /**
     * Voice upload callbacks: they update the app-wide progress and result maps (1 success, -1
     * failure) and post hd 11, 12 or 13 for the UI.
     */
    private IFileUploadCallBack uploadVoiceMessageListener = new IFileUploadCallBack() {

        @Override
        public void onTrans(FileTransBean file, int level) {
            MyApp.myApp.upfileStatus.put(file.getMd5(), level + "");

            Message msg = hd.obtainMessage();
            msg.obj = level + "";
            msg.what = 11;
            hd.sendMessage(msg);
        }

        @Override
        public void onSuccess(FileTransBean file) {
            MyApp.myApp.upfileOk.put(file.getMd5(), 1);
            MyApp.myApp.upfileSet.remove(file.getMd5());

            Message msg = hd.obtainMessage();
            msg.obj = file;
            msg.what = 12;
            hd.sendMessage(msg);
        }

        @Override
        public void onStart(FileTransBean file) {
            MyApp.myApp.upfileStatus.put(file.getMd5(), "1");
        }

        @Override
        public void onFail(FileTransBean file) {
            MyApp.myApp.upfileOk.put(file.getMd5(), -1);
            MyApp.myApp.upfileSet.remove(file.getMd5());

            hd.sendEmptyMessage(13);
        }

        @Override
        public void onConnectError(FileTransBean file) {
            MyApp.myApp.upfileOk.put(file.getMd5(), -1);
            MyApp.myApp.upfileSet.remove(file.getMd5());

            hd.sendEmptyMessage(13);
        }

        @Override
        public void onConnect(FileTransBean file) {

        }
    };

    /**
     * Writes a code 5000 detail row whose extras are "path:timestamp:seconds", plus a list row,
     * then sends kind 1 with the length appended to the file extras. For umid 800 the list row
     * uses the app's secretary number.
     */
    private void multiSendVoiceMessage(String number, int umid, String name,
                                       String filePath, String md5) {
        String extraString = voiceFilePath + ":" + voicecurrenttime + ":"
                + String.valueOf(voice_during);
        if (dbAdapter == null) {
            dbAdapter = new MessageDetailDBAdapter(context);
        }

        UUID uuid = null;
        if (msgUuidMap != null) {
            uuid = msgUuidMap.get(md5);
        }
        dbAdapter.open();
        dbAdapter.insertFileData_Umid(5000, md5, System.currentTimeMillis(),
                number, 2, extraString, voiceFilePath, umid, "",
                uuid == null ? app.messageId + "" : uuid.toString(), "[语音]",
                iSimportant, 0);
        dbAdapter.close();
        MessageDBAdapter messageDB = new MessageDBAdapter(context);
        String num0 = number;
        if (umid == 800) {
            num0 = app.secretaryNum;
        }

        messageDB.open();
        messageDB.insertData(name, num0, "[语音]", System.currentTimeMillis(), 0,
                umid, false, 0, "", umid, 0);
        messageDB.close();

        try {
            Logger.O("multiSendVoiceMessage transfile.getFilePath():" + filePath);
            ArrayList<String> extras = FileUtils.getFileExtra(filePath);
            if (extras != null) {
                extras.add(String.valueOf(voice_during));
            }

            app.message.sendMessage(umid, app.messageId, md5, (byte) 1,
                    extras == null ? null : extras, uuid, iSimportant);
            app.messageId++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The array order fixes the menu positions used in setGridView: picture, camera, file, card,
     * location, call, voice input.
     */
    private ArrayList<HashMap<String, Object>> getMenuData() {
        ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();

        String[] sc_title = new String[]{"图片", "拍照", "文件", "名片",
                "位置", "免费通话", "语音输入"};
        int[] sc_icon = new int[]{R.drawable.x_bg_icon_chat_pic,
                R.drawable.x_bg_icon_chat_camera, R.drawable.x_bg_icon_chat_file,
                R.drawable.x_bg_icon_chat_card, R.drawable.x_msg_lbs_btn,
                R.drawable.x_msg_tel_btn, R.drawable.x_msg_voiceinput_btn};
        for (int i = 0, len = sc_title.length; i < len; i++) {
            HashMap<String, Object> mitem = new HashMap<String, Object>();
            mitem.put("icon", sc_icon[i]);
            mitem.put("text", sc_title[i]);
            menuList.add(mitem);
        }

        return menuList;
    }

    /**
     * Opens the map picker only when every recipient has a umid; the result returns as
     * REQUEST_LOCATION.
     */
    @SuppressWarnings("deprecation")
    private void SendMapAction() {
        if (data.size() == 0) {
            UIToolKit.showToastShort(context, "发送位置需要先选择联系人");
        } else {
            boolean isAllUm = true;
            for (EditBean eb : data) {
                if (eb.getUmid() == 0) {
                    isAllUm = false;
                    break;
                }
            }

            if (!isAllUm) {
                UIToolKit.showToastShort(context, "接收者含有非UM用户，不能发送位置");
                return;
            }

            Intent intent = new Intent(context, LocationFromGaodeMap.class);
            intent.putExtra("FromTAG", REQUEST_LOCATION);
            startActivityForResult(intent, REQUEST_LOCATION);
        }
    }

    /**
     * Missing coordinates default to -1. Each recipient is sent separately, so one failure does
     * not stop the others; then the screen closes or opens the single conversation.
     */
    private void onGaodeMapResult(Intent dataIntent) {
        if (dataIntent != null) {
            double myLatitude = dataIntent.getDoubleExtra("myLatitude", -1),
                    myLongitude = dataIntent.getDoubleExtra("myLongitude", -1);
            String locationInfor = dataIntent.getStringExtra("locationInfor");

            for (EditBean eb : data) {
                try {
                    sendLocation(eb.getUmid(), eb.getCell(), eb.getName(),
                            myLatitude + ":" + myLongitude, locationInfor,
                            myLatitude, myLongitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (data.size() > 1) {
                finish();
            } else if (data.size() == 1) {
                EditBean eb = data.get(0);
                jumpToMessageDetail(eb.getCell(), eb.getUmid(), eb.getName());
            }
        }
    }

    /**
     * 发送位置信息
     */
    private void sendLocation(int umid, String number, String name,
                              String mlatAndmlongti, String addressinfor, double latitude,
                              double longtitude) throws Exception {

        // Registers a monitored message under a new UUID, writes the code 6000 detail row and list
        // row under the app's message lock, sends kind 5 with latitude and longitude, then updates
        // the conversation list entry.
        long date = System.currentTimeMillis();

        SupervisedMessage monitorMsg = new SupervisedMessage(umid,
                app.messageId, addressinfor, date, number, 0);
        monitorMsg.setMsgTag(1);
        monitorMsg.setLatitude(latitude);
        monitorMsg.setLongtitude(longtitude);
        UUID uuid = UUID.randomUUID();
        monitorMsg.setGuid(uuid.toString());
        app.monitorMap.put(uuid.toString(), monitorMsg);

        // 存入数据库
        synchronized (MyApp.myApp.msgLock) {
            MessageDetailDBAdapter dbAdapter = new MessageDetailDBAdapter(
                    context);
            dbAdapter.open();
            dbAdapter.insertFileData_Umid(6000, addressinfor, date, number, 1,
                    mlatAndmlongti, "", umid, "",
                    uuid == null ? app.messageId + "" : uuid.toString(),
                    "[位置]", iSimportant, 0);
            dbAdapter.close();
            MessageDBAdapter messageDB = new MessageDBAdapter(context);
            String num0 = number;
            if (umid == 800) {
                num0 = app.secretaryNum;
            }
            messageDB.open();
            messageDB.insertData(name, num0, "[位置]", date, 0, umid, true, 0, "",
                    umid, 0);
            messageDB.close();
        }

        // 发送消息
        ArrayList<String> extras = new ArrayList<String>();
        extras.add(String.valueOf(latitude));
        extras.add(String.valueOf(longtitude));
        app.message.sendMessage(umid, app.messageId, addressinfor, (byte) 5,
                extras, uuid, iSimportant);

        app.beginMsgMonitor(0, monitorMsg);
        // The id wraps: at Integer.MAX_VALUE it is set to 0 and the increment makes the next id 1.
        if (app.messageId == Integer.MAX_VALUE) {
            app.messageId = 0;
        }
        app.messageId++;

        cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
        msg.setUmid(umid + "");
        msg.setMsgType(0);
        msg.setName(name);
        msg.setNumber(number == null ? umid + "" : number);
        msg.setLastContent("[位置]");
        msg.setLastDate(date);
        msg.setDate(date);
        MsgListUtils msgutil = new MsgListUtils().setCount(false);
        msgutil.update(msg);
    }

    /**
     * Runs on the main thread. It refuses a file whose MD5 is already uploading, marks it pending
     * (0) and in flight, then posts hd 14 with arg1 4 so the upload starts with the file's new
     * UUID.
     */
    private void initUploadFile(String filePath) {
        File tempPic = new File(filePath);
        if (tempPic != null) {
            try {
                String fPath = "";
                String fMd5 = "";
                fPath = tempPic.getPath();
                fMd5 = MD5Checksum.getMD5Checksum(fPath);
                if (MyApp.myApp.upfileSet.contains(fMd5)) {
                    UIToolKit.showToastShort(context,
                            "此文件正在发送中,不能重复发送");
                    return;
                }

                MyApp.myApp.upfileOk.put(fMd5, 0);
                MyApp.myApp.upfileSet.add(fMd5);

                ArrayList<String> extras = FileUtils.getFileExtra(fPath);
                if (extras != null) {
                    FileUtils.expandExtra(extras);
                    tempPic.getAbsolutePath();
                }

                UUID uuid = UUID.randomUUID();
                msgUuidMap.put(fMd5, uuid);

                String objstr = filePath + ":" + fMd5;
                android.os.Message msg = hd.obtainMessage();
                msg.what = 14;
                msg.arg1 = 4;
                msg.obj = objstr;
                msg.sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                uploadFileHandler.obtainMessage(5).sendToTarget();
            }
        }
    }

    /**
     * A failure to start removes the in-flight mark and posts 5, which shows the failure toast and
     * resets the tag.
     */
    public void uploadFile(String filepath, String fileMd5, String msgId) {
        file_path = filepath;
        try {
            MyApp.myApp.gFileUploader.uploadFile(filepath, fileMd5,
                    msgId, "", uploadListener);
        } catch (Exception e) {
            e.printStackTrace();
            MyApp.myApp.upfileSet.remove(fileMd5);
            uploadFileHandler.obtainMessage(5).sendToTarget();
        }
    }

    /**
     * A failure to start marks the result -1, clears the in-flight mark, refreshes the list
     * through hd 0 and shows a voice-upload error toast through hd 7.
     */
    public void uploadVoiceMessage(String filepath, String fileMd5, String msgId) {
        file_path = filepath;
        try {
            MyApp.myApp.gFileUploader
                    .uploadFile(filepath, fileMd5, msgId, "",
                            uploadVoiceMessageListener);
        } catch (Exception e) {
            MyApp.myApp.upfileOk.put(fileMd5, -1);
            MyApp.myApp.upfileSet.remove(fileMd5);

            android.os.Message msg = hd.obtainMessage();
            msg.what = 0;
            msg.sendToTarget();
            hd.obtainMessage(7, "语音上传出错").sendToTarget();
            e.printStackTrace();
        }
    }


}
