/*
 * Activity for adding or editing a CRM contact: it fills a form from an intent, validates it,
 * builds a CrmPersonBean and hands it to FormServer.uploadPerson. readIntent runs before
 * setupView, because setupView branches on addMode, person, groupNo and fromActivity. When started
 * with FromActivity 10, a background task waits for a card image, sends it to CardScanApi, and
 * reports back through scanTimeoutHandler, which either fills the form or shows a timeout toast.
 * The static instance field is set in onCreate and onResume and cleared in onPause and onDestroy,
 * so code that checks it only acts while the screen is in the foreground.
 */
package cn.beldano.version_enterprise.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.AvatarView;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.launcher.CardLauncher;
import cn.beldano.umlx.ui.LXMultiCard.MultiCardType;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.CrmGroupBean;
import cn.beldano.version_enterprise.db.bean.CrmPersonBean;
import cn.beldano.version_enterprise.toolkit.TabInfoUtil;
import cn.beldano.version_enterprise.toolkit.TabInfoUtil.TabTAG;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import com.c.a_2;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *新增编辑crm联系人
 */
public class NewCrmActivity extends BaseActivity implements GestureDetector.OnGestureListener {
    //单例
    public static NewCrmActivity instance;
    /**
     * Resolved by loadGroup; in add mode a null value blocks saving, and buildPerson maps it, or a
     * "CRM" group, to an empty department number.
     */
    private CrmGroupBean group = null; // 所属部门
    private String sessionKey = getSessionKey();
    private boolean saving = false;
    boolean addMode = true; // edit or add mode(new mode)
    boolean enabled = true;
    boolean editable = true;
    boolean avatarChanged = false;
    /**
     * -1 when the intent has no extra; 10 marks entry from card scanning, which changes setupView
     * and the back key, and 1023 with edit mode makes finishWithResult return the person.
     */
    private int fromActivity = -1;
    String pendingText = null;
    private GroupInfoBean staff = null;

    CrmPersonBean person = null;
    String groupNo;
    /**
     * Path of the card image the scan task polls for; it is read from the intent and must be
     * non-null when fromActivity is 10, since startScan builds a File from it.
     */
    public String imagePath;
    /**
     * Bitmap returned by the photo screen for request 0x1002; it is sent with the upload only in
     * add mode.
     */
    Bitmap avatarBitmap;
    /**
     * Fallback avatar source: uploadAvatar decodes this file when no bitmap is supplied.
     */
    private File avatarFile;
    private TextView nameLabel;
    private RelativeLayout addressLayout,scanCardLayout;
    private LinearLayout functionLayout;
    private FrameLayout pictureLayout;
    private AvatarView avatarView;
    EditText nameEdit,mobileEdit,passwordEdit;
    private EditText companyEdit,postEdit,phoneEdit,emailEdit,sortEdit,addressEdit;
    private Button addButton ;

    private GestureDetector gestureDetector;
    a_2 scanSdk;

    boolean fromPersonalCard = false;

    FrameLayout processLayout ;
    FrameLayout normalLayout ;
    TextView processText ;
    ProgressBar progressBar ;

    ProgressDialog progressDialog = null;

    ImageView restartScanButton,restartPhotoButton;
    String userId;

    TitleBar titleBar;
    String extraInfo;
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        instance = this;
        if(MyApp.instance == null)
            MyApp.instance = new MyApp();

        // Must precede setupView, which reads the mode, person and origin that this sets.
        this.readIntent(getIntent());

        setupView();
        setListeners();
    }

    @SuppressLint("ResourceAsColor")
    private void setupView() {
        setContentLayout(R.layout.crm_new_edit);

        titleBar = new TitleBar(instance);
        findViews();

        String titleText = addMode ? "添加客户" : "编辑客户";
        titleBar.setTitle(titleText);
        // Scan entry: show the progress panel, start the scan task and arm the first 10-second
        // timer, which chains to a second 10-second timer before timeout is reported.
        if(fromActivity == 10)//扫描加入activity
        {
            showProcessLayout();
            setRestartListeners();
            scanSdk = new a_2(this, "YOUR_APP_KEY");

            startScan();
            scanTimeoutHandler.sendEmptyMessageDelayed(1, 10000);
        }
        else{
            showNormalLayout();
        }
        // 新增时，传入的联系人不属于当前企业则忽略
        if (person != null && addMode) {
            if (MyApp.instance.orgInfo != null) {
                if (MyApp.instance.getCurrentOrgId() != person.getOrgId()) {
                    person = null;
                }
            }
            if(person!=null)
                loadGroup(person.getDeptNo());
        }
        if (!addMode) { // edit mode
            mobileEdit.setTextColor(getResources().getColor(R.color.gray));
            mobileEdit.setFocusable(false);
            functionLayout.setVisibility(View.GONE);
            addButton.setText("保存");
            if (person != null) {
                this.fillForm(person);
                // An empty group number falls back to the "CRM" department; a null one is passed
                // as is and becomes the text "null" in the query.
                loadGroup(groupNo!=null&&groupNo.equals("")?"CRM":groupNo);
                userId = person.getUserId();
            }
        } else { // new mode
            mobileEdit.setFocusableInTouchMode(true);
            mobileEdit.setFocusable(true);
            functionLayout.setVisibility(View.VISIBLE);
            addButton.setText("添加");
            // Index 1 is the next list order; index 0, the next user id, is recomputed in
            // buildPerson when the person is saved.
            long[] nextIds = computeNextIds();
            sortEdit.setText("");
            sortEdit.setText("" + nextIds[1]);
            groupNo = getIntent().getStringExtra("gNo");
            if(DateRangeUtils.isNotEmpty(groupNo)){
                loadGroup(groupNo);
            }
        }
        // Used by dispatchTouchEvent so that a fling anywhere hides the soft keyboard.
        gestureDetector = new GestureDetector(this);
    }

    private void loadGroup(String gp){
        // Single quotes are doubled so the group number stays inside the SQL literal; for example
        // O'Neil becomes O''Neil. String.valueOf turns a null argument into "null". Only the first
        // matching row is kept.
        List<CrmGroupBean> list = MyApp.db.findAllByWhere(CrmGroupBean.class, "deptNo='"+String.valueOf(gp).replace("'", "''")+"'");
        if(list!=null&&list.size()>0){
            group =list.get(0);
            Logger.log("crm","deptno:"+group.getDeptNo());
        }
    }

    /**
     * //编辑用户
     * @param crmPeson
     */
    private void fillForm(CrmPersonBean crmPeson) {
        // Copies each stored field into its edit box; the company box is null-checked because it
        // may be absent from the layout.
        nameEdit.setText(crmPeson.getName());
        postEdit.setText(crmPeson.getJob());
        phoneEdit.setText(crmPeson.getTel());
        mobileEdit.setText(crmPeson.getPhone());
        addressEdit.setText(crmPeson.getAddress());
        emailEdit.setText(crmPeson.getEmail());
        if(DateRangeUtils.isEmpty(crmPeson.getPassWord()))
            passwordEdit.setText("");
        else
            passwordEdit.setText(crmPeson.getPassWord());
        showKeyboard(passwordEdit, false);
        if(companyEdit!=null)
            companyEdit.setText(crmPeson.getCompany());

        // The password box shows the stored password only while focused and is cleared on losing
        // focus, so it reads from the person field rather than the parameter.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordEdit.setText(person.getPassWord());
                }else {
                    passwordEdit.setText("");
                }
            }
        });

        // In edit mode the password box is hidden and tapping it opens the contact's card instead,
        // and the avatar is taken from the cache.
        if(!addMode){
            hide(passwordEdit);
            passwordEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPersonalCard(crmPeson);
                }
            });
            loadAvatar(avatarView, person);
        }
    }

    /**
     * Hides the scan progress panel and both restart buttons and shows the form; used on setup, on
     * a scan result and on timeout.
     */
    private void showNormalLayout() {
        restartScanButton.setVisibility(View.GONE);
        restartPhotoButton.setVisibility(View.GONE);
        processLayout.setVisibility(View.GONE);
        normalLayout.setVisibility(View.VISIBLE);
    }

    private void setRestartListeners() {
        restartScanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restarts the background poll and rearms the first-stage timer, just as setupView
                // does.
                startScan();
                scanTimeoutHandler.sendEmptyMessageDelayed(1, 10000);//10秒超时
            }
        });

        restartPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Lets the user retake the card photo with request code 0x1001.
                Intent intent = new Intent(NewCrmActivity.this, Camera.class);
                intent.putExtra("CrimeCamera", false);
                startActivityForResult(intent, 0x1001);
            }
        });
    }

    private void showProcessLayout() {
        restartScanButton.setVisibility(View.VISIBLE);
        restartPhotoButton.setVisibility(View.VISIBLE);
        processLayout.setVisibility(View.VISIBLE);
        normalLayout.setVisibility(View.GONE);
    }

    private void findViews() {

        addressLayout = (RelativeLayout) findViewById(R.id.rl_address);
        scanCardLayout = (RelativeLayout) findViewById(R.id.rl_scancard);
        nameLabel = (TextView) findViewById(R.id.name);
        functionLayout = (LinearLayout) findViewById(R.id.function);
        pictureLayout = (FrameLayout) findViewById(R.id.picture);
        avatarView = new AvatarView(instance);
        nameEdit = (EditText) findViewById(R.id.et_name);
        mobileEdit = (EditText) findViewById(R.id.et_mobile);
        companyEdit = (EditText) findViewById(R.id.et_company);
        postEdit = (EditText) findViewById(R.id.et_post);
        passwordEdit = (EditText) findViewById(R.id.et_pass);

        phoneEdit = (EditText) findViewById(R.id.et_phone);
        emailEdit = (EditText) findViewById(R.id.et_email);
        addressEdit = (EditText) findViewById(R.id.et_address);
        sortEdit = (EditText) findViewById(R.id.et_sort);
        addButton = (Button) findViewById(R.id.addmember);


        processLayout = (FrameLayout) findViewById(R.id.editstaffprocess);
        normalLayout = (FrameLayout) findViewById(R.id.editstaffnormal);
        processText = (TextView) findViewById(R.id.processtext);

        progressBar = (ProgressBar) findViewById(R.id.process);
        restartScanButton = (ImageView) findViewById(R.id.restartscan);
        restartPhotoButton = (ImageView) findViewById(R.id.restartphoto);
    }

    private void readIntent(Intent intent) {
        imagePath = intent.getStringExtra("CrimeCameraFragment.filename");
        // Defaults to add mode; edit mode also clears editable.
        addMode = intent.getBooleanExtra("mode", true);

        if (addMode == false) { // edit mode
            editable = false;
        }
        fromActivity = intent.getIntExtra("FromActivity", -1);
        person = (CrmPersonBean) intent.getSerializableExtra("crmPeson");
        groupNo = intent.getStringExtra("gNo");

        fromPersonalCard = intent.getBooleanExtra("fromPersonalCard", false);
    }


    /**
     * 扫描名片转换逻辑
     */
    private void startScan() {
        // Runs off the main thread: polls for the image file once a second for up to nine tries,
        // about nine seconds, then either scans it and posts what=0 with the raw result, or posts
        // what=3 if the file never appeared. An exception from the scan is only logged, so the
        // timeout chain later reports failure.
        TaskRunner.run(new Executable() {

            @Override
            public Object execute() {
                int frequency = 0;
                while (!new File(imagePath).exists() && frequency <9) {
                    try {
                        Thread.sleep(1000);
                        frequency++;
                        Logger.log("crm", "第" + frequency);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (new File(imagePath).exists()) {
                    try {
                        CardScanApi scanApi = new CardScanApi(); // 扫描接口
                        String result = scanApi.scan(imagePath);
                        scanTimeoutHandler.sendMessage(scanTimeoutHandler.obtainMessage(0, result));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    scanTimeoutHandler.sendEmptyMessage(3);
                }
                return null;
            }
        });
    }

    @SuppressLint("HandlerLeak")
    Handler scanTimeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // Both pending stages must be removed, or a late timeout would hide the filled
                // form behind a timeout toast.
                scanTimeoutHandler.removeMessages(1);
                scanTimeoutHandler.removeMessages(2);
                showNormalLayout();
                String result = (String) msg.obj;
                Logger.log("crm", result);

                applyScanResult((String) msg.obj);

                break;
            case 1:
                scanTimeoutHandler.sendEmptyMessageDelayed(2, 10000);
                break;
            case 2:
                showNormalLayout();
                ToastUtils.show(context, "扫描超时，请重新扫描");
                break;
            case 3:
                scanTimeoutHandler.sendEmptyMessageDelayed(2, 5000);
                break;

            default:
                break;
            }
        };
    };

    /**
     * 解析扫描结果,提取数据放进编辑框
     *
     * @param result
     */
    private void applyScanResult(String result) {
        Logger.log("crm", "" + result);

        try {
            JSONObject jsonObject = new JSONObject(result);
            // The result must be JSON with a "code" field equal to 0; any missing field raises
            // JSONException and shows the same failure toast.
            if (Integer.parseInt(jsonObject.getString("code")) != 0) {
                ToastUtils.show(context, "识别失败！");
            } else {
                // Each value has brackets and double quotes stripped so a JSON array text like
                // ["Manager"] becomes Manager; several entries stay joined by commas.
                nameEdit.setText(jsonObject.getString("name").replace("[", "").replace("]", "").replace("\"", ""));
                postEdit.setText(jsonObject.getString("title").replace("[", "").replace("]", "").replace("\"", ""));
                phoneEdit.setText(jsonObject.getString("tel").replace("[", "").replace("]", "").replace("\"", ""));
                mobileEdit.setText(jsonObject.getString("mobile").replace("[", "").replace("]", "").replace("\"", ""));
                companyEdit.setText(jsonObject.getString("comp").replace("[", "").replace("]", "").replace("\"", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.show(context, "识别失败！");
        }
    }

    @Override
    protected void onResume() {
        // Focus moves to the plain label first so no edit box keeps focus and reopens the
        // keyboard.
        nameLabel.requestFocus();
        // Restored here because onPause clears it.
        instance = this;
        View curFocusView = this.getCurrentFocus();
        if (curFocusView != null) {
            inputMethodManager.hideSoftInputFromWindow(curFocusView.getWindowToken(), 0);
        }

        refresh();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared while paused so showTimeoutDialog does nothing when the screen is not in front.
        instance = null;
        View curFocusView = this.getCurrentFocus();
        if (curFocusView != null) {
            showKeyboard(curFocusView, false);
        }
        release();
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        if(inputMethodManager!=null)
            inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0); //隐藏键盘
    }

    @Override
    protected void onDestroy() {
        instance = null;
        gestureDetector = null;
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is fed to the detector before normal dispatch; the detector's result is
        // ignored so views still get all events.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void setListeners() {
        addressLayout.setOnClickListener(onClickListener);
        scanCardLayout.setOnClickListener(onClickListener);
        pictureLayout.setOnClickListener(onClickListener);
        addButton.setOnClickListener(onClickListener);

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id: scan card opens the camera, picture opens the photo screen
            // with a timestamped temp file, and add member validates then saves.
            switch (v.getId()) {
            case R.id.rl_scancard:
                Intent intent1 = new Intent(instance, Camera.class);
                intent1.putExtra("CrimeCamera", false);
                startActivityForResult(intent1, 0x1001);
                break;
            case R.id.picture:
                Intent it = new Intent(context, CrimeCameraActivity.class);
                String userid = person != null ? person.getUserId() : "";
                it.putExtra(CrimeCameraFragment.from,NewCrmActivity.this.getClass().getSimpleName());
                it.putExtra(CrimeCameraFragment.userid,userid);
                // The timestamp in the file name gives each capture its own temp file.
                it.putExtra(CrimeCameraFragment.filename, Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+UMTools.iconPath+"/userimage_tmp_" + System.currentTimeMillis() + ".jpg");
                startActivityForResult(it, CrimeCameraFragment.RESULT_CRIME);
                break;
            case R.id.addmember:
                // Checks run in order and stop at the first failure: department in add mode,
                // mobile, then landline and email only if non-empty, then organization info in add
                // mode.
                if (addMode == true && (group == null )) {
                    ToastUtils.show(context, "联系人所属部门不能为空");
                } else if (CommonUtils.isPhoneNumber(mobileEdit.getText().toString()) == false) {
                    ToastUtils.show(context, "手机号码不合法");
                } else if (!phoneEdit.getText().toString().equals("") && !CommonUtils.isTelNumber(phoneEdit.getText().toString())) {
                    ToastUtils.show(context, "固定电话不合法");
                } else if (!emailEdit.getText().toString().equals("") && !CommonUtils.isEmail(emailEdit.getText().toString())) {
                    ToastUtils.show(context, "邮箱地址不合法");
                } else if (addMode && MyApp.instance.orgInfo == null) {
                    ToastUtils.show(context, "未获取到企业信息，请稍后添加");
                } else {
                    CrmPersonBean newPerson = buildPerson();
                    // In edit mode no bitmap is sent, so a changed avatar is not uploaded with the
                    // save.
                    Bitmap currentBitmap = addMode ? avatarBitmap : null;
                    buildPersonJson(newPerson, 3);
                    boolean result = FormServer.uploadPerson(newPerson, 3, currentBitmap, true, false);
                    // The screen closes only on a true result; on failure the form stays for
                    // another try.
                    if(result) {
                        finish();
                    }
                }

                break;
            default:
                break;
            }
        }
    };

    /**
     * 创建一个Person（新增时创建）
     *
     * @return
     */
    public CrmPersonBean buildPerson() {
        CrmPersonBean bean = new CrmPersonBean();
        bean.setName(nameEdit.getText().toString());
        bean.setPhone(mobileEdit.getText().toString());
        // Both a null group and the "CRM" group store an empty department number.
        bean.setDeptNo(group==null||group.getDeptNo().equals("CRM")?"":group.getDeptNo());
        bean.setCompany(companyEdit.getText().toString());
        String JobTitle = postEdit.getText().toString();
        // An empty job title is saved as the default "客户".
        if (JobTitle.length()>0){
            bean.setJob(postEdit.getText().toString());
        }else{
            bean.setJob("客户");
        }

        bean.setAddress(addressEdit.getText().toString());
        bean.setEmail(emailEdit.getText().toString());
        bean.setTel(phoneEdit.getText().toString());

        // Editing keeps the passed person's ids; a new person gets the highest numeric user id
        // plus one and the current enterprise id.
        if (person != null) {
            bean.setUserId(person.getUserId());
            bean.setOrgId(person.getOrgId());
        } else {
            // A new person takes the next free numeric user id from computeNextIds.
            bean.setUserId("" + computeNextIds()[0]);
            bean.setOrgId(getEnterpriseId());
        }

        String strpass = passwordEdit.getText().toString();
        // An empty password means the organization's default password when adding, but an empty
        // string when editing.
        if (DateRangeUtils.isEmpty(strpass)) {
            if (addMode) {// 新增
                bean.setPassWord(ToastUtils.defaultPassword(myApp.orgInfo.getOrgId()));
            }
            else {//编辑
                bean.setPassWord("");
            }


        }else {
            bean.setPassWord(strpass);
        }

        return bean;
    }

    /**
     * 拼接Person的JSON
     *
     * @param person
     * @param msgID
     *            消息动作
     */
    private void buildPersonJson(CrmPersonBean person, int msgID) {
        StringBuilder json = new StringBuilder();
        json.append("{\"count\":1,\"data\":[{\"edittype\":");
        json.append(msgID);
        json.append(",\"deptno\":\"");
        json.append(person.getDeptNo());
        json.append("\",\"name\":\"");
        json.append(person.getName());
        json.append("\",\"userid\":\"");
        json.append(person.getUserId());
        json.append("\",\"phone\":\"");
        json.append(person.getPhone());
        json.append("\",\"tel\":\"");
        json.append(person.getTel());
        json.append("\",\"job\":\"");
        json.append(person.getJob());
        json.append("\",\"usertype\":");
        json.append(person.getUsreType());
        json.append(",\"order\":");
        json.append(person.getPersonOrder());
        json.append(",\"address\":\"");
        json.append(person.getAddress());
        json.append("\",\"email\":\"");
        json.append(person.getEmail());
        json.append("\",\"company\":\"");
        json.append(person.getCompany());
        json.append("\"}]}");
    }

    private void refresh() {
    }

    private void release() {

    }

    /**
     * 获取最大的new id
     *
     * @return
     */
    private static long[] computeNextIds() {
        // Scans every stored CRM person and keeps the largest user id and list order that pass
        // isNumeric, then adds one to each. For example user ids 5, 12 and abc give a next id of
        // 13. Without organization info both results are 1.
        long nextUserID = 0;
        long nextListOrder = 0;
        if (MyApp.instance.orgInfo != null) {
            java.util.List<CrmPersonBean> listPersons = MyApp.db.findAll(CrmPersonBean.class);
            for (CrmPersonBean person : listPersons) {
                String strUserId = person.getUserId();
                if (DateRangeUtils.isNumeric(strUserId)) {
                    long id = Long.parseLong(strUserId);
                    // Using >= with a start of 0 means only non-negative ids can raise the
                    // maximum.
                    if (id >= nextUserID) {
                        nextUserID = id;
                    }
                }

                String strListOrder = "" + person.getPersonOrder();
                if (DateRangeUtils.isNumeric(strListOrder)) {
                    long id = Long.parseLong(strListOrder);
                    if (id >= nextListOrder) {
                        nextListOrder = id;
                    }
                }
            }
        }

        long[] ids = { nextUserID + 1, nextListOrder + 1 };
        return ids;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled sub-activity may return no data, so it is ignored.
        if (data == null)
            return;

        // Only request 0x1002, the avatar photo, is processed here.
        switch (requestCode) {
        case 0x1002:
            if (resultCode == RESULT_OK) { // 照片
                avatarBitmap = (Bitmap) data.getParcelableExtra("bitmap");
                if (avatarBitmap != null) {
                    avatarChanged = true;
                    showAvatar(avatarBitmap);
                }
                // Without an icon path the method returns early, though a bitmap above may already
                // be shown and flagged as changed.
                String strTempFile = data.getStringExtra("iconpath");
                if (DateRangeUtils.isNotEmpty(strTempFile)) {
                    avatarFile = new File(strTempFile);
                    avatarChanged = true;
                } else {
                    return;
                }
            }
            break;
        }

    }

    public void showAvatar(Bitmap bitmap) {
        BitmapDrawable bd1 = new BitmapDrawable(bitmap);
        avatarView.setAvatar(bd1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;
        // Back is consumed here: from the scan flow it opens MainActivity with currentActivity 1
        // instead of finishing, otherwise the screen finishes.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(fromActivity == 10){//扫描返回
                Intent intent=new Intent();
                intent.setClass(NewCrmActivity.this.getApplicationContext(), MainActivity.class);
                intent.putExtra("currentActivity", 1);
                startActivity(intent);
            }else{
                finish();
            }
        }else{
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }


    /**
     * Message 5 arrives 15 s after uploadAvatar shows its progress dialog and offers a retry.
     */
    Handler uploadTimeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    showTimeoutDialog();
                    break;
            }
        };
    };

    /**
     * @param avatar
     * @param sequence
     */
    private void uploadAvatar(Bitmap avatar, long sequence) {
        // A missing bitmap falls back to decoding the saved avatar file; if both are missing the
        // user is told and the screen finishes.
        if (avatar == null) {
            if (avatarFile != null && avatarFile.exists()) {
                avatar = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
            }
        }

        if (avatar == null) {
            ToastUtils.show(context, "未获取到头像");
            finishWithResult();
            return;
        }

        // Any earlier dialog is closed first so only one progress dialog is shown.
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在上传头像...");
        progressDialog.show();

        uploadTimeoutHandler.sendEmptyMessageDelayed(5, 15 * 1000);
    }

    final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void loadAvatar(AvatarView baseAvatar, CrmPersonBean mCrmPeson) {
        if (mCrmPeson != null) {
            // Looks the avatar up in the app cache by umid; a miss leaves the current avatar in
            // place.
            Bitmap bitmap = myApp.avatarCache.getBitmap(mCrmPeson.getUmid());
            if (bitmap != null) {
                BitmapDrawable toSet = new BitmapDrawable(bitmap);
                baseAvatar.setAvatar(toSet);
            }
        }
    }


    final void finishWithResult(){
        // Only an edit opened with origin 1023 returns the person as "staffinfor"; other cases
        // finish with no result set.
        if(fromActivity == 1023&&!addMode){
            Intent resultIntent = new Intent();
            resultIntent.putExtra("staffinfor", person);
            setResult(RESULT_OK, resultIntent);

        }

        instance.finish();
    }

    /**
     * 显示编辑超时Dialog
     */
    final void showTimeoutDialog() {
        // Skipped while the screen is paused, when instance is null.
        if(instance != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("提示");
            builder.setMessage("操作超时，是否重试？");
            builder.setNegativeButton("取消", null);
            builder.setNeutralButton("重试", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry only acts when a bitmap is held; a file-only avatar is not retried
                    // from here.
                    if(avatarBitmap != null){
                        uploadAvatar(avatarBitmap,0);
                    }

                }
            });

            builder.show();
        }

    }

    private void openPersonalCard(CrmPersonBean mCrmPeson) {
        if (mCrmPeson != null) {
            // Copies the contact into a StaffInfoBean so the enterprise card screen can show it,
            // then opens it through CardLauncher.
            StaffInfoBean staff1 = new StaffInfoBean();
            staff1.setName(mCrmPeson.getName());
            staff1.setTel(mCrmPeson.getTel());
            staff1.setPhone(mCrmPeson.getPhone());
            staff1.setGroupNo(mCrmPeson.getDeptNo());
            staff1.setEnterpriseId(mCrmPeson.getOrgId());
            staff1.setScompany(mCrmPeson.getCompany());
            staff1.setEmail(mCrmPeson.getEmail());
            staff1.setAddress(mCrmPeson.getAddress());
            Intent intent = new Intent(context, Personal_Card.class);
            intent.putExtra(Personal_Card.EXTRA_TYPE,"enterprise" );
            intent.putExtra("phone", staff1.getPhone());
            intent.putExtra("clickgroupno", staff1.getGroupNo());
            intent.putExtra("staff", staff1);
            intent.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabTAG.addressbook));
            CardLauncher.open(context, intent, MultiCardType.Card, staff1.getName(), staff1.getPhone(), staff1.getUmid(),"enterprise", true);
        }
    }

    // Response to gesture

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        if(inputMethodManager!=null){
            try {
                // getCurrentFocus may be null, and the resulting exception is caught and logged;
                // returning false leaves the fling unhandled.
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

}
