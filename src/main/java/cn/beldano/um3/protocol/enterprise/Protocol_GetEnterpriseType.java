/*
 * Queries the list of enterprise types with mode byte 0x13 and decodes the reply into
 * EnterpriseTypeBean objects. Each listener in event receives the packet's mode byte, result and
 * the list. Unlike its sibling protocols, parse returns false on an exception and then notifies no
 * one.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.enterprise.db.bean.EnterpriseTypeBean;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Protocol_GetEnterpriseType implements I_umProtocol {

	public HashMap<String, GetEnterpriseTypeListener> event = new HashMap<String, GetEnterpriseTypeListener>(2);
	public Protocol_GetEnterpriseType()
	{
	}
	
	
	@Override
	public byte type()
	{
		return Defines.Enterprise;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean parse(byte[] msg, int len)
	{
		if(msg[0] != this.type()) return false;
		Logger.i("Protocol_GetEnterpriseType parse start");
		// Created before parsing so a zero count still delivers an empty list to listeners.
		List<EnterpriseTypeBean> mList = new ArrayList<EnterpriseTypeBean>();
		try
		{
			ByteBuffer buff = ByteBuffer.wrap(msg,0,len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			int id = buff.getInt();
			byte type = buff.get();
			int result = buff.get();
			// Signed byte: a count above 127 reads negative, skips the loop and yields an empty
			// list.
			byte count = buff.get();
			for(int i=0;i<count;i++)
			{
				EnterpriseTypeBean b = new EnterpriseTypeBean();
				int typeID = buff.getInt();
				// Name length is taken as unsigned via Common.unsignedToBytes, 0..255 bytes.
				int infosize = Common.unsignedToBytes(buff.get());
				String enterpriseName = "";
				if(infosize>0)
				{
					byte[] name = new byte[infosize];
					buff.get(name);
					enterpriseName = new String(name);
				}
				int extraSize = buff.getInt();
				String enterpriseExtraInfo = "";
				if(extraSize > 0)
				{	
					// Rejects a size beyond the remaining bytes before allocating.
					if(extraSize > buff.remaining()) throw new BufferUnderflowException();
					byte[] extra = new byte[extraSize];
					buff.get(extra);
					enterpriseExtraInfo = new String(extra);
				}
				// The header's id is copied, as a string, onto every bean.
				b.setUmid(id+"");
				b.setEnterpriseType(typeID);
				b.setEnterpriseName(enterpriseName);
				b.setExtraInfo(enterpriseExtraInfo);
				mList.add(b);
			}
			
			if (this.event.size() > 0)
			{ 
				for (GetEnterpriseTypeListener e : this.event.values())
				{
					e.onGetTypeResponse(type, result, mList);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Listeners are not called on failure; the caller sees false.
			return false;
		}
		return true;
	}
	
	
	/**
	 * 获取企业类型
	 */
	public void queryEnterpriseType() {
		sendQueryTypeRequest();
	}
	
	public void sendQueryTypeRequest()
	{
		Logger.i("sendQueryTypeRequest  Start");
		// 10-byte header plus a 4-byte zero payload, with 0 in the umid slot.
		int len = 14;
		try
		{
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());//1
			buff.putInt(0);//4
			buff.put((byte)0x13);// 1 查询企业类型的协议号为0x13
			buff.putInt(4);// 4
			buff.putInt(0);// 4
			buff.flip();
			Logger.i("sendQueryTypeRequest Send Data");
			// Priority 6.
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Logger.i("Register Enterprise End");
	}
	
	
	public static abstract interface GetEnterpriseTypeListener
	{
		public abstract void onGetTypeResponse(int type, int result,List<EnterpriseTypeBean> types);
	}
}
