/*
 * Sends a request to join an organisation to the applyorguser endpoint. Phone, password and org id
 * go as form fields, and the user's name and remark go in a JSON DATA field. The status from the
 * reply is then passed to every listener in the static event map.
 */
package cn.beldano.enterprise.http;

import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.um3.toolKits.StringToolKit;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyToOrgHttpRequest {

	private static ApplyToOrgHttpRequest instance;
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Listeners are keyed by a string the caller chooses; reusing a key replaces the earlier
	 * listener.
	 */
	public static HashMap<String, ApplyToOrgHttpListener> event = new HashMap<String, ApplyToOrgHttpListener>(2);

	// 请求的Method
	private static final String Method = "applyorguser";

	public interface ApplyToOrgHttpListener {

		void onApplyToOrgHttpRequest(int status);
	}

	private ApplyToOrgHttpRequest() {

	}

	public static ApplyToOrgHttpRequest getInstance() {
		if (instance == null) {
			instance = new ApplyToOrgHttpRequest();
		}

		return instance;
	}

	private String getAbsoluteUrl() {
		return HttpUtils.getBaseurl() + Method;
	}

	private void notifyUI(int status) {
		if (event != null) {
			for (ApplyToOrgHttpListener e : event.values()) {
				e.onApplyToOrgHttpRequest(status);
			}
		}
	}

	/**
	 * The post is asynchronous, so the outcome reaches callers later, only through the listeners.
	 */
	public void requestApplyToOrg(String phone, String pass, int orgid,
			String name, String remark) {
		request(phone, pass, orgid, name, remark);
	}

	private void request(String phone, String pass, int orgid, String name,
			String remark) {
		RequestParams params = new RequestParams();
		params.put("GUID", "APPLY_ORG_GUID_PLACEHOLDER");
		params.put("PHONE", phone);
		params.put("PASS", pass);
		params.put("ORGID", orgid);
		JSONObject json00 = new JSONObject();
		try {
			json00.put("username", name);
			json00.put("remarks", remark);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.put("DATA", json00);
		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				String result = null;
				try {
					result = new String(binaryData, "UTF-8");
					if (StringToolKit.notBlank(result)) {
						// A blank body or an unsupported charset produces no callback, so
						// listeners hear nothing in those cases.
						DealData(result);
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
			}
		});
	}

	/**
	 * Listeners receive the server's status exactly as sent, with no check for 100. A body that
	 * fails to parse or has no status produces no callback.
	 */
	private void DealData(String jsonStr) {
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if (jObj != null && jObj.has("status")) {
				int status = jObj.getInt("status");
				notifyUI(status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
