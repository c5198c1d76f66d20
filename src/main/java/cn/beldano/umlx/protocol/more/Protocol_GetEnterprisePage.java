/*
 * Builds and reads protocol 0x88 packets, with all fields little-endian. sendPageGettingRequest
 * sends type, org id, user id, a zero byte and an OLE date taken from the newest stored UMTaxBean
 * row, or 0. parse reads the same header plus a result byte. On result 0 it reads an OLE edit date
 * and a short-length JSON text whose "data" array holds funid and orderid pairs, turns each pair
 * into an EPageBean and passes the list to every listener in event.
 */
package cn.beldano.umlx.protocol.more;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.bean.EPageBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Protocol_GetEnterprisePage   implements I_umProtocol {

	
	public interface GetPageListener{
		public void onGetPageResponse(boolean needdownload,int result,List<EPageBean> msglist);
	}
	
	public Protocol_GetEnterprisePage() {
	}

	public HashMap<String, GetPageListener> event = new HashMap<String, GetPageListener>(2);

	@Override
	public byte type() {
		return (byte) 0x88;
	}

	@Override
	public boolean parse(byte[] data, int length) {
		// A packet of another type is left unhandled by returning false.
		if (data[0] != type())
			return false;
		Logger.i("GetEnterprisePageRequest parse", " start");
		try {
			ByteBuffer buff = ByteBuffer.wrap(data, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			byte protocol_id = buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			byte type = buff.get();
			// The byte is sign-extended, so 0xFF reads as -1; any nonzero result sends no
			// callback.
			int result = buff.get();
			if(result==0)
			{
				double editdate = buff.getDouble();
				// The length is a signed short; a zero or negative length leaves functionStr empty
				// and no listener is called.
				int len = buff.getShort();
				String functionStr = "";
				if (len > 0) {
					byte[] tmp = new byte[len];
					buff.get(tmp);
					functionStr = new String(tmp);
					Logger.i("GetEnterprisePageRequest functionStr",functionStr+"");
				}
				if(functionStr.length()>0){
					JSONObject thisOJ = new JSONObject(functionStr);
		            JSONArray arr = thisOJ.getJSONArray("data"); 
		            int length1 = arr==null?0:arr.length();
		            if(length1>0){
		            	// Converted once, so every page in the list carries the same edit date.
		            	long tmps = StringToolKit.OLEtoUTC(editdate).getTime();
			            List<EPageBean> msgs=new ArrayList<EPageBean>(length1);
			        	for(int i=0;i<length1;i++){
			        		EPageBean page = new EPageBean();
			        		page.setOrgid(orgid);
			        		page.setUmid(umid);
			        		page.setEditdate(tmps);
			        		JSONObject object = arr.getJSONObject(i);
			        		page.setFunctionId(object.getInt("funid"));
			        		page.setOrderId(object.getInt("orderid"));
			        		msgs.add(page);
			        	}
			        	for (GetPageListener listener : event.values()) {
			        		listener.onGetPageResponse(false,result,msgs);
						}
			        	return true;
		            }
		            // Reached when the data array is empty: listeners get needdownload true and a
		            // null list.
		            for (GetPageListener listener : event.values()) {
		        		listener.onGetPageResponse(true,result,null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// True is returned after any matching packet, including one that failed inside the try.
		return true;
	}

	/**
	 * 对应协议0X88  发送获取企业页面请求
	 * 
	 * @param orgid
	 * @param umid
	 * @param timestamp
	 */
	public void sendPageGettingRequest( int orgid, int umid, boolean timestamp) {
		try {
		
			// 18 bytes: type 1, orgid 4, umid 4, zero byte 1, date 8.
			ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 4 + 1 + 8);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put((byte) 0);
			double lastDate = 0;
		    if (timestamp) {
				long lastLong = getLastDateFromDB();
				if (lastLong >0)
					lastDate =  StringToolKit.UTCtoOLE(lastLong);					
			}
			buff.putDouble(lastDate);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0,
					buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private long getLastDateFromDB(){
		long l=0;
		// Sorted by lastdate_left descending, so the first row has the newest date; the result is
		// 0 when no row with isAdd=1 and orderid above 0 exists.
		List<UMTaxBean> liByDB = MyApp.db.findAllByWhere(UMTaxBean.class, "isAdd=1 and orderid > 0", "lastdate_left desc");
		if(liByDB!=null&&liByDB.size()>0){
			UMTaxBean u = liByDB.get(0);
			if(u!=null) l = u.getLastdate_left();
		}
		return l;
	}
	
}
