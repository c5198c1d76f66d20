/*
 * requestPublicNumberint posts an org id, and the asynchronous success handler passes a non-blank
 * body to DealData. DealData parses the entries, merges them into the stored PublicNumberBean rows
 * and then calls notifyUI with the reply's status. Failures, blank bodies and parse errors notify
 * no listener. The instance, client and listener map are static and shared.
 */
package cn.beldano.enterprise.http;

import cn.beldano.enterprise.db.bean.PublicNumberBean;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;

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

/**
 * Singleton that fetches an organization's public accounts, stores them and hands them to
 * listeners.
 */
public class PublicNumberHttpRequest {
	private static final String Method = "getorgpublicnumber";
	private static PublicNumberHttpRequest instance;
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static interface PublicNumberHttpListener {
		public void onPublicNumberHttpRequest(int status, ArrayList<PublicNumberBean> dataList);
	}

	/**
	 * Listeners are keyed by string, so a put under an existing key replaces the earlier listener.
	 */
	public static HashMap<String, PublicNumberHttpListener> event = new HashMap<String, PublicNumberHttpListener>(2);

	private PublicNumberHttpRequest() {

	}

	public static PublicNumberHttpRequest getInstance() {
		if (instance == null) {
			instance = new PublicNumberHttpRequest();
		}
		return instance;
	}

	private String getAbsoluteUrl() {
		return HttpUtils.getBaseurl()+Method;
	}

	private void notifyUI(int status, ArrayList<PublicNumberBean> dataList) {
		if (null != event) {
			Collection<PublicNumberHttpListener> client = event.values();
			for (PublicNumberHttpListener e : client) {
				e.onPublicNumberHttpRequest(status, dataList);
			}
		}
	}

	public void requestPublicNumberint(final int orgid) {
		request(orgid);
	}

	private void request(final int orgid) {
		RequestParams params = new RequestParams();
		// Only GUID and the given org id are sent, with no user id.
		params.put("GUID", "YOUR_API_GUID");
		params.put("ORGID", orgid);
		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					String str = new String(responseBody, "UTF-8");
					if (StringToolKit.notBlank(str)) {
						DealData(str);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

			}
		});
	}

	private void DealData(String jsonStr) {
		// The list stays empty when status is not 100, and listeners still receive it along with
		// that status.
		ArrayList<PublicNumberBean> dataList = new ArrayList<PublicNumberBean>();
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if (null != jObj) {
				if(jObj.has("status") && jObj.getInt("status")==100){
					// data and each entry's publicnumberid, publicnumbername and image are
					// required. A missing one throws, so nothing from the reply is saved or
					// reported.
					JSONArray jsonArray = jObj.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject j = jsonArray.getJSONObject(i);
						PublicNumberBean bean = new PublicNumberBean();
						String publicnumberid = j.getString("publicnumberid");
						String publicnumbername = j.getString("publicnumbername");
						String imageuri = j.getString("image");
						bean.setPublicnumberid(publicnumberid);
						bean.setPublicnumbername(publicnumbername);
						bean.setImageuri(imageuri);
						// The stored orgid is the app's current one, not the orgid the request was
						// sent with.
						bean.setOrgid(MyApp.myApp.getOrgid());
						dataList.add(bean);
					}
				}
				// All listeners receive the same list instance, so a change made by one is seen by
				// the others.
				// The org's public accounts are kept for the message list and PublicNumberActivity;
				// a stored one keeps its unread count.
				List<PublicNumberBean> saved = MyApp.db.findAll(PublicNumberBean.class);
				// Rows match on orgid plus publicnumberid, and if several stored rows match, the
				// last one found is updated. The snapshot is loaded before the loop, so two
				// entries with the same id in one reply are both saved as new rows.
				for (PublicNumberBean bean : dataList) {
					PublicNumberBean old = null;
					for (PublicNumberBean one : saved) {
						if (one.getOrgid() == bean.getOrgid() && bean.getPublicnumberid().equals(one.getPublicnumberid())) {
							old = one;
						}
					}
					if (old != null) {
						old.setPublicnumbername(bean.getPublicnumbername());
						old.setImageuri(bean.getImageuri());
						MyApp.db.update(old);
					} else {
						MyApp.db.save(bean);
					}
				}
				// A reply without status skips the parse, then throws here, so listeners are not
				// called.
				notifyUI(jObj.getInt("status"), dataList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
