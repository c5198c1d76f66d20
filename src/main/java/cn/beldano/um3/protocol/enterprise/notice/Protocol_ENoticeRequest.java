/*
 * Builds and sends the outgoing enterprise-notice requests: a new notice, a mark, and a status
 * query. Each method reads the caller's umid and organisation id, sizes a little-endian ByteBuffer
 * exactly for its fields, writes PID, umid and a command byte first, and sends the filled bytes
 * over Core's TCP connection. A null string argument throws inside the try, so nothing is sent and
 * the exception is only printed.
 */
package cn.beldano.um3.protocol.enterprise.notice;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol_ENoticeRequest {

	public static final byte PID = (byte) 0x59;
	
	//消息类型
	public static final int FLAG_MSG_TXT = 0;
	public static final int FLAG_MSG_AUDIO = 1;
	public static final int FLAG_MSG_IMAGE = 2;
	public static final int FLAG_MSG_FILE = 3;
	public static final int FLAG_MSG_VEDIO = 4;
	public static final int FLAG_MSG_CARD = 5;
	
	//send userType
	public static final int FLAG_USER_ALL = 0;
	public static final int FLAG_USER_GROUP = 1;
	public static final int FLAG_USER_UMID = 2;
	public static final int FLAG_USER_PHONE = 3;
	public static final int FLAG_USER_JSON = 4;
	
	/**
	 * 发送消息给对方
	 * @param msgId
	 * @param sendType
	 * @param ulst
	 * @param msgType
	 * @param content
	 * @param remark
	 */
	public static void SendNotice(int msgId,int sendType,String ulst,int msgType,String content,String remark ){
		
		int myumid = getMyUmid();
		int orgid = getOrgId();//组织ID
		Logger.v("SendNotice send data start sendtype:"+sendType+" uslt:"+ulst+" msgtype:"+msgType);
		try {
			int command = 0;
			// the user list is not sent, its length is always 0
			int gsize = 0;
			// getBytes uses the platform default charset here and again when writing, so the
			// counted and written lengths agree.
			int msgsize = content.getBytes().length;
			int exmsgsize = remark.getBytes().length;
			// size counts the bytes after the size field: 4 orgid + 1 send type + 4 list length +
			// 1 msg type + 4 msg id + 4 text length = 18, then the text, then 4 for the remark
			// length and the remark. For text "hi" and an empty remark, size is 24 and allsize 34.
			int size=msgsize+18+4+exmsgsize;
			// Adds the 10 header bytes: 1 PID, 4 umid, 1 command, 4 size.
			int allsize = size + 1 + 4 + 1 + 4;
			ByteBuffer buff = ByteBuffer.allocate(allsize);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(PID);
			buff.putInt(myumid);
			buff.put((byte)command);
			buff.putInt(size);
			buff.putInt(orgid);
			// Casting to byte keeps only the low eight bits of sendType.
			buff.put((byte)sendType);
			buff.putInt(gsize);
			if(gsize>0)
			{
				buff.put(ulst.getBytes());
			}
			buff.put((byte)msgType);
			buff.putInt(msgId);
			buff.putInt(msgsize);
			if(msgsize>0)
				buff.put(content.getBytes());
			buff.putInt(exmsgsize);
			if(exmsgsize>0)
				buff.put(remark.getBytes());

			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 标记通知消息为已读
	 * 
	 * @param touid
	 * @param type
	 * @param remark
	 */
	public static void MarkNotice(int touid,int type,String remark) {
		/**
		 * pid+myumid+2+orgid+type+totouid+exsize+ex
		 */
		int myumid = getMyUmid();
		int orgid = getOrgId();//组织ID
		Logger.v("MarkNotice start");
		try {
			int command = 2;
			int exsize = remark.getBytes().length;
			// 19 = 1 PID + 4 umid + 1 command + 4 orgid + 1 type + 4 touid + 4 remark length.
			int size = 19+exsize;
			ByteBuffer buff = ByteBuffer.allocate(size);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(PID);
			buff.putInt(myumid);
			buff.put((byte)command);
			buff.putInt(orgid);
			buff.put((byte)type);
			buff.putInt(touid);
			buff.putInt(exsize);
			if(exsize>0)
			buff.put(remark.getBytes());
			
			buff.flip();
			Logger.v("MarkNotice send data...");
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
			
		} catch (Exception e) {
			Logger.v("MarkNotice send data get exception.");
			e.printStackTrace();
		}
		Logger.v("MarkNotice end");
	}
	
	/**
	 * 获取消息的阅读状态
	 * 
	 * @param txtId
	 * @param msgType
	 * @param sendtype
	 * @param ulst
	 */
	public static void GetNoticeStatus(int txtId,int msgType,int sendtype,String ulst ) {
		int myumid = getMyUmid();
		int orgid = getOrgId();//组织ID
		Logger.v("GetNoticeStatus send start textId:"+ txtId + " msgType:" + msgType);
		try {
			int command = 3;
			int size = ulst.getBytes().length;
			// The fixed part is 20 bytes: PID, umid, command, orgid, msgType, txtId, sendtype and
			// the list length; unlike SendNotice, ulst is written here.
			int allsize = 1+4+1 +4+1+ 4+1+4+size;
			ByteBuffer buff = ByteBuffer.allocate(allsize);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(PID);
			buff.putInt(myumid);
			buff.put((byte) command);
			buff.putInt(orgid);
			buff.put((byte)msgType);
			buff.putInt(txtId);
			buff.put((byte)sendtype);
			buff.putInt(size);
			if(size>0)
			buff.put(ulst.getBytes());

			buff.flip();
			Logger.v("GetNoticeStatus send data...");
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);

		} catch (Exception e) {
			Logger.e("GetNoticeStatus send get exception:");
			e.printStackTrace();
		}
		Logger.v("GetNoticeStatus send end");
	}
	
	
	/**
	 * Read on every call, so each packet carries the current values.
	 */
	public static int getMyUmid(){
		return DataManager.getInstance().mySelf().UMId();
	}
	
	public static int getOrgId(){
		return MyApp.myApp.getOrgid();
	}
}
