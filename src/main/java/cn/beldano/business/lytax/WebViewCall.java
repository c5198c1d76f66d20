/*
 * Methods for web pages shown in UMWebBowser. isLogin reports whether an enterprise session with
 * company data exists, and jumpToMultiCard opens a contact card only in that case. getUmEvent
 * packs the last login account and company server details into a JSON string.
 */
package cn.beldano.business.lytax;

import android.content.Intent;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;

import com.google.gson.JsonObject;

public class WebViewCall {

	public WebViewCall(){
		Logger.i("WebViewCall init");
	}
	public boolean isLogin(){
		return MyApp.myApp.isEnterprise&&MyApp.myApp.company!=null;
	}
	
	public void jumpToMultiCard(String name,String phone){
		Logger.i("WebViewCall JumpToMultiCard");

		if(isLogin()){
			Intent pcard = new Intent();
			pcard.putExtra(Personal_Card.TARGET, "enterprise");
			pcard.putExtra("phone", phone);
			pcard.putExtra("LXMultiCardPathName", "通讯录");
			// The card is opened from the browser activity held in UMWebBowser.self.
			MultiCardUtils.go(UMWebBowser.self,pcard,LXMultiCard.MultiCardType.Card,name,phone,0,"enterprise",false);

		}else{
			UIToolKit.showToastLong(UMWebBowser.self, "请先登录企业!");
		}
	}
	public String getUmEvent(){
		JsonObject jobj=new JsonObject();
		EnterpriseInfoBean eb=MyApp.myApp.company;
		// Keeps the text before the first "@", so "user@domain" gives "user". Without an "@" the
		// whole account is used.
		String[]arr=MyApp.myApp.getString("LastLoginAccount").split("@");
		String username=arr[0];
		String pwd=MyApp.myApp.getString("LastLoginAccountPwd");

		jobj.addProperty("username", username);//	UM3账号
		jobj.addProperty("password", pwd);//		UM3密码
		// With no company loaded, the JSON holds only username and password.
		if(eb!=null){
			jobj.addProperty("orgid", eb.getOrgId());//		所属企业
			jobj.addProperty("serverip", eb.getServerIp());//		服务器Ip
			jobj.addProperty("serverport", eb.getServerPort());//	端口
		}
		return jobj.toString();
	}

}
