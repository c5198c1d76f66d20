/*
 * Starts the post-login load of server data for the current account through a lazily built
 * singleton. request stores the phone and calls initAccount, which caches the org id, user id and
 * account name and registers the instance as the load-data-type listener. request then sends three
 * requests at once and queues seven handler message codes at delays of one to twelve seconds, each
 * running one group of fetches with the cached ids. Code 1 (organization data) is also sent at
 * once when the load-data-type response arrives, after that response has set HttpUtils.isHttp.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.enterprise.http.AppHttpRequest;
import cn.beldano.enterprise.http.GroupHttpRequest;
import cn.beldano.enterprise.http.PublicNumberHttpRequest;
import cn.beldano.enterprise.http.PublicNumberMessageHttpRequest;
import cn.beldano.enterprise.http.StaffHttpRequest;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetLoadDataType;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.enterprise.Protocol_GetOrgUpdate;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;

public class GetServerDataReq implements Protocol_GetLoadDataType.GetLoadDataTypeListener {

	/**
	 * Built on the first getInstance call, which keeps the context passed then; later calls ignore
	 * their context argument.
	 */
	private static GetServerDataReq instance = null;
	private Context context;
	private final String TAG="GetServerDataReq";

	
	private GetServerDataReq(Context context){
		this.context = context;
	}
	
	public static GetServerDataReq getInstance(Context context){
		if(null == instance){
			instance = new GetServerDataReq(context);
		}
		return instance;
	}
	
	/**
	 * Filled by initAccount and read later by the handler cases, so request must run before any
	 * message is handled.
	 */
	private int umid,orgid;
	private String phone;
	private String accountName;
	
	private void initAccount(){
		if(MyApp.myApp==null){
			MyApp.myApp=new MyApp();
		}
		orgid=MyApp.myApp.getOrgid();
		umid = DataManager.getInstance().mySelf().UMId();
		accountName = DataManager.getInstance().mySelf().key();
		// An empty account key falls back to the part of the phone before '@', e.g. "alice@corp"
		// gives "alice"; if split throws, as for a null phone, the name stays empty.
		if(accountName.equals("")){
			try {
				accountName =  phone.split("@")[0];
			} catch (Exception e) {
				e.printStackTrace();
				accountName = "";
			}
		}
		// Registers this singleton under TAG for the load-data-type response; handler case 1
		// removes the entry again.
		MyApp.myApp.enterprise.loadDataType.event.put(TAG, instance);
		if(MyApp.DB_NAME.equals("INTEWORK_UM2.db")){
			DBWorker.getInstance().initDB(orgid, umid);
		}
		if(MyApp.myApp.company == null)
			MyApp.myApp.getAppCompany();
		if(StringToolKit.isBlank(MyApp.myApp.myName)){
			MyApp.myApp.myName = ProjectPlanDataUtils.getMyName();
		}
	}
	
	public void request(String phone){
		this.phone = phone;
		initAccount();
		MyApp.myApp.enterprise.loadDataType.sendDataTypeRequest(umid, orgid);
		HttpUtils.updateData(umid, orgid);
		AppHttpRequest.getInstance().request(false);
		
		// Codes 2 and 6 fire after 1 s, codes 1 and 3 after 5 s, code 4 after 6 s, code 0 after 10
		// s and code 5 after 12 s.
		mHandler.sendEmptyMessageDelayed(0, 10000);
		mHandler.sendEmptyMessageDelayed(1, 5000);
		mHandler.sendEmptyMessageDelayed(2, 1000);
		mHandler.sendEmptyMessageDelayed(3, 5000);
		mHandler.sendEmptyMessageDelayed(4, 6000);
		mHandler.sendEmptyMessageDelayed(5, 12000);
		mHandler.sendEmptyMessageDelayed(6, 1000);
	}
	
	   /**
	    * Created with no looper argument, so it is bound to the looper of the thread that builds
	    * the singleton, and every case runs on that thread.
	    */
	   private Handler mHandler = new Handler() {

		     @Override
		     public void handleMessage(Message msg) {
		    	 
		         switch (msg.what) {
		         case 0://日程以及相关功能
		        	 ThreadPool.runMethod(new Runnable() {
						
						@Override
						public void run() {
							MyApp.myApp.projectplan.getMyplan.getMyOwnPlan();
				        	MyApp.myApp.ToDoEntrance.getMyToDo.sendGetMyToDo(umid, orgid, 1, 0, 0);
				        	MyApp.myApp.logBus.own.getOwnLog();
				        	MyApp.myApp.notePadBus.update.getUpdate();
				        	   //查询日程首页数据
				        	MyApp.myApp.enterprise.getAgenda.query(CreateEdit.random(), 20);
					        MyApp.myApp.isNeedUpdateCode = true;
						}
					});
		            break;
		         case 1://组织信息
		        	 // Drops any still-queued copy of code 1, so if the response arrives before
		        	 // the 5 s timer, the timer copy never runs.
		        	 mHandler.removeMessages(1);
		        	MyApp.myApp.enterprise.loadDataType.event.remove(TAG);
		        	// isHttp chooses between HTTP department and staff requests and the protocol
		        	// update, which is sent after the last date is reset to 0.
		        	if(HttpUtils.isHttp){
		        		GroupHttpRequest.getInstance().requestDept("", 0);
		        		StaffHttpRequest.getInstance().requestDept("", 0);
		        	}else{
		        		Protocol_GetOrgUpdate.setLastDate(0);
		        		MyApp.myApp.enterprise.getOrgUpdate.update(3,"", accountName, "");
		        	}
		            break;
		         case 2://全部客户
		        	 // Cases 2 to 5 drop any other queued message with their own code, so calling
		        	 // request twice within the delay fires each of them only once; cases 0 and 6
		        	 // do not.
		        	 mHandler.removeMessages(2);
		        	MyApp.myApp.enterprise.queryAllCrm.sendQueryAllCrmRequest(umid, orgid, "","", "");
		            break;
		         case 3://客户标签
		        	 mHandler.removeMessages(3);
		        	MyApp.myApp.enterprise.getAllCrmLable.sendGetAllCrmLableRequest(umid, orgid,0);
		            break;
		         case 4://企业通知
		        	 mHandler.removeMessages(4);
		        	MyApp.myApp.eNotice.getMsg.sendENoticeGetRequest(umid, orgid);
		            break;
		         case 5:
		        	 mHandler.removeMessages(5);
		        	PublicNumberHttpRequest.getInstance().requestPublicNumberint(orgid);
		     		PublicNumberMessageHttpRequest.getInstance().requestPublicNumberMessageint(orgid);
		        	break;
		         case 6:
		        	 MyApp.myApp.enterprise.getAuthorityStaff.GetAuthorityStaffRequest();
		        	 MyApp.myApp.enterprise.getSignScope.sendSignScopeRequest(orgid, umid);
		        	 break;
		         default:
		            break;
		         }
		     }

		 };

	/**
	 * A result of 0 lets the response's isHttp replace the current flag; any other result keeps
	 * the flag, and either way code 1 is sent at once.
	 */
	@Override
	public void OnGetLoadDataTypeResponse(int result,boolean isHttp) {
		Logger.e("OnGetLoadDataTypeResponse result:"+result+",isHttp:"+isHttp);
		//0 为获取到，则优先使用返回的值
		if(0 == result){
			HttpUtils.isHttp = isHttp;
		}
		Logger.e("HttpUtils.isHttp:"+HttpUtils.isHttp);
		mHandler.sendEmptyMessage(1);
	}
	
	 
}
