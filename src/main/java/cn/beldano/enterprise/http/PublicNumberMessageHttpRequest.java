/*
 * requestPublicNumberMessageint posts an org id, and a non-blank success body goes to DealData.
 * DealData builds PublicNumberMsgBean entries, saves those whose publicinfoid is not yet stored
 * for the org, and signals an open PublicNumberActivity's handler. It then gives listeners the
 * reply status and the whole parsed list, which includes messages that were already stored.
 * Failures, blank bodies and parse errors notify no listener. The instance, client and listener
 * map are static and shared.
 */
package cn.beldano.enterprise.http;

import cn.beldano.enterprise.activity.PublicNumberActivity;
import cn.beldano.enterprise.db.bean.PublicNumberMsgBean;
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
 * Singleton that fetches an organization's public-account messages, stores the new ones and
 * hands them to listeners.
 */
public class PublicNumberMessageHttpRequest {
	private static final String Method = "getorgpublicnumberinfo";
	private static PublicNumberMessageHttpRequest instance;
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static interface PublicNumberMessageHttpListener {
		public void onPublicNumberMessageHttpRequest(int status,
				ArrayList<PublicNumberMsgBean> dataList);
	}

	/**
	 * Listeners are keyed by string, so a put under an existing key replaces the earlier listener.
	 */
	public static HashMap<String, PublicNumberMessageHttpListener> event = new HashMap<String, PublicNumberMessageHttpListener>(
			2);

	private PublicNumberMessageHttpRequest() {

	}

	public static PublicNumberMessageHttpRequest getInstance() {
		if (instance == null) {
			instance = new PublicNumberMessageHttpRequest();
		}
		return instance;
	}

	private String getAbsoluteUrl() {
		return HttpUtils.getBaseurl() + Method;
	}

	private void notifyUI(int status, ArrayList<PublicNumberMsgBean> dataList) {
		if (null != event) {
			Collection<PublicNumberMessageHttpListener> client = event.values();
			for (PublicNumberMessageHttpListener e : client) {
				e.onPublicNumberMessageHttpRequest(status, dataList);
			}
		}
	}

	public void requestPublicNumberMessageint(final int orgid) {
		request(orgid);
	}

	private void request(final int orgid) {
		RequestParams params = new RequestParams();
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
		// The list stays empty when status is not 100, yet the handler is still signalled and
		// listeners still get the list.
		ArrayList<PublicNumberMsgBean> dataList = new ArrayList<PublicNumberMsgBean>();
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if (null != jObj) {
				if (jObj.has("status") && jObj.getInt("status") == 100) {
					// Every field read below is required, and sendumid must be an integer. A
					// missing key throws before any saving, so nothing from the reply is stored.
					JSONArray jsonArray = jObj.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject j = jsonArray.getJSONObject(i);
						PublicNumberMsgBean bean = new PublicNumberMsgBean();
						String publicinfoid = j.getString("publicinfoid");
						String url = j.getString("url");
						String caption = j.getString("caption");
						String introduction = j.getString("introduction");
						String picurl = j.getString("picurl");
						String order = j.getString("order");
						String publicnumberid = j
								.getString("publicnumberid");
						String publicnumbername = j
								.getString("publicnumbername");
						int sendumid=j.getInt("sendumid");
						String senddate=j.getString("senddate");
						bean.setCaption(caption);
						bean.setIntroduction(introduction);
						bean.setOrderorder(order);
						// The stored orgid is the app's current one, not the orgid the request was
						// sent with.
						bean.setOrgid(MyApp.myApp.getOrgid());
						bean.setPicurl(picurl);
						bean.setPublicinfoid(publicinfoid);
						bean.setSenddate(senddate);
						bean.setSendpublicnumberid(publicnumberid);
						bean.setSendpublicnumbername(publicnumbername);
						bean.setSendumid(sendumid);
						bean.setUrl(url);
						dataList.add(bean);
					}
				}
				// All listeners receive the same list instance.
				// New messages are kept; an open PublicNumberActivity shows them.
				List<PublicNumberMsgBean> saved = MyApp.db.findAll(PublicNumberMsgBean.class);
				// Duplicates are checked against a snapshot taken before the loop. So two entries
				// with the same publicinfoid in one reply are both saved, because the second is
				// compared with the snapshot and not with the row just written.
				for (PublicNumberMsgBean bean : dataList) {
					boolean known = false;
					for (PublicNumberMsgBean one : saved) {
						if (one.getOrgid() == bean.getOrgid() && bean.getPublicinfoid().equals(one.getPublicinfoid())) {
							known = true;
						}
					}
					if (!known) {
						MyApp.db.save(bean);
					}
				}
				// Message 1 goes to the activity's handler before listeners run, even when nothing
				// new was saved.
				if (PublicNumberActivity.act != null) {
					PublicNumberActivity.act.hd.sendEmptyMessage(1);
				}
				// If status is missing, the handler has already been signalled, but this read
				// throws, so listeners are not called.
				notifyUI(jObj.getInt("status"), dataList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
