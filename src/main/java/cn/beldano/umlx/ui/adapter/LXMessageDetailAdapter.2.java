package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import cn.beldano.enterprise.calendar.action.See;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.enterprise.toolkit.FileTransThreadManager;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.message.LocationFromGaodeMap;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlxe.R;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for one conversation's message list. Every row is inflated fresh and convertView is
 * never reused, so each bind rebuilds listeners and visibility from the message's type and saved
 * state. Types below 2000 are text, 2001 to 2999 personal cards, 3000 pictures, 4000 files, 5000
 * voice, 6000 locations and 7000 calendar reminders. For 3000 and above, the layout inside a type
 * is chosen by getSavestate().
 */
public class LXMessageDetailAdapter extends BaseAdapter{

	private Context myContext;
	private LayoutInflater li;
	/**
	 * Static, so every instance and other classes share the same list. Click handlers compare a
	 * row's position with its current size to detect the last row.
	 */
	public static ArrayList<MessageDetail> msglist;
	private String name;
	private int umid;
	private String number;
	/**
	 * One flag per row of msglist, at the same index; true shows the date line above the row.
	 * getView reads it with get(position), so a list shorter than msglist throws
	 * IndexOutOfBoundsException.
	 */
	public ArrayList<Boolean> timeable = new ArrayList<Boolean>();
	//进度条的百分比进度
	public HashMap<String,String> upfileStatus = new HashMap<String, String>();
	/**
	 * Download percentages. Picture rows key it by content() + "_min" for the thumbnail. File and
	 * voice rows read MyApp.myApp's map of the same name instead of this one.
	 */
	public HashMap<String,String> downfileStatus = new HashMap<String, String>();
	/**
	 * Read only by picture rows and keyed by content(); file and voice rows use
	 * MyApp.myApp.upfileOk. A missing entry is treated like 0 and restarts the upload.
	 */
	public HashMap<String,Integer> upfileOk = new HashMap<String, Integer>(); //0 未完成 -1失败 1成功
	/**
	 * Read by picture rows and unboxed to int, so a missing key throws inside the surrounding try
	 * and leaves the row's state unchanged.
	 */
	public HashMap<String,Integer> downfileOk = new HashMap<String, Integer>(); //-1失败 1成功
	/**
	 * Local file path to "playing" flag. A missing key counts as not playing.
	 */
	public HashMap<String,Boolean> playlist_map = new HashMap<String, Boolean>();
	/**
	 * Formats only the clock time. The day label comes from StringToolKit.getDayStyle.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
	private MessageDetailDBAdapter dbAdapter;
	private TransFile.EventHandler fileEvent;
	private TransFile.EventHandler file_fileEvent;
	private IFileUploadCallBack uploadPicListener;
	private IFileUploadCallBack uploadFileListener;
	/**
	 * Message 0 asks for a redraw. getView and the click handlers post it instead of calling
	 * notifyDataSetChanged directly, so the redraw runs after the current bind returns. It is
	 * dropped while LXMultiMessageDetail.act is null. The Handler is bound to the looper of the
	 * thread that creates the adapter.
	 */
	public Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				if(LXMultiMessageDetail.act!=null){
					notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Keeps only the last path segment of a name taken from a message remark, so local paths are
	 * built from a bare file name. "." and ".." give "". Example: "docs/a/report.pdf" gives
	 * "report.pdf", and "dir/.." gives "".
	 */
	private static String fileNameOf(String name) {
		String n = new File(name).getName();
		if (n.equals(".") || n.equals("..")) {
			return "";
		}
		return n;
	}

	/**
	 * Builds the row for position. A type that matches no branch returns convertView as passed in,
	 * for example type exactly 2000 or picture state 7.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// msg and msgType are final, so every listener below acts on this row's message. The
		// deletes identify the row by msgType together with msg.date().
		final MessageDetail msg = msglist.get(position);
		final int msgType = msg.type();
		String time1 = sdf1.format(new Date(msg.date()));
		// Precondition: timeable has an entry at position.
		boolean isShow = timeable.get(position);
		// Outgoing rows are drawn with the user's own UMId and name, incoming rows with the
		// contact's umid and name.
		int myUmid = DataManager.getInstance().mySelf().UMId();
		String myName = MyApp.myApp.myName;
		String time0 = StringToolKit.getDayStyle(msg.date());
		// When the day label is "今天" (today) it is dropped, so today's rows show only the time,
		// e.g. " 09:30".
		if(time0.equals("今天"))
			time0 = "";
		if (li == null)
			li = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//------------------------------文本信息布局------------------------
		if(msgType<2000){
			if ((msgType) % 2 == 0) {
				// 如果是To方向的Item
				convertView = li.inflate(R.layout.messagedetailitemto_multicard,
						null);
				IconPanel ipl_send = new IconPanel(convertView);
				setSenderReceiverIcon(ipl_send, myUmid, myName);
				setMyIconListener(ipl_send.icon);
				TextView tv_read_send = (TextView) convertView.findViewById(R.id.tv_read);
				TextView deviceText_send = (TextView) convertView.findViewById(R.id.deviceText);
				TextView content_send = (TextView) convertView.findViewById(R.id.content_messageDetail_to);
				TextView date_send = (TextView) convertView.findViewById(R.id.chat_time);
				TextView prompt_send = (TextView) convertView.findViewById(R.id.prompt_messageDetail_to);
				ImageView status_send = (ImageView) convertView.findViewById(R.id.status_messageDetail_to);
				ProgressBar progress_status_send = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				LinearLayout resendLL_send = (LinearLayout) convertView
						.findViewById(R.id.resendLL_messageDetail_to);
				Button resend_send = (Button) convertView.findViewById(R.id.resend_messageDetail_to);
				Button resendSMS_send = (Button) convertView
						.findViewById(R.id.resendSMS_messageDetail_to);
				FrameLayout line_framLayout_send = (FrameLayout)convertView.findViewById(R.id.line);
				//获得设备名字
				String deviceStr = "";
				if(StringToolKit.isBlank(msg.getUuid())){
					deviceText_send.setVisibility(View.GONE);
				}else{
					deviceStr = getDeviceName(msg.getUuid());
					if(!StringToolKit.isBlank(deviceStr)){
						if(msgType%2==0){
							deviceText_send.setVisibility(View.GONE);
						}else{
							deviceText_send.setVisibility(View.VISIBLE);
							deviceText_send.setText(deviceStr);
						}
					}else{
						deviceText_send.setVisibility(View.GONE);
					}
				}
				// Important messages show a read receipt: 未读 (unread) while getIsread() is 0, 已读
				// (read) otherwise.
				if(msg.getIsimportant() == 1){
					tv_read_send.setVisibility(View.VISIBLE);
					if(msg.getIsread() == 0){
					tv_read_send.setText("未读");
					}else{
					tv_read_send.setText("已读");
					}
				}else{
					tv_read_send.setVisibility(View.GONE);
				}
				RelativeLayout msgDetailLayout_send = (RelativeLayout)convertView.findViewById(R.id.msgDetailLayout);
				setItemBgColor(msgDetailLayout_send);
				if(msg != null){
					if(msg.content() != null){
						content_send.append(MyApp.myApp.appendExpression(msg.content()));
					}
				}
				setTextUrl(msg.content(), content_send);
				if (isShow) {
					date_send.setText(time0+" "+time1);
					line_framLayout_send.setVisibility(View.VISIBLE);
				} else {
					line_framLayout_send.setVisibility(View.GONE);
				}
				switch (msgType) {// 根据type和direction,选择应显示的视图
				case -1:
				case 0:
				case 64:
				case 128:
					status_send.setImageResource(R.drawable.message_sms);
					break;
				case 1:
					status_send.setVisibility(View.INVISIBLE);
					break;
				case 2:
					// 发送成功
					status_send.setImageResource(R.drawable.message_ok);
					status_send.setVisibility(View.GONE);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.GONE);
					break;
				case 6:
					// 发送中
					status_send.setImageResource(R.drawable.message_sending);
					status_send.setVisibility(View.GONE);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.VISIBLE);
					break;
				case 4:
					// 发送失败,显示点击重发提示
					status_send.setImageResource(R.drawable.message_failed);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.GONE);
					prompt_send.setVisibility(View.VISIBLE);
					prompt_send.setText(R.string.send_message_failed);
					resendLL_send.setVisibility(View.VISIBLE);
					final View resendBar = resendLL_send;
					resend_send.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							//先在本地删除失败的信息
							synchronized (MyApp.myApp.msgLock) {
								MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
								dba.open();
								dba.deleteOneData(msgType, msg.date());
								dba.close();
							}
							// The failed row has already been deleted under msgLock at this point.
							// The send runs only while connNotificationState is 2; otherwise only
							// a toast is shown.
							try{
								if (MyApp.myApp.connNotificationState == 2) {
									MyApp.myApp.sendMessage(umid,
											msg.content(), number, name,0,InsertDeviceUuid(),msg.getIsimportant());
									resendBar.setVisibility(View.GONE);
									refreshHandler.sendEmptyMessage(0);
									LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
								}
								else {
									UIToolKit.showToastShort(myContext, myContext.getString(R.string.no_connected_prompt));
								}
							} catch (Exception e) {
								// Any exception while sending marks the message failed again
								// through ProtocolUtil, with status -1.
								ProtocolUtil.updateMessageSendFailed(number,msg.content(),
										umid, -1);
								e.printStackTrace();
							}
						}
					});
					// SMS fallback: deletes the failed row, sends the same text to number as an
					// SMS, then reloads the list and hides the resend bar.
					resendSMS_send.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							synchronized (MyApp.myApp.msgLock) {
								MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
								dba.open();
								dba.deleteOneData(msgType, msg.date());
								dba.close();
							}
							MobileToolKit.sendSmsDirectly(number,msg.content());
							UIToolKit.showToastShort(myContext, myContext.getString(R.string.sms_sended));
							LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
							resendBar.setVisibility(View.GONE);
							refreshHandler.sendEmptyMessage(0);
						}
					});
					break;
				case 8:
					// 发送成功
					status_send.setImageResource(R.drawable.message_ok);
					status_send.setVisibility(View.GONE);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.GONE);
					prompt_send.setVisibility(View.VISIBLE);
					prompt_send.setText(R.string.offline_message);
					break;
				// Call-record rows (11 and 12) underline the text and open the call screen for
				// this contact on tap.
				case 11:
					status_send.setVisibility(View.INVISIBLE);
					content_send.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					content_send.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							MyApp.myApp.jumpToCallAct(LXMultiMessageDetail.act1,number, name,umid,0);

						}
					});
					break;
				case 12:
					// 发送成功
					status_send.setImageResource(R.drawable.message_ok);
					status_send.setVisibility(View.GONE);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.GONE);
					//点击打电话
					content_send.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					content_send.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							MyApp.myApp.jumpToCallAct(LXMultiMessageDetail.act1,number, name,umid,0);

						}
					});
					break;
					case 13:
						// Offline-file receipt. content() holds the message id of the file
						// message, lower-cased for the lookup. The shared dbAdapter is opened and
						// closed around this one query.
						if(dbAdapter == null){
							dbAdapter = new MessageDetailDBAdapter(myContext);
						}
						dbAdapter.open();
					    MessageDetail msg_send = null;
					    try{
					    	msg_send = dbAdapter.queryDataByMsgid(msg.content().toLowerCase()); 
					    }catch(Exception e){
							e.printStackTrace();
						}
					    dbAdapter.close();
					    // Defaults are empty strings and "0B" for the size. At most four ':'
					    // fields of the remark are copied. Example: remark "a.txt:12KB:x:y:z"
					    // gives {"a.txt", "12KB", "x", "y"}.
					    String[] names = {"","0B","","",};
					    try {
					    	// When the lookup returned null, getRemark() throws here and the catch
					    	// keeps the defaults. The null check below then picks the bracketed
					    	// fallback text.
					    	if(msg_send.getRemark()!=null){
					    		String[] recdvList = msg_send.getRemark().split(":");
						    	for(int i = 0;i<recdvList.length;i++){
						    		names[i] = recdvList[i];	
						    		if(i==3)
						    			break;
						    	}
					    	}
						} catch (Exception e) {
							e.printStackTrace();
						}
					    if(msg_send ==null){
					    	content_send.setText("[对方已成功接收了您发送的离线文件]");
					    }else{
					    	content_send.setText("对方已成功接收了您发送的离线文件"+"\""+names[0]+"\""+"("+names[1]+")");
					    }
					    break;
					default:
						break;
				}
			}
			else {
				// flag is never set, so the lines guarded by flag != 0 never touch
				// progress_status_receive, which stays null in this branch.
				int flag = 0;
				convertView = li
						.inflate(R.layout.messagedetailitemfrom, null);
				IconPanel ipl_receive = new IconPanel(convertView);
				// A contact with this fixed service name gets the built-in service icon instead of
				// a looked-up one.
				if ("UM小秘书".equals(name))
					ipl_receive.setIcon(R.drawable.umservice_photo);
				else setSenderReceiverIcon(ipl_receive, umid, name);
				setIconListener(ipl_receive.icon);
				final TextView content_receive = (TextView) convertView.findViewById(R.id.content_messageDetail_from);
				TextView date_receive = (TextView) convertView.findViewById(R.id.chat_time);
				final ImageView status_receive = (ImageView) convertView.findViewById(R.id.status_messageDetail_from);
				ProgressBar progress_status_receive = null;
				LinearLayout resendLL_receive =null;
				Button resend_receive =null;
				final ImageView iv_shape_receive = (ImageView)convertView.findViewById(R.id.iv_shape);
				Button resendSMS_receive = null;
				TextView prompt_receive = null;
				//获得设备名字
				final TextView deviceText_receive = (TextView) convertView.findViewById(R.id.deviceText);
				// Tapping the important-unread overlay does four things in order. For the last row
				// it updates the conversation summary. It sends a type 2 reply for this msgid to
				// the sender, and a non-numeric getUmid() only skips that reply. It marks the row
				// read under msgLock. Then it reveals the content.
				iv_shape_receive.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							dba.updateContent(msg.content(), msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
						}
						iv_shape_receive.setVisibility(View.GONE);
						content_receive.setVisibility(View.VISIBLE);
						deviceText_receive.setVisibility(View.VISIBLE);
						status_receive.setVisibility(View.VISIBLE);
					}
				});
				// A sender equal to the user's own UMId means the message came from another of the
				// user's devices, so the device name is shown when one is known.
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					if(StringToolKit.isBlank(msg.getUuid())){
						deviceText_receive.setVisibility(View.GONE);
					}else{
						String deviceStr = getDeviceName(msg.getUuid());
						if(!StringToolKit.isBlank(deviceStr)){
							deviceText_receive.setVisibility(View.VISIBLE);
							deviceText_receive.setText(deviceStr);
						}else{
							deviceText_receive.setVisibility(View.GONE);
						}
					}
				}
				final FrameLayout line_framLayout_receive = (FrameLayout)convertView.findViewById(R.id.line);
				// Important unread messages keep the content hidden behind the overlay until
				// tapped.
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
					iv_shape_receive.setVisibility(View.VISIBLE);
					content_receive.setVisibility(View.GONE);
					deviceText_receive.setVisibility(View.GONE);
					status_receive.setVisibility(View.GONE);
					}else{
					iv_shape_receive.setVisibility(View.GONE);
					content_receive.setVisibility(View.VISIBLE);
					deviceText_receive.setVisibility(View.VISIBLE);
					status_receive.setVisibility(View.VISIBLE);
					}
				}else{
					iv_shape_receive.setVisibility(View.GONE);
				}
				RelativeLayout msgDetailLayout_receive = (RelativeLayout)convertView.findViewById(R.id.msgDetailLayout);
				setItemBgColor(msgDetailLayout_receive);
				if(msg != null){
					if(msg.content() != null){
						content_receive.append(MyApp.myApp.appendExpression(msg.content()));
					}
				}
				setTextUrl(msg.content(), content_receive);
				if (isShow) {
					date_receive.setText(time0+" "+time1);
					line_framLayout_receive.setVisibility(View.VISIBLE);
				} else {
					line_framLayout_receive.setVisibility(View.GONE);
				}
				switch (msgType) {
				case -1:
				case 0:
				case 64:
				case 128:
					status_receive.setImageResource(R.drawable.message_sms);
					break;
				case 1:
					status_receive.setVisibility(View.INVISIBLE);
					break;
				case 2:
					// 发送成功
					status_receive.setImageResource(R.drawable.message_ok);
					status_receive.setVisibility(View.GONE);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.GONE);
					}
					break;
				case 11:
					status_receive.setVisibility(View.INVISIBLE);
					content_receive.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					content_receive.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
								MyApp.myApp.jumpToCallAct(LXMultiMessageDetail.act1,number, name,umid,0);
						}
					});
					break;
				case 12:
					// 发送成功
					status_receive.setImageResource(R.drawable.message_ok);
					status_receive.setVisibility(View.GONE);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.GONE);
					}
					//点击打电话
					content_receive.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					content_receive.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
								MyApp.myApp.jumpToCallAct(LXMultiMessageDetail.act1,number, name,umid,0);
						}
					});
					break;
				case 6:
					// 发送中
					status_receive.setImageResource(R.drawable.message_sending);
					status_receive.setVisibility(View.GONE);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.VISIBLE);
					}
					break;
				case 8:
					status_receive.setImageResource(R.drawable.message_ok);
					status_receive.setVisibility(View.GONE);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.GONE);
					}
					prompt_receive.setVisibility(View.VISIBLE);
					prompt_receive.setText(R.string.offline_message);
					break;
				case 4:
					// 发送失败,显示点击重发提示
					status_receive.setImageResource(R.drawable.message_failed);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.GONE);
					}
					prompt_receive.setVisibility(View.VISIBLE);
					prompt_receive.setText(R.string.send_message_failed);
					resendLL_receive.setVisibility(View.VISIBLE);
					final View resendBar = resendLL_receive;
					resend_receive.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							//先在本地删除失败的信息
							synchronized (MyApp.myApp.msgLock) {
								MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
								dba.open();
								dba.deleteOneData(msgType, msg.date());
								dba.close();
							}
							try {
								if (MyApp.myApp.connNotificationState == 2) {
									MyApp.myApp.sendMessage(umid,
											msg.content(), number, name,0,InsertDeviceUuid(),msg.getIsimportant());
									resendBar.setVisibility(View.GONE);
									refreshHandler.sendEmptyMessage(0);
									LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
								}
								else {
									UIToolKit.showToastShort(myContext, myContext.getString(R.string.no_connected_prompt));
								}
							} catch (Exception e) {
								ProtocolUtil.updateMessageSendFailed(number,msg.content(),
										umid, -1);
								e.printStackTrace();
							}
						}
					});
					resendSMS_receive.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							synchronized (MyApp.myApp.msgLock) {
								MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
								dba.open();
								dba.deleteOneData(msgType, msg.date());
								dba.close();
							}
							MobileToolKit.sendSmsDirectly(number, msg.content());
							UIToolKit.showToastShort(myContext, myContext.getString(R.string.sms_sended));
							LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
							resendBar.setVisibility(View.GONE);
							refreshHandler.sendEmptyMessage(0);
						}
					});
					break;
				case 13:
					if(dbAdapter == null){
						dbAdapter = new MessageDetailDBAdapter(myContext);
					}
					dbAdapter.open();
				    MessageDetail msg_offline_from = null;
				    try{
				    	msg_offline_from = dbAdapter.queryDataByMsgid(msg.content().toLowerCase()); 
				    }catch(Exception e){
						e.printStackTrace();
					}
				    dbAdapter.close();
				    String[] names = {"","0B","","",};
				    try {
				    	if(msg_offline_from.getRemark()!=null){
				    		String[] recdvList = msg_offline_from.getRemark().split(":");
					    	for(int i = 0;i<recdvList.length;i++){
					    		names[i] = recdvList[i];	
					    		if(i==3)
					    			break;
					    	}
				    	}
					} catch (Exception e) {
						e.printStackTrace();
					}
				    if(msg_offline_from ==null){
				    	content_receive.setText("[对方已成功接收了您发送的离线文件]");
				    }else{
				    	content_receive.setText("对方已成功接收了您发送的离线文件"+"\""+names[0]+"\""+"("+names[1]+")");
				    }
				    break;
				default:
					break;
				}
			}
		}
//				--------------------------名片布局------------------------------
				if(msgType>2000&&msgType<3000){
					// 如果是To方向的Item
					if ((msgType) % 2 == 0) {
						convertView = li.inflate(R.layout.messagedetailitem_personalinfor_to,
								null);
						IconPanel ipl_send = new IconPanel(convertView);
						setSenderReceiverIcon(ipl_send, myUmid, myName);
						setMyIconListener(ipl_send.icon);
						TextView date_send = (TextView) convertView.findViewById(R.id.chat_time);
						TextView prompt_send = (TextView) convertView.findViewById(R.id.prompt_messageDetail_to);
						TextView tv_read_send = (TextView) convertView.findViewById(R.id.tv_read);
						ImageView status_send = (ImageView) convertView.findViewById(R.id.status_messageDetail_to);
						ProgressBar progress_status_send = (ProgressBar) convertView.findViewById(R.id.progressBar1);
						LinearLayout resendLL_send = (LinearLayout) convertView
								.findViewById(R.id.resendLL_messageDetail_to);
						Button resend_send = (Button) convertView.findViewById(R.id.resend_messageDetail_to);
						Button resendSMS_send = (Button) convertView
								.findViewById(R.id.resendSMS_messageDetail_to);
						FrameLayout line_framLayout_send = (FrameLayout)convertView.findViewById(R.id.line);
						final SendPersonalCard sendPersonalCard = new SendPersonalCard(convertView);
						sendPersonalCard.setTime(isShow);
						sendPersonalCard.setTime(time0+" "+time1);
						setIconListener(myUmid, sendPersonalCard.icon.icon);
						setSenderReceiverIcon(sendPersonalCard.icon, myUmid, myName);
						final String content = msg.content();
						final PersonalInfor personInfo = PersonalCardToolKit.spilitToPersonalInfor(content);
						// The text before the first ':' of content is the card's display name and
						// its icon label.
						if(content != null && content.length() > 0){
							sendPersonalCard.setName(content.split(":")[0]);
							sendPersonalCard.getFrameIcon().setIcon(content.split(":")[0]);
						}
						sendPersonalCard.setUmid(personInfo.getMobile());
						// A null sex value throws inside the try and falls back to the boy
						// background. Only "1" selects the girl background.
						try{
							if(personInfo.getSex().equals("1")){
								sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_girl);
							}else
								sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
						}catch (Exception e) {
							sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
						}
						// Opens the card viewer with the raw content and target "cardlook".
						sendPersonalCard.content_messageDetail_to.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent =new Intent(myContext,Personal_Card.class);
								intent.putExtra("content", content);
								intent.putExtra(Personal_Card.TARGET, "cardlook");
								jumpToMultiCard(intent,content);
							}
						});
						if(msg.getIsimportant() == 1){
							tv_read_send.setVisibility(View.VISIBLE);
							if(msg.getIsread() == 0){
							tv_read_send.setText("未读");
							}else{
							tv_read_send.setText("已读");
							}
						}else{
							tv_read_send.setVisibility(View.GONE);
						}
						RelativeLayout msgDetailLayout_send = (RelativeLayout)convertView.findViewById(R.id.msgDetailLayout);
						setItemBgColor(msgDetailLayout_send);
						if (isShow) {
							date_send.setText(time0+" "+time1);
							line_framLayout_send.setVisibility(View.VISIBLE);
						} else {
							line_framLayout_send.setVisibility(View.GONE);
						}
						switch (msgType) {// 根据type和direction,选择应显示的视图
						case 2001:
							status_send.setVisibility(View.INVISIBLE);
							break;
						case 2002:
							// 发送成功
							status_send.setImageResource(R.drawable.message_ok);
							status_send.setVisibility(View.GONE);
							if (progress_status_send != null)
								progress_status_send.setVisibility(View.GONE);
							break;
						case 2004:
							// 发送失败,显示点击重发提示
							status_send.setImageResource(R.drawable.message_failed);
							if (progress_status_send != null)
								progress_status_send.setVisibility(View.GONE);
							prompt_send.setVisibility(View.VISIBLE);
							prompt_send.setText(R.string.send_message_failed);
							resendLL_send.setVisibility(View.VISIBLE);
							final View resendBar = resendLL_send;
							// Cards cannot be resent. The button deletes the failed row and shows
							// a toast. A duration of 0 is Toast.LENGTH_SHORT.
							resend_send.setOnClickListener(new OnClickListener() {
		
								@Override
								public void onClick(View v) {
									synchronized (MyApp.myApp.msgLock) {
										MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
										dba.open();
										dba.deleteOneData(msgType, msg.date());
										dba.close();
									}
									Toast.makeText(myContext, "抱歉:名片暂不支持重新发送", 0).show();
								}
							});
							resendSMS_send.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									synchronized (MyApp.myApp.msgLock) {
										MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
										dba.open();
										dba.deleteOneData(msgType, msg.date());
										dba.close();
									}
									MobileToolKit.sendSmsDirectly(number, msg.content());
									UIToolKit.showToastShort(myContext, myContext.getString(R.string.sms_sended));
									LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
									resendBar.setVisibility(View.GONE);
									refreshHandler.sendEmptyMessage(0);
								}
							});
							break;
						case 2006:
							// 发送中
							status_send.setImageResource(R.drawable.message_sending);
							status_send.setVisibility(View.GONE);
							if (progress_status_send != null)
								progress_status_send.setVisibility(View.VISIBLE);
							break;
						case 2008:
							// 发送成功
							status_send.setImageResource(R.drawable.message_ok);
							status_send.setVisibility(View.GONE);
							if (progress_status_send != null)
								progress_status_send.setVisibility(View.GONE);
							prompt_send.setVisibility(View.VISIBLE);
							prompt_send.setText(R.string.offline_message);
							break;
						default:
							break;
						}
					} 
					//---------------------------个人名片接收布局--------------------------
					else {
						// flag is never set, so the flag-guarded lines below never touch
						// progress_status_receive, which stays null.
						int flag = 0;
						convertView = li.inflate(R.layout.messagedetailitem_personalinfor_from,
								null);
						IconPanel ipl_receive = new IconPanel(convertView);
						setSenderReceiverIcon(ipl_receive, umid, name);
						setIconListener(umid, ipl_receive.icon);
						
						TextView date_receive = (TextView) convertView.findViewById(R.id.chat_time);
						TextView prompt_receive = null;
						ImageView status_receive = (ImageView) convertView.findViewById(R.id.status_messageDetail_from);
						ProgressBar progress_status_receive = null;
						LinearLayout resendLL_receive =null;
						Button resend_receive =null;
						final ImageView iv_shape_receive = (ImageView)convertView.findViewById(R.id.iv_shape);
						Button resendSMS_receive = null;
						FrameLayout line_framLayout_receive = (FrameLayout)convertView.findViewById(R.id.line);
						if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
						}
						final SendPersonalCard receivePersonalCard = new SendPersonalCard(convertView);
						receivePersonalCard.setTime(isShow);
						receivePersonalCard.setTime(time0+" "+time1);
						String content = msg.content();
						final PersonalInfor personInfos = PersonalCardToolKit.spilitToPersonalInfor(content);
						
						if(content != null && content.length() > 0){
							receivePersonalCard.setName(content.split(":")[0]);
							receivePersonalCard.getFrameIcon().setIcon(content.split(":")[0]);
						}
						receivePersonalCard.setUmid(personInfos.getMobile());
						// Sex "1" gives the girl background; null or any other value gives the boy
						// background.
						if(personInfos.getSex() != null){
							if(personInfos.getSex().equals("1")){
								receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_girl);
							}else
								receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
						}else{
							receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
						}
						// Save state 1 labels the card 已保存 (saved); any other value gives 未保存 (not
						// saved).
						if(msg.getSavestate() == 1){
							receivePersonalCard.setSaveSate("已保存");
						}else
							receivePersonalCard.setSaveSate("未保存");
						
						// Unlike the outgoing card, this also passes the message date as
						// "msgdate".
						receivePersonalCard.content_messageDetail_to.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent =new Intent(myContext,Personal_Card.class);
								intent.putExtra(Personal_Card.TARGET, "cardlook");
								String content = msg.content();
								intent.putExtra("content", content);
								intent.putExtra("msgdate", msg.date());
								jumpToMultiCard(intent, msg.content());
							}
						});
						if(msg.getIsimportant() == 1){
							if(msg.getIsread() == 0){
							iv_shape_receive.setVisibility(View.VISIBLE);
							receivePersonalCard.content_messageDetail_to.setVisibility(View.GONE);
							}else{
							iv_shape_receive.setVisibility(View.GONE);
							receivePersonalCard.content_messageDetail_to.setVisibility(View.VISIBLE);
							}
						}else{
							iv_shape_receive.setVisibility(View.GONE);
						}
						iv_shape_receive.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(position==msglist.size() -1){
									MessageDBAdapter dba = new MessageDBAdapter(myContext);
									dba.open();
									dba.updateContent(msg.content(), msg.date(),msg.getUmid());
									dba.close();	
								}
								try {
									MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								synchronized (MyApp.myApp.msgLock) {
									MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
									dba.open();
									dba.updateIsReaded(msg.getMsgid());
									dba.close();
									}
								iv_shape_receive.setVisibility(View.GONE);
								receivePersonalCard.content_messageDetail_to.setVisibility(View.VISIBLE);
							}
						});
						final RelativeLayout msgDetailLayout_receive = (RelativeLayout)convertView.findViewById(R.id.msgDetailLayout);
						setItemBgColor(msgDetailLayout_receive);
						
						if (isShow) {
							date_receive.setText(time0+" "+time1);
							line_framLayout_receive.setVisibility(View.VISIBLE);
						} else {
							line_framLayout_receive.setVisibility(View.GONE);
							}
						
						switch (msgType) {// 根据type和direction,选择应显示的视图
						case 2001:
							status_receive.setVisibility(View.INVISIBLE);
							break;
						case 2002:
							status_receive.setImageResource(R.drawable.message_ok);
							status_receive.setVisibility(View.GONE);
							if (flag != 0) {
								progress_status_receive.setVisibility(View.GONE);
							}
							break;
						case 2006:
							// 发送中
							status_receive.setImageResource(R.drawable.message_sending);
							status_receive.setVisibility(View.GONE);
							if (flag != 0) {
								progress_status_receive.setVisibility(View.VISIBLE);
							}
							break;
						case 2004:
							// 发送失败,显示点击重发提示
							status_receive.setImageResource(R.drawable.message_failed);
							if (flag != 0) {
								progress_status_receive.setVisibility(View.GONE);
							}
							prompt_receive.setVisibility(View.VISIBLE);
							prompt_receive.setText(R.string.send_message_failed);
							resendLL_receive.setVisibility(View.VISIBLE);
							final View resendBar = resendLL_receive;
							resend_receive.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									synchronized (MyApp.myApp.msgLock) {
										MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
										dba.open();
										dba.deleteOneData(msgType, msg.date());
										dba.close();
									}
									Toast.makeText(myContext, "抱歉:名片暂不支持重新发送", 0).show();
								}
							});
							resendSMS_receive.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									synchronized (MyApp.myApp.msgLock) {
										MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
										dba.open();
										dba.deleteOneData(msgType, msg.date());
										dba.close();
									}
									MobileToolKit.sendSmsDirectly(number, msg.content());
									UIToolKit.showToastShort(myContext, myContext.getString(R.string.sms_sended));
									LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
									resendBar.setVisibility(View.GONE);
									refreshHandler.sendEmptyMessage(0);
								}
							});
							break;
						case 2008:
							// 发送成功
							status_receive.setImageResource(R.drawable.message_ok);
							status_receive.setVisibility(View.GONE);
							if (flag != 0) {
								progress_status_receive.setVisibility(View.GONE);
							}
							prompt_receive.setVisibility(View.VISIBLE);
							prompt_receive.setText(R.string.offline_message);
							break;
						default:
							break;
						}
						
					}
				}
		
		//--------------------------------图片信息布局-----------------------------------------
		if (msgType == 3000) {

			// Picture states: -1 upload failed, 1 uploading, 2 sent, 4 receiving, 5 receive
			// failed, 6 received, 8 cancelled. State 7 and unknown states leave convertView as
			// passed in. Picture rows read this adapter's own progress maps.
			switch (msg.getSavestate()) {
			case -1: {
				// 发送文件失败
				convertView = li.inflate(R.layout.item_file_image_to, null);
				sendPic sp = new sendPic(convertView);
				// 显示图片
				Bitmap bm = showPic(sp, true, msg.content());
				setSenderReceiverIcon(sp.icon, myUmid, myName);
				setIconListener(myUmid, sp.icon.icon);
				// Size starts at 0. A remark replaces it with the second value from
				// FileUtils.getExtraInfos, or with "0B" if parsing throws. Without a remark the
				// size comes from the local picture.
				sp.setSize(0);
				String remark = msg.getRemark();
				if(StringToolKit.notBlank(remark)){
					try{
						sp.sizeTv.setText(FileUtils.getExtraInfos(remark).get(1));
					}catch(Exception e){
						sp.sizeTv.setText("0B");
						e.printStackTrace();
					}
				}else{
					int len = getPicLen(msg.content(), true);
					sp.setSize(len);
				}
				sp.setLevel(true);
				sp.setLevel("发送失败");
				sp.setProgressVisible(View.GONE);
				sp.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
				// Tapping the failure text resends this picture.
				sp.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						reSendImage(msg); 
					}
				});
				// When showPic returns null, the generic file icon is shown and the size is reset
				// to 0, overriding the size set above.
				if (bm == null) {
					sp.picTv.setImageResource(R.drawable.file_normal);
					sp.setSize(0);
				}
				sp.picTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, true);
					}
				});
				sp.setTime(time0+" "+time1);
				sp.setTime(isShow);
				sp.tv_read.setVisibility(View.GONE);
				break;
			}
			case 1: {// 文件正在上传
				convertView = li.inflate(R.layout.item_file_image_to, null);
				sendPic sp = new sendPic(convertView);
				sp.picTv.setImageResource(R.drawable.file_normal);// 修改文件的图片
				sp.setTime(time0+" "+time1);
				sp.setTime(isShow);
				try {
					// Percentage text from upfileStatus, showing "0.0%" until the first update
					// arrives.
					String level = upfileStatus.get(msg.content());
					Logger.O("adapter level:"+level);
					sp.setLevel(true);
					if (level != null) {
						sp.setLevel(level + "%");
					} else {
						sp.setLevel("0.0%");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// The result is taken from upfileOk. A missing entry or 0 calls uploadFile
					// again on every bind of this row. 1 moves the message to state 2 and -1 to
					// state -1, and either one posts a redraw.
					Integer integ = upfileOk.get(msg.content());
					if (integ != null) {
						int fileState = integ.intValue() ;
						if (fileState == 0) {
							try {
								MyApp.myApp.gFileUploader.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid(),"",uploadPicListener);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (fileState== 1) {// 已经上传完成
							updateMsgState(2,msg);
							sp.setLevel(false);
							refreshHandler.sendEmptyMessage(0);
						} else if (fileState == -1) {
							updateMsgState(-1,msg);
							sp.setLevel(false);
							refreshHandler.sendEmptyMessage(0);
						}
					} else {
						try {
							MyApp.myApp.gFileUploader.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid(),"",uploadPicListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				setSenderReceiverIcon(sp.icon, myUmid, myName);
				setIconListener(myUmid, sp.icon.icon);
				showPic(sp, true, msg.content());
				sp.setSize(0);
				String remarks = msg.getRemark();
				if(StringToolKit.notBlank(remarks)){
					try{
						sp.sizeTv.setText(FileUtils.getExtraInfos(remarks).get(1));
					}catch(Exception e){
						sp.sizeTv.setText("0B");
						e.printStackTrace();
					}
					Logger.i("得到文件信息："+msg.getRemark());
				}else{
					int len = getPicLen(msg.content(), true);
					sp.setSize(len);
				}
				sp.picTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, true);
					}
				});
				sp.tv_read.setVisibility(View.GONE);
				break;
			}
			case 2: {// 文件发送成功
				convertView = li.inflate(R.layout.item_file_image_to, null);
				sendPic sp = new sendPic(convertView);
				sp.setLevel(false);
				sp.setProgressVisible(View.GONE);
				sp.picTv.setImageResource(R.drawable.file_normal);// 修改文件的图片
				showPic(sp, true, msg.content());
				sp.setSize(0);
				String remarks = msg.getRemark();
				if(StringToolKit.notBlank(remarks)){
					try{
						sp.sizeTv.setText(FileUtils.getExtraInfos(remarks).get(1));
					}catch(Exception e){
						sp.sizeTv.setText("0B");
						e.printStackTrace();
					}
					Logger.i("得到文件信息："+msg.getRemark());
				}else{
					int len = getPicLen(msg.content(), true);
					sp.setSize(len);
				}
				sp.picTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, true);
					}
				});
				setSenderReceiverIcon(sp.icon, myUmid, myName);
				setIconListener(myUmid, sp.icon.icon);
				Logger.i("定义时间");
				sp.setTime(time0+" "+time1);
				sp.setTime(isShow);
				if(msg.getIsimportant() == 1){
					sp.tv_read.setVisibility(View.VISIBLE);
					if(msg.getIsread() == 0){
						sp.tv_read.setText("未读");
					}else{
						sp.tv_read.setText("已读");
					}
				}
				break;
			}
			case 4: {// 正在接收的文件

				convertView = li.inflate(R.layout.item_file_image_from, null);
				getPic gp4 = new getPic(convertView);
				gp4.setDate(time0+" "+time1);
				gp4.setDate(isShow);
				gp4.setTime("");
				gp4.pic.setImageResource(R.drawable.file_normal);// 修改文件的图片
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					gp4.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(gp4.icon, umid, name);
				setIconListener(umid, gp4.icon.icon);
				if(StringToolKit.notBlank(msg.getRemark())){
					//获得图片大小
					Logger.i("得到文件信息："+msg.getRemark());
				}

				// Thumbnails use the key content() + "_min" and the local name "min_" plus the
				// remark's first field. getRemark() must not be null here, because this split runs
				// outside any try. A transfer already in Transferring state is handed to
				// downloadPic again with fileEvent.
				FileTransThreadManager.ThreadBean bean = MyApp.myApp.fileLoader
						.getThread(FileUtils.getDownFilePath("min_"+fileNameOf(msg.getRemark().split(":")[0])), msg.content()+"_min");
				if (bean != null&&bean.getStatus() == FileTransThreadManager.Status.Transferring) {
					MyApp.myApp.fileLoader.downloadPic(msg.getMsgid(),msg.content()+"_min", "min_"+fileNameOf(msg.getRemark().split(":")[0]),
							fileEvent);
				}
				// 设置接收状态
				try {
					String getLevel = downfileStatus.get(msg.content()+"_min");
					// With no progress yet, the row shows 正在连接 (connecting) at 0%.
					if(getLevel==null){
						gp4.setTime("正在连接...");
						gp4.setLevel("0%");
						gp4.setLevel(true);
					}else{
						gp4.setTime("正在接收...");
						gp4.setLevel(getLevel+"%");
						gp4.setLevel(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// downfileOk is unboxed to int, so a missing entry throws and the catch leaves
					// the row in state 4. 1 moves it to 6 and -1 moves it to 5.
					int insetOk = downfileOk.get(msg.content()+"_min");
					if(insetOk == 1){//接收完成的状态
						gp4.setTime("接收完成");
						gp4.setLevel(false);
						updateMsgState(6,msg);
						refreshHandler.sendEmptyMessage(0);
					}else if(insetOk==-1){//接收失败的文件
						updateMsgState(5, msg);
						refreshHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 5: {// 接收失败的文件
				convertView = li.inflate(R.layout.item_file_image_from, null);
				final getPic gp = new getPic(convertView);
				gp.setDate(time0+" "+time1);
				gp.setDate(isShow);
				gp.setTime("");
				gp.pic.setImageResource(R.drawable.file_normal);// 修改文件的图片
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					gp.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				gp.setLevel(true);
				gp.setLevel("接收失败");
				gp.setProgressVisible(View.GONE);
				gp.level.append(Html.fromHtml("<br/><u>点击重收</u>"));
				gp.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry restarts the thumbnail download, then sets state 4 and redraws.
						MyApp.myApp.fileLoader
						.downloadPic(msg.getMsgid(),msg.content()+"_min","min_"+fileNameOf(msg.getRemark().split(":")[0]),
								fileEvent);
						updateMsgState(4,msg);
						refreshHandler.sendEmptyMessage(0);
					}
				});
				setSenderReceiverIcon(gp.icon, umid, name);
				setIconListener(umid, gp.icon.icon);
				if(StringToolKit.notBlank(msg.getRemark())){
					Logger.i("得到文件信息："+msg.getRemark());
				}
				gp.setTime("接收失败");
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
						gp.iv_shape.setVisibility(View.VISIBLE);
						gp.imageLayout.setVisibility(View.GONE);
						gp.device.setVisibility(View.GONE);
					}else{
						gp.iv_shape.setVisibility(View.GONE);
						gp.imageLayout.setVisibility(View.VISIBLE);
						gp.device.setVisibility(View.VISIBLE);
					}
				}
				gp.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// For the last row, the conversation summary becomes "收到[图片]" (received
						// [picture]).
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							dba.updateContent("收到[图片]",msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
						}
						gp.iv_shape.setVisibility(View.GONE);
						gp.imageLayout.setVisibility(View.VISIBLE);
						gp.device.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			case 6: {// 接收完成

				convertView = li.inflate(R.layout.item_file_image_from, null);
				final getPic prrgress = new getPic(convertView);
				prrgress.setLevel(false);
				prrgress.setProgressVisible(View.GONE);
				prrgress.setDate(time0+" "+time1);
				prrgress.setDate(isShow);
				prrgress.time.setVisibility(View.GONE);
				prrgress.pic.setImageResource(R.drawable.file_normal);// 修改文件的图片
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					prrgress.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				// Shows the downloaded thumbnail by its local name, "min_" plus the file name.
				showPic(prrgress, false, "min_"+fileNameOf(msg.getRemark().split(":")[0]));
				prrgress.pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, false);
					}
				});
				if(StringToolKit.notBlank(msg.getRemark())){
					Logger.i("得到文件信息："+msg.getRemark());
				}else{
					getPicLen(msg.content(), true);
				}
				setSenderReceiverIcon(prrgress.icon, umid, name);
				setIconListener(umid, prrgress.icon.icon);
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
						prrgress.iv_shape.setVisibility(View.VISIBLE);
						prrgress.imageLayout.setVisibility(View.GONE);
						prrgress.device.setVisibility(View.GONE);
					}else{
						prrgress.iv_shape.setVisibility(View.GONE);
						prrgress.imageLayout.setVisibility(View.VISIBLE);
						prrgress.device.setVisibility(View.VISIBLE);
					}
				}
				prrgress.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							dba.updateContent(msg.getDescribe(), msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
						}
						prrgress.iv_shape.setVisibility(View.GONE);
						prrgress.imageLayout.setVisibility(View.VISIBLE);
						prrgress.device.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			// State 7 binds nothing and returns convertView as passed in.
			case 7:
				break;
			case 8: {
				convertView = li.inflate(R.layout.item_file_image_from, null);
				getPic gp_cancel = new getPic(convertView);
				gp_cancel.setDate(time0+" "+time1);
				gp_cancel.setDate(isShow);
				gp_cancel.setTime("已取消接收");
				gp_cancel.setProgressVisible(View.GONE);
				gp_cancel.pic.setImageResource(R.drawable.file_normal);// 修改文件的图片
				gp_cancel.setLevel(false);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					gp_cancel.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));		}
				if(StringToolKit.notBlank(msg.getRemark())){
					Logger.i("得到文件信息："+msg.getRemark());
				}
				setSenderReceiverIcon(gp_cancel.icon, umid, name);
				setIconListener(umid, gp_cancel.icon.icon);
				break;
			}
			default:
				Logger.i("sfsfsdf");
				break;
			}
		}
		//-----------------------------------------文件布局-----------------------------------------------
		if (msgType == 4000) {
			int myumid = DataManager.getInstance().mySelf().UMId();
			// Holds the remark's first four ':' fields: name, size, file date and one more.
			// Defaults are empty strings and "0B". Example: "dir/a.pdf:1.2MB:d:x" gives name
			// "a.pdf" after fileNameOf and size "1.2MB".
			String[] names = {"","0B","","",};
			if(msg.getRemark()!=null){
				String[] recdvList = msg.getRemark().split(":");
		    	for(int i = 0;i<recdvList.length;i++){
		    		names[i]=recdvList[i];	
		    		if(i==3)
		    			break;
		    	}
			}
			// Only the last path segment is kept before the name is shown or used to build a local
			// path.
			names[0] = fileNameOf(names[0]);
			switch (msg.getSavestate()) {
			case -1: {//上传失败的文件
				convertView = li.inflate(R.layout.item_file_upfile_to, null);
				final sendFile sf = new sendFile(convertView);
				sf.setTime(time0+" "+time1);
				sf.setTime(isShow);
				sf.setFileName(names[0]);
				sf.setFileSize(names[1]);
				sf.setFileStyleIcon(names[0]);
				sf.setLevel("发送失败");
				
				sf.setProgressbarState(View.GONE);
				sf.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
				sf.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//先改为正在发送状态，删除MyApp相应条目，然后刷新界面并重新上传
						if(LXMultiMessageDetail.act != null && msg.getLocalPath().length()>0){
							updateMsgState(1, msg); 
							MyApp.myApp.upfileOk.remove(msg.content());
							refreshHandler.sendEmptyMessage(0);
							LXMultiMessageDetail.act.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid());
						}else{
							 mHandler.obtainMessage(3,"重发失败").sendToTarget();
						}
					}
				});
				setSenderReceiverIcon(sf.icon, myumid, myName);
				setIconListener(myumid, sf.icon.icon);
				sf.tv_read.setVisibility(View.GONE);
				break;
			}
			case 1: {//正在上传的文件
				convertView = li.inflate(R.layout.item_file_upfile_to, null);
				final sendFile sf1 = new sendFile(convertView);
				sf1.setTime(time0+" "+time1);
				sf1.setTime(isShow);
				sf1.setFileName(names[0]);
				sf1.setFileSize(names[1]);
				sf1.setFileStyleIcon(names[0]);
				setSenderReceiverIcon(sf1.icon, myumid, myName);
				setIconListener(myumid, sf1.icon.icon);
				try {
					// File rows read progress and results from MyApp.myApp's maps, not this
					// adapter's.
					String level = MyApp.myApp.upfileStatus.get(msg.content());
					sf1.setLevel(true);
					if (level != null) {
						sf1.setLevel(level + "%");
					} else {
						sf1.setLevel("0.0%");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Integer integ = MyApp.myApp.upfileOk.get(msg.content());
					Logger.i("song","fasong_wenjian:"+msg.getMsgid());
					// A missing entry or 0 calls uploadFile again on each bind. 1 moves the
					// message to state 2 and -1 to state -1.
					if (integ != null) {
						int isSendOk = integ.intValue();
						if (isSendOk == 0) {
							try {
								MyApp.myApp.gFileUploader.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid(),"",uploadFileListener);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (isSendOk== 1) {// 已经上传完成
							updateMsgState(2,msg);
							sf1.setLevel(false);
							refreshHandler.sendEmptyMessage(0);
						} else if (isSendOk == -1) {
							updateMsgState(-1,msg);
							sf1.setLevel(false);
							refreshHandler.sendEmptyMessage(0);
						}
					} else {
						try {
							MyApp.myApp.gFileUploader.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid(),"",uploadFileListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				sf1.tv_read.setVisibility(View.GONE);
				break;
			}
			case 2: {//上传成功的文件
				convertView = li.inflate(R.layout.item_file_upfile_to, null);
				final sendFile sf2 = new sendFile(convertView);
				sf2.setTime(time0+" "+time1);
				sf2.setTime(isShow);
				sf2.setFileName(names[0]);
				sf2.setFileSize(names[1]);
				sf2.setFileStyleIcon(names[0]);
				sf2.setLevel(true);
				sf2.setLevel("发送成功");
				sf2.setProgressbarState(View.GONE);
				setSenderReceiverIcon(sf2.icon, myumid, myName);
				setIconListener(myumid, sf2.icon.icon);
				if(msg.getIsimportant() == 1){
					sf2.tv_read.setVisibility(View.VISIBLE);
					sf2.level.setVisibility(View.GONE);
					if(msg.getIsread() == 0){
						sf2.tv_read.setText("未读");
					}else{
						sf2.tv_read.setText("已读");
					}
				}else{
					sf2.tv_read.setVisibility(View.GONE);
				}
				break;
			}
			case 3: {// 等待接收
				// content() is passed to downloadFile as the file key.
				final String localuuid = msg.content();
			
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df3 = new downFile(convertView);
				df3.setTime(time0+" "+time1);
				df3.setTime(isShow);
				df3.setButton(true);
				df3.setLevel(false);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df3.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				final String  localsavepath = FileUtils.getDownFilePath(names[0]);
				final String filename=names[0];
				Logger.O(" 等待接收 localsavepath:"+localsavepath);
				// The download starts only when checkNetAndSdCard() returns false. If the default
				// path already exists, getSaveFilePath picks another one from the base name and
				// extension. The base name is cut at the last '.', so "a.tar.gz" gives "a.tar".
				// State 4 and the chosen path are written to the database and mirrored on msg, so
				// the redraw shows the receiving row at once.
				df3.btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!checkNetAndSdCard()){
							String savepath="";
							File file = new File(localsavepath);
							// 同名文件已存在时另取保存路径
							if(file.exists()){
								Logger.O("file.exists() true===>>>>>>>>>");
								String type = FileUtils.getExtensionName(filename);
								String filenam="";
								if(filename.contains("."))
									filenam = filename.substring(0, filename.lastIndexOf("."));
								else 
									filenam =filename;
								savepath = getSaveFilePath(filenam,type);
							}else{
								Logger.O("file.exists false===>>>>>>>>>");
								savepath = localsavepath;
							}
							Logger.O("savepath:"+savepath);
							MyApp.myApp.fileLoader.downloadFile(msg.getMsgid(), savepath, localuuid, file_fileEvent);
							MessageDetailDBAdapter mdd = new MessageDetailDBAdapter(myContext);
							mdd.open();
							mdd.updateFileState(4, msg, savepath);
							mdd.close();
							msg.setSavestate(4);
							msg.setLocalPath(savepath);
							refreshHandler.sendEmptyMessage(0);
						}
					}
				});
				
				// Cancel sets state 8, hides the buttons and redraws.
				df3.btn_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						updateMsgState(8, msg);
						df3.setButton(false);
						refreshHandler.sendEmptyMessage(0);
					}
				});
				
				df3.setLevel(false);
				df3.setFileDate(names[2]);
				df3.setFileSize(names[1]);
				df3.setFileName(names[0]);
				df3.setFileStyleIcon(names[0]);
				setSenderReceiverIcon(df3.icon, umid, name);
				setIconListener(umid, df3.icon.icon);
				if(msg.getIsimportant() == 1){
				if(msg.getIsread() == 0){
					df3.iv_shape.setVisibility(View.VISIBLE);
					df3.rl_layout.setVisibility(View.GONE);
					}else{
					df3.iv_shape.setVisibility(View.GONE);
					df3.rl_layout.setVisibility(View.VISIBLE);
					}
				}
				df3.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							dba.updateContent(msg.getDescribe(), msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
							}
						df3.iv_shape.setVisibility(View.GONE);
						df3.rl_layout.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			case 4: {// 正在接收的文件
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df4 = new downFile(convertView);
				df4.setTime(time0+" "+time1);
				df4.setTime(isShow);
				df4.setButton(false);
				df4.setLevel(true);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df4.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(df4.icon, umid, name);
				setIconListener(umid, df4.icon.icon);
				df4.setFileSize(names[1]);
				df4.setFileName(names[0]);
				df4.setFileStyleIcon(names[0]);
				Logger.i("song","得到文件信息："+msg.getRemark());
				// Files use the key and name without the "_min" suffix that picture thumbnails
				// use. getRemark() must not be null here.
				FileTransThreadManager.ThreadBean bean1 = MyApp.myApp.fileLoader.getThread(FileUtils.getDownFilePath(fileNameOf(msg.getRemark().split(":")[0])), msg.content());
				if (bean1 != null&&bean1.getStatus() == FileTransThreadManager.Status.Transferring) {
					MyApp.myApp.fileLoader.downloadPic(msg.getMsgid(),msg.content(), fileNameOf(msg.getRemark().split(":")[0]),
							file_fileEvent);
				}
				try {
					String getLevel = MyApp.myApp.downfileStatus.get(msg.content());
					Logger.i("song","getLevel:"+getLevel);
					// With no progress yet, the row shows 正在连接 (connecting) and the bar is hidden.
					if(getLevel==null){
						df4.setFileDate("正在连接...");
						df4.setLevel(false);
					}else{
						df4.setFileDate("正在接收...");
						df4.setLevel(getLevel+"%");
						df4.setLevel(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 设置接收状态
				try {
					// A missing downfileOk entry throws on unboxing and the row stays in state 4.
					// 1 moves it to 6 and -1 moves it to 5.
					int insetOk = MyApp.myApp.downfileOk.get(msg.content());
					if(insetOk == 1){//接收完成的状态
						df4.setLevel(true);
						df4.setLevel("接收完成");
						updateMsgState(6, msg);
						refreshHandler.sendEmptyMessage(0);
					}else if(insetOk==-1){//接收失败的文件
						updateMsgState(5, msg);
						refreshHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 5: {//接收失败的文件
				final String localuuid = msg.content();
				
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df5= new downFile(convertView);
				df5.setTime(time0+" "+time1);
				df5.setTime(isShow);
				df5.setButton(false);
				df5.setLevel(true);
				df5.setLevel("接收失败");
				df5.setProgressVisible(View.GONE);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df5.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				
				df5.level.append(Html.fromHtml("<br/><u>点击重收</u>"));
				final String localpath5 = FileUtils.getDownFilePath(names[0]);
				df5.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry downloads to the default path for the name, without the
						// existing-file check of state 3. The old downfileOk entry is removed so a
						// stale -1 does not send the row straight back to state 5.
						MyApp.myApp.fileLoader.downloadFile(msg.getMsgid(), localpath5, localuuid, file_fileEvent);
						updateMsgState(4, msg);
						MyApp.myApp.downfileOk.remove(msg.content());
						refreshHandler.sendEmptyMessage(0);
					}
				});
				setSenderReceiverIcon(df5.icon, umid, name);
				setIconListener(umid, df5.icon.icon);
				df5.setFileSize(names[1]);
				df5.setFileName(names[0]);
				df5.setFileStyleIcon(names[0]);
				break;
			}
			case 6: {//接收完成的文件
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df6 = new downFile(convertView);
				df6.setTime(time0+" "+time1);
				df6.setTime(isShow);
				df6.setButton(false);
				df6.setLevel(true);
				df6.setLevel("接收成功");
				df6.setProgressVisible(View.GONE);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df6.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(df6.icon, umid, name);
				setIconListener(umid, df6.icon.icon);
				df6.setFileSize(names[1]);
				df6.setFileName(names[0]);
				df6.setFileStyleIcon(names[0]);
				df6.setFileDate(names[2]);
				Logger.i("得到文件信息："+msg.getRemark()+"LocalPath():"+msg.getLocalPath());
				break;
			}
			case 8: {//取消接收的文件
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df8 = new downFile(convertView);
				df8.setTime(time0+" "+time1);
				df8.setTime(isShow);
				df8.setButton(false);
				df8.setLevel(false);
				setSenderReceiverIcon(df8.icon, umid, name);
				setIconListener(umid, df8.icon.icon);
				df8.setFileSize(names[1]);
				df8.setFileName(names[0]);
				df8.setFileStyleIcon(names[0]);
				Logger.i("得到文件信息："+msg.getRemark());

				df8.setFileDate("已取消接收");
				df8.setProgressVisible(View.GONE);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df8.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				break;
			}
			default:
				break;
			}

		}
//		--------------------------------------语音提示------------------------------------
		if (msgType == 5000) {
			// Voice remarks keep up to five ':' fields. Received rows take the duration from index
			// 4. Sent rows use index 4 when it is not blank and index 2 otherwise. Example:
			// "a:b:12" gives a sent duration of "12".
			String[] names = {"","0B","","",""};
			if(msg.getRemark()!=null){
				String[] recdvList = msg.getRemark().split(":");
		    	for(int i = 0;i<recdvList.length;i++){
		    		names[i]=recdvList[i];	
		    		if(i==4)
		    			break;
		    	}
			}
			switch (msg.getSavestate()) {
			case -1: {
				// 发送失败的语音消息
				convertView = li.inflate(R.layout.item_file_voice_to,	null);
				final sendVoiceMessage voicemessage0 = new sendVoiceMessage(convertView);
				voicemessage0.setDuringTime(StringToolKit.notBlank(names[4])?names[4]:names[2]);
				voicemessage0.setTime(time0+" "+time1);
				voicemessage0.setTime(isShow);
				voicemessage0.setLevel("发送失败");
				voicemessage0.setProgressVisible(View.GONE);
				voicemessage0.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
				voicemessage0.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Order: mark sending, drop the stale upload result, redraw, then copy the
						// duration from remark field 2 onto the detail screen before the upload
						// starts. A short or non-numeric remark leaves voice_during unchanged.
						updateMsgState(1,msg);
						MyApp.myApp.upfileOk.remove(msg.content());
						refreshHandler.sendEmptyMessage(0);
						try {
							String during = msg.getRemark().split(":")[2];
							Logger.O("during:"+during);
							LXMultiMessageDetail.act.voice_during = Integer.parseInt(during);
						} catch (Exception e) {
							e.printStackTrace();
						}
						LXMultiMessageDetail.act.uploadVoiceMessage(msg.getLocalPath(), msg.content(), msg.getMsgid());
					}
				});
				setSenderReceiverIcon(voicemessage0.icon, myUmid, myName);
				setIconListener(myUmid, voicemessage0.icon.icon);
				// The playing flag is captured when the row is bound and passed to
				// playAudioOrStop, so a later change only reaches the click after a redraw.
				boolean isplay0 = false;
				if(playlist_map.get(msg.getLocalPath())!=null){
					isplay0 = playlist_map.get(msg.getLocalPath());
				}
				final boolean isplay00 = isplay0;
				voicemessage0.setVoiceTag(isplay0);
				voicemessage0.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else
							playAudioOrStop(localpath, position,isplay00);
					}
				});
				voicemessage0.content_linelayout.setOnLongClickListener(null);
				voicemessage0.tv_read.setVisibility(View.GONE);
				break;
			}
			case 1: {
				// 正在发送的语音消息
				convertView = li.inflate(R.layout.item_file_voice_to,	null);
				final sendVoiceMessage voicemessage = new sendVoiceMessage(convertView);
				voicemessage.setDuringTime(StringToolKit.notBlank(names[4])?names[4]:names[2]);//语音时长
				voicemessage.setTime(time0+" "+time1);
				voicemessage.setTime(isShow);
				voicemessage.setLevel(false);
				setSenderReceiverIcon(voicemessage.icon, myUmid, myName);
				setIconListener(myUmid, voicemessage.icon.icon);
				boolean isplay = false;
				if(playlist_map.get(msg.getLocalPath())!=null){
					isplay = playlist_map.get(msg.getLocalPath());
				}
				final boolean isplay01 = isplay;
				voicemessage.setVoiceTag(isplay);
				voicemessage.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else
							playAudioOrStop(localpath, position,isplay01);
					}
				});
				try {
					String level = MyApp.myApp.upfileStatus.get(msg.content());
					voicemessage.setLevel(true);
					if (level != null) {
						voicemessage.setLevel(level + "%");
					} else {
						voicemessage.setLevel("0.0%");
					}
					// A missing upfileOk entry counts as 0, meaning still sending. No new upload
					// is started from this branch.
					int isSendOk = 0;
					if(MyApp.myApp.upfileOk.get(msg.content())!=null)
						isSendOk = MyApp.myApp.upfileOk.get(msg.content());
					if(isSendOk==1){
						updateMsgState(2,msg);
						refreshHandler.sendEmptyMessage(0);
					}else if(isSendOk==-1){
						updateMsgState(-1,msg);
						refreshHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				voicemessage.content_linelayout.setOnLongClickListener(null);
				voicemessage.tv_read.setVisibility(View.GONE);
				break;
			}
			case 2: {//发送成功的语音消息
				convertView = li.inflate(R.layout.item_file_voice_to,	null);
				final sendVoiceMessage voicemessage2 = new sendVoiceMessage(convertView);
				voicemessage2.setDuringTime(StringToolKit.notBlank(names[4])?names[4]:names[2]);
				voicemessage2.setTime(time0+" "+time1);
				voicemessage2.setTime(isShow);
				voicemessage2.setLevel(false);
				voicemessage2.setProgressVisible(View.GONE);
				setSenderReceiverIcon(voicemessage2.icon, myUmid, myName);
				setIconListener(myUmid, voicemessage2.icon.icon);
				boolean isplay2 = false;
				if(playlist_map.get(msg.getLocalPath())!=null){
					isplay2 = playlist_map.get(msg.getLocalPath());
				}
				final boolean isplay02 = isplay2;
				voicemessage2.setVoiceTag(isplay2);
				voicemessage2.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else
							playAudioOrStop(localpath, position,isplay02);
					}
				});
				voicemessage2.content_linelayout.setOnLongClickListener(null);
				if(msg.getIsimportant() == 1){
					voicemessage2.tv_read.setVisibility(View.VISIBLE);
					if(msg.getIsread() == 0){
					voicemessage2.tv_read.setText("未读");
					}else{
					voicemessage2.tv_read.setText("已读");
					}
				}else{
					voicemessage2.tv_read.setVisibility(View.GONE);
				}
				break;
			}
			case 3:
			case 4: {
				convertView = li.inflate(R.layout.item_file_voice_from, null);
				final sendVoiceMessage voicemessage_from = new sendVoiceMessage(convertView);
				voicemessage_from.setDuringTime(names[4]);//语音时长
				voicemessage_from.setTime(time0+" "+time1);
				voicemessage_from.setTime(isShow);
				voicemessage_from.setLevel(false);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					voicemessage_from.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				try {
					String level = MyApp.myApp.downfileStatus.get(msg.content());
					voicemessage_from.setLevel(true);
					if (level != null) {
						voicemessage_from.setLevel(level + "%");
					} else {
						voicemessage_from.setLevel("0.0%");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				setSenderReceiverIcon(voicemessage_from.icon, umid, name);
				setIconListener(umid, voicemessage_from.icon.icon);
				
				try {
					int insetOk = MyApp.myApp.downfileOk.get(msg.content());
					if(insetOk == 1){//接收完成的状态
						voicemessage_from.setLevel(true);
						voicemessage_from.setLevel("接收完成");
						updateMsgState(6, msg);
						refreshHandler.sendEmptyMessage(0);
					}else if(insetOk==-1){//接收失败的文件
						updateMsgState(5, msg);
						refreshHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				boolean isPlay3 = false;
				if(playlist_map.get(msg.getLocalPath())!=null){
					isPlay3 = playlist_map.get(msg.getLocalPath());
				}
				voicemessage_from.setFromVoiceTag(isPlay3);
				voicemessage_from.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no SD card or no local file, only a toast is shown. Otherwise the
						// download is started again if no progress has been recorded.
						if(!MobileToolKit.isSDCardEnable()){
							UIToolKit.showToastShort(myContext, "SD卡不存在或者不可用，文件不存在");
							return;
						}
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else{
							UIToolKit.showToastShort(myContext, "正在接收中,请稍候...");
							String getLevel = MyApp.myApp.downfileStatus.get(msg.content());
							if(null==getLevel)			
								reReceiveVoiceFile(msg);
						}
					}
				});
				voicemessage_from.content_linelayout.setOnLongClickListener(null);
				break;
			}
			case 5: {
				// 接收失败的语音消息
				convertView = li.inflate(R.layout.item_file_voice_from, null);
				final sendVoiceMessage voicemessage_from5 = new sendVoiceMessage(convertView);
				voicemessage_from5.setDuringTime(names[4]);//语音时长
				voicemessage_from5.setTime(time0+" "+time1);
				voicemessage_from5.setTime(isShow);
				voicemessage_from5.setLevel(true);
				voicemessage_from5.setLevel("接收失败");
				voicemessage_from5.setProgressVisible(View.GONE);
				voicemessage_from5.level.append(Html.fromHtml("<br/><u>点击重收</u>"));
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					voicemessage_from5.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(voicemessage_from5.icon, umid, name);
				setIconListener(umid, voicemessage_from5.icon.icon);
				// The whole row, not only the text, retries the download when checkNetAndSdCard()
				// returns false.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!checkNetAndSdCard()){
							voicemessage_from5.setLevel("重新接收...");
							reReceiveVoiceFile(msg);
						}
					}
				});
				convertView.setOnLongClickListener(null);
				break;
			}
			case 6: {
				convertView = li.inflate(R.layout.item_file_voice_from, null);
				final sendVoiceMessage voicemessage_from2 = new sendVoiceMessage(convertView);
				voicemessage_from2.setDuringTime(names[4]);//语音时长
				voicemessage_from2.setTime(time0+" "+time1);
				voicemessage_from2.setTime(isShow);
				voicemessage_from2.setLevel(true);
				voicemessage_from2.setLevel("接收成功");
				voicemessage_from2.setProgressVisible(View.GONE);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					voicemessage_from2.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(voicemessage_from2.icon, umid, name);
				setIconListener(umid, voicemessage_from2.icon.icon);
				boolean isPlay = false;
				if(playlist_map.get(msg.getLocalPath())!=null){
					isPlay = playlist_map.get(msg.getLocalPath());
				}
				final boolean isplay06 = isPlay;
				voicemessage_from2.setFromVoiceTag(isPlay);
				voicemessage_from2.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else
							playAudioOrStop(localpath,position,isplay06);
					}
				});
				// 实时播放时自动播放最新收到的语音
				if(LXMultiMessageDetail.act!=null&&LXMultiMessageDetail.act.isRealtimePlay&&
						(getCount()>LXMultiMessageDetail.act.realTimePlayCount)&&position==(getCount()-1)){
					// Plays only when the list has grown past realTimePlayCount and this is the
					// last row. Storing the new count keeps later redraws from playing it again.
					autoPlay(msg.getLocalPath());
					LXMultiMessageDetail.act.realTimePlayCount = getCount();
					}
				voicemessage_from2.content_linelayout.setOnLongClickListener(null);
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
						voicemessage_from2.iv_shape.setVisibility(View.VISIBLE);
						voicemessage_from2.content_linelayout.setVisibility(View.GONE);
						voicemessage_from2.level.setVisibility(View.GONE);
						voicemessage_from2.deviceText.setVisibility(View.GONE);
						voicemessage_from2.status.setVisibility(View.GONE);
					}else{
						voicemessage_from2.iv_shape.setVisibility(View.GONE);
						voicemessage_from2.content_linelayout.setVisibility(View.VISIBLE);
						voicemessage_from2.level.setVisibility(View.VISIBLE);
						voicemessage_from2.deviceText.setVisibility(View.VISIBLE);
						voicemessage_from2.status.setVisibility(View.VISIBLE);
					}
				}
				// This overlay sends the reply and marks the row read, but does not update the
				// conversation summary.
				voicemessage_from2.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
							}
						voicemessage_from2.iv_shape.setVisibility(View.GONE);
						voicemessage_from2.content_linelayout.setVisibility(View.VISIBLE);
						voicemessage_from2.level.setVisibility(View.VISIBLE);
						voicemessage_from2.deviceText.setVisibility(View.VISIBLE);
						voicemessage_from2.status.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			default:
				break;
			}
		}
		
		
		
//		-------------------------------------------地理位置--------------------------------------------
		if(msgType==6000){
			switch(msg.getSavestate()){
			case -1: {
				convertView = li.inflate(R.layout.item_location_to, null);
				final SendLocation tolocation1 = new SendLocation(convertView);
				tolocation1.setProgressVisible(View.GONE);
				tolocation1.setTime(time0+" "+time1);
				tolocation1.setTime(isShow);
				tolocation1.setAddressinfor(msg.content());
				setSenderReceiverIcon(tolocation1.icon, myUmid, myName);
				setIconListener(myUmid, tolocation1.icon.icon);
				tolocation1.setLevel(true);
				tolocation1.setLevel("发送失败");
				tolocation1.setProgressVisible(View.GONE);
				tolocation1.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
				tolocation1.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resend needs connNotificationState to be 2. The in-memory state becomes
						// 1 only when reSendLocationMsg returns without throwing.
						if(MyApp.myApp.connNotificationState != 2){
							UIToolKit.showToastShort(myContext, myContext.getString(R.string.no_net_contect));
							return;
						}
						try {
							reSendLocationMsg(msg);
							msg.setSavestate(1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
				// The remark holds "latitude:longitude", so "30.5:114.3" opens the map at latitude
				// 30.5 and longitude 114.3. A remark without two numeric fields throws on tap.
				// Extras are looked up by exact key, so "Lontitude" has to keep the spelling the
				// map screen uses.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(myContext, LocationFromGaodeMap.class);
						double latitude = Double.parseDouble(msg.getRemark().split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark().split(":")[1]);
						String addressInfor = msg.content();
						Logger.O("longitude:"+longitude+" latitude:"+latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", addressInfor);
						lbs.putExtra("isfrom_adapter_item", true);
						myContext.startActivity(lbs);
					}
				});
				convertView.setOnLongClickListener(null);
				break;
			}
			case 1: {
				convertView = li.inflate(R.layout.item_location_to, null);
				final SendLocation tolocation = new SendLocation(convertView);
				tolocation.setTime(time0+" "+time1);
				tolocation.setTime(isShow);
				tolocation.setAddressinfor(msg.content());
				setSenderReceiverIcon(tolocation.icon, myUmid, myName);
				setIconListener(myUmid, tolocation.icon.icon);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(myContext, LocationFromGaodeMap.class);
						double latitude = Double.parseDouble(msg.getRemark().split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark().split(":")[1]);
						String addressInfor = msg.content();
						Logger.O("longitude:"+longitude+" latitude:"+latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", addressInfor);
						lbs.putExtra("isfrom_adapter_item", true);
						myContext.startActivity(lbs);
					}
				});
				convertView.setOnLongClickListener(null);
				break;
			}
			case 2: {
				convertView = li.inflate(R.layout.item_location_to, null);
				final SendLocation tolocation2 = new SendLocation(convertView);
				tolocation2.setProgressVisible(View.GONE);
				tolocation2.setTime(time0+" "+time1);
				tolocation2.setTime(isShow);
				tolocation2.setAddressinfor(msg.content());
				setSenderReceiverIcon(tolocation2.icon, myUmid, myName);
				setIconListener(myUmid, tolocation2.icon.icon);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(myContext, LocationFromGaodeMap.class);
						double latitude = Double.parseDouble(msg.getRemark().split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark().split(":")[1]);
						String addressInfor = msg.content();
						Logger.O("longitude:"+longitude+" latitude:"+latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", addressInfor);
						lbs.putExtra("isfrom_adapter_item", true);
						myContext.startActivity(lbs);					
					}
				});
				convertView.setOnLongClickListener(null);
				if(msg.getIsimportant() == 1){
					tolocation2.tv_read.setVisibility(View.VISIBLE);
					if(msg.getIsread() == 0){
					tolocation2.tv_read.setText("未读");
					}else{
					tolocation2.tv_read.setText("已读");
					}
				}
				break;
			}
			case 3: {
				convertView = li.inflate(R.layout.item_location_from, null);
				final SendLocation fromlocation = new SendLocation(convertView);
				fromlocation.setTime(time0+" "+time1);
				fromlocation.setTime(isShow);
				fromlocation.setAddressinfor(msg.content());
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					fromlocation.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(fromlocation.icon, umid, name);
				setIconListener(umid, fromlocation.icon.icon);
				fromlocation.contentFL_messageDetail_to.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(myContext, LocationFromGaodeMap.class);
						double latitude = Double.parseDouble(msg.getRemark().split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark().split(":")[1]);
						String addressInfor = msg.content();
						Logger.O("longitude:"+longitude+" latitude:"+latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", addressInfor);
						lbs.putExtra("isfrom_adapter_item", true);			
						myContext.startActivity(lbs);
					}
				});
				convertView.setOnLongClickListener(null);
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
					fromlocation.iv_shape.setVisibility(View.VISIBLE);
					fromlocation.deviceText.setVisibility(View.GONE);
					fromlocation.contentFL_messageDetail_to.setVisibility(View.GONE);
					fromlocation.status.setVisibility(View.GONE);
					}else{
					fromlocation.iv_shape.setVisibility(View.GONE);
					fromlocation.deviceText.setVisibility(View.VISIBLE);
					fromlocation.contentFL_messageDetail_to.setVisibility(View.VISIBLE);
					fromlocation.status.setVisibility(View.VISIBLE);
					}
				}
				fromlocation.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							dba.updateContent(msg.getDescribe(), msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
							}
						fromlocation.iv_shape.setVisibility(View.GONE);
						fromlocation.deviceText.setVisibility(View.VISIBLE);
						fromlocation.contentFL_messageDetail_to.setVisibility(View.VISIBLE);
						fromlocation.status.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			case 6:
				convertView  = li.inflate(R.layout.item_file_voice_from, null);
				break;
			default:
				break;
			}
		}
		
//		-----------------------------------------日历提醒布局-----------------------------------------
		if(msgType==7000){
			switch(msg.getSavestate()){
			case -1:
			case 1:
			case 2: {
				convertView = li.inflate(R.layout.item_agenda_to, null);
				final AgendaViewHolder agendaView = new AgendaViewHolder(convertView);
				agendaView.setTime(time0+" "+time1);
				agendaView.setTime(isShow);
				agendaView.setContent(msg.content());
				setSenderReceiverIcon(agendaView.icon, myUmid, myName);
				setIconListener(myUmid, agendaView.icon.icon);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Single quotes in the remark are doubled so the value stays inside the
						// SQL string literal: a'b becomes 'a''b'. A null remark becomes the text
						// "null". Only rows with status 0 are searched, and the first match is
						// opened.
						List<AgendaBean> agendaList = MyApp.db.findAllByWhere(AgendaBean.class,"agendaId = '"+String.valueOf(msg.getRemark()).replace("'", "''")+"' and status= 0 ");
						if (agendaList.size()>0) {
							AgendaBean l = (AgendaBean) agendaList.get(0);
							Intent in=new Intent(myContext, See.class);
	                        in.putExtra("See_data", l);
	                        myContext.startActivity(in);
						}
					}
				});
				// State -1 adds the resend link. State 2 hides the progress and shows the read
				// receipt. State 1 keeps the progress visible.
				if(msg.getSavestate() == -1){
					agendaView.setLevel(true);
					agendaView.setLevel("发送失败");
					agendaView.setProgressVisible(View.GONE);
					agendaView.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
					agendaView.level.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(MyApp.myApp.connNotificationState != 2){
								UIToolKit.showToastShort(myContext, myContext.getString(R.string.no_net_contect));
								return;
							}
							try {
								reSendAgendaMsg(msg);
								msg.setSavestate(1);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					});
				}else if(msg.getSavestate() == 2){
					agendaView.setProgressVisible(View.GONE);
					if(msg.getIsimportant() == 1){
						agendaView.tv_read.setVisibility(View.VISIBLE);
						if(msg.getIsread() == 0){
						agendaView.tv_read.setText("未读");
						}else{
						agendaView.tv_read.setText("已读");
						}
					}
				}
				break;
			}
			case 3: {
				convertView = li.inflate(R.layout.item_agenda_from, null);
				final AgendaViewHolder agendaView3 = new AgendaViewHolder(convertView);
				agendaView3.setTime(time0+" "+time1);
				agendaView3.setTime(isShow);
				agendaView3.setContent(msg.content());
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					agendaView3.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(agendaView3.icon, umid, name);
				setIconListener(umid, agendaView3.icon.icon);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						List<AgendaBean> agendaList = MyApp.db.findAllByWhere(AgendaBean.class,"agendaId = '"+String.valueOf(msg.getRemark()).replace("'", "''")+"' and status= 0 ");
						if (agendaList.size()>0) {
							AgendaBean l = (AgendaBean) agendaList.get(0);
							Intent in=new Intent(myContext, See.class);
							in.putExtra("See_data", l);
							myContext.startActivity(in);
						}
					}
				});
				break;
			}
			default:
				break;
			}
		}
		
		// This may be the convertView passed in when no branch matched.
		return convertView;
	}

	
}
