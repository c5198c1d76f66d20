/*
 * Builds the base URL for HTTP requests and keeps one update marker per user, org and project in
 * the local database. Static fields hold the org id, host and port, and updateData refreshes them
 * after the org changes. Both database methods filter rows by the same three columns, so whatever
 * setUpdateTime writes is what getLastUpdateTime reads back.
 */
package cn.beldano.enterprise.db.config;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.umlx.bean.project.plan.RequestBean;

import java.util.List;

public class HttpUtils {
	/**
	 * Read once when the class loads, so MyApp.myApp must already exist at that point; updateData
	 * overwrites it later.
	 */
	public static int ORGID = MyApp.myApp.getOrgid();

	public static String ip = MConfiguration.getInstance().getIpAddress();
	public static int port = 2339;
	public static String getBaseurl() {
		String add = MyApp.myApp.leafServerAdd[MyApp.myApp.serverAddressCount
				% 3];
		StringBuilder builder = new StringBuilder();
		builder.append("http://");
		if(add.equals("")){
			add = ip;
		}
		
		builder.append(add);
		
		builder.append(":");
		builder.append(port);
		builder.append("/");
		return builder.toString();
	}
	public static boolean isHttp = false;
	public static final int TimeOut = 25*60*1000;
	public static final int Max_Num = 1000;
	public static final int Req_Num = 100;
	public static final int CrmReq_Num = 20;
	public static final boolean isRequestOne = true;
	
	/**
	 * 获取最新的更新时间
	 * @param userid
	 * @return
	 */
	public static String getLastUpdateTime(String userid){
		// 转义单引号，避免拼接的SQL被篡改
		String safeId = String.valueOf(userid).replace("'", "''");
		List<RequestBean> list = MyApp.db.findAllByWhere(RequestBean.class, "userId='"+safeId+"' and orgId="+ORGID+" and projectId="+DataManager.getInstance().mySelf().UMId());
		if(list.size() > 0){
			return list.get(0).getKey();
		}else{
			return "";
		}
	}
	/**
	 * 设置更新时间
	 * @param userid
	 * @param upddated
	 */
	public static void setUpdateTime(String userid,String upddated){
		RequestBean rb = new RequestBean();
		rb.setUserId(userid);
		rb.setKey(upddated);
		rb.setOrgId(ORGID);
		rb.setProjectId(DataManager.getInstance().mySelf().UMId());
		// 转义单引号，避免拼接的SQL被篡改
		String safeId = String.valueOf(userid).replace("'", "''");
		List<RequestBean> list = MyApp.db.findAllByWhere(RequestBean.class, "userId='"+safeId+"' and orgId="+ORGID+" and projectId="+DataManager.getInstance().mySelf().UMId());
		// Reusing the existing row's id makes update overwrite that row instead of adding a second
		// one.
		if(list.size() > 0){
			rb.setId(list.get(0).getId());
			MyApp.db.update(rb);
		}else{
			MyApp.db.save(rb);
		}
	}
	public static void updateData(int umid,int orgid){
		ORGID = orgid;
		port = 2339;
		ip = MConfiguration.getInstance().getIpAddress();
	}
}
