/*
 * Requests an enterprise logo by picture name and decodes the reply into a Bitmap for every
 * listener in event. Each request carries a pack id from an instance counter, and the reply's
 * packid is passed back so callers can match replies to requests.
 */
package cn.beldano.um3.protocol.enterprise;

import android.graphics.Bitmap;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.PictureToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

public class Protocol_GetEnterpriseLogo implements I_umProtocol{

	public HashMap<String, GetEnterpriseLogoListener> event = new HashMap<String, GetEnterpriseLogoListener>(2);
	
	/**
	 * Starts at 0 and is post-incremented per request, wrapping on int overflow; it is not
	 * synchronized.
	 */
	private int mIPackId;
	
	public static abstract interface GetEnterpriseLogoListener
	{
		/**
		 *
		 * @param umid 当前登录者
		 * @param orgid 组织ID
		 * @param packid 包ID
		 * @param result 接口返回结果
		 * @param strPicName 图片名
		 * @param pic 图片
		 */
		public abstract void onGetEnterpriseLogoResponse(int umid, int orgid, int packid, int result, String strPicName,Bitmap pic);
	}
	
	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean parse(byte[] msg, int length) {

		// Only a foreign leading byte returns false; a parse exception returns true without
		// notifying listeners.
		if(msg[0] != this.type())return false;
		try
		{
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();//type
			int umid = buff.getInt();//umid
			buff.get();//业务代码
			int orgid = buff.getInt();//企业id
			int packid = buff.getInt();//包id
			byte result = buff.get();//结果
			
			String strPicName = "";
			// Masked to 0..65535 so lengths above 32767 do not turn negative.
			int picnamesize = buff.getShort() & 0xffff;//这里得转换无符号
			if(picnamesize>0){
				byte[] picname = new byte[picnamesize];
				buff.get(picname);
				strPicName = new String(picname);
			}
			int picsize = buff.getShort()& 0xffff;//这里得转换无符号
			
			Bitmap bm = null;
			if(picsize>0){
				byte[] pic = new byte[picsize];
				buff.get(pic);
				// bm stays null when the reply carries no picture bytes.
				bm = PictureToolKit.byte2Bitmap(pic);
			}
			
			if(this.event.size() > 0){
				for(GetEnterpriseLogoListener listener:this.event.values()){
					listener.onGetEnterpriseLogoResponse(umid, orgid, packid, result, strPicName, bm);
				}
			}
			
	    } catch(Exception e) {
			e.printStackTrace();
	    }
		return true;
	}
	
	public void getEnterpriseLogo(int umid,int orgid,String strPicName)throws Exception{
		JSONObject json = new JSONObject();
		json.put("picname",strPicName);
		String jString = json.toString();
		int size = jString.getBytes().length;//2bytes
		// Payload is orgid 4 + packid 4 + JSON length 2 + JSON; {"picname":"a.png"} is 19 bytes,
		// so allsize is 29 and the buffer 39.
		int allsize = 10 + size;//整个数据包的字节长度
		
		ByteBuffer buff = ByteBuffer.allocate(allsize+10);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());//1
		buff.putInt(umid);//4
		buff.put((byte)0x40);//1
		buff.putInt(allsize);//4
		buff.putInt(orgid);//4
		buff.putInt(mIPackId ++);//4
		
		buff.putShort((short)size);//2
		buff.put(jString.getBytes());
		
		buff.flip();
		// Priority 6; exceptions propagate because the method declares throws Exception.
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),6);
	}
}
