/*
 * Runs the About screen: a title bar and four tappable rows that open the guide pages, the user
 * agreement, an update check and the official website in a browser. On creation it shows the
 * installed version code and calls the shared app object's updater, logging any failure instead of
 * aborting. The update row reads the update status kept on that same app object: 0 shows a toast,
 * 1 an optional-update dialog and 2 a dialog the back key cannot close. Analytics sessions are
 * paused and resumed along with the activity.
 */
package cn.beldano.um3.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity {
	private RelativeLayout welcome_layout, 
							userAgree_layout,
							checkUpdate_layout,
							officialNet_layout;
	private TextView version;
	
	private MyApp myApp;
	
	private Context context;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApp) this.getApplication();
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_new);
		context = this;
		
		// Its left control shares the row listener, so its clicks are dispatched by view id like
		// the rows.
		tp = new TitlePanel(this);
		tp.setTtile(getString(R.string.about_umcall));
		tp.left.setOnClickListener(clickListener);
		
		welcome_layout = (RelativeLayout) findViewById(R.id.welcome_layout);
		userAgree_layout = (RelativeLayout) findViewById(R.id.userAgree_layout);
		checkUpdate_layout = (RelativeLayout) findViewById(R.id.checkUpdate_layout);
		officialNet_layout = (RelativeLayout) findViewById(R.id.officialNet_layout);

		welcome_layout.setOnClickListener(clickListener);
		userAgree_layout.setOnClickListener(clickListener);
		checkUpdate_layout.setOnClickListener(clickListener);
		officialNet_layout.setOnClickListener(clickListener);
		
		version = (TextView) findViewById(R.id.versionTextView_about);
		version.setText("版本号："+myApp.versionCode);
		
		// Wrapped so an updater exception is only printed and the screen still opens.
		try {
			myApp.update.update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TitlePanel tp;

	/**
	 * Dispatches on the clicked view's id; ids not listed fall through and do nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.welcome_layout:// LOGO图标
				Intent welcome = new Intent(AboutActivity.this, GuidePageActivity.class);
				startActivity(welcome);
				break;
			case R.id.userAgree_layout:// 用户协议
				Intent userAgree=new Intent(AboutActivity.this, UserAgreementActivity.class);
				startActivity(userAgree);
				break;
			case R.id.checkUpdate_layout:
				checkUpdate();
				break;
			case R.id.officialNet_layout:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+getString(R.string.website)));
				startActivity(intent);
				break;
			case R.id.titlebar_left_button:
				onBackPressed();
				break;
			}
					
	
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		// Recorded before super.onResume so the app object points at this screen while it is in
		// front.
		MyApp.currentActivity = this;
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Status 0 means up to date, 1 means an update is suggested and 2 means it is required; any
	 * other value does nothing.
	 */
	private void checkUpdate(){
		AlertDialog dialog;
		switch(myApp.updateStatus){
		case 0:
			UIToolKit.showCustemToastShort(context, getString(R.string.no_need_update) + myApp.versionCode);
			break;
		case 1:
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
			// The dialog is created first and then given its title, buttons and message per
			// status, so only the message code is shared.
			dialog = builder.create();
			switch(myApp.updateStatus){
			case 1:
				dialog.setTitle(R.string.suggest_update_dialog_title);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.update_now), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myApp.updatePath));
						// The browser is started as a new task, so it runs separately from this
						// app's back stack.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
				// The empty listener leaves only the default behavior, which closes the dialog and
				// leaves the app unchanged.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.it_later), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				break;
			case 2:
				dialog.setTitle(R.string.force_update_dialog_title);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myApp.updatePath));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
				// Forced update: swallow the back key so the dialog cannot be dismissed
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK){
							return true;
						}
						// Keys other than back stay unhandled, so the dialog processes them as
						// usual.
						return false;
					}
				});
				break;
			}
			// Both dialog kinds show the new version and its change notes, read from the app
			// object when the row is tapped.
			dialog.setMessage(getString(R.string.version_code_colon) + myApp.newVersion + "\n" + getString(R.string.new_version_changed_colon) +myApp.newVersionChanged);
			dialog.show();
			break;
		}
	}
}
