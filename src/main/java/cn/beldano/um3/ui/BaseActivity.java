/*
 * Shared base activity that adds short helpers for finding views, visibility, text, the soft
 * keyboard, password masking, and reading the current organisation id or name. The lifecycle
 * methods report to Umeng MobclickAgent and refill MyApp state on resume. They also reset
 * resources to the default configuration. A background connection notification is posted in onStop
 * when the app leaves the foreground and dismissed on the next onResume. The fields umid and orgid
 * are read once, when the activity object is constructed.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.UIToolKit;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

    /**
     * Field initialisers run at construction, so this is the activity itself.
     */
    public Context context=BaseActivity.this; // 当前Activity 上下文

    public MyApp app = MyApp.myApp; // 系统级信息
    public InputMethodManager imm=null;

    /**
     * Both ids are captured when the object is created, before onCreate, so they do not follow a
     * later login or organisation change.
     */
    public int umid=DataManager.getInstance().mySelf().UMId();

    public int orgid= MConfiguration.getInstance().getLoginOrgid();

    /** 重定向的 结果码  */
    public int RESULT_YES = 1;

    public String getMyName() {
        return getName(this.getClass());
    }

    public static String getName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    /** find a View use ResourceId */
    public View view(int iD) {
        return findViewById(iD);
    }


    public View view(View rootView, int iD) {
        return rootView.findViewById(iD);
    }

    /** find a View use view Id */
    public View load(int iD) {

        return view(iD);
    }


    public View load(View rootView, int iD) {
        return view(rootView, iD);
    }

    /** hide this view , setting visibility=GONE.  */
    public void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** show this view , setting visibility=VISIBLE. */
    public void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /** set content layout by a layout */
    public void layout(int layout) {
        setContentView(layout);
    }

    /** set background*/
    public void background(View view, int iD) {
        if (view != null) {
            view.setBackgroundResource(iD);
        }
    }

    /**  get text  */
    public String Text(EditText view) {
        return (view != null) ? view.getText().toString() : "";
    }

    public void setText(EditText view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Requested before any content is set; subclasses calling setContentView after
        // super.onCreate keep this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 取消标题头部 “xxxActivity ”
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Replaces the static MyApp captured at field initialisation with this activity's
        // Application object.
        app=((MyApp)getApplication());
    }

    @Override
    protected void onResume() {

        super.onResume();
        MobclickAgent.onResume(this);

        // Either reference being null causes a new MyApp to be created, so the lines below can
        // dereference app and MyApp.myApp.
        if(MyApp.myApp==null||app==null){
            MyApp.myApp =new MyApp();
            app=MyApp.myApp;
        }
        /*******公司信息为空时重新读取*****/
        if(MyApp.myApp.company==null){
            MyApp.myApp.getAppCompany();
        }
        // The keyboard is hidden on every resume and on every touch that reaches this activity.
        input(getCurrentFocus(),false);

        // Pairs with onStop: leaving the foreground posts the connection notification and sets the
        // flag, and the next resume clears the flag and dismisses the notification.
        if (UMService.umService!=null&&app.isShowNotificationBackground) {

            app.isShowNotificationBackground=false;
            UMService.umService.dissmissNotification();
        }


		/* 恢复默认的语言配置 */
        Resources resources =getResources();
        // Pushes a default Configuration into the resources on each resume, so any locale set
        // elsewhere is dropped.
        Configuration config =new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config,resources.getDisplayMetrics());
    }


    @Override
    protected void onPause() {

        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        imm=null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        input(getCurrentFocus(),false);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存实例状态，有意不调用 super
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(UMService.umService!=null){
            // The background notification is posted only when the app is no longer in the
            // foreground, such as when the user leaves for another app.
            if(!UIToolKit.isAppOnForeground(app)){
                if(app!=null){
                    UMService.umService.showConnectStateNotification_Background(app.connNotificationState);
                    app.isShowNotificationBackground=true;
                }
            }
        }

    }

    /**
     * 显示或隐藏软键盘
     * @param etView 焦点所在的View
     * @param flag 是否显示
     */
    public void input(View etView,boolean flag)
    {
        // Any exception is swallowed: a null focused view, or imm after onDestroy, makes the call
        // do nothing.
        try{
            if(flag)
            {
                imm.showSoftInput(etView, 0);
            }
            else
            {
                imm.hideSoftInputFromWindow(etView.getWindowToken(), 0);
            }}catch(Exception e){}
    }
    /**
     * 设置输入框密码显示隐藏
     * @param et 输入框
     * @param flag 是否显示
     */
    public void setPasswordVisibility(EditText et,boolean flag)
    {
        // A true flag shows the text as a visible password, and false masks it.
        et.setInputType(flag?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /**
     * 当前企业orgid
     */
    protected int getCurOrgid_Base(){
        // Prefers the company loaded on MyApp and falls back to the organisation saved at login;
        // getCurCompanyName_Base follows the same order.
        if (app != null && app.company != null) {
            return app.company.getOrgId();
        } else {
            return MConfiguration.getInstance().getLoginOrgid();
        }
    }

    /**
     * 当前企业名
     */
    protected String getCurCompanyName_Base(){
        if (app != null && app.company != null) {
            return app.company.getShortname();
        } else {
            return MConfiguration.getInstance().getLoginOrgName();
        }
    }
    public void AskForPermission(){
        // Unlike the launch screen's version, this dialog stays cancellable and opens settings
        // with startActivity, so no result comes back when the user returns.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("您拒绝了相关权限，将影响软件正常使用，请前往设置手动打开");
        builder.setNegativeButton("", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton( "设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" +getPackageName()));
                        startActivity(intent);
                    }
                });
        builder.create().show();
    }
}
