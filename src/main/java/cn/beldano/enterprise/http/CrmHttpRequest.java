/*
 * Queries the searchcustomer endpoint for customer organisations in four ways, chosen by the TYPE
 * field: free-text search (0), search by name, address and trade (1), nearby search by coordinates
 * and distance (2), and recommendations (3). Each public method calls a private overload that
 * posts the user, the org, page 0 and a page size of 20, plus a PARAM JSON object built for its
 * type. saveCrmData parses every response body into CrmSearchCustomer objects and hands them to
 * all listeners in the static event map. A failed HTTP call instead reports the HTTP status code
 * with an empty list.
 */
package cn.beldano.enterprise.http;

import cn.beldano.enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.um3.data.DataManager;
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

public class CrmHttpRequest {

	private static CrmHttpRequest instance;
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Listeners are keyed by a string the caller chooses; the same key replaces the earlier
	 * listener.
	 */
	public static HashMap<String, CrmHttpListener> event = new HashMap<String, CrmHttpListener>(2);

	// 请求的Method
	private static final String Method = "searchcustomer";

	public interface CrmHttpListener {

		/**
		 * status is 100 after a parsed reply, or the HTTP status code after a failed call;
		 * curcount is passed on from the server.
		 */
		void onCrmHttpRequest(int status, int curcount,
                              ArrayList<CrmSearchCustomer> list);
	}

	private CrmHttpRequest() {

	}

	public static CrmHttpRequest getInstance() {
		if (instance == null) {
			instance = new CrmHttpRequest();
		}

		return instance;
	}

	private String getAbsoluteUrl() {
		return HttpUtils.getBaseurl() + Method;
	}

	private void notifyUI(int status, int curcount,
			ArrayList<CrmSearchCustomer> list) {
		if (event != null) {
			for (CrmHttpListener e : event.values()) {
				e.onCrmHttpRequest(status, curcount, list);
			}
		}
	}

	public void requestSearchCrm(String condition) {
		// The public methods always pass curPage 0, so only the first page of 20 is ever
		// requested.
		request(0, 0, condition);
	}

	public void requestCrmNearby(String lng, String lat, String condition,
			String distance) {
		request(2, 0, lng, lat, condition, distance);
	}

	public void requestSearchCrm(String orgname, String orgaddress, String trade) {
		request(1, 0, orgname, orgaddress, trade);
	}

	public void requestRecommend() {
		request();
	}

	private void request(int type, int curPage, String condition) {
		RequestParams params = new RequestParams();
		params.put("GUID", "CRM_SEARCH_GUID_PLACEHOLDER");
		params.put("TYPE", type);
		params.put("UMID", DataManager.getInstance().mySelf().UMId());
		params.put("ORGID", HttpUtils.ORGID);
		params.put("PAGE", curPage);
		params.put("PAGELIMIT", 20);
		JSONObject json00;
		// The switch adds PARAM only when type is 0; requestSearchCrm(String) always passes 0, so
		// PARAM is always sent from there.
		switch (type) {
		case 0:

			json00 = new JSONObject();
			try {
				json00.put("param", condition);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			params.put("PARAM", json00);

			break;
		}

		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				String result = null;
				try {
					result = new String(binaryData, "UTF-8");
					// A blank body or an unsupported charset produces no callback at all, unlike
					// onFailure.
					if (StringToolKit.notBlank(result)) {
						saveCrmData(result);
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				// The HTTP status code goes in the status slot, which lets listeners tell it apart
				// from a parsed reply, since saveCrmData always reports 100.
				notifyUI(statusCode, 0, new ArrayList<CrmSearchCustomer>());
			}
		});
	}

	private void request(int type, int curPage, String orgname,
			String orgaddress, String trade) {
		RequestParams params = new RequestParams();
		params.put("GUID", "CRM_SEARCH_GUID_PLACEHOLDER");
		params.put("TYPE", type);
		params.put("UMID", DataManager.getInstance().mySelf().UMId());
		params.put("ORGID", HttpUtils.ORGID);
		params.put("PAGE", curPage);
		params.put("PAGELIMIT", 20);
		JSONObject json00;
		// PARAM is built only for type 1, which is what the three-string requestSearchCrm passes.
		switch (type) {
		case 1:

			json00 = new JSONObject();
			try {
				json00.put("orgname", orgname);
				json00.put("orgaddress", orgaddress);
				json00.put("trade", trade);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			params.put("PARAM", json00);

			break;
		}

		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				String result = null;
				try {
					result = new String(binaryData, "UTF-8");
					if (StringToolKit.notBlank(result)) {
						saveCrmData(result);
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				notifyUI(statusCode, 0, new ArrayList<CrmSearchCustomer>());
			}
		});
	}

	private void request(int type, int curPage, String lng, String lat,
			String condition, String distance) {
		RequestParams params = new RequestParams();
		params.put("GUID", "CRM_SEARCH_GUID_PLACEHOLDER");
		params.put("TYPE", type);
		params.put("UMID", DataManager.getInstance().mySelf().UMId());
		params.put("ORGID", HttpUtils.ORGID);
		params.put("PAGE", curPage);
		params.put("PAGELIMIT", 20);
		JSONObject json00;
		// Coordinates, condition and distance go into PARAM as the strings the caller gave; PARAM
		// is built only for type 2.
		switch (type) {
		case 2:
			json00 = new JSONObject();
			try {
				json00.put("lng", lng);
				json00.put("lat", lat);
				json00.put("param", condition);
				json00.put("distance", distance);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			params.put("PARAM", json00);

			break;
		}

		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				String result = null;
				try {
					result = new String(binaryData, "UTF-8");
					if (StringToolKit.notBlank(result)) {
						saveCrmData(result);
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				notifyUI(statusCode, 0, new ArrayList<CrmSearchCustomer>());
			}
		});
	}

	private void request() {
		RequestParams params = new RequestParams();
		params.put("GUID", "CRM_SEARCH_GUID_PLACEHOLDER");
		// Recommendations send no PARAM object at all.
		params.put("TYPE", 3);
		params.put("UMID", DataManager.getInstance().mySelf().UMId());
		params.put("ORGID", HttpUtils.ORGID);
		params.put("PAGE", 0);
		params.put("PAGELIMIT", 20);
		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				String result = null;
				try {
					result = new String(binaryData, "UTF-8");
					if (StringToolKit.notBlank(result)) {
						saveCrmData(result);
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				notifyUI(statusCode, 0, new ArrayList<CrmSearchCustomer>());
			}
		});
	}

	/**
	 * The callback reports 100 whenever the body parses as an object, even when status is absent
	 * or not 100; in that case curcount is 0 and the list is empty. With status 100, allcount and
	 * curcount must both be present, or getInt throws and no callback happens.
	 */
	private void saveCrmData(String jsonStr) {
		int allcount = 0;
		int curcount = 0;
		ArrayList<CrmSearchCustomer> dataList = new ArrayList<CrmSearchCustomer>();
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if (jObj != null) {
				if (jObj.has("status")) {
					int status = jObj.getInt("status");
					if (status == 100) {
						allcount = jObj.getInt("allcount");
						curcount = jObj.getInt("curcount");
						if (curcount > 0) {
							// The array is read only when curcount is above 0. The list passed on
							// holds every element, whether or not that count matches curcount.
							JSONArray userArray = jObj.getJSONArray("customer");
							int len = userArray == null ? 0 : userArray
									.length();
							if (len > 0) {
								JSONObject one;
								CrmSearchCustomer crm;
								for (int i = 0; i < len; i++) {
									one = userArray.getJSONObject(i);

									crm = new CrmSearchCustomer();
									// Each of the nine fields must be present. One missing key
									// throws, which drops the whole page and skips the callback.
									crm.setOrgname(one.getString("orgname"));
									crm.setOrgaddress(one
											.getString("orgaddress"));
									crm.setOrgregion(one.getString("orgregion"));
									crm.setOrgtrade(one.getString("orgtrade"));
									crm.setLinkman(one.getString("linkman"));
									crm.setPhone(one.getString("phone"));
									crm.setLng(one.getString("lng"));
									crm.setLat(one.getString("lat"));
									crm.setDistance(one.getString("distance"));

									dataList.add(crm);
								}
							}
						}
					}
				}

				notifyUI(100, curcount, dataList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
