package cn.beldano.um3.ui.tax;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import cn.beldano.http.HTTPUtils;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;

/**
 * Tax_Login's messages: 0 logged in (obj the organisation: it is saved, the tax account kept in
 * MyApp, and the token URL, if the server gave one, is fetched), 1 refused, 2 no answer within
 * 30 s, 3 done (after the token answer).
 */
public class LoginHandler extends Handler {
	private Tax_Login activity;

	public LoginHandler(Tax_Login activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			EnterpriseInfoBean bean = (EnterpriseInfoBean) msg.obj;
			if (bean != null) {
				activity.saveEnterprise(bean);
				activity.saveEnterpriseSimple(bean);
			}
			MyApp app = MyApp.myApp;
			app.tax_username = activity.username;
			app.tax_password = activity.password;
			// UMService reads user type 0 as the organisation's administrator.
			app.taxType = bean != null && bean.getUserType() == 0 ? MyApp.TaxType.loginAdmin : MyApp.TaxType.loginUser;
			if (StringToolKit.notBlank(activity.tokenUrl)) {
				HTTPUtils.getInstance().request(activity, HTTPUtils.RequestType.HttpClientGet, activity.tokenUrl, 0);
			} else {
				sendEmptyMessage(3);
			}
			break;
		case 1:
			activity.progressDialog.dismiss();
			UIToolKit.showToastShort(activity, "登录失败，请检查用户名和密码");
			break;
		case 2:
			activity.progressDialog.dismiss();
			UIToolKit.showToastShort(activity, "登录超时，请稍后重试");
			break;
		case 3:
			activity.progressDialog.dismiss();
			UIToolKit.showToastShort(activity, "登录成功");
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			break;
		}
	}
}
