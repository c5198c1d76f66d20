/*
 * Requests the logged-in user's enterprise list, or a lookup by phone keywords, under mode byte
 * MODE_GET_ENTERPRISE. parse decodes the list reply into EnterpriseSimpleBean objects for every
 * listener in event. A server failure result reaches listeners with the packet's type and result.
 * A parse exception reaches them with MODE_GET_ENTERPRISE and -1.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Protocol_GetEnterprise implements I_umProtocol {

	public static abstract interface EnterpriseListListener
	{
		/**
		 * @param type
		 * @param result
		 * @param groups 企业组织
		 * @param totalPage 企业数量，失败时为-1
		 */
		public abstract void onEnterpriseListResponse(int type, int result, List<EnterpriseSimpleBean> groups,int totalPage);
	}
	
	/**
	 * Listeners keyed by string; each receives every list or failure callback.
	 */
	public HashMap<String, EnterpriseListListener> event = new HashMap<String, EnterpriseListListener>(2);
	/**
	 * Public and non-final; it is written into both requests and reported as the type after a
	 * parse exception.
	 */
	public static byte MODE_GET_ENTERPRISE = 0x08;
	
	@SuppressWarnings("unused")
	@Override
	public boolean parse(byte[] msg, int length) {
		// Only a foreign leading byte returns false; errors still return true after notifying
		// listeners.
		if (msg[0] != this.type())
		{
			return false;
		}

		Logger.d("Protocol_GetEnterprise parse start");
		
		int inP, umid;
		byte result,type;
		
		try
		{
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			inP = buff.get();
			umid = buff.getInt();
			type = buff.get();
			result = buff.get();
			Logger.d("data from "+inP+" have umid=" + umid+",type="+type+",result="+result+".");
			
			if(result == 0) {
				// Signed byte: a zero count, or one above 127 read as negative, ends parsing
				// without any listener call.
				int size = buff.get();
				if(size > 0) {
				List<EnterpriseSimpleBean> r = new ArrayList<EnterpriseSimpleBean>(size);
				EnterpriseSimpleBean esb;
				for (int i = 0; i < size; i++)
				{
					esb = new EnterpriseSimpleBean();
					int orgId = buff.getInt();
					int version = buff.getInt();
					// Name length is an unsigned byte: up to 255 bytes.
					int nameSize = buff.get() & 0xFF;
					byte[] nameBs = new byte[nameSize];
					buff.get(nameBs);
					String name = new String(nameBs);
					
					esb.setOrgId(orgId);
					esb.setVersion(version);
					esb.setShortName(name);
					// A size beyond the remaining bytes is turned into an underflow before
					// allocating.
					int exSize = buff.getInt();
					if(exSize > 0) {
						if(exSize > buff.remaining()) throw new BufferUnderflowException();
						byte[] exBs = new byte[exSize];
						buff.get(exBs);
						String exInfo = new String(exBs);
						
						// Decoded in the default charset; a missing orgtype, createname,
						// createumid or orgname key throws JSONException and the whole reply is
						// reported as failed.
						JSONObject obj = new JSONObject(exInfo);
						if(obj != null) {
							esb.setRemark(obj.getString("orgtype"));
							esb.setCreateName(obj.getString("createname"));
							esb.setCreateUmid(obj.getInt("createumid"));
							esb.setOrgName(obj.getString("orgname"));
						}
					}
					
					r.add(esb);
				}
				for (EnterpriseListListener e : this.event.values())
				{
					// totalPage receives the number of entries in this reply.
					e.onEnterpriseListResponse(type, result, r,size);
				}
				
				}
			}else {
				for (EnterpriseListListener e : this.event.values())
				{
					// Listeners get the server's failure result, a null list and a -1 count.
					e.onEnterpriseListResponse(type, result,null,-1);// 失败
				}
			}
		}
		catch (Exception e)
		{

			// Exceptions thrown by listeners also land here, so a listener may get a success
			// callback followed by a failure callback.
			for (EnterpriseListListener ev : this.event.values())
			{
				ev.onEnterpriseListResponse(MODE_GET_ENTERPRISE, -1,null,-1);// 失败
			}
			
			e.printStackTrace();
		}
		
		return true;
	}

	@Override
	public byte type()
	{
		return Defines.Enterprise;
	}

	//获取企业列表
	public void getMyEnterprise()
	{
		Logger.d("getMyEnterprise Start");
		int umid = DataManager.getInstance().mySelf().UMId();
		// 10-byte header (type 1, umid 4, mode 1, payload length 4) plus a 4-byte zero payload.
		int len = 14; 
		try
		{
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());// 1
			buff.putInt(umid);// 4
			buff.put(MODE_GET_ENTERPRISE);// 1
			buff.putInt(4);// 4
			buff.putInt(0);// 4
			buff.flip();
			Logger.i("getMyEnterprise Send Data extra:");
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		}
		catch (Exception e)
		{
			Logger.e("getMyEnterpriseget a exception:");
			e.printStackTrace();
		}
		Logger.d("getMyEnterprise End");
	}
	
	//按号码查询登录账号
	public void getLoginAccounts(String keywords) {
		try
		{
			int searchType = 1;
			// Exactly 11 characters puts 0 in the umid slot; other keywords go through
			// Integer.parseInt, and a non-numeric one throws NumberFormatException, so nothing is
			// sent.
			if(keywords.length() == 11) {
				searchType = 0;
			}
			JSONObject obj = new JSONObject();
			obj.put("tel", keywords);
			obj.put("searchtype", 1);
			Logger.e("getLoginAccounts:"+obj.toString());
			byte[] by = obj.toString().getBytes();
			// 10-byte header, a 4-byte JSON length, then the JSON; the payload length field is 4
			// plus the JSON size.
			ByteBuffer buff = ByteBuffer.allocate(14 + by.length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());// 1 
			if(searchType != 0) {
				buff.putInt(Integer.parseInt(keywords));// 4
			}else {
				buff.putInt(0);// 4
			}
			buff.put(MODE_GET_ENTERPRISE);// 1
			buff.putInt(4 + by.length);// 4
			buff.putInt(by.length);// 4
			buff.put(by);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
			Logger.e("getMyEnterprise End");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
