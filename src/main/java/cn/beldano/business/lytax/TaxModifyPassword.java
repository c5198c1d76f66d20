/*
 * Screen that sends a new tax password to the server and reports the outcome. onCreate checks the
 * "mode" extra and builds the title bar, whose right button posts the new password with the "id"
 * extra as username. htmlListener turns the reply text into a message code, and hd dismisses the
 * progress dialog, shows the matching toast and closes the screen on success. The listener is
 * registered in onResume and removed in onDestroy.
 */
package cn.beldano.business.lytax;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.HashMap;

public class TaxModifyPassword extends BaseActivity{
	
	public static int TAG_USER_PWD=3;
	public static int TAG_ADMIN_PWD=4;
	
	FinalDb db;
	TitlePanel tp;
	EditText ip_old;
	EditText ip_new;
	RelativeLayout oldPanel;
	
	String id;
	int mode;
	
	ProgressDialog pd;
	
	String clsName=getClass().getSimpleName();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db=DBWorker.getInstance().initAfinalDB(context);
		
		mode=getIntent().getIntExtra("mode", -1);
		// A missing "mode" extra gives the default -1, so the screen closes before any layout is
		// set.
		if(mode<0){
			UIToolKit.showToastShort(context, "数据异常！");
			finish();
			return;
		}
		id=getIntent().getStringExtra("id");
		layout(R.layout.activity_modifypassword);
		
		ip_old=(EditText)load(R.id.input_old);
		ip_new=(EditText)load(R.id.input_new);
		oldPanel=(RelativeLayout)load(R.id.oldPanel);
		
		// The old-password field and its panel are hidden, and only the new password is sent.
		hide(ip_old);
		hide(oldPanel);
		
		init();
		ip_old.requestFocus();
		input(ip_old, true);
		
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		addProtocol();
	}



	@Override
	protected void onDestroy() {
		removeProtocol();
		super.onDestroy();
	}

	public void init(){
		tp=new TitlePanel(this);
		tp.setTtile("修改税务密码");
		tp.setRightTitle("确定");
		tp.right.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String newPwd=ip_new.getText().toString();
				if(StringToolKit.isBlank(newPwd)){
					UIToolKit.showToastShort(context, "请输入新密码");
					ip_new.requestFocus();
				}else{
					// The mode value becomes the type query parameter.
					String url=HttpUtils.getBaseurl()+"ydsw/GSJ/GSJ_YDSW_LOGIN_SJ_NAVIGATE?type="+mode;
					HashMap<String, String>map=new HashMap<String,String>();
					map.put("username", ""+id);
					map.put("password", ""+newPwd);
					map.put("dllx", "2");
					Logger.w("pwd param username:"+id);
					app.http.request(context, HTTPUtils.RequestType.HttpClientPost, url, map, 0);
					
					// The dialog is created after the request is queued and stays up until hd
					// handles a reply.
					pd=new ProgressDialog(context);
					pd.setTitle("提示");
					pd.setMessage("正在修改密码...");
					pd.show();
				}
			}
		});
		
	}
	
	void addProtocol(){
		app.http.setListener(context, htmlListener);
	}
	void removeProtocol(){
		app.http.removeListener(context);
	}
	
	HTTPUtils.HTTPListener htmlListener=new HTTPUtils.HTTPListener() {
		
		
		public void onHttpListener(int flag, WebPage page) {
			Logger.w("HTTPListener get page:"+TaxLoader.superToString(page));
			String result=page.getHtml();
			// Only the exact bodies "true" and "false" count as answers. Any other body, including
			// null, is reported as a network timeout (code 2).
			if("true".equals(result)){
				hd.sendEmptyMessage(1);
			}else if("false".equals(result)){
				hd.sendEmptyMessage(-1);
			}else{
				hd.sendEmptyMessage(2);
			}
		}
	};
	
	/**
	 * Built with the no-argument constructor while the activity is created, so replies are handled
	 * on that thread, where the dialog and toasts are touched.
	 */
	Handler hd=new Handler(){
		public void handleMessage(Message msg) {
			if(pd!=null&&pd.isShowing()){pd.dismiss();}
			// Drops any queued timeout messages so a late code 2 does not toast after this reply.
			hd.removeMessages(2);
			switch (msg.what) {
			case -1:
				UIToolKit.showToastShort(context, "修改失败！");
				break;
			case 1:
				UIToolKit.showToastShort(context, "修改成功！");
				finish();
				break;
			case 0:
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			case 2:
				UIToolKit.showToastShort(context, "网络响应超时！");
				break;

			default:
				break;
			}
		};
	};
	
}
