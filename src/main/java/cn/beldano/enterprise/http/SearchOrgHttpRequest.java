/*
 * Posts an organization search by name and phone to the base URL plus "searchorg", parses the
 * reply into EnterpriseInfoBean objects and hands them, with the reply's status, to every listener
 * in the static event map. The lazily created singleton shares one static AsyncHttpClient across
 * calls. Control runs from requestonSearchOrg through request, the response handler and
 * DealCrmData to notifyUI. A blank, undecodable or unparsable reply reaches no listener, and
 * neither does one without a status.
 */
package cn.beldano.enterprise.http;

import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchOrgHttpRequest {
	private static final String Method = "searchorg";
	
	private static SearchOrgHttpRequest instance;
	
	private SearchOrgHttpRequest() {
	}
	
	public static SearchOrgHttpRequest getInstance() {
		if (instance == null) {
			instance = new SearchOrgHttpRequest();
		}
		return instance;
	}
	
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	private String getAbsoluteUrl() {
		return HttpUtils.getBaseurl() + Method; 
	}
	
	/**
	 * Listeners are keyed by a caller-chosen string, so registering again under the same key
	 * replaces the earlier listener. Every listener gets every result, since no request identity
	 * is passed along.
	 */
	public static HashMap<String, SearchOrgHttpListener> event = new HashMap<String, SearchOrgHttpListener>(2);
	private void notifyUI(int status, ArrayList<EnterpriseInfoBean> list) {
		if(event != null){
			for(SearchOrgHttpListener e : event.values()){
				e.onSearchOrgHttpRequest(status, list);
			}
		}
	}
	
	public void requestonSearchOrg(String name, String phone) {
		request(name, phone);
	}
	
	private void request(String orgname, String phone) {
		
		RequestParams params = new RequestParams();
		params.put("GUID", "YOUR_SEARCHORG_GUID");
		
		// Both fields travel inside one JSON object sent as the DATA parameter. A null name or
		// phone makes put drop that key rather than fail.
		JSONObject json00 = new JSONObject();
		try {
			json00.put("orgname", orgname);
			json00.put("phone", phone);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		params.put("DATA", json00);
		
		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String str = new String(responseBody, "UTF-8");
					if (StringToolKit.notBlank(str)) {
						DealCrmData(str);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
			
		});
	}
	
	private void DealCrmData(String jsonStr){
		ArrayList<EnterpriseInfoBean> dataList = new ArrayList<EnterpriseInfoBean>();
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if (jObj != null) {
				// Only status 100 fills the list; any other status still reaches the listeners,
				// with an empty list. A missing "org" array, or a missing field in any entry,
				// throws and drops the whole reply. For example, {"status":100,"org":[two
				// entries]} yields a list of two beans.
				if (jObj.has("status") && jObj.getInt("status") == 100) {
					JSONArray userArray = jObj.getJSONArray("org");
					int len = userArray == null ? 0 : userArray.length();
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							JSONObject one = userArray.getJSONObject(i);
							EnterpriseInfoBean bean = new EnterpriseInfoBean();
							bean.setName(one.getString("name"));
							bean.setCreateName(one.getString("createname"));
							bean.setOrgId(one.getInt("orgid"));
							bean.setUserstatus(one.getInt("userstatus"));
							
							dataList.add(bean);
						}
					}
				}
				notifyUI(jObj.getInt("status"), dataList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface SearchOrgHttpListener {
		public void onSearchOrgHttpRequest(int status, ArrayList<EnterpriseInfoBean> dataList);
	}
}
