/*
 * Fetches the organization's departments, either all at once or one department page at a time, and
 * applies each returned department to the stored GroupInfoBean rows as an add, update or delete.
 * The public request methods record the request and call request. The asynchronous handler may
 * first wipe every stored group when MyApp.CleanGroup is set, then hands the body to
 * saveGroupData, which calls saveGroupInfo before notifyUI. The instance, client, listener map and
 * getCount are static and shared by all callers.
 */
package cn.beldano.enterprise.http;

import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import android.database.DatabaseUtils;

import com.afinal.FinalDb;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupHttpRequest {
	/**
	 * These two fields record the type and department of the latest call, and each new call
	 * overwrites them.
	 */
	private int requestType;
	private String requestDeptNo = "";
	private static int getCount = 0;
	
	private static final String Method = "getorgdept";
	
	private static GroupHttpRequest instance;
	private static AsyncHttpClient client = new AsyncHttpClient();  
	
	public static interface GroupHttpListener{
		public void onGroupHttpRequest(boolean isGetDataSuccess);
	}
	
	public static HashMap<String, GroupHttpListener> event = new HashMap<String, GroupHttpListener>(2);
	
	private GroupHttpRequest(){}
	
	public static GroupHttpRequest getInstance(){
		if(instance==null){
			instance = new GroupHttpRequest();
		}
		// Every getInstance call resets the shared getCount to 0, even when the instance already
		// exists.
		GroupHttpRequest.getCount = 0;
		return instance;
	}

	private String getAbsoluteUrl() {
		return HttpUtils.getBaseurl()+Method;
	}
	
	private void notifyUI(boolean isGetDataSuccess){
		if(null != event){
			Collection<GroupHttpListener> client = event.values();
			for(GroupHttpListener e : client){
				e.onGroupHttpRequest(isGetDataSuccess);
			}
		}
	}
	
	/**
	 * requestAll and requestUpdate send identical requests: TYPE 0, page 0, and no DEPTNO.
	 */
	public void requestAll(){
		requestType = 0;
		request(0,0,null);
	}
	
	public void requestUpdate(){
		requestType = 0;
		request(0,0,null);
	}
	
	/**
	 * Sends TYPE 1 with a DEPTNO and a page number. PAGELIMIT is fixed at 100, so a department
	 * with more entries needs further calls with other curPage values.
	 */
	public void requestDept( String deptNo, int curPage){
		requestType = 1;
		this.requestDeptNo = deptNo;
		request(1,curPage,deptNo);
	}
	
	private void request(final int type , int curPage, String deptNo){
		RequestParams params = new RequestParams();
		params.put("GUID", "YOUR_API_GUID");
		params.put("TYPE", type);
		params.put("UMID", DataManager.getInstance().mySelf().UMId());
		params.put("ORGID", HttpUtils.ORGID);
		params.put("PAGE", curPage);
		params.put("PAGELIMIT", 100);
		// DEPTNO is posted only for type 1, so the null deptNo passed by requestAll is never sent.
		if(type == 1)
			params.put("DEPTNO", deptNo);
		
		Logger.i("GroupHttpRequest request type:"+type+",page:"+curPage+",deptNo:"+deptNo);
		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler() {
			
			@Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The flag is cleared before the delete, so only the first successful response
				// after it is set wipes GroupInfoBean. The wipe happens even if the body later
				// turns out blank or fails to parse.
				if(MyApp.CleanGroup){
					MyApp.CleanGroup = false;
					MyApp.db.deleteAll(GroupInfoBean.class);
				}
				try {
					String str = new String(responseBody,"UTF-8");
					Logger.i("GroupHttpRequest AsyncHttpResponseHandler:"+str);
					// A blank body, or the encoding exception below, notifies no listener.
					if(StringToolKit.notBlank(str)){
						saveGroupData(str);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				notifyUI(false);
				
			}
			
		});
	}
	
	private void saveGroupData(String str){
		try {
			JSONObject jObj = new JSONObject(str);
			if(null != jObj){
				// An explicit success=false or a JSON error notifies failure. A status other than
				// 100, curcount 0 or an empty dept array notifies nobody.
				if(jObj.has("success") && jObj.getBoolean("success")==false){
					notifyUI(false);
				}else if(jObj.has("status") && jObj.getInt("status")==100){
					// curcount is required once status is 100. If it is missing, a JSONException
					// is thrown and listeners are notified of failure.
					final int curcount = jObj.getInt("curcount");

					if(curcount>0){
						final JSONArray deptArray  = jObj.getJSONArray("dept");
						int len = deptArray==null?0:deptArray.length();
						if(len>0){
							List<GroupInfoBean> dataList = new ArrayList<GroupInfoBean>(len);
							// orgid is read once from the top level and stamped on every
							// department. If it is missing, the method throws and the page is
							// dropped with a failure notice.
							final int orgid = jObj.getInt("orgid");
							for(int i=0;i<len;i++){
								JSONObject one = deptArray.getJSONObject(i);
								GroupInfoBean g = new GroupInfoBean();
								g.setEnterpriseId(orgid);
								g.setAuthoritytype(0);
								// edittype, name, parentno, deptno and order are required for each
								// entry. One missing key throws before saveGroupInfo runs, so the
								// whole page is lost. The order value is stored as the remark.
								g.setEditType( one.getInt("edittype"));
								g.setName(one.getString("name"));
								g.setParentNode(one.getString("parentno"));
								g.setNo( one.getString("deptno"));
								g.setRemark( one.getString("order"));
								// usercount is optional, and without it the bean keeps its default
								// member count.
								if(one.has("usercount"))
									g.setMemberCount( one.getInt("usercount"));
								dataList.add(g);
							}
							saveGroupInfo(dataList);
							notifyUI(true);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			notifyUI(false);
		}
	}
	
	/**
	 * Matches rows on deptno plus enterpriseId inside one transaction. sqlEscapeString quotes the
	 * number so that quote characters in it cannot break the where clause.
	 */
	public void saveGroupInfo(List<GroupInfoBean> dataList){
		final FinalDb db = MyApp.db;
		db.beginTransaction();
		for(GroupInfoBean g : dataList){
			List<GroupInfoBean> l = db.findAllByWhere(GroupInfoBean.class, "no=="+DatabaseUtils.sqlEscapeString(g.getNo())+" and enterpriseId=="+g.getEnterpriseId());
			// edittype 0 or 1 upserts, 2 deletes, and any other value is skipped.
			switch(g.getEditType()){
			case 0:
			case 1:		//添加或者修改
				if(l.size()>0){
					// An update reuses the stored id and keeps the stored member count, so the
					// server's usercount only reaches new rows. For example, a stored count of 5
					// and an incoming 7 leave 5.
					g.setId( l.get(0).getId());
					g.setMemberCount(l.get(0).getMemberCount());
					db.update(g);
				}else{
					db.save(g);
				}
				break;
			case 2:				//删除
				if(l.size()>0){
					// Only the first matching row is removed, and any other duplicates stay.
					db.delete(l.get(0));
				}
				break;
			}
		}
		db.endTransaction();
	}

	
	
}
