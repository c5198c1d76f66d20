/*
 * Builds and sends little-endian to-do packets over the shared TCP connection and handles the
 * matching response. sendManagerToDo writes a create or modify request. sendDeleteToDo writes the
 * same layout with every content field empty or zero, so only etype and jobid carry meaning. parse
 * reads the reply header and result byte, then calls every listener held in the event map.
 */
package cn.beldano.umlx.protocol.todo;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 发送和接收ToDo的管理协议
 */
public class Protocol_ToDo_Manager implements I_umProtocol {
	
	/**
	 * Callback that parse invokes with the decoded result, orgid, jobid and etype, in that
	 * argument order.
	 */
	public interface IToDo_Manager{
		public void onToDo_ManagerResponse(int result,int orgid,int jobid,int etype);
	}
	
	/**
	 * Listeners keyed by string; parse calls every value in the map. Putting an existing key
	 * replaces the earlier listener. A null value throws inside parse's loop, and the catch there
	 * skips any listeners not yet called.
	 */
	public HashMap<String, IToDo_Manager> event=new HashMap<String, Protocol_ToDo_Manager.IToDo_Manager>();
	
	/**
	 * Written as the first byte of every outgoing packet, and Protocol_Todo_Entrance checks
	 * incoming packets against the same value.
	 */
	@Override
	public byte type() {
		return 125;
	}

	/**
	 * 发送顺序：
		orgid    I4
		umid    I4
		type    I1
		size    I4    etype之后的数据长度
		etype    U1    任务类型
		jobid    I4    如果修改，该字段代表要修改的jobid；否则为0
		sname    U2+S    任务发起人的名字
		msg    U2+S    任务内容（加密）
		begindate    double    任务开始时间（时间戳）
		enddate    double    任务结束时间（时间戳）
		datasource    U2+S    来源
		commitList    U2+S    关联的人员列表
		important    U1    重要程度
		warn1    U1
		warn2    U1
		warn3    U1
		extra    I4+S
	 */
	public void sendManagerToDo(
			int umid,int orgid,int type,int etype,int jobid,String sname,
			String msg,double begindate,double enddate,String datasource,
			String commitList,int important,int warn1,int warn2,int warn3,String extra)
	{
		// Any exception here, such as a null string argument failing at getBytes, is logged and
		// nothing is sent.
		try{
			Logger.i("protocol", "sendManagerToDo Start umid:"+umid+" orgid:"+orgid
					+" type:"+type+" etype:"+etype+" jobid:"+jobid
					+" \nsname:"+sname+" msg:"+msg+" begindate:"+begindate
					+" enddate:"+enddate+" datasource:"+datasource
					+" \ncommitList:"+commitList+" important:"+important+" warn1:"+warn1
					+" warn2:"+warn2+" warn3:"+warn3+" extra:"+extra
					);
			// getBytes uses the platform default charset, so each length prefix counts encoded
			// bytes, not characters.
			byte[] nameArr=sname.getBytes(); 
			// The message travels encrypted, so its prefix carries the ciphertext length, not the
			// plain text length.
			byte[] msgArr=SimpleCrypto.encryptString(msg);
			byte[] datasourceArr=datasource.getBytes();
			byte[] commitListArr=commitList.getBytes();
			byte[] extraArr=extra.getBytes();
			// Counts every byte after the size field, from etype to the end of extra. With empty
			// name, datasource, commitList and extra and an encrypted message of m bytes, this is
			// 7+2+m+8+8+2+2+4+4 = 37+m.
			int allsizse=
					//name
					nameArr.length
					//etype1 jobid4 name_size2
					+7
					//msg size2
					+2
					//msg
					+msgArr.length
					//begindate8
					+8
					//enddate8 datasource_size2
					+8+2
					//datasource len
					+datasourceArr.length
					//commitListArr size 2
					+2
					//commitListArr len
					+commitListArr.length
					//important1 warn1.3 info size4
					+1+1+1+1+4
					//info.len
					+extraArr.length
					;
			
			// The 14 extra bytes are the header: protocol byte 1, orgid 4, umid 4, type 1 and size
			// 4. The buffer fits exactly, so any miscount in allsizse throws
			// BufferOverflowException.
			ByteBuffer buff=ByteBuffer.allocate(allsizse+14);
			// All multi-byte fields are little-endian, the same order parse reads with.
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			// Protocol_Todo_Entrance routes replies on this byte, and type 0 reaches this class's
			// parse.
			buff.put((byte)type);
			buff.putInt(allsizse);
			buff.put((byte)etype);
			buff.putInt(jobid);
			// The short cast keeps only the low 16 bits, so each two-byte-prefixed string must
			// stay under 65536 bytes for its prefix to match the bytes that follow.
			buff.putShort((short)nameArr.length);
			buff.put(nameArr);
			buff.putShort((short)msgArr.length);
			buff.put(msgArr);
			// Both timestamps go out as raw 8-byte IEEE doubles.
			buff.putDouble(begindate);
			buff.putDouble(enddate);
			buff.putShort((short)datasourceArr.length);
			buff.put(datasourceArr);
			buff.putShort((short)commitListArr.length);
			buff.put(commitListArr);
			buff.put((byte)important);
			buff.put((byte)warn1);
			buff.put((byte)warn2);
			buff.put((byte)warn3);
			// Unlike the other strings, extra carries a four-byte length prefix.
			buff.putInt(extraArr.length);
			buff.put(extraArr);
			// After flip the limit equals allsizse+14. That limit, not the backing array's length,
			// sets how many bytes are sent.
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(),0,buff.limit(),2);
			Logger.d("sendManagerToDo Send Data");
		}catch(Exception e){
			Logger.d("sendManagerToDo get a exception:");
			e.printStackTrace();
		}
		// Logged whether or not the send succeeded.
		Logger.d("sendManagerToDo End");
	}
	
	
	
	/**
	 * 删除一个
	 * @param umid
	 * @param orgid
	 * @param type
	 * @param etype
	 * @param jobid
	 */
	public void sendDeleteToDo(
			int umid,int orgid,int type,int etype,int jobid)
	{
		// Fills the request layout with empty strings and zeros, so the packet is 14 header bytes
		// plus 37 plus the encrypted length of the empty message.
		try{
			
			String sname="";
			String msg="";
			double begindate = 0;
			double enddate = 0;
			String datasource = "";
			String commitList = "";
			int important = 0;
			int warn1 = 0;
			int warn2 = 0;
			int warn3 = 0;
			String extra = "";
			
			// Logs under the sendManagerToDo name, so delete requests and create requests look the
			// same in the log.
			Logger.i("protocol", "sendManagerToDo Start umid:"+umid+" orgid:"+orgid
					+" type:"+type+" etype:"+etype+" jobid:"+jobid
					+" \nsname:"+sname+" msg:"+msg+" begindate:"+begindate
					+" enddate:"+enddate+" datasource:"+datasource
					+" \ncommitList:"+commitList+" important:"+important+" warn1:"+warn1
					+" warn2:"+warn2+" warn3:"+warn3+" extra:"+extra
					);
			byte[] nameArr=sname.getBytes(); 
			byte[] msgArr=SimpleCrypto.encryptString(msg);
			byte[] datasourceArr=datasource.getBytes();
			byte[] commitListArr=commitList.getBytes();
			byte[] extraArr=extra.getBytes();
			int allsizse=
					//name
					nameArr.length
					//etype1 jobid4 name_size2
					+7
					//msg size2
					+2
					//msg
					+msgArr.length
					//begindate8
					+8
					//enddate8 datasource_size2
					+8+2
					//datasource len
					+datasourceArr.length
					//commitListArr size 2
					+2
					//commitListArr len
					+commitListArr.length
					//important1 warn1.3 info size4
					+1+1+1+1+4
					//info.len
					+extraArr.length
					;
			
			ByteBuffer buff=ByteBuffer.allocate(allsizse+14);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put((byte)type);
			buff.putInt(allsizse);
			buff.put((byte)etype);
			buff.putInt(jobid);
			buff.putShort((short)nameArr.length);
			buff.put(nameArr);
			buff.putShort((short)msgArr.length);
			buff.put(msgArr);
			buff.putDouble(begindate);
			buff.putDouble(enddate);
			buff.putShort((short)datasourceArr.length);
			buff.put(datasourceArr);
			buff.putShort((short)commitListArr.length);
			buff.put(commitListArr);
			buff.put((byte)important);
			buff.put((byte)warn1);
			buff.put((byte)warn2);
			buff.put((byte)warn3);
			buff.putInt(extraArr.length);
			buff.put(extraArr);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(),0,buff.limit(),2);
			Logger.d("sendManagerToDo Send Data");
		}catch(Exception e){
			Logger.d("sendManagerToDo get a exception:");
			e.printStackTrace();
		}
		Logger.d("sendManagerToDo End");
	}
	
	
	
	
	
	@Override
	public boolean parse(byte[] data, int l) {
		// Reads the reply as the protocol byte, orgid, umid, type, etype, jobid and a one-byte
		// result, all little-endian.
		try{
			ByteBuffer buff=ByteBuffer.wrap(data, 0, l);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			// Skips the protocol byte, which Protocol_Todo_Entrance has already checked.
			buff.get();
			int orgid=buff.getInt();
			int umid=buff.getInt();
			// get returns a signed byte, so values from 128 to 255 arrive as negative ints; the
			// same applies to etype and result.
			int type=buff.get();
			int etype=buff.get();
			int jobid=buff.getInt();
			int result=buff.get();
			Logger.i("protocol","Protocol_ToDo_Manager parse umid:"+umid+" orgid:"+orgid+" type:"+type+" etype:"+etype+" jobid:"+jobid+" result:"+result);
			// Each listener receives the same values. An exception thrown by one listener ends the
			// loop, so later listeners are not called.
			for(String key : event.keySet()){
				event.get(key).onToDo_ManagerResponse(result, orgid, jobid, etype);
			}
		}catch (Exception e){
			Logger.d("Protocol_ToDo_Manager parse get a exception:");
			e.printStackTrace();
		}
		// Returns true even when reading failed, for example with a BufferUnderflowException on a
		// packet shorter than 15 bytes.
		return true;
	}

}
