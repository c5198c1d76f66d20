package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.data.SupervisedMessage;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息详情列表适配器
 */
public class LXMessageDetailAdapter extends BaseAdapter{
	
	private MessageDetailDBAdapter dbAdapter;
	private Context myContext;
	private AnimationDrawable frameanim;
	private String number;
	private String name;
	private int umid;
	private HashMap<String,String> localDeviceMap = new HashMap<String,String>(8);		//设备uuid到设备名的缓存

	private Map<String,Bitmap> picMap = null;
	private MessageDetailDBAdapter msgDetailDBAdapter = null;
	
	private int itemBgColor = 0;
	
	/**
	 * Re-sends a schedule message under a new GUID: the old row (type 7000, same date) is
	 * replaced, the message is registered for monitoring, sent, and then messageId is advanced.
	 */
	private void reSendAgendaMsg(MessageDetail message) throws Exception {
		Long date = message.date();
		int toumid = Integer.parseInt(message.getUmid());
		final SupervisedMessage monitorMsg = new SupervisedMessage(toumid, MyApp.myApp.messageId, message.content(), date, message.number(),message.getIsimportant());
		
		// 添加到监控链表
		monitorMsg.setMsgTag(1);
		// Holding msgLock keeps the monitorMap entry, the DB row, the send and the messageId
		// increment together, so all of them use the same messageId and GUID.
		synchronized (MyApp.myApp.msgLock) {
			ArrayList<String> remark = new ArrayList<String>();
			remark.add(message.getRemark());
			// 生成GUID --- UUID
			UUID uuid = UUID.randomUUID();
			monitorMsg.setGuid(uuid.toString());
			// The same GUID keys the monitor entry, is stored in the DB row and is sent with the
			// message.
			MyApp.myApp.monitorMap.put(uuid.toString(), monitorMsg);
			
			MessageDetailDBAdapter dbAdapter = new MessageDetailDBAdapter(MyApp.myApp);
			dbAdapter.open();
			// The old row is found by type 7000 and its date; the new row keeps that date, so it
			// replaces the old one in place.
			dbAdapter.deleteOneData(7000, date);
			dbAdapter.insertFileData_Umid(7000, message.content(), date,
					number, 1, message.getRemark(), "", umid, "", uuid==null?MyApp.myApp.messageId+"":uuid.toString(), "[日程]",message.getIsimportant(),message.getIsread());
			dbAdapter.close();
			
			// 发送点对点消息
			MyApp.myApp.message.sendMessage(umid, MyApp.myApp.messageId , message.content(), (byte) 6,remark,uuid,message.getIsimportant());
			// 开始监控
			MyApp.myApp.beginMsgMonitor(0, monitorMsg);
			
			// Wraps before incrementing, so after Integer.MAX_VALUE the next id is 1, not a
			// negative overflow.
			if (MyApp.myApp.messageId == Integer.MAX_VALUE) {
				MyApp.myApp.messageId = 0;
			}
			MyApp.myApp.messageId++;
		}
	}
	/**
	 * 消息详情对比器，按时间先后排序
	 */
	private class MessageDetailComparator implements Comparator<MessageDetail> {
		@Override
		public int compare(MessageDetail object1, MessageDetail object2) {
			// Orders by date, earliest first: -1 when object1 is earlier.
			return object2.date() - object1.date() > 0 ? -1 : 1;
		}
	}
	
	/**
	 * Returns "来自[name]" for a known device uuid, otherwise "". Order: own device, then the cache,
	 * then the device list in the configuration.
	 */
	private String getDeviceName(String deviceuuid){
		
		if(UMService.mySelfDeviceUUID != null && UMService.mySelfDeviceUUID.equals(deviceuuid)){	//如果是自己的设备
			// Our own device with no name gives "" rather than "来自[null]".
			return UMService.mySelfDeviceName != null ? "来自["+UMService.mySelfDeviceName + "]" : "";
		}
		
		if(localDeviceMap != null && localDeviceMap.size() > 0){
			String mName = localDeviceMap.get(deviceuuid);
			if(StringToolKit.notBlank(mName)){
				return "来自["+mName+"]";
			}
		}
		
		// Cache miss: re-reads the configuration and loads every {"uuid","name"} entry from its
		// "device" array into the cache before looking again.
		MConfiguration conf = MConfiguration.getInstance();
		conf.readConfig(myContext);
		String deviceJson = conf.deviceJsonString;
		
		if(StringToolKit.isBlank(deviceJson)){
			return "";
		}
		
		try {
			JSONObject jobj = new JSONObject(deviceJson);
			JSONArray jarray = jobj.getJSONArray("device");
			int deviceSize = jarray.length();
			if(deviceSize > 0){
				JSONObject jobjson;
				for(int i = 0 ; i <deviceSize; i++){
					jobjson = jarray.getJSONObject(i);
					localDeviceMap.put(jobjson.getString("uuid"), jobjson.getString("name"));
				}
				String mName = localDeviceMap.get(deviceuuid);
				if(StringToolKit.notBlank(mName)){
					return "来自["+mName+"]";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
	
	private String InsertDeviceUuid(){
		return StringToolKit.notBlank(UMService.mySelfDeviceUUID)?UMService.mySelfDeviceUUID:"";
	}

	/**
	 * Loads a picture by file uuid, caching it in picMap. Sent pictures come from getUMPicShort,
	 * received ones from the "um_file" download folder. A panel of type sendPic or getPic must
	 * match issendpic. A blank uuid returns null and leaves the panel untouched.
	 */
	private Bitmap showPic(BasePanel panel,boolean issendpic,String uuid) {
		Bitmap bitmap = null;
		if (StringToolKit.notBlank(uuid)) {
			if(picMap != null){
				bitmap = picMap.get(uuid);
			}else{
				picMap = new HashMap<String, Bitmap>(8);
			}
			
			if (bitmap == null) {
				if(issendpic){
					bitmap = FileUtils.getUMPicShort(uuid);
				}else{
					bitmap = FileUtils.getDownLoadPic("um_file", uuid);
				}
				// A failed load stores null, which reads back as a miss, so the load is tried
				// again on the next call.
				picMap.put(uuid, bitmap);
			}
		}
		
		if (bitmap != null) {
			if(issendpic){
				((sendPic)panel).setPicture(bitmap);
			}else{
			((getPic)panel).setPicture(bitmap);
			}
		}

		return bitmap;
	}

	/**
	 * 更新消息的已读状态和发送状态
	 * @param savestate
	 * @param msg
	 */
	public void updateMsgState(int savestate, MessageDetail msg){
		// The database is written first, then the in-memory message, so the list shows a state
		// only once it is stored.
		if (msgDetailDBAdapter == null) {
			msgDetailDBAdapter = new MessageDetailDBAdapter(myContext);
		}
		msgDetailDBAdapter.open();
		msgDetailDBAdapter.updateMsgState(savestate, msg, number);
		msgDetailDBAdapter.close();
		
		msg.setSavestate(savestate);
	}
	
	private void setItemBgColor(RelativeLayout relativeLayout){
		if(relativeLayout != null){
			// 0 means the color is not yet resolved; the resource is read once and reused for
			// every item.
			if(itemBgColor == 0){
				itemBgColor = myContext.getResources().getColor(R.color.msg_detail);
			}
			relativeLayout.setBackgroundColor(itemBgColor);
		}
	}
	
	/**
	 * 文本超链接
	 * @param str
	 * @param tView
	 */
	private void setTextUrl(String str, TextView tView) {
		String url = StringToolKit.getUrl(str);
		if (StringToolKit.notBlank(url)) {
			
			int urlStart = str.indexOf(url);
			int urlLen = url.length();
			String strLeft = "";
			String strRight = "";
			if(urlStart>0){
				strLeft = str.substring(0,urlStart);
			}
			if(urlStart+urlLen < str.length()){
				strRight = str.substring(urlStart+url.length());
			}
			
			tView.setText(strLeft+Html.fromHtml("<u>" + url + "</u>")+strRight);
			
			final String urlTemp = url;
			tView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					//暂支持 http:// https://
					String newUrl = urlTemp;
					if(!urlTemp.startsWith("http://") && !urlTemp.startsWith("https://")){
						newUrl = "http://"+urlTemp;
					}
					
					Intent web = new Intent(myContext,UMWebBowser.class);
					Recommend recommend = new Recommend();
					recommend.setUrlStr(newUrl );
					UMTaxBean bean = new UMTaxBean();
					bean.setEditmode(0);
					web.putExtra("Recommend", recommend);
					web.putExtra("bean", bean);
					myContext.startActivity(web);
				}
			});
		}else if(StringToolKit.isOnlyNum(str)){
			 SpannableStringBuilder style=new SpannableStringBuilder(str);   
		        // 利用ForegroundColorSpan改变字体颜色    
		        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);   
		         // 整段号码设为蓝色   
		         style.setSpan(blueSpan, 0, style.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);  
			 //下面为下划线
				tView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		        // setFlags replaced every paint flag with the underline flag, so anti-aliasing is
		        // turned back on here.
		        tView.getPaint().setAntiAlias(true);
		        tView.setText(style);  
			
			
			tView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					//拨打该号码
					Intent intent = new Intent("android.intent.action.CALL",Uri.parse("tel:"+str));
					myContext.startActivity(intent);
				}
			});
		}
	}

	/**
	 * 日程消息的item panel
	 */
	private class AgendaViewHolder extends BasePanel{

		private IconPanel icon;
		private TextView timeTv;
		private TextView tv_read;
		private TextView textVContent;
		private ImageView status;
		private TextView deviceText;
		private RelativeLayout level_panel;
		private FrameLayout line_panel;
		private TextView level;
		private ProgressBar progress;
		private RelativeLayout msgDetailLayout;
		
		public AgendaViewHolder(View v) {
			super(v);
			init();
		}
		
		private void init() {
			icon = new IconPanel(mView);
			timeTv = (TextView) load(R.id.chat_time);
			tv_read = (TextView) load(R.id.tv_read);
			textVContent = (TextView) load(R.id.content);
			status = (ImageView) load(R.id.status_messageDetail_to);
			deviceText = (TextView) load(R.id.deviceText);
			level_panel = (RelativeLayout) load(R.id.level_panel);
			line_panel = (FrameLayout) load(R.id.line);
			level = (TextView) load(R.id.level);
			progress = (ProgressBar) load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout) load(R.id.msgDetailLayout);

			setItemBgColor(msgDetailLayout);
		}
		
		private void setTime(boolean visible) {
			if (visible) {
				line_panel.setVisibility(View.VISIBLE);
				timeTv.setVisibility(View.VISIBLE);
			} else {
				line_panel.setVisibility(View.GONE);
				timeTv.setVisibility(View.GONE);
			}
		}
		
		private void setTime(String content){
			timeTv.setText(content);
		}
		
		/**
		 * The device label is hidden when the text is blank or savestate is -1, 1 or 2; only other
		 * states show it.
		 */
		private void setDevice(MessageDetail message,String uuid){
			if(StringToolKit.isBlank(uuid)){
				deviceText.setVisibility(View.GONE);
			}else{
				if(message.getSavestate()==-1 || message.getSavestate()==1 || message.getSavestate()==2){
					deviceText.setVisibility(View.GONE);
				}else{
					deviceText.setVisibility(View.VISIBLE);
					deviceText.setText(uuid);
				}
			}
		}
		
		private void setContent(String content){
			textVContent.setText(content);
		}
		
		/**
		 * Skipped when the layout has no progressBar1 view.
		 */
		private void setProgressVisible(int visibly){
			if(progress != null){
				progress.setVisibility(visibly);
			}
		}
		
		private void setLevel(boolean state){
			if(state){
				level_panel.setVisibility(View.VISIBLE);
			} else{
				level_panel.setVisibility(View.GONE);
			}
		}
		
		private void setLevel(String content){
			level.setText(content);
		}
	}

	/**
	 * 发送位置消息的item panel
	 */
	private class SendLocation extends BasePanel{

		private View v;
		private IconPanel icon;
		private TextView timeTv;
		private TextView tv_read;
		private TextView map_bg;
		private TextView addressinfor;
		private FrameLayout line_panel;
		private FrameLayout contentFL_messageDetail_to;
		private ImageView status;
		private ImageView iv_shape;
		private RelativeLayout level_panel;
		private TextView level;
		private TextView deviceText;
		private ProgressBar progress;
		private RelativeLayout msgDetailLayout;
		
		public SendLocation(View v) {
			super(v);
			this.v = v;
			init();
		}
		
		private void init() {
			icon = new IconPanel(v);
			timeTv = (TextView) load(R.id.chat_time);
			tv_read = (TextView) load(R.id.tv_read);
			map_bg = (TextView) load(R.id.content_messageDetail_to);
			addressinfor = (TextView) load(R.id.content_messageDetail_addressinfor_to);
			line_panel = (FrameLayout) load(R.id.line);
			contentFL_messageDetail_to = (FrameLayout) load(R.id.contentFL_messageDetail_to);
			status = (ImageView) load(R.id.status_messageDetail_to);
			iv_shape = (ImageView) load(R.id.iv_shape);
			level_panel = (RelativeLayout) load(R.id.level_panel);
			line_panel = (FrameLayout) load(R.id.line);
			level = (TextView) load(R.id.level);
			deviceText = (TextView) load(R.id.deviceText);
			progress = (ProgressBar) load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout) load(R.id.msgDetailLayout);

			setItemBgColor(msgDetailLayout);
		}
		
		private void setTime(boolean visible) {
			if (visible) {
				line_panel.setVisibility(View.VISIBLE);
				timeTv.setVisibility(View.VISIBLE);
			} else {
				line_panel.setVisibility(View.GONE);
				timeTv.setVisibility(View.GONE);
			}
		}
		
		private void setTime(String content){
			timeTv.setText(content);
		}
		
		private void setDevice(MessageDetail message,String uuid){
			if(StringToolKit.isBlank(uuid)){
				deviceText.setVisibility(View.GONE);
			}else{
				if(message.getSavestate()==-1 || message.getSavestate()==1 || message.getSavestate()==2){
					deviceText.setVisibility(View.GONE);
				}else{
					deviceText.setVisibility(View.VISIBLE);
					deviceText.setText(uuid);
				}
			}
		}
		
		private void setAddressinfor(String address){
			addressinfor.setText(address);
		}
		
		private void setProgressVisible(int visibly){
			if(progress != null){
				progress.setVisibility(visibly);
			}
		}
		
		private void setLevel(boolean state){
			if(state){
				level_panel.setVisibility(View.VISIBLE);
			} else{
				level_panel.setVisibility(View.GONE);
			}
		}
		
		private void setLevel(String content){
			level.setText(content);
		}
	}

	/**
	 * 语音消息的item panel
	 */
	private class sendVoiceMessage extends BasePanel{

		private View v;
		private IconPanel icon;
		private TextView timeTv;
		private TextView tv_read;
		private TextView voiceBgTag;
		private TextView duringofvoice;
		private FrameLayout line_panel;
		private ImageView status;
		private ImageView iv_shape;
		private LinearLayout content_linelayout;
		private RelativeLayout level_panel;
		private TextView level;
		private TextView deviceText;
		private ProgressBar progressBar;
		private RelativeLayout msgDetailLayout;
		
		public sendVoiceMessage(View v) {
			super(v);
			this.v = v;
			init();
		}
		
		private void init() {
			icon = new IconPanel(v);
			timeTv = (TextView) load(R.id.chat_time);
			tv_read = (TextView) load(R.id.tv_read);
			voiceBgTag = (TextView) load(R.id.content_messageDetail_to);
			duringofvoice = (TextView) load(R.id.content_messageDetail_voicetime_to);
			line_panel = (FrameLayout) load(R.id.line);
			status = (ImageView) load(R.id.status_messageDetail_to);
			iv_shape = (ImageView) load(R.id.iv_shape);
			content_linelayout = (LinearLayout) load(R.id.contentLL_messageDetail_to);
			level_panel = (RelativeLayout) load(R.id.level_panel);
			line_panel = (FrameLayout) load(R.id.line);
			level = (TextView) load(R.id.level);
			deviceText = (TextView) load(R.id.deviceText);
			progressBar = (ProgressBar) load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout) load(R.id.msgDetailLayout);

			setItemBgColor(msgDetailLayout);
		}
		
		private void setLevel(boolean state){
			if(state){
				level_panel.setVisibility(View.VISIBLE);
			} else{
				level_panel.setVisibility(View.GONE);
			}
		}
		
		private void setLevel(String content){
			level.setText(content);
		}
		
		private void setDevice(MessageDetail message,String text){
			if(StringToolKit.isBlank(text)){
				deviceText.setVisibility(View.GONE);
			}else{
				if(message.getSavestate()==-1 || message.getSavestate()==1 || message.getSavestate()==2){
					deviceText.setVisibility(View.GONE);
				}else{
					deviceText.setVisibility(View.VISIBLE);
					deviceText.setText(text);
				}
			}
		}
		
		private void setTime(boolean visible) {
			if (visible) {
				line_panel.setVisibility(View.VISIBLE);
				timeTv.setVisibility(View.VISIBLE);
			} else {
				line_panel.setVisibility(View.GONE);
				timeTv.setVisibility(View.GONE);
			}
		}
		
		private void setTime(String content){
			timeTv.setText(content);
		}
		
		private void setDuringTime(String during){
			// during is shown in seconds, e.g. "12" -> "12 秒".
			duringofvoice.setText(during + " 秒");
		}
		
		private void setProgressVisible(int visibly){
			if(progressBar != null){
				progressBar.setVisibility(visibly);
			}
		}
		
		// 发送方语音：播放时启动帧动画
		private void setVoiceTag(boolean isplay){
			if(isplay){
				// The background is reset before the play resource is set, and getBackground is
				// then cast to AnimationDrawable, so voicemail_play must be an animation drawable.
				voiceBgTag.setBackgroundDrawable(new BitmapDrawable());
				voiceBgTag.setBackgroundResource(R.drawable.voicemail_play);
				// frameanim is one field for the whole adapter: each playing item replaces the
				// animation held by the last one.
				frameanim = (AnimationDrawable) voiceBgTag.getBackground();
				mHandler.sendEmptyMessageDelayed(1, 100L);
			}else{
				voiceBgTag.setBackgroundResource(R.drawable.leaving_voice_message_middle_to);
			}
		}
		
		// 接收方语音：播放时启动帧动画
		private void setFromVoiceTag(boolean isplay){
			if(isplay){
				voiceBgTag.setBackgroundDrawable(new BitmapDrawable());
				voiceBgTag.setBackgroundResource(R.drawable.voicemail_from_play);
				// Same steps as setVoiceTag, with the received-side play resource;
				// voicemail_from_play must also be an animation drawable.
				frameanim = (AnimationDrawable) voiceBgTag.getBackground();
				mHandler.sendEmptyMessageDelayed(1, 100L);
			}else{
				voiceBgTag.setBackgroundResource(R.drawable.leaving_voice_message_middle_from);
			}
		}
	}
}
