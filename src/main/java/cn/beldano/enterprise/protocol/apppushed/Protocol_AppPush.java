/*
 * Decodes binary push messages whose first byte is 87 into database records and listener
 * callbacks. parse reads a little-endian header (type byte, receiver umid, one skipped byte,
 * orgid, JSON length) and then a JSON body. The body's "type" decides how each "data" entry is
 * mapped: most kinds become AppPushBean rows, kind 6 becomes PublicNumberMsgBean rows, and kind 7
 * rooms with roomtype 1 start VideoMeetActivity instead of being stored. Collected rows are saved
 * through MyApp.db, and then every GetAppPushListener in event receives one of the two lists. Kind
 * 9 entries also notify each GetReviewPushListener in reviewEvent during the loop, and callers
 * register listeners by putting them into these two public maps under a string key.
 */
package cn.beldano.enterprise.protocol.apppushed;

import android.content.Intent;
import android.util.Log;

import cn.beldano.enterprise.activity.VideoMeetActivity;
import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.db.bean.PublicNumberMsgBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.PublicNumberBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_AppPush implements I_umProtocol {
	
	private static final String TAG = "Protocol_AppPush";
	
	@Override
	public byte type() {
		// Protocol code for this message; parse rejects any buffer whose first byte differs from
		// it.
		return 87;
	}
	
	@Override
	public boolean parse(byte[] msg, int len) {
		// Only the type byte is checked before decoding. A mismatch returns false with nothing
		// else read, while every matching message returns true, even when its JSON is absent or
		// malformed.
		if(msg[0]!=type())return false;
		
		int umid,orgid;short jsonlength;String josnStr ="";int pushtype = 0;
		// Wrapping with len limits reads to the first len bytes. The fixed header takes 12 bytes
		// (1+4+1+4+2), so the JSON begins at offset 12.
		ByteBuffer buff = ByteBuffer.wrap(msg,0,len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();
		umid = buff.getInt();
		// Skips the byte between umid and orgid; its value is not used.
		buff.get();
		orgid=buff.getInt();
		jsonlength = buff.getShort();
		
		
		// The body is read only when its length is positive and fits in what is left. With len
		// 112, 100 bytes remain after the header, so a length of 100 is read and 101 is ignored.
		// getShort is signed, so a length field of 32768 or more reads as negative and is also
		// ignored, which leaves josnStr empty and skips everything below.
		if(jsonlength>0 && jsonlength<=buff.remaining()){
			byte[] josnbytes = new byte[jsonlength];
			buff.get(josnbytes);
			// Decoded with the platform default charset.
			josnStr = new String(josnbytes);					
		}
		ArrayList<AppPushBean> list = new ArrayList<AppPushBean>();
		ArrayList<PublicNumberMsgBean> publicMsgList = new ArrayList<PublicNumberMsgBean>();
		if(josnStr.length()>0){
			try {
				Log.i(TAG,"josnStr-->" + josnStr);
				JSONObject funcJsonObject = new JSONObject(josnStr);
				// pushtype is read once for the whole message, so every entry in data is treated
				// as the same kind. It stays 0 if the JSON cannot be parsed.
				pushtype = funcJsonObject.getInt("type");
				int count = funcJsonObject.getInt("count");
				
				JSONArray jsonArray = funcJsonObject.getJSONArray("data");
				// Iterates count times as sent. If an index or a required key is missing, the
				// JSONException leaves the loop, and beans added before it are still saved and
				// dispatched below.
				for (int i = 0; i < count; i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// A bean is created for every entry even when its kind never adds it to list,
					// as with kinds 3 and 6.
					AppPushBean bean = new AppPushBean();
					// Kinds 0, 1, 2, 4, 6, 8 and 9 read with get*, so each key they read must be
					// present, while kinds 5 and 7 tolerate missing keys.
					if(pushtype==0){
						int createumid = jsonObject.getInt("createumid");
						String schedule = jsonObject.getString("schedule");
						String editdate = jsonObject.getString("editdate");
						int edittype = jsonObject.getInt("edittype");
						String content = jsonObject.getString("content") ;
						String startdate = jsonObject.getString("startdate") ;
						String enddate = jsonObject.getString("enddate") ;
						bean.setObjectid(schedule);
						bean.setCreateumid(createumid);
						// editdate arrives as a string and is stored as a long through
						// StringToolKit.String2long.
						bean.setEditdate(StringToolKit.String2long(editdate));
						bean.setScaption(content);
						bean.setEdittype(edittype);
						bean.setType(pushtype);
						bean.setUmid(umid);
						bean.setOrgid(orgid);
						
						list.add(bean);
					}else if(pushtype==1){
						int etype = jsonObject.getInt("etype");
						String sname = jsonObject.getString("sname");
						int projectid = jsonObject.getInt("projectid");
						int projecttype = jsonObject.getInt("projecttype");
						int createumid = jsonObject.getInt("createumid");
						String startdate = jsonObject.getString("startdate");
						String enddate = jsonObject.getString("enddate");
						String editdate = jsonObject.getString("editdate");
						int usertype = jsonObject.getInt("usertype");
						// The numeric projectid is kept as a string object id, so 42 becomes "42".
						bean.setObjectid(projectid+"");
						bean.setCreateumid(createumid);
						bean.setEdittype(etype);
						bean.setEditdate(StringToolKit.String2long(editdate));
						bean.setScaption(sname);
						bean.setType(pushtype);
						bean.setUmid(umid);
						bean.setOrgid(orgid);
						bean.setUsertype(usertype);
						list.add(bean);
					}else if(pushtype==2){
						int jobid = jsonObject.getInt("jobid");
						int createumid = jsonObject.getInt("createumid");
						String sname = jsonObject.getString("sname");
						String startdate = jsonObject.getString("startdate");
						String enddate = jsonObject.getString("enddate");
						String createdate = jsonObject.getString("createdate");
						String editdate = jsonObject.getString("editdate");
						int edittype = jsonObject.getInt("edittype");
						int usertype = jsonObject.getInt("usertype");
						bean.setObjectid(jobid+"");
						bean.setCreateumid(createumid);
						bean.setEditdate(StringToolKit.String2long(editdate));
						bean.setScaption(sname);
						bean.setType(pushtype);
						bean.setEdittype(edittype);
						bean.setUmid(umid);
						bean.setOrgid(orgid);
						
						list.add(bean);
					}else if(pushtype==3){
						//类型3不做处理
					}else if(pushtype==4){
						// usertype picks the field set. Values 0 and 1 share one set, 2 adds
						// package, runtime and message fields, and 3 stores review fields. Any
						// other value keeps only type, umid and orgid, but the bean is still
						// listed.
						int usertype = jsonObject.getInt("usertype");
						bean.setType(pushtype);
						switch (usertype) {
						case 0:
						case 1:
							int edittype = jsonObject.getInt("edittype");
							String userid = jsonObject.getString("userid");
							String editdate = jsonObject.getString("editdate");
							String phone = jsonObject.getString("phone");
							String name = jsonObject.getString("name");
							int createumid = jsonObject.getInt("createumid");
							bean.setUsertype(usertype);
							bean.setEdittype(edittype);
							bean.setChangeid(userid);
							bean.setEditdate(StringToolKit.String2long(editdate));
							bean.setPhone(phone);
							// The name is wrapped in 【】 only for usertypes 0 and 1; usertype 2
							// stores it as sent.
							bean.setName("【"+name+"】");
							bean.setCreateumid(createumid);
							break;
						case 2:
							 // These assignments reuse the edittype, userid, editdate, phone, name
							 // and createumid variables declared under case 0/1, since all cases
							 // of a switch share one scope.
							 edittype = jsonObject.getInt("edittype");
							 userid = jsonObject.getString("userid");
							 editdate = jsonObject.getString("editdate");
							String packid = jsonObject.getString("packid");
							String runtime = jsonObject.getString("runtime");
							String inermsg = jsonObject.getString("msg");
							phone = jsonObject.getString("phone");
							name = jsonObject.getString("name");
							createumid = jsonObject.getInt("createumid");
							bean.setUsertype(usertype);
							bean.setEdittype(edittype);
							bean.setChangeid(userid);
							bean.setEditdate(StringToolKit.String2long(editdate));
							bean.setPackid(packid);
							bean.setRuntime(StringToolKit.String2long(runtime));
							bean.setScaption(inermsg);
							bean.setPhone(phone);
							bean.setName(name);
							bean.setCreateumid(createumid);
							break;
						case 3:
							 edittype = jsonObject.getInt("edittype");
							 userid = jsonObject.getString("userid");
							 editdate = jsonObject.getString("editdate");
							 packid = jsonObject.getString("packid");
							String reviewpickid = jsonObject.getString("reviewpackid");
							int reviewumid = jsonObject.getInt("reviewumid");
							bean.setUsertype(usertype);
							bean.setEdittype(edittype);
							bean.setChangeid(userid);
							bean.setEditdate(StringToolKit.String2long(editdate));
							bean.setPackid(packid);
							bean.setReviewpickid(reviewpickid);
							// For usertype 3 the creator field holds reviewumid; no createumid key
							// is read.
							bean.setCreateumid(reviewumid);
							break;
						default:
							break;
						}
						
						bean.setUmid(umid);
						bean.setOrgid(orgid);
						list.add(bean);
					}else if(pushtype==5){
						  // 假单审核推送消息
						  int leaveumid = jsonObject.optInt("leaveumid");
						  String href = jsonObject.optString("href");
						  String leaveid = jsonObject.optString("leaveid");
						  double leavedate = jsonObject.optDouble("leavedate");
						  String editdate = jsonObject.optString("editdate");
						  String leavestart = jsonObject.optString("leavestart");
						  String leaveend = jsonObject.optString("leaveend");
						  String leavetype = jsonObject.optString("leavetype");
						  String sunit = jsonObject.optString("sunit");
						  String leavetypename = jsonObject.optString("leavetypename");
						  bean.setCreateumid(leaveumid);
						  bean.setStatus(0);
						  bean.setAddress(href);
						  bean.setObjectid(leaveid);
						  bean.setLeavedate(leavedate);
						  bean.setEditdate(StringToolKit.String2long(editdate));
						  bean.setStarttime(StringToolKit.String2long(leavestart));
						  bean.setEndtime(StringToolKit.String2long(leaveend));
						  bean.setScaption(leavetype);
						  bean.setSunit(sunit);
						  bean.setLeavetypename(leavetypename);
						  bean.setType(pushtype);
						  bean.setUmid(umid);
						  bean.setOrgid(orgid);
						  list.add(bean);
					}else if(pushtype==6){
						//公众号
						PublicNumberMsgBean b6 = new PublicNumberMsgBean();
						// Public-account entries go to publicMsgList, not list, and carry orgid
						// but not the receiver umid.
						String publicinfoid = jsonObject.getString("publicinfoid");
						String url 			= jsonObject.getString("url");
						String caption = jsonObject.getString("caption");
						String introduction = jsonObject.getString("introduction");
						String picurl = jsonObject.getString("picurl");
						String sendpublicnumberid = jsonObject.getString("publicnumid");
						String sendpublicnumbername = jsonObject.getString("publicname");
						int sendumid =  jsonObject.getInt("sendumid");
						String senddate = jsonObject.getString("senddate");
						
						b6.setPublicinfoid(publicinfoid);
						b6.setUrl(url);
						b6.setCaption(caption);
						b6.setIntroduction(introduction);
						b6.setPicurl(picurl);
						b6.setSendpublicnumberid(sendpublicnumberid);
						b6.setSendpublicnumbername(sendpublicnumbername);
						b6.setSendumid(sendumid);
						b6.setSenddate(senddate);
						b6.setOrgid(orgid);
						
						publicMsgList.add(b6);	
						
					}else if(pushtype==7){
						// Every field falls back to a default when its key is absent, so a bare
						// entry yields empty strings, zeros and an empty userlist array.
						String roomid = "";
						String roomname ="";
						int createumid = 0;
						int roomtype=0;
						String picmd5 ="";
						String livedate = "";
						String editdate = "";
						String liveaddress = "";
						JSONArray array;
						
						if(jsonObject.has("roomid"))roomid = jsonObject.getString("roomid");
						if(jsonObject.has("roomname"))roomname = jsonObject.getString("roomname");;
						if(jsonObject.has("createumid"))createumid = jsonObject.getInt("createumid");;
						if(jsonObject.has("roomtype"))roomtype = jsonObject.getInt("roomtype");;
						if(jsonObject.has("picmd5"))picmd5 = jsonObject.getString("picmd5");;
						if(jsonObject.has("livedate"))livedate = jsonObject.getString("livedate");;
						if(jsonObject.has("editdate"))editdate = jsonObject.getString("editdate");;
						if(jsonObject.has("liveaddress"))liveaddress = jsonObject.getString("liveaddress");;
							if(jsonObject.has("userlist"))
								array = jsonObject.getJSONArray("userlist");
							else
								array = new JSONArray();
					
						
						bean.setCreateumid(createumid);
						bean.setChangeid(roomid);
						bean.setName(roomname);
						bean.setType(pushtype);
						// The user list is kept as JSON text, for example [] when userlist is
						// missing.
						bean.setSjson(array.toString());
						// roomtype is stored in the edittype slot.
						bean.setEdittype(roomtype);
						bean.setScaption("直播");
						bean.setEditdate(StringToolKit.String2long(editdate));
						bean.setUmid(umid);
						bean.setOrgid(orgid);
						// A roomtype 1 entry opens VideoMeetActivity at once from MyApp.myApp and
						// is not added to list, so it is neither saved nor passed to listeners.
						// FLAG_ACTIVITY_NEW_TASK is required when an activity is started outside
						// an activity context. When MyApp.myApp is null, the entry is stored like
						// any other room.
						if(roomtype==1&&MyApp.myApp!=null){
							Intent video = new Intent(MyApp.myApp,VideoMeetActivity.class);
							video.putExtra("createumid", createumid);
							video.putExtra("userlist", array.toString());
							video.putExtra("roomid", roomid);
							video.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MyApp.myApp.startActivity(video);
						}else{
							list.add(bean);
						}
						
					}else if(pushtype == 8)
					{
						String username = jsonObject.getString("username");
						String applydate = jsonObject.getString("applydate");
						String href = jsonObject.getString("href");
						
						bean.setName(username);
						bean.setAddress(href);
						bean.setEditdate(StringToolKit.String2long(applydate));
						bean.setScaption("成员待审核");
						bean.setContent(username + " 申请加入组织");
						bean.setType(pushtype);
						bean.setUmid(umid);
						bean.setOrgid(orgid);
						
						list.add(bean);
						// The invite flag is set once for each kind 8 entry, before anything is
						// saved.
						MConfiguration.getInstance().saveInviteIsRed(1);
					}else if(pushtype == 9)
					{
						String dailyLogId = jsonObject.getString("dailylogid");
						int createumid = jsonObject.getInt("umid");
						String editdate = jsonObject.getString("editdate");
						bean.setObjectid(dailyLogId);
						bean.setCreateumid(createumid);
						bean.setEditdate(StringToolKit.String2long(editdate));
						bean.setType(pushtype);
						bean.setUmid(umid);
						bean.setOrgid(orgid);
						list.add(bean);
						// Review listeners are called inside the loop, once per kind 9 entry and
						// before any bean is saved, with that entry's dailylogid.
						if(reviewEvent.size() > 0){
							for (GetReviewPushListener e : reviewEvent.values()) {
								e.onGetReviewPushResponse(umid, orgid, jsonObject.getString("dailylogid"));
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The pushes are kept for AppPushActivity and CrmPushActivity, public-account
			// messages for PublicNumberActivity, each counted as unread on its account.
			for (AppPushBean bean : list) {
				MyApp.db.save(bean);
			}
			for (PublicNumberMsgBean bean : publicMsgList) {
				MyApp.db.save(bean);
				// Each saved message updates the unread state of its sending account within orgid,
				// once per message.
				PublicNumberBeanDao.updateunreadById(orgid, bean.getSendpublicnumberid());
			}
			// Listeners fire only when event has entries. Kind 6 goes to
			// OnGetPublicNumberMessageResponse, and every other kind, including 3, unknown kinds
			// and a failed parse, goes to OnGetAppPushResponse, possibly with an empty list.
			// HashMap iteration gives the listeners no defined order.
			if (event.size() > 0) {
				if (pushtype != 6) {
					for (GetAppPushListener e : event.values()) {
						e.OnGetAppPushResponse(umid,orgid,list);
					}
				} else if (pushtype == 6) {
					for (GetAppPushListener e : event.values()) {
						e.OnGetPublicNumberMessageResponse(umid,orgid,publicMsgList);
					}
				}
			}
		}	
		return true;
	}
	
	/**
	 * Only one of the two methods is called per decoded message, with the receiver umid, orgid and
	 * the list matching the message's kind.
	 */
	public interface GetAppPushListener{
		public void OnGetAppPushResponse(int UM,int ORGID, ArrayList<AppPushBean> list);
		public void OnGetPublicNumberMessageResponse(int UM,int ORGID, ArrayList<PublicNumberMsgBean> publicMsgList);
	}
	/**
	 * Putting a listener under a key already in use replaces the earlier one. parse iterates this
	 * map on the thread that calls it.
	 */
	public HashMap<String, GetAppPushListener> event = new HashMap<String, GetAppPushListener>();
	
	/**
	 * Called synchronously from parse, only for kind 9 entries.
	 */
	public interface GetReviewPushListener{
		public void onGetReviewPushResponse(int umid, int orgid,String dailyLogId);
	}
	
	/**
	 * Keyed like event; a listener stays registered until its key is removed.
	 */
	public HashMap<String, GetReviewPushListener> reviewEvent = new HashMap<String, GetReviewPushListener>();
}
