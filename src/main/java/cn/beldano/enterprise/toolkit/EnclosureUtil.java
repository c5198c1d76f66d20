/*
 * Parses the filelist array of a log's JSON into LXLogEnclosureBean objects and starts uploads for
 * beans not yet uploaded. The first loader fills a list the caller passes in, refreshes its
 * adapter and returns the parsed root object. The second returns a new list. Each parsed bean gets
 * a random uppercase id in braces, and uploadEnclosure replaces that id again before handing it to
 * the uploader.
 */
package cn.beldano.enterprise.toolkit;

import android.widget.BaseAdapter;

import cn.beldano.um3.data.MyApp;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnclosureUtil {

	/**
	 * 加载附件数据
	 * @param strJson  日志数据
	 * @param listDataEnclosure  附件数据列表
	 * @param enclosureAdapter 附件数据适配器
	 */
	public static JSONObject loadEnclosureData(String strJson,List<LXLogEnclosureBean> listDataEnclosure,BaseAdapter enclosureAdapter) {
		// For null or empty input the list is left untouched and an empty object is returned, but
		// the adapter is still notified.
		JSONObject jObj = new JSONObject();
		if (strJson != null && strJson.length() > 0) {
			listDataEnclosure.clear();
			try {
				jObj = new JSONObject(strJson);
				JSONArray jArray = jObj.optJSONArray("filelist");
				// A missing filelist yields no items, and the list stays cleared.
				for (int j = 0; jArray !=null && j<jArray.length(); j++) {
					LXLogEnclosureBean  enclosureBean = new LXLogEnclosureBean ();
					JSONObject subJObj = jArray.getJSONObject(j);
					enclosureBean.setDailylogid("{"+UUID.randomUUID().toString().toUpperCase()+"}");
					// getString, getLong and getInt throw on a missing key, which ends parsing:
					// beans built before the bad item stay in the list, later ones are lost, and
					// jObj is still returned.
					enclosureBean.setEnclosuremd5(subJObj.getString("filemd5"));
					enclosureBean.setEnclosurename(subJObj.getString("filename"));
					enclosureBean.setEnclosuresize(subJObj.getLong("filesize"));
					enclosureBean.setEnclosuretype(subJObj.getInt("filetype"));
					// localstatus defaults to 1 when absent, and uploadEnclosure uploads only
					// beans whose status is 0.
					enclosureBean.setLocalstatus(subJObj.optInt("localstatus",1));
					enclosureBean.setEnclosurepath(subJObj.optString("filepath"));
					listDataEnclosure.add(enclosureBean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		enclosureAdapter.notifyDataSetChanged();
		
		return jObj;
	}
	
	/**
	 * 加载附件数据, 解析JSON string为LXLogEnclosureBean的List
	 * @param strJson  日志数据
	 */
	public static List<LXLogEnclosureBean> loadEnclosureData(String strJson) {
		JSONObject jObj = new JSONObject();
		
		List<LXLogEnclosureBean> list = new ArrayList<LXLogEnclosureBean>();
		
		if (strJson != null && strJson.length() > 0) {
			list.clear();
			try {
				jObj = new JSONObject(strJson);
				JSONArray jArray = jObj.optJSONArray("filelist");
				// Same parsing as the adapter version; a JSON error returns the beans parsed so
				// far.
				for (int j = 0; jArray !=null && j<jArray.length(); j++) {
					LXLogEnclosureBean  enclosureBean = new LXLogEnclosureBean ();
					JSONObject subJObj = jArray.getJSONObject(j);
					enclosureBean.setDailylogid("{"+UUID.randomUUID().toString().toUpperCase()+"}");
					enclosureBean.setEnclosuremd5(subJObj.getString("filemd5"));
					enclosureBean.setEnclosurename(subJObj.getString("filename"));
					enclosureBean.setEnclosuresize(subJObj.getLong("filesize"));
					enclosureBean.setEnclosuretype(subJObj.getInt("filetype"));
					enclosureBean.setLocalstatus(subJObj.optInt("localstatus",1));
					enclosureBean.setEnclosurepath(subJObj.optString("filepath"));
					list.add(enclosureBean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	/**
	 * 上传附件
	 * @param listDataEnclosure 附件数据列表
	 */
	public static void uploadEnclosure(List<LXLogEnclosureBean> listDataEnclosure, int flag) {
		for (int i = 0; i < listDataEnclosure.size(); i++) {
			LXLogEnclosureBean  enclosureBean = listDataEnclosure.get(i);
			// The id is replaced before the status checks, so every bean in the list gets a new
			// id, whether it is uploaded or not, and the uploader receives that new id.
			enclosureBean.setDailylogid("{"+UUID.randomUUID().toString().toUpperCase()+"}");
			if (enclosureBean.getLocalstatus() == 0) {  //未上传
				if (!enclosureBean.isUploadStatus()) {
					// An exception from one upload is printed and the loop goes on to the next
					// bean.
					try {
						MyApp.myApp.gFileUploader.uploadFile(  
								enclosureBean.getEnclosurepath(),
								enclosureBean.getEnclosuremd5(),
								enclosureBean.getDailylogid(),
								enclosureBean.getEnclosurename(),
								true, flag);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
