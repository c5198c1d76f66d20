/*
 * Looks up another user's address. queryOtherIP sends a 5-byte UDP request holding the target id.
 * parse reads the reply's ip:port text and reports it through repsonse to every registered
 * EventHandler.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 查询好友IP      协议号：0x06                          UID-->UID(C->S)
客户端请求：(Client->Server)
type   				 byte  1      //0x06
toUMId               int   4
总长度 1+4 =5
服务器回复：(Server->Client)
type				 byte   1        //0x06
Result               byte   1
toUMId               int    4
Ipsize				 int    4
Ip+ : +Port             args
 */
public class Protocol_queryOtherIP implements I_umProtocol {
	public static interface EventHandler {
		void onGetOtherIp(int otherUMId, String ip, int port);
	}
	
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.QueryOtherIP;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != this.type())
			return false;
		try {
			ByteBuffer buff =ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			byte result = buff.get();
			// A zero result ends parsing with true and no callback at all.
			if(result == 0)
				return true;
			int umid = buff.getInt();
			int size = buff.getInt();
			// Sizes above 200 make parse return false; otherwise the size is not used. The text
			// below runs from offset 10 (1+1+4+4 header bytes) to the end of the packet.
			if(size > 200)
				return false;
			String tmp = new String(msg,10,length-10,"UTF-8");
			String[] sa = tmp.split(":");
			Log.i("mylog","query other ip:"+tmp);
			// A missing port, or an address that fails StringToolKit.checkIp, still notifies
			// listeners, with a null ip and port 0.
			if(sa.length<2)//ip:port
			{
				repsonse(umid,null,0);
				return true;
			}
			if(!StringToolKit.checkIp(sa[0]))//ip 错误
			{
				repsonse(umid,null,0);
				return true;
			}
			Logger.e("ip:"+sa[0]+":"+sa[1]);
			String ip = sa[0];
			// A non-numeric port throws into the catch, which logs and returns true without
			// notifying anyone.
			int port = Integer.valueOf(sa[1]);
			
			repsonse(umid,ip,port);

		} catch (Exception e) {
			Logger.e("QueryOtherIP Protocol err!");
			e.printStackTrace();
		}
		return true;
	}
	
	private void repsonse(int umid,String ip,int port)
	{
		if(ehMap.size()>0)
		{
			Iterator<Map.Entry<String,EventHandler>> iter = ehMap.entrySet().iterator();
			while(iter.hasNext())
			{
				EventHandler eh = iter.next().getValue();
				eh.onGetOtherIp(umid, ip, port);
			}
		}
	}
	
	/** 查询好友IP   UID-->UID(C->S)*/
	public void queryOtherIP(int umid) throws Exception
	{
		ByteBuffer buff = ByteBuffer.allocate(5);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		buff.putInt(umid);
		Core.getInstance().Udp().sendData(buff.array());
	}

}
