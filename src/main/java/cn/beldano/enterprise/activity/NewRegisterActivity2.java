/*
 * Second registration step: it reads orgid, autoid, phone and a department JSON array from the
 * launching Intent, collects name, company and password, and submits them through
 * app.enterprise.newRegisterCheckInfo.checkInfo. The department list becomes two parallel arrays;
 * the grid, or the list dialog, writes the chosen deptno. A submit shows a progress dialog,
 * disables the button and schedules a 15-second timeout message. The answer arrives in
 * OnGetInfoResponse and is handed to mHd, which updates the UI or keeps the message until
 * onResume. Success opens LoginEnterprise with the new umid, phone and submitted password.
 */
package cn.beldano.enterprise.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.protocol.enterprise.Protocol_NewRegisterCheckInfo;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the check result through Protocol_NewRegisterCheckInfo.EventHandler, but only while
 * registered in onResume.
 */
public class NewRegisterActivity2 extends BaseActivity implements View.OnClickListener, Protocol_NewRegisterCheckInfo.EventHandler {
    private static final String TAG = "NewRegisterActivity2";

    /**
     * Set in onCreate and cleared in onDestroy. MyAdapter inflates its rows from its own activity.
     */
    public static NewRegisterActivity2 act = null;

    private Dialog progressBar = null;
    private final String Tag = "NewRegisterActivity2";
    private TitlePanel titlePanel;
    private EditText et_name, et_company, et_pwd;
    private ImageView iv_mask;
    private Button btn_enter;
    private GridView gv;
    private LinearLayout ll_type;

    /**
     * Parallel arrays filled by parseJsonArr: index i in both comes from the same JSON object, so
     * a grid position or dialog index selects deptnoArr at that same index.
     */
    private String[] deptnoArr;
    private String[] deptnameArr;

    /**
     * True only between onResume and onPause; mHd and showProgress check it before touching the
     * UI.
     */
    private boolean isActivityAlive = false;
    private int orgid = 0;
    private int autoid = 0;
    private String phone = "";
    private String jsonResult = "";
    /**
     * Sent with checkInfo. It starts as the first department's deptno (see parseJsonArr) and
     * changes when a grid row or dialog item is picked; it stays empty if parsing fails.
     */
    private String deptno = "";
    /**
     * Starts at 0 to agree with the default deptno from index 0, so the first grid row is drawn
     * checked before any tap.
     */
    private int selectedPos = 0;
    private Message pendingMsg = null;
    private String submittedPwd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        orgid = getIntent().getIntExtra("orgid", 0);
        autoid = getIntent().getIntExtra("autoid", 0);
        phone = getIntent().getStringExtra("phone");
        jsonResult = getIntent().getStringExtra("jsonResult");
        Log.i(TAG, "orgid-->" + orgid + "\nautoid" + autoid + "\nphone" + phone + "\njsonResult" + jsonResult);

        // Order matters: views must exist before setViewsListener and initData use them, and
        // parseJsonArr must fill the arrays before initData reads them.
        initPageAndViews();
        parseJsonArr();
        setViewsListener();
        initData();
    }

    private void initData() {

        // With exactly one department the chooser is hidden and the default deptno from index 0 is
        // sent. If parsing left the array null or empty, the layout's own visibility stays and no
        // adapter is set.
        if (deptnameArr != null && deptnameArr.length > 0) {
            if (deptnameArr.length == 1) {
                //如果只有一个，就不显示了
                ll_type.setVisibility(View.GONE);
            } else {
                ll_type.setVisibility(View.VISIBLE);
                gv.setAdapter(new MyAdapter());
            }
        }
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // Visible child i is matched to position getFirstVisiblePosition() + i. Only the
                // tapped row gets the checked mark, and only its deptno is kept for checkInfo.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View v = parent.getChildAt(i);
                    if (position == parent.getFirstVisiblePosition() + i) {
                        //选中
                        v.findViewById(R.id.iv_work).setBackgroundResource(R.drawable.sign_check_s);

                        selectedPos = position;
                        deptno = deptnoArr[position];
                        Log.i(TAG, "onClick: -->" + deptno);
                    } else {
                        //未选中
                        v.findViewById(R.id.iv_work).setBackgroundResource(R.drawable.sign_check_n);
                    }
                }
            }
        });

    }

    /**
     * Fills the arrays from jsonResult. getString throws JSONException when an object lacks
     * "deptno" or "deptname"; the exception is only printed, so later entries stay null. Example:
     * [{"deptno":"A1","deptname":"Sales"},{"deptno":"B2","deptname":"Ops"}] gives deptno "A1" and
     * a two-row grid.
     */
    private void parseJsonArr() {
        try {
            JSONArray jsonArray = new JSONArray(jsonResult);
            int length = jsonArray.length();
            deptnoArr = new String[length];
            deptnameArr = new String[length];
            for (int i = 0; i < length; i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                deptnoArr[i] = object.getString("deptno");
                deptnameArr[i] = object.getString("deptname");
            }

            // The default deptno is taken only when the first name is non-empty; otherwise deptno
            // keeps its previous value.
            if (deptnameArr != null && deptnameArr.length > 0 && !TextUtils.isEmpty(deptnameArr[0])) {
                deptno = deptnoArr[0];
                Log.i(TAG, "deptno: -->" + deptno + "--" + deptnameArr[0]);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks are registered only while resumed, under the same key onPause removes. The
        // handler holds back messages while isActivityAlive is false; they are delivered here.
        isActivityAlive = true;
        if (pendingMsg != null) {
            mHd.sendMessage(pendingMsg);
            pendingMsg = null;
        }
        app.enterprise.newRegisterCheckInfo.event.put("NewRegisterActivity2", this);
        // If the device reports a number, it is written into et_name after StringToolKit.remove86.
        // et_pwd is cleared on every resume, so the password has to be typed again after
        // returning.
        String pNumSIM = MobileToolKit.getNativePhoneNumber(this);
        if (StringToolKit.notBlank(pNumSIM)) {
            et_name.setText(StringToolKit.remove86(pNumSIM));
        }
        et_pwd.setText("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After this, responses that arrive are kept as pendingMsg rather than shown.
        isActivityAlive = false;
        app.enterprise.newRegisterCheckInfo.event.remove("NewRegisterActivity2");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        act = null;
    }

    /**
     * 初始化页面和控件
     */
    private void initPageAndViews() {
        //页面设置
        setContentView(R.layout.activity_register_info2);
        //初始化标题栏

        titlePanel = new TitlePanel(this);
        titlePanel.setTtile("注册(2/2)");
        titlePanel.doLeft(true);
        titlePanel.doRight(false);
        //EditText
        et_name = (EditText) findViewById(R.id.et_name);
        et_company = (EditText) findViewById(R.id.et_company);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        //ImageView
        iv_mask = (ImageView) findViewById(R.id.iv_mask);
        //Button
        btn_enter = (Button) findViewById(R.id.btn_enter);
        gv = (GridView) findViewById(R.id.gv);
        ll_type = (LinearLayout) findViewById(R.id.ll_type);
        // A transparent selector leaves the check image as the only visible sign of selection.
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    private void setViewsListener() {
        btn_enter.setOnClickListener(this);
        iv_mask.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.titlebar_left_button:
                finish();
                break;
            // The fields are checked in the order name, company, password; the first blank one
            // shows a toast and nothing is sent.
            case R.id.btn_enter:
                String name = et_name.getText().toString();
                if (StringToolKit.isBlank(name)) {
                    UIToolKit.showToastShort(this, "请输入您的姓名！");
                } else {
                    String company = et_company.getText().toString();
                    if (StringToolKit.isBlank(company)) {
                        UIToolKit.showToastShort(this, "请输入单位名称！");
                    } else {
                        String pwd = et_pwd.getText().toString();
                        if (StringToolKit.isBlank(pwd)) {
                            UIToolKit.showToastShort(this, "请设置登录密码！");
                        } else {
                            // 6 to 16 ASCII letters and digits. The lookaheads reject strings made
                            // only of digits or only of letters. "abc123" passes; "123456",
                            // "abcdef", "ab12" (too short) and "abc_12" (underscore) fail.
                            String pattern = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$";
                            Pattern r = Pattern.compile(pattern);

                            // 现在创建 matcher 对象
                            Matcher m = r.matcher(pwd);
                            if (!m.matches()) {
                                UIToolKit.showToastLong(this, "请设置6~16位数字与字母组合密码！");
                            } else {
                                // After sending, the progress dialog and the disabled button stop
                                // a second submit. Message 4 fires after 15000 ms unless
                                // OnGetInfoResponse removes it first.
                                submittedPwd = pwd;
                                app.enterprise.newRegisterCheckInfo.checkInfo(phone, autoid, orgid, deptno, name, pwd, company);

                                showProgress("正在验证...");
                                btn_enter.setEnabled(false);//验证按钮不可用
                                mHd.sendEmptyMessageDelayed(4, 1000 * 15);//验证超时
                            }
                        }
                    }
                }
                break;
            case R.id.iv_mask:
                // 判断密码框是否可见，显示或隐藏
                if (isHidden) {
                    setPasswordVisibility(et_pwd, true);
                } else {
                    setPasswordVisibility(et_pwd, false);
                }

                // 反相
                isHidden = !isHidden;
                et_pwd.postInvalidate();
                // 获取切换后的文本,重新设置形式
                CharSequence charSequence = et_pwd.getText();
                // Changing visibility can move the cursor, so it is put back after the last
                // character.
                if (charSequence instanceof Spannable) {
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
                break;
        }
    }

    /**
     * Shown/hidden state of et_pwd, toggled by iv_mask.
     */
    private boolean isHidden = true;

    //部门选择对话框
    private void showDepenameDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setIcon(R.drawable.ic_launcher).setTitle("请选择部门")
                .setItems(deptnameArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        deptno = deptnoArr[which];
                        Log.i(TAG, "onClick: -->" + deptno);

                        if (deptnameArr != null && deptnameArr.length > 0 && !TextUtils.isEmpty(deptnameArr[which])) {
                        }
                    }
                });
        builder.create().show();

    }

    /**
     * Created while the activity is constructed, so messages are handled on that thread's looper.
     * OnGetInfoResponse posts here instead of touching views directly. While paused, the latest
     * message is kept and handled again on resume.
     */
    private Handler mHd = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Every delivered message first closes the progress dialog. For what 3, arg1 is the
            // result code, arg2 the umid and obj the tip text.
            if (isActivityAlive) {
                NewRegisterActivity2.this.dismissProgressbar();
                switch (msg.what) {
                    case 3:
                        String tip = (String) msg.obj;
                        if (StringToolKit.notBlank(tip)) {
                            UIToolKit.showToastLong(
                                    NewRegisterActivity2.this, tip);
                        }
                        // Result 0 saves umid and phone in MConfiguration and passes them to
                        // login. Result 3 opens login with no extras. Any other code shows a
                        // failure toast and re-enables submit.
                        if (msg.arg1 == 0) {
                            //验证成功，进入登录页面
                            MConfiguration.getInstance().saveRegisterUmid(msg.arg2);
                            MConfiguration.getInstance().saveRegisterPhone(phone);
                            Intent intent = new Intent(NewRegisterActivity2.this, LoginEnterprise.class);
                            intent.putExtra("isNewRegister", true);
                            intent.putExtra("umid", msg.arg2);
                            intent.putExtra("phone", phone);
                            intent.putExtra("orgid", orgid);
                            intent.putExtra("orgName", "");
                            // The password is the text kept at submit time.
                            intent.putExtra("password", submittedPwd);
                            startActivity(intent);
                            NewRegisterActivity2.this.finish();
                        } else {
                            if (msg.arg1 == 3) {
                                Intent intent = new Intent(NewRegisterActivity2.this, LoginEnterprise.class);
                                startActivity(intent);
                                NewRegisterActivity2.this.finish();
                            } else {
                                UIToolKit.showToastShort(NewRegisterActivity2.this, "注册失败！");
                                btn_enter.setEnabled(true);//验证按钮可用

                            }
                        }
                        break;
                    // Timeout: nothing from the server is applied, and the button is enabled so
                    // the user can retry.
                    case 4:
                        //验证超时
                        UIToolKit.showToastShort(NewRegisterActivity2.this, "验证超时！");
                        btn_enter.setEnabled(true);//验证按钮可用
                        break;
                }
            } else {
                // A copy is needed because the original Message is recycled once handleMessage
                // returns. Only the latest copy is kept, so a later message replaces an earlier
                // one.
                pendingMsg = Message.obtain(msg);
            }
        }
    };

    @Override
    public void OnGetInfoResponse(int result, int umid) {

        // Cancels the pending timeout, so a late "timeout" toast does not follow an answer that
        // has already arrived.
        mHd.removeMessages(4);
        String tipInfo = "未知错误！";
        switch (result) {
            case 0:
                tipInfo = "加入成功！";
                break;
            case 1:
                tipInfo = "验证码错误！";
                break;
            case 2:
                tipInfo = "验证码过期！";
                break;
            case 3:
                tipInfo = "您已存在该组织中，请直接登录！";
                break;
            case 4:
                tipInfo = "服务器异常！";
                break;
        }
        mHd.obtainMessage(3, result, umid, tipInfo).sendToTarget();
    }

    /**
     * Does nothing while paused. The dialog is created once and reused; the tip text is set only
     * after show() and only if info is not blank.
     */
    private void showProgress(String info) {
        if (isActivityAlive == true) {
            if (progressBar == null) {
                progressBar = new Dialog(this, R.style.Dialog_Fullscreen);
                progressBar.setContentView(R.layout.fullscreenprogressbar);
            }
            if (progressBar != null && !progressBar.isShowing()) {
                progressBar.show();
                if (StringToolKit.notBlank(info)) {
                    TextView tip = (TextView) progressBar
                            .findViewById(R.id.progressTip);
                    if (tip != null) {
                        tip.setText(info);
                    }
                }
            }
        }
    }

    private void dismissProgressbar() {
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }


    /**
     * Row i shows deptnameArr[i]. getView draws the selected position checked and every other row
     * unchecked.
     */
    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Throws if deptnameArr is null; initData sets this adapter only when the array has at
            // least two entries.
            return deptnameArr.length;
        }

        @Override
        public Object getItem(int i) {
            return deptnameArr[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The check mark is set again on every bind, because a recycled row may still carry the
         * previous position's image.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            MyViewHolder viewHolder = null;
            if (convertView == null) {
                // Rows are inflated from the activity's context and reuse their holder through the
                // view tag.
                convertView = LayoutInflater.from(NewRegisterActivity2.this).inflate(R.layout.item_gv, null);
                viewHolder = new MyViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText(deptnameArr[position]);
            if (position == selectedPos) {
                viewHolder.imageView.setBackgroundResource(R.drawable.sign_check_s);
            } else {
                viewHolder.imageView.setBackgroundResource(R.drawable.sign_check_n);
            }


            return convertView;
        }

        class MyViewHolder {
            ImageView imageView;
            TextView textView;

            public MyViewHolder(View convertView) {
                imageView = (ImageView) convertView.findViewById(R.id.iv_work);
                textView = (TextView) convertView.findViewById(R.id.tv_type);
            }
        }
    }
}
