/*
 * Shows a list of the current organization's notices from the local FinalDb, newest first, and for
 * each notice this side sent, a signed and unsigned count. Calling update() posts a message to
 * mHandler, and mHandler does the reload on the thread whose looper it was created on. The reload
 * marks unread notices as read. It fills markMap from the stored per-recipient status rows. For
 * notices that still have unsigned recipients, it asks for fresh status through
 * Protocol_ENoticeRequest, batched by phone number. getView then builds each row from data and
 * markMap through the inner Panel.
 */
package cn.beldano.um3.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeStatusBean;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeRequest;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EnterpriseNoticeAdapter extends BaseAdapter {

	private FinalDb db;
	/**
	 * Replaced as a whole on each reload; until the first handler message runs it is the empty
	 * list set in the constructor.
	 */
	public List<ENoticeMsgBean> data;
	private int curOrgid=0;

	private Context context;
	private LayoutInflater inflater;
	
	/**用于标记消息的签收情况,key表示消息id，value[0]已签收数量,value[1]未签收数量*/
	public HashMap<Integer, int[]> markMap = new HashMap<Integer, int[]>();
	/**
	 * Holds the notice ids whose sign status has already been requested. A true entry stops repeat
	 * requests on later reloads until clearReqStatusMap empties it.
	 */
	public HashMap<Integer, Boolean> reqStatusMap = new HashMap<Integer, Boolean>();

	/**
	 * The db handle and organization id are read once here, so a later change of organization
	 * needs a new adapter. The first load is only queued, so getCount returns 0 until the handler
	 * runs.
	 */
	public EnterpriseNoticeAdapter(Context c) {
		this.context = c;
		data = new ArrayList<ENoticeMsgBean>();
		db = MyApp.db;
		curOrgid = MyApp.myApp.getOrgid();
		inflater = LayoutInflater.from(context);
		update();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int pos) {
		return data == null ? null : data.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	public void clearReqStatusMap(){
		if(reqStatusMap!=null)
			reqStatusMap.clear();
	}
	
	/**
	 * Rows from this side get the publisher background, the send icon and the count text from
	 * markMap. Received rows get the receive icon and either the unsigned or the signed label.
	 */
	@Override
	public View getView(int pos, View v, ViewGroup arg2) {
		
		ENoticeMsgBean b = (ENoticeMsgBean) getItem(pos);
		
		Panel p;
		
		if(v==null){
			v = inflater.inflate(R.layout.notice_item, null);
			p = new Panel(v);
			v.setTag(p);
		}else{
			// A recycled view that carries no Panel tag gets one built and attached, so later
			// reuse skips the view lookups.
			p = (Panel) v.getTag();
			if(p==null){
				p = new Panel(v);
				v.setTag(p);
			}
		}
		
		p.setTitle(b.getContent());
		
		p.setTime(b.getTime());
		
		if(b.isSendMsg()){
			//png notice_publisher_bg or notice_send
			p.setBg(true);
			p.setImg(true);
			// There is no entry when a notice has no stored status rows, or when the row is the
			// placeholder, so the mark text is blanked.
			int[] arr = markMap.get(b.getTextId());
			if(arr!=null){
				p.setMark(arr[0]+"人已签，"+arr[1]+"人未签");
			}else{
				p.setMark("");
			}
		}else{
			//png x_bg_list_item or notice_receive
			p.setBg(false);
			p.setImg(false);
			if(b.getUnMark()){
				p.setUnMark("未签阅");
			}else{
				p.setMark("已签阅");
			}
		}
		
		return v;
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Rebuilds data from the table, filtered by organization and sorted by time
				// descending; getView reads only this list.
				data = db.findAllByWhere(ENoticeMsgBean.class,
						"orgId="+curOrgid,
						"time desc");
				
				if(data.size()==0){
					
					// With no stored notices, a single welcome notice is shown as a sent message.
					// It is built in memory only and never written to the db.
					ENoticeMsgBean b = new ENoticeMsgBean();
					b.setContent(String.format("您已经登录%s，可以添加成员群发通知，并检查签阅情况，也可短信通知，欢迎使用！",
							context.getResources().getString(R.string.app_name)));
					b.setMsgType(50);
					b.setTime(System.currentTimeMillis());
					b.setUnMark(false);
					b.setUnRead(false);
					b.setSendMsg(true);
					

					data.add(b);
					
				}
				else{
					// Cleared before each pass so counts from an earlier reload or another notice
					// do not linger.
					if(markMap==null){
						markMap = new HashMap<Integer, int[]>();
					}else{
						markMap.clear();
					}
					for(ENoticeMsgBean b:data){
						
						//更新消息未读状态
						if(b.getUnRead()){
							b.setUnRead(false);
							db.update(b);
						}
						
						//更新未签收列表
						List<ENoticeStatusBean> status = MyApp.db.findAllByWhere(
								ENoticeStatusBean.class, "textId="+b.getTextId()+" and orgId="+curOrgid);
						// Any status other than 2 counts as unsigned; its phone is appended with a
						// trailing comma.
						int size = status==null?0:status.size();
						if(size > 0){		
							//根据消息ID获取到状态列表，然后遍历状态，找出未签收（状态不为2）的，放入字符串中，通过逗号分隔
							int count = 0;
							StringBuilder sb = new StringBuilder("");
							for(ENoticeStatusBean bean:status){
								if(bean.getStatus() != 2){
									count++;
									sb.append(bean.getToPhone()).append(",");
									// A ';' follows every 300th unsigned phone. For example, 650
									// unsigned phones give the groups 300, 300 and 50 after the
									// split.
									if(count%300==0){
										sb.append(";");
									}
								}
							}
							int noticeId = b.getTextId();
							// Stored as {signed, unsigned}. For example, 5 rows with 2 unsigned
							// give {3, 2}.
							markMap.put(noticeId, new int[]{size-count, count});	
							//有未签人员并且此消息没有请求过
							if(count > 0 && (reqStatusMap.get(noticeId) == null
									|| !reqStatusMap.get(noticeId))){
								/*号码每300个一组，分批发送协议获取签收状态*/
								String[] subStr = sb.toString().split(";"); 
								// split drops a trailing empty piece, so exactly 300 phones give
								// one group, not two. Each group ends in a comma, which the
								// substring removes before the request.
								for(int i=0;i<subStr.length;i++){
									//去除最后的逗号
									String strUsers = subStr[i].substring(0, subStr[i].length()-1);
									//调用协议获取签收状态
									Protocol_ENoticeRequest.GetNoticeStatus(b.getTextId(), b.getMsgType(), 3,
												strUsers);
								}
								// Set only after every batch is sent, so a notice is requested at
								// most once per clearReqStatusMap cycle.
								reqStatusMap.put(noticeId, true);
							}
						}
					}
				}
				notifyDataSetChanged();
				break;
			}
		}
	};
	
	public void update(){
		mHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Holds the views of one row, looked up once. The setters style the row for sent versus
	 * received notices.
	 */
	private class Panel extends BasePanel{

		public View view;//item视图
		public ImageView img;//发送/接收 图片
		public RelativeLayout noticeLayout;//通知视图
		public TextView title;//消息（标题）
		public TextView markStatus;//签收状态
		public TextView time;//消息时间
		
		private SimpleDateFormat sdf = null;
		
		private final String TITLE_HEADER = "标题：";
		private final String TITLE_HEADER2 = "标题:";
		private final String CONTENT_HEADER = "内容：";
		private final String CONTENT_HEADER2 = "内容:";
		
		public Panel(View v) {
			super(v);
			this.view = v;
			init();
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		
		private void init(){
			img = loadImage(R.id.img);
			noticeLayout = (RelativeLayout) load(R.id.noticeLayout);
			title = (TextView) load(R.id.title);
			markStatus = (TextView) load(R.id.markStatus);
			time = (TextView) load(R.id.time);
		}
		
		private void setBg(boolean isPublisher) {
			if(isPublisher)
				noticeLayout.setBackgroundResource(R.drawable.notice_publisher_bg);
			else
				noticeLayout.setBackgroundResource(R.drawable.x_bg_list_item);
		}

		/**
		 * For multi-line content that starts with one of the four headers, only the text between
		 * the header and the first newline is shown. For example, a title header followed by
		 * "Meeting" and a newline shows "Meeting". If no newline follows the header, the title is
		 * left empty. Content with no newline or no header is shown whole.
		 */
		private void setTitle(String str) {
			
			String split = "\n";
			String show = "";
			
			if(str.contains(split)){
			
				String header = "";
				if(str.startsWith(TITLE_HEADER)){
					header = TITLE_HEADER;
				}else if(str.startsWith(TITLE_HEADER2)){
					header = TITLE_HEADER2;
				}else if(str.startsWith(CONTENT_HEADER)){
					header = CONTENT_HEADER;
				}else if(str.startsWith(CONTENT_HEADER2)){
					header = CONTENT_HEADER2;
				}
				
				if(StringToolKit.notBlank(header)){
					int start = str.indexOf(header);
					int end = str.indexOf(split);
					start += header.length();
					if(start > 0 && end > start)
						show = str.substring(start, end);
				}else{
					show = str;
				}
			}else{
				show = str;
			}
			
			title.setText(MyApp.myApp.appendExpression(show));
		}
		
		private void setMark(String str) {
			markStatus.setText(str);
			markStatus.setTextColor(context.getResources().getColor(R.color.gray));
		}
		
		private void setUnMark(String str) {
			markStatus.setText(str);
			markStatus.setTextColor(context.getResources().getColor(R.color.unmark));
		}
		
		private void setTime(long timeMills) {
			time.setText(StringToolKit.Date2Word(new Date(timeMills), 12));
		}

		private void setImg(boolean isSender) {
			if(isSender)
				img.setImageResource(R.drawable.notice_send);
			else
				img.setImageResource(R.drawable.notice_receive);
		}

	}
	
}
