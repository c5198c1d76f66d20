/*
 * Downloads an organization's staff from "getorguser" in one of three modes: all users, one
 * department page by page, or changes since the last stored time. It writes the users into the
 * local FinalDb and then tells the listeners in the static event map. The singleton shares a
 * static client, and its requestType field records the mode of the last request started.
 * saveStaffData reads that field when a reply arrives to decide whether to store a department
 * count. Control runs from a request method through request and the response handler to
 * saveStaffData, saveStaffInfo, updateGroupCount and notifyUI, in that order.
 */
package cn.beldano.enterprise.http;

import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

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

public class StaffHttpRequest {
	private static final String Method = "getorguser";
	private static final String TAG = "http_" + Method;
	
	private static StaffHttpRequest instance;
	
	private StaffHttpRequest() {
	}
	
	public static StaffHttpRequest getInstance() {
		if (instance == null) {
			instance = new StaffHttpRequest();
		}
		getCount = 0;
		return instance;
	}
	
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	private String getAbsoluteUrl() {
		return HttpUtils.getBaseurl() + Method; 
	}
	
	public static HashMap<String, StaffHttpListener> event = new HashMap<String, StaffHttpListener>(2);
	private void notifyUI(boolean isGetDataSuccess, String deptNo) {
		if(event != null){
			for(StaffHttpListener e : event.values()){
				e.onStaffHttpRequest(isGetDataSuccess, deptNo);
			}
		}
	}
	
	/**
	 * Mode sent as TYPE: 0 is a full load, 1 is one department with DEPTNO, and 2 is an update
	 * since requestTime with DATETIME.
	 */
	private int requestType;
	private String requestTime;
	private String requestDeptNo = "";
	
	public void requestAll() {
		requestType = 0;
		request(requestType, 0, null);
	}
	
	/**
	 * curPage is sent as PAGE with PAGELIMIT 100, so each page asks for at most 100 users of
	 * deptNo.
	 */
	public void requestDept(String deptNo, int curPage) {
		requestType = 1;
		requestDeptNo = deptNo;
		request(requestType, curPage, deptNo);
	}
	
	/**
	 * The time is the "Senddate" that saveStaffData stored under TAG from an earlier reply. When
	 * none has been stored yet, the update falls back to a full load.
	 */
	public void requestUpdate() {
		requestTime = HttpUtils.getLastUpdateTime(TAG);
		if (StringToolKit.notBlank(requestTime)) {
			requestType = 2;
			request(requestType, 0, null);
		} else {
			requestAll();
		}
	}
	
	private void request(int type, int curPage, String deptNo) {
		
		RequestParams params = new RequestParams();
		params.put("GUID", "YOUR_GETORGUSER_GUID");
		params.put("TYPE", type);
		params.put("UMID", DataManager.getInstance().mySelf().UMId());
		params.put("ORGID", HttpUtils.ORGID);
		params.put("PAGE", curPage);
		params.put("PAGELIMIT", 100);
		
		// Type 0 sends only the shared parameters. requestTime for type 2 is whatever
		// requestUpdate last read.
		switch (type) {
		case 1:
			params.put("DEPTNO", deptNo);
			break;
		case 2:
			params.put("DATETIME", requestTime);
			Logger.e("staff request time:" + requestTime);
			break;
		}
		
		Logger.i("StaffHttpRequest request type:"+type+",page:"+curPage+",deptNo:"+deptNo);
		client.setTimeout(1500000);
		client.post(getAbsoluteUrl(), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// When CleanStaff is set, the first successful reply wipes every StaffInfoBean row
				// before parsing, even if its body later turns out blank or unparsable. Clearing
				// the flag first keeps later pages of the same load from wiping again.
				if (MyApp.CleanStaff) {
					MyApp.CleanStaff = false;
					MyApp.db.deleteAll(StaffInfoBean.class);
				}
				try {
					String str = new String(responseBody, "UTF-8");
					Logger.i("StaffHttpRequest AsyncHttpResponseHandler:"+str);
					if (StringToolKit.notBlank(str)) {
						saveStaffData(str);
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
	
	private void saveStaffData(String jsonStr){
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if (jObj != null) {
				// An explicit "success":false tells listeners false with no department. Otherwise
				// status 100 is required, and any other status, or a curcount of zero or less,
				// notifies nobody.
				if (jObj.has("success") && !jObj.getBoolean("success")) {
					notifyUI(false, null);
				} else if (jObj.has("status") && jObj.getInt("status") == 100) {
					// getInt throws when allcount, curcount or orgid is absent; the outer catch
					// then drops the reply without notifying.
					int allCount = jObj.getInt("allcount");
					int curcount = jObj.getInt("curcount");
					if (curcount > 0) {
						JSONArray userArray = jObj.getJSONArray("user");
						int len = userArray == null ? 0 : userArray.length();
						if (len > 0) {
							List<StaffInfoBean> dataList = new ArrayList<StaffInfoBean>(len);
							String deptNo = null;
							int orgid = jObj.getInt("orgid");
							for (int i = 0; i < len; i++) {
								JSONObject one = userArray.getJSONObject(i);
								StaffInfoBean staff = new StaffInfoBean();
								staff.setEnterpriseId(orgid);
								staff.setAuthoritytype(0);
								staff.setUmid(one.getInt("umid"));
								// After the loop, deptNo holds the last user's department. allcount
								// is stored as its count only for a department request, whose users
								// are all of that department; a full or update request's total is not.
								deptNo = one.getString("deptno");
								staff.setGroupNo(deptNo);//deptno
								staff.setStaffNo(one.getString("userid"));//userid
								staff.setName(one.getString("name"));
								staff.setPhone(one.getString("phone"));
								staff.setTel(one.getString("tel"));
								staff.setJob(one.getString("job"));
								staff.setType(one.getInt("usertype"));
								int editType = one.getInt("edittype");
								staff.setEditType(editType);
								// edittype 2 sets deleteTag to 1 and anything else sets 0.
								// saveStaffInfo switches on the same edittype to pick insert,
								// update or deletion.
								staff.setDeleteTag(editType == 2 ? 1 : 0);
								staff.setAddress(one.getString("address"));
								staff.setEmail(one.getString("email"));
								staff.setRemark(String.valueOf(one.getInt("order")));
								staff.setScompany(one.getString("company"));
								// phonevisible and label are optional: a missing one only logs and
								// the user is still kept. Because they share one try, a missing
								// phonevisible also skips reading label.
								try {
									staff.setPhonevisible(one.getInt("phonevisible"));
									staff.setLable(one.getJSONArray("label").toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dataList.add(staff);
							}
							// Users are stored before notifyUI, so listeners can read them from
							// the database. The deptNo passed is that of the last user in the
							// array.
							saveStaffInfo(dataList);
							if (requestType == 1)
								updateGroupCount(deptNo, allCount);
							notifyUI(true, deptNo);
						}
						// The server's "Senddate" is stored only once the users are saved, so a
						// parse failure leaves the time that requestUpdate sends as DATETIME.
						if (jObj.has("Senddate")) {
							HttpUtils.setUpdateTime(TAG, jObj.getString("Senddate"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static int getCount = 0;
	/**
	 * The count is written under HttpUtils.ORGID, not the orgid taken from the reply.
	 */
	private void updateGroupCount(String deptNo, int count) {
		StaffInforBeanDao.updateGroupCount(HttpUtils.ORGID, deptNo, count);
	}
	
	/**
	 * Runs the whole batch inside one transaction. Each bean is matched to a stored row by phone
	 * or staff number within its enterprise. Edit types 0 and 1 update that row, reusing its id,
	 * or save a new one. Type 2 updates an existing row and drops its cached icon, whose key is
	 * umid and enterprise id joined by "_" (umid 42 in enterprise 7 gives "42_7"). A deletion with
	 * no stored row, or any other edit type, does nothing.
	 */
	public void saveStaffInfo(List<StaffInfoBean> dataList) {
		FinalDb db = MyApp.db;
		db.beginTransaction();
		for(StaffInfoBean bean : dataList){
			StaffInfoBean staff = StaffInforBeanDao.queryOneByPhoneOrStaffNo(bean.getPhone(), bean.getStaffNo(), bean.getEnterpriseId());
			switch (bean.getEditType()) {
			case 0://添加
			case 1://修改
				if (staff != null) {
					bean.setId(staff.getId());
					db.update(bean);
				} else {
					db.save(bean);
				}
				break;
			case 2: //删除人员
				if (staff != null) {
					bean.setId(staff.getId());
					StaffInforBeanDao.updateStaff(db, bean);
					String iconKey = staff.getUmid() + "_" + staff.getEnterpriseId();
					IconLoader.deleteIcon(iconKey);
					MyApp.myApp.removeIcon(iconKey);
				}
				break;
			}
		}
		db.endTransaction();
	}
	
	/**
	 * existedStaffMap returns a flag and a map. A true flag takes the same per-row lookup as
	 * saveStaffInfo. Otherwise a null map saves every bean as new, and a non-null map matches
	 * beans by umid to stored row ids.
	 */
	private void saveStaffInfoOptimized(List<StaffInfoBean> dataList) {
		FinalDb db = MyApp.db;
		Object[] obj = StaffInforBeanDao.existedStaffMap(HttpUtils.ORGID);
		db.beginTransaction();
		if ((Boolean)obj[0]) {
			for(StaffInfoBean bean : dataList){
				StaffInfoBean staff = StaffInforBeanDao.queryOneByPhoneOrStaffNo(bean.getPhone(), bean.getStaffNo(), bean.getEnterpriseId());
				switch (bean.getEditType()) {
				case 0://添加
				case 1://修改
					if (staff != null) {
						bean.setId(staff.getId());
						db.update(bean);
					} else {
						db.save(bean);
					}
					break;
				case 2: //删除人员
					if (staff != null) {
						bean.setId(staff.getId());
						// The where clause restricts the update to the matched id and the bean's
						// umid.
						db.update(bean, "id == "+staff.getId()+" and umid=="+bean.getUmid());
						String iconKey = staff.getUmid() + "_" + staff.getEnterpriseId();
						IconLoader.deleteIcon(iconKey);
						MyApp.myApp.removeIcon(iconKey);
					}
					break;
				}
			}
		} else {
			if (obj[1] == null) {
				for(StaffInfoBean bean : dataList){
					db.save(bean);
				}
			} else {
				HashMap<Integer, Integer> map = (HashMap<Integer, Integer>)obj[1];
				for (StaffInfoBean bean : dataList) {
					// A umid found in the map is updated under its stored id, and type 2 also
					// drops its icon. An unknown umid is saved as a new row, whatever its edit
					// type.
					if (map.containsKey(bean.getUmid())) {
						switch (bean.getEditType()) {
						case 0:
						case 1:
							bean.setId(map.get(bean.getUmid()));
							db.update(bean);
							break;
						case 2:
							bean.setId(map.get(bean.getUmid()));
							db.update(bean);
							String iconKey = bean.getUmid() + "_" + bean.getEnterpriseId();
							IconLoader.deleteIcon(iconKey);
							MyApp.myApp.removeIcon(iconKey);
							break;
						}
					} else {
						db.save(bean);
					}
				}
			}
		}
		db.endTransaction();
	}
	
	public interface StaffHttpListener {
		public void onStaffHttpRequest(boolean isGetDataSuccess, String deptNo);
	}
}
