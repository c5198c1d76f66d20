/*
 * Fetches the organisation's app-function list for the current user from the getorguserfunction
 * endpoint, merges it into the local FinalDb table of UMTaxBean rows, and tells every listener in
 * the static event map how it went. getInstance must run first because it rebuilds TAG_REQUEST,
 * the key under which the server's getdate is saved after a good response and read back by
 * requestUpdate for the next incremental fetch. Each request posts asynchronously. The response
 * handler parses the JSON in saveAppData, writes rows in saveAppInfo, then calls notifyUI with the
 * outcome and the number of items received.
 */
package cn.beldano.enterprise.http;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.activity.MoreApp_EnterpriseVersion;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.enterprise.toolkit.imager.ImageDownloader;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;

import com.afinal.FinalDb;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppHttpRequest {

	private static AppHttpRequest instance;
	private static AsyncHttpClient client = new AsyncHttpClient();

	// 请求唯一标示符
	private static String TAG_REQUEST;
	private static final String TAG = "http_getorguserfunction";

	/**
	 * Listeners are keyed by a string the caller chooses, so putting the same key again replaces
	 * the earlier listener; notifyUI calls each value in map order.
	 */
	public static HashMap<String, AppHttpListener> event = new HashMap<String, AppHttpListener>(2);

	/**
	 * Set by requestUpdate and sent by request(int) as getdate for any type other than 0, so it
	 * must hold the stored time before such a call.
	 */
	private String requestTime;

	// 请求的Method
	private static final String Method = "getorguserfunction";

	public interface AppHttpListener {

		void onAppHttpRequest(boolean isGetDataSuccess, int updateSize);
	}

	private AppHttpRequest() {

	}

	public static AppHttpRequest getInstance() {
		if (instance == null) {
			instance = new AppHttpRequest();
		}

		// Recomputed on every call, so the key follows whichever org and user are current; with
		// org 12 and user 345 it becomes http_getorguserfunction_12_345.
		TAG_REQUEST = TAG + "_" + HttpUtils.ORGID + "_" + DataManager.getInstance().mySelf().UMId();

		return instance;
	}

	private String getAbsoluteUrl() {
		return HttpUtils.getBaseurl() + Method;
	}

	private void notifyUI(boolean isGetDataSuccess, int updateSize) {
		if (event != null) {
			for (AppHttpListener e : event.values()) {
				e.onAppHttpRequest(isGetDataSuccess, updateSize);
			}
		}
	}

	private final ImageDownloader imageDownloader = new ImageDownloader();

	/**
	 * 请求所有数据
	 */
	public void requestAll() {
		request(0);
	}

	/**
	 * 只请求更新数据
	 */
	public void requestUpdate() {
		// A blank value means no getdate has been stored under this key yet, so the code falls
		// back to a full request.
		requestTime = HttpUtils.getLastUpdateTime(TAG_REQUEST);

		if (StringToolKit.notBlank(requestTime))
			request(2);
		else
			requestAll();
	}

	public void request(boolean isRequestAll) {
		if (isRequestAll)
			requestAll();
		else
			requestUpdate();
	}

	/**
	 * 
	 * @param type
	 *            0：请求全部数据；其他：按上次更新时间请求更新
	 */
	private void request(int type) {
		RequestParams params = new RequestParams();
		params.put("GUID", "APP_FUNCTION_GUID_PLACEHOLDER");
		params.put("UMID", DataManager.getInstance().mySelf().UMId());
		params.put("ORGID", HttpUtils.ORGID);
		JSONObject jObj = new JSONObject();
		try {
			// gettype is 0 for full and incremental requests alike; only getdate differs, empty
			// for type 0 and the stored time otherwise.
			jObj.put("gettype", 0);
			jObj.put("uuid", UMService.mySelfDeviceUUID);
			jObj.put("getdate", type == 0 ? "" : requestTime);
		} catch (JSONException et) {
			et.printStackTrace();
		}
		params.put("DATA", jObj.toString());

		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				String result = null;
				try {
					result = new String(binaryData, "UTF-8");
					if (StringToolKit.notBlank(result)) {

						Logger.i("mylog", "applisthttp:" + result);

						// Parsing, storing and the listener callback all happen inside this call;
						// a blank body skips them and reports failure instead.
						saveAppData(result);

					}
					else
						notifyUI(false, 0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();

					notifyUI(false, 0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				notifyUI(false, 0);
			}
		});
	}

	private boolean isHas(JSONObject j,String key){
		return j.has(key);
	}

	private String intToStr(int i){
		String s = "";
		
		try{
			s = String.valueOf(i);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Blank input returns 0 without parsing. Input that Integer.parseInt rejects, such as "12a",
	 * also yields 0 after the stack trace is printed, while "12" yields 12.
	 */
	private int strToInt(String s){
		int i = 0;
		
		if(StringToolKit.isBlank(s))
			return i;
		
		try{
			i = Integer.parseInt(s);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return i;
	}
	
	/**
	 * Only status 100 is acted on; another or no status reports failure. A parse error, an absent
	 * data array or a wrongly typed field abandons the whole batch and reports failure. Absent
	 * fields take 0 or "".
	 */
	private void saveAppData(String jsonStr) {
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if (jObj != null && jObj.has("status")) {
				int status = jObj.getInt("status");
				if (status == 100) {
					JSONArray jArr = jObj.getJSONArray("data");
					
					int len = jArr == null?0:jArr.length();
					if (len > 0) {
						List<UMTaxBean> dataList = new ArrayList<UMTaxBean>(len);
						
						JSONObject j;
						UMTaxBean bean;
						for (int i = 0; i < len; i++) {
							j = jArr.getJSONObject(i);
							bean = new UMTaxBean();
							
							bean.setId(isHas(j, "id")?j.getInt("id"):0);
							// orgid comes from the local HttpUtils.ORGID, not from the item, so
							// every saved row is tagged with the org the request was sent for.
							bean.setOrgid(HttpUtils.ORGID);
							bean.setSCaption(isHas(j, "sCaption")?j.getString("sCaption"):"");
							bean.setSMemo(isHas(j, "sMemo")?j.getString("sMemo"):"");
							bean.setSUrl(isHas(j, "sUrl")?j.getString("sUrl"):"");
							bean.setFuntypecode(isHas(j, "funtypecode")?j.getInt("funtypecode"):0);
							bean.setFuntypeorder(isHas(j, "funtypeorder")?j.getInt("funtypeorder"):0);
							bean.setFuntypename(isHas(j, "funtypename")?j.getString("funtypename"):"");
							bean.setPictype(isHas(j, "pictype")?strToInt(j.getString("pictype")):0);
							bean.setImage(isHas(j, "picurl")?j.getString("picurl"):"");
							bean.setItype(isHas(j, "itype")?strToInt(j.getString("itype")):0);
							bean.setShoworder(isHas(j, "showorder")?j.getInt("showorder"):0);
							bean.setPrnno(isHas(j, "prnno")?strToInt(j.getString("prnno")):0);
							bean.setFuntype(isHas(j, "funtype")?j.getInt("funtype"):0);
							bean.setMode(isHas(j, "mode")?strToInt(j.getString("mode")):0);
							bean.setParameter(isHas(j, "parameter")?j.getString("parameter"):"");
							bean.setEnterpriseType(isHas(j, "usertype")?j.getInt("usertype"):0);
							
							bean.setSendType(isHas(j, "requestType")?strToInt(j.getString("requestType")):0);
							bean.setEditmode(isHas(j, "editmode")?j.getInt("editmode"):0);
							bean.setEditurl(isHas(j, "editurl")?j.getString("editurl"):"");
							bean.setLocalShowState(isHas(j, "istatus")?strToInt(j.getString("istatus")):0);
							bean.setImageMd5(isHas(j, "picname")?j.getString("picname"):"");
							bean.setBackgroundColor(isHas(j, "backcolor")?formatColor(j.getString("backcolor")):"");

							dataList.add(bean);
						}
						
						// An empty array skips saveAppInfo, but getdate is still stored and
						// success is reported with a count of 0.
						saveAppInfo(dataList);
					}
					
					if (jObj.has("getdate")) {
						// This is stored only after the rows are written, so a response that
						// throws earlier keeps the previous time for the next requestUpdate.
						HttpUtils.setUpdateTime(TAG_REQUEST, jObj.getString("getdate"));
					}
					
					notifyUI(true, len);
				}
				else
					notifyUI(false, 0);
			}
			else
				notifyUI(false, 0);
		} catch (Exception e) {
			e.printStackTrace();

			notifyUI(false, 0);
		}
	}

	/**
	 * Ensures a single leading '#'. "ff0000" becomes "#ff0000", "##ff0000" drops its first
	 * character to give "#ff0000", and "#ff0000" is kept as it is; blank input gives "".
	 */
	private String formatColor(String color){
		String s = "";
		
		if(StringToolKit.notBlank(color)){
			if(color.charAt(0) != '#')
				color = "#" + color;
			else if(color.charAt(1) == '#')
				color = color.substring(1);
			s = color;
		}
		
		return s; 
	}
	
	private void saveAppInfo(List<UMTaxBean> dataList) {
		// When the page asked for a reset during a pull-to-refresh, the flag is cleared first and
		// every row with a positive id is deleted, whatever its orgid. As a result, rows with
		// positive ids that this response omits are dropped.
		if (MoreApp_EnterpriseVersion.act != null && MoreApp_EnterpriseVersion.act.isNeedDeleteData_PullRefresh) {
			if (MoreApp_EnterpriseVersion.act.isPullRefresh) {
				MoreApp_EnterpriseVersion.act.isNeedDeleteData_PullRefresh = false;
				MyApp.db.deleteByWhere(UMTaxBean.class,"id > 0");
			}
		}
		FinalDb db = MyApp.db;

		db.beginTransaction();
		for(UMTaxBean u : dataList){
			Logger.i("app info:" + u.getSCaption() + ",funcid:" + u.getId() + ",showState:" + u.getLocalShowState());
			
			// Rows are matched on id plus the current org, so the same id under another org is a
			// separate row.
			List<UMTaxBean> localList = db.findAllByWhere(UMTaxBean.class, new StringBuffer("id=").append(u.getId()).append(" and orgid=").append(HttpUtils.ORGID).toString());
			
			if (localList != null && localList.size() > 0) {
				// istatus 2 removes the local row and the file named by picname. An item with that
				// state and no local row is not saved at all.
				if (u.getLocalShowState() == 2) {
					db.deleteByWhere(UMTaxBean.class,new StringBuffer("id=").append(u.getId()).append(" and orgid=").append(HttpUtils.ORGID).toString());
					
					if (u.getImageMd5() != null) {
						FileUtils.deleteFile(u.getImageMd5());
					} 
				}
				else{
					UMTaxBean localData = localList.get(0);
					// isAdd, orderid and lastdate_left are the page's local state that the server does
					// not send, so they are carried over before the row is overwritten.
					u.setIsAdd(localData.getIsAdd());
					u.setOrderid(localData.getOrderid());
					u.setLastdate_left(localData.getLastdate_left());
					
					db.update(u, new StringBuffer("id=").append(u.getId()).append(" and orgid=").append(HttpUtils.ORGID).toString());
					
					// The image is downloaded again after every update or insert, keyed by
					// picname.
					imageDownloader.download(u.getImage(), u.getImageMd5());
				}
			}
			else{
				if (u.getLocalShowState() != 2) {
					db.save(u);
					
					imageDownloader.download(u.getImage(), u.getImageMd5());
				}
			}

		}
		db.endTransaction();
	}

}
