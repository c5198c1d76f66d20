/*
 * Sends note-pad add, edit and delete packets (protocol byte 122, sub-type 3), handles the
 * server's acknowledgements and replays notes saved locally but never synced.
 * sendLocalDataToServer loads every note with localStatus 0 into the toServerData stack and sends
 * the top one. Each reply reaching parse marks the pending currentNoteBean as synced when the
 * reply succeeded and the ids match, then sends the next bean, so the stack drains one bean per
 * reply. Replies with etype 2 go to deleteEvent listeners and all others to editEvent. parse and
 * sendLocalDataToServer lock the same object, so the stack is not refilled while a reply is
 * popping from it.
 */
package cn.beldano.umlx.protocol.notepad;

import android.content.Context;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.NotePadBean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ð¡¼ÇÊÂÇé±à¼­
 *
 */
public class LXProtocol_NotePadEdit implements I_umProtocol {

	/**
	 * ·þÎñ¶Ë
	 */
	public final static String TAGS="LXProtocol_NotePadEdit" ;
	/**
	 * ÏûÏ¢Ê¶±ð°û
	 */
	public final static byte TAG = 3 ;
	/**
	 * ´°ÌåÀàÐÍ£ºÐÂÔö
	 */
	public final static byte TYPE_ADD = 0 ;
	
	/**
	 * ´°ÌåÀàÐÍ£º±à¼­
	 */
	public final static byte TYPE_EDIT = 1;
	/**
	 * ´°ÌåÀàÐÍ£ºÉ¾³ý
	 */
	public final static byte TYPE_DEL = 2 ;
	
	/**
	 * ÏûÏ¢ÀàÐÍ£ºÄ¬ÈÏ
	 */
	public final static byte TYPE_MSG_DEFAULT=0 ;
	
	/**
	 * Beans still waiting to be sent, popped one per acknowledgement; it stays null until the
	 * first local sync finds pending notes.
	 */
	private volatile Stack<NotePadBean> toServerData = null ;
	
	/**
	 * The bean most recently popped and sent; only a successful reply whose packid equals its id
	 * marks it as synced.
	 */
	private volatile NotePadBean currentNoteBean=null;
	

	/**
	 * ¸üÐÂÊÂ¼þ¼àÌýÆ÷ : µ±Óû§±à¼­ÊÂ¼þ£¬ÈçÐÂÔö¡¢É¾³ý¡¢ÐÞ¸ÄµÄÊ±ºò£¬·þÎñ¶Ë·¢ËÍ´ò°ü¹ýÀ´
	 */
	public HashMap<String, NotePadEditListener> editEvent = new HashMap<String, NotePadEditListener>(2) ;

	/**
	 * Õë¶ÔÈÕÖ¾ÉðÇëÉ¾³ý
	 */
	public HashMap<String, NotePadDelListener> deleteEvent = new HashMap<String, NotePadDelListener>(2) ;
	
	
	@Override
	public byte type() {
		return (byte)122 ;
	}

	/**
	 * Ð¡¼ÇÊÂÇé ÐÐÎª±à¼­
	 */
	@Override
	public boolean parse(byte[] b, int len) {
		if( b[0] != type() )
		{
			return false ;
		}else
		{
			try{
				ByteBuffer buff = ByteBuffer.wrap( b ) ;
				buff.order(ByteOrder.LITTLE_ENDIAN) ;
				
				// The reply is 25 little-endian bytes: protocol byte, UM id, sub-type, etype,
				// message id, message type, result, an 8-byte date and the pack id. The pack id
				// echoes the local note id sent in sendData.
				byte pid = buff.get() ; int umid = buff.getInt() ; 
				byte type = buff.get();
				byte etype = buff.get() ;
				int msgId =buff.getInt() ;
				byte msgType = buff.get() ;
				byte b_result = buff.get() ;
				long date  = buff.getLong() ;
				int packid = buff.getInt();
				Logger.d(TAGS+" get pid="+pid+",umid="+umid+",type="+type+",etype:"+etype+",msgId:"+msgId+",result:"+b_result+",date:"+date+",packid:"+packid);
				// Delete replies reach only the delete listeners and never advance the resend
				// stack.
				if( etype == 2 )
				{
					for (String key : deleteEvent.keySet()) {
						deleteEvent.get(key).onNotePadDel(b_result, msgType , msgId , date );
					}
				}
				else
				{
					synchronized (this) {
					// A failed reply leaves the bean's localStatus at 0 in the database, so the
					// next sendLocalDataToServer picks it up again.
					if(b_result==0 && currentNoteBean!=null && currentNoteBean.getId()==packid){
						currentNoteBean.setLocalStatus(true);
						currentNoteBean.setMsgId(msgId);
						currentNoteBean.setType(etype);
						MyApp.db.update(currentNoteBean);
					}
					
					// The next bean is sent whatever the result, so one failed note does not hold
					// back the rest of the stack.
					sendDataToServer(this.toServerData);
					}
					Iterator<String> it = editEvent.keySet().iterator() ;
					while( it.hasNext() )
					{
						String key = it.next() ;
						editEvent.get(key).onNotePadEdit(b_result, packid , etype , msgType , msgId , date );
					}
				}
				return true ;
			}
			catch( Exception e)
			{
				// When the reply cannot be read, every delete and edit listener gets result -1
				// with zeros, since the packet kind is unknown.
				for (String key : deleteEvent.keySet()) {
					deleteEvent.get(key).onNotePadDel(-1, 0 , 0 , 0 );
				}
				for (String key : editEvent.keySet()) {
					editEvent.get(key).onNotePadEdit(-1,0, 0 , 0 , 0 , 0 );
				}
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Ð¡¼ÇÊÂÇéÐÐÎªÔö¼Ó
	 */
	public void AddNotePad( NotePadBean noteBean  )
	{
		Logger.i(TAGS, "AddNotePad start.");
		sendData( TYPE_ADD , 0 , TYPE_MSG_DEFAULT , noteBean.getTitle(), noteBean.getContent(), noteBean.getRemark(), noteBean.getCreateDate() , noteBean.getId());
		Logger.i(TAGS, "AddNotePad end." );
	}

	/**
	 * Ð¡¼ÇÊÂÇéÐÐÎª±à¼­
	 */
	public void EditNotePad(NotePadBean noteBean) {
		Logger.i(TAGS, "EditNotePad start.");
		try{
			// A message id above zero means the server already holds the note, so it is edited by
			// that id with edit date 0. Otherwise it is added afresh with its creation date.
			if( noteBean.getMsgId()>0)
			{
				sendData( TYPE_EDIT , noteBean.getMsgId(), TYPE_MSG_DEFAULT , noteBean.getTitle(), noteBean.getContent(), noteBean.getRemark(), 0 , noteBean.getId() );
			}
			else
			{
				sendData( TYPE_ADD , 0 , TYPE_MSG_DEFAULT , noteBean.getTitle(), noteBean.getContent(), noteBean.getRemark(), noteBean.getCreateDate() , noteBean.getId());
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		Logger.i(TAGS, "EditNotePad end.");
	}
	
	/**
	 * Ð¡¼ÇÊÂÇéÐÐÎªÉ¾³ý
	 */
	public void DeleteNotePad(NotePadBean noteBean) {
		Logger.i(TAGS, "DeleteNotePad start.");
		try{
			
			// Deletion sends only the message id and the local id; title, content and remark go
			// out empty.
			sendData( TYPE_DEL , noteBean.getMsgId() , TYPE_MSG_DEFAULT ,"", "", "", 0 , noteBean.getId()  );
			
		}
		catch (Exception e){
			e.printStackTrace();
		}
		Logger.i(TAGS, "DeleteNotePad end.");
	}
	
	

	public void sendData(byte type,int msgId, byte msgType , String title, String content,	String remark, long lEditDate, int iPackId ){
		try{
			int umid = DataManager.getInstance().mySelf().UMId() ;
			
			byte[] titleBytes = title.getBytes();
			// The length goes out as one byte, so a longer title is cut to whole characters.
			while (titleBytes.length > 255) {
				title = title.substring(0, title.length() - 1);
				titleBytes = title.getBytes();
			}
			int tLen = titleBytes.length;
			int cLen = 0;
			byte[] contentByte = null;
			// Content is encrypted only when it is non-empty, so empty content sends length 0 and
			// no bytes. Unlike the title length, the content length is a four-byte int.
			if (content.length() > 0) {
				contentByte = SimpleCrypto.encryptString(content);
				cLen = contentByte.length;
			}
			if( StringToolKit.isBlank(remark) )
			{
				remark = "" ;
			}
			double dEditDate = 0 ;
			// An edit date of 0 is sent as 0.0 rather than converted.
			if( lEditDate!= 0 )
			{
				dEditDate = StringToolKit.UTCtoOLE( lEditDate );
			}
			int exLen =remark.getBytes().length ;
			// The allocation holds four bytes more than are written, and flip sets the limit to
			// the written size, so only written bytes go out. Example: title "Hi", empty content
			// and a blank remark write 33 + 2 = 35 bytes into a 39-byte buffer, and 35 are sent.
			int len = 1 + 4 + 1 + 1 + 4 + 1 + (1)
					+ tLen + (4) + cLen+(8)+ (4) + 4 + exLen + 4;
			
			
			Logger.w("len:"+len+",title:"+tLen+",conetnt:"+cLen+"editdate:"+dEditDate+"packid:"+iPackId+",remark:"+exLen);
			
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put(TAG);
			buff.put(type);
			buff.putInt(msgId);
			buff.put(msgType);
			
			// ********************** Title *****************************
			buff.put((byte) tLen);
			if (tLen > 0) {
				buff.put(titleBytes, 0, tLen);
			}

			// ********************** content *****************************
			buff.putInt(cLen);
			if (cLen > 0) {
				buff.put(contentByte);
			}
				
			// ********************** Editdate ****************************
			buff.putDouble( dEditDate);
			
			// The local note id goes out as the pack id and comes back in the reply, where parse
			// matches it against currentNoteBean.
			buff.putInt(iPackId);

			// ********************************************************
			buff.putInt(exLen);
			if (exLen > 0) {
				buff.put(remark.getBytes());
			}
			
			buff.flip();

			// ********************* 发送 ****************************************************
			Logger.i(TAGS, "sendData");
			Core.getInstance().Tcp()
					.sendData(buff.array(), 0, buff.limit(), 2);
		}
		catch(Exception e){
			Logger.e(TAGS, "sendData get error:");
			e.printStackTrace();
		}

	}
	
	public void synchLocalNotePad( Context context)
	{
		// Nothing runs when the network check fails; otherwise the database read and the send
		// happen off the calling thread.
		if( UIToolKit.checkNet(context, false) )
		{
			ThreadPool.runMethod( new Thread(){
				public void run() {
					sendLocalDataToServer() ;
				};
			});
		}
	}
	
	
	public synchronized void sendLocalDataToServer()
	{
		// Notes with localStatus 0 have never been acknowledged by the server.
		List<NotePadBean> loaclSaved =  MyApp.db.findAllByWhere(NotePadBean.class , "localStatus = 0" );
		if( loaclSaved.size()>0 )
		{
			// When nothing is pending, the stack is left as it was and nothing is sent.
			if( this.toServerData == null )
			{
				this.toServerData = new Stack<NotePadBean>();
			}
			else
			{
				this.toServerData.clear();
			}
			for( NotePadBean noteBean : loaclSaved )
			{
				// Beans are pushed in query order, so the last one found is sent first.
				this.toServerData.push( noteBean ) ;
			}
			
			sendDataToServer( this.toServerData );
		}
	}
	
	private void sendDataToServer( Stack<NotePadBean> data  )
	{
		if(data!=null && data.size()>0 ){
			NotePadBean bean=null;
			bean = data.pop();
			if(bean!=null){
				
				this.currentNoteBean = bean;
				
				try{
					// The local-only keys filepath and localstatus are dropped from each filelist
					// entry before sending. A remark that is not JSON throws, is logged and is
					// sent unchanged. The stripped remark replaces the bean's remark in memory,
					// and parse writes it to the database on success.
					JSONObject json = new JSONObject(this.currentNoteBean.getRemark()) ;
					JSONArray jArray = json.optJSONArray("filelist") ;
					for(int j=0;jArray!=null&&j<jArray.length();j++)
					{
						JSONObject subJObj = jArray.getJSONObject(j);
						subJObj.remove("filepath") ;
						subJObj.remove("localstatus");
					}
					this.currentNoteBean.setRemark( json.toString() );
				}
				catch(Exception e){e.printStackTrace() ;}
				
				// Only add and edit beans are sent. Any other type sends nothing, and the stack
				// waits until the next reply or local sync.
				switch(this.currentNoteBean.getType()){
				case TYPE_ADD : this.AddNotePad(this.currentNoteBean);break;
				case TYPE_EDIT : this.EditNotePad(this.currentNoteBean);break;
				}
			}
		}
	}
	
	
	/**
	 * Ð¡¼ÇÊÂÇé±à¼­Ê±¼à¼ÌýÆ÷
	 *
	 */
	public interface NotePadEditListener
	{
		/**
		 * @param result 
		 * 0代表成功
		 * @param etype 
		 * 类型 0增加，1为编辑，2为删除
		 * @param msgType 
		 * 信息类型0缺省
		 */
		public void onNotePadEdit( int result , int packId , int etype ,int msgType ,int msgId ,long date ) ;
	}
	
	
	/**
	 * 任务删除监听器
	 *
	 */
	public interface NotePadDelListener
	{
		/**
		 * @param result 
		 * 0代表成功
		 * @param msgType 
		 * 信息类型0缺省
		 */
		public void onNotePadDel( int result ,int msgType ,int msgId ,long date ) ;
	}
}
