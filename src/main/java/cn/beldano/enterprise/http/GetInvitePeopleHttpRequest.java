/*
 * Fetches a list of users for the current organization and manager, stores each one as an
 * InvitePeopleReviewBean row and tells every registered listener whether the fetch worked.
 * requestAll starts the post. The asynchronous handler passes a non-blank body to
 * saveInvitePeopleData, which parses it, calls savelist and then notifyUI. The instance, HTTP
 * client and listener map are static, so every caller shares them.
 */
package cn.beldano.enterprise.http;

import cn.beldano.enterprise.db.bean.InvitePeopleReviewBean;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;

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
import org.json.JSONObject;

public class GetInvitePeopleHttpRequest {
	private String requestTime;
	
	private static final String TAG = "http_getapplyorguser";
	private static final String Method = "getapplyorguser";
	
	private static GetInvitePeopleHttpRequest instance;
	private static AsyncHttpClient client = new AsyncHttpClient();  
	
	public static interface GetInvitePeopleHttpListener{
		public void onGetInvitePeopleHttpRequest(boolean isGetDataSuccess);
	}
	
	/**
	 * Listeners are keyed by a string the caller chooses, so a put under an existing key replaces
	 * the earlier listener.
	 */
	public static HashMap<String, GetInvitePeopleHttpListener> event = new HashMap<String, GetInvitePeopleHttpListener>(2);
	
	
	
	private GetInvitePeopleHttpRequest(){}
	
	public static GetInvitePeopleHttpRequest getInstance(){
		if(instance==null){
			instance = new GetInvitePeopleHttpRequest();
		}
		return instance;
	}
	
	

	private String getAbsoluteUrl() {
		return HttpUtils.getBaseurl()+Method;
	}
	
	
	
	
	private void notifyUI(boolean isGetDataSuccess){
		if(null != event){
			Collection<GetInvitePeopleHttpListener> client = event.values();
			for(GetInvitePeopleHttpListener e : client){
				e.onGetInvitePeopleHttpRequest(isGetDataSuccess);
			}
		}
	}

	
	/**
	 * request is private, so TYPE 1 is the only type this class ever sends.
	 */
	public void requestAll(){
		request( 1);
	}
	
	
	private void request(final int type){
		RequestParams params = new RequestParams();
		params.put("GUID", "YOUR_INVITE_API_GUID");
		params.put("ORGID", HttpUtils.ORGID);
		// mySelf() is dereferenced with no null check, so the current user must be loaded before
		// requestAll is called.
		params.put("MANAGERUMID", DataManager.getInstance().mySelf().UMId());
		params.put("TYPE", type);
		// The timeout is in milliseconds, so 1,500,000 is 25 minutes. It is set on the shared
		// static client, so it covers every post that client makes.
		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String str = new String(responseBody,"UTF-8");
					// A blank body is dropped, and no listener hears anything about this request.
					if(StringToolKit.notBlank(str)){
						saveInvitePeopleData(str);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					notifyUI(false);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				notifyUI(false);
			}
		});
		
		
		
		
	}
	
	
	private boolean isHas(JSONObject j, String key){
		return j.has(key);
	}
	
	
	
	/**
	 * Listeners get true only when result is true and status is 100. Any other reply, or any
	 * exception thrown while parsing or saving, gives false.
	 */
	private void saveInvitePeopleData(String jsonStr){
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if(null != jObj && jObj.has("result") && jObj.getBoolean("result")){
				if(null != jObj && jObj.has("status") && jObj.getInt("status")==100){
					final JSONArray jArr = jObj.getJSONArray("user");
					// A present but empty user array saves nothing but still reports success. A
					// missing user key throws and reports false.
					final int len = jArr==null?0:jArr.length();
					if(len>0){
						List<InvitePeopleReviewBean> list = new ArrayList<InvitePeopleReviewBean>(len);
						for (int i = 0; i < len; i++) {
							JSONObject j = jArr.getJSONObject(i);
							InvitePeopleReviewBean bean = new InvitePeopleReviewBean();
							bean.setOrgid(isHas(j,"orgid")?j.getInt("orgid"):0);
							bean.setMobile(isHas(j,"phone")?j.getString("phone"):"");
							// Each entry needs an other object. Without one the loop throws, and
							// the whole batch is discarded because savelist runs only after the
							// loop. Missing fields inside it default to 0 or the empty string.
							JSONObject k = j.getJSONObject("other");
							bean.setUmid(isHas(k,"umid")?k.getInt("umid"):0);
							bean.setCompany(isHas(k,"company")?k.getString("company"):"");
							bean.setName(isHas(k,"username")?k.getString("username"):"");
							bean.setPosition(isHas(k,"job")?k.getString("job"):"");
							list.add(bean);
						}
						savelist(list);
					}
					
					notifyUI(true);
				}else{
					notifyUI(false);
				}
			}else{
				notifyUI(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifyUI(false);
		}
	}
	

	
	/**
	 * Upserts by umid inside one transaction: a stored row with the same umid is updated,
	 * otherwise a new row is saved. Entries without umid carry 0, so they all update the same
	 * umid=0 row.
	 */
	private void savelist(List<InvitePeopleReviewBean> dataList){
		
		final FinalDb db = MyApp.db;
		db.beginTransaction();
		for(InvitePeopleReviewBean u : dataList){
			List<InvitePeopleReviewBean> l = db.findAllByWhere(InvitePeopleReviewBean.class, "umid=" + u.getUmid());
			if(l!=null&&l.size()>0){
				db.update(u,"umid=" + u.getUmid());
			}else{
				db.save(u);
			}
		}
		db.endTransaction();
	}
}
