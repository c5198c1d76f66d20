/*
 * Builds and reads protocol 0x86 packets, which carry one module's icon. getMoreModuleIco sends
 * type, org id, user id, a request type and an int-length md5 text. parse reads the header and, on
 * result 0, a short-length name, int-length image bytes, a color-mode byte and a short-length
 * color block, then gives them to every listener in ehMap. On any other result the listeners get
 * nulls, -1 and "".
 */
package cn.beldano.umlx.protocol.more;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_GetMoreModuleIco   implements I_umProtocol {
	
	
	public interface IGetMoreModuleIco{
		public void onGetMoreModuleIco(int orgid,int umid,int result,String jpgmd5,byte[] data,int threecolor,String bgColor);
	}

	public HashMap<String, IGetMoreModuleIco> ehMap = new HashMap<String, IGetMoreModuleIco>(2);

	@Override
	public byte type() {
		return (byte) 0x86;
	}


	@Override
	public boolean parse(byte[] data, int length) {

		if (data[0] != type())
			return false;
		ByteBuffer buff = ByteBuffer.wrap(data, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);

		byte protocolID = buff.get();
		int orgid = buff.getInt();
		int umid = buff.getInt();
		byte type = buff.get();
		byte result = buff.get();
		Logger.i("protocol","onGetMoreModuleIco 获取更多的ico成功："+umid+" type1:"+type+" orgid:"+orgid+" result:"+result);
		if(result == 0){
			String jpgname="";
			byte[] array_byte;
			    // These reads are not inside a try, so a packet that ends early throws
			    // BufferUnderflowException out of parse.
			    int len = buff.getShort();
				// A negative or too large length returns true without notifying anyone.
				if (len < 0 || len > buff.remaining())
					return true;
				array_byte = new byte[len];
				buff.get(array_byte);
				jpgname = new String(array_byte);
				len = buff.getInt();
				if (len < 0 || len > buff.remaining())
					return true;
				array_byte = new byte[len];
				buff.get(array_byte);
				int threecolor = buff.get();
				String bgColor = "";
				int colorLen=buff.getShort();
				try {
					if(colorLen>0 && colorLen<=buff.remaining()){
						byte[] colorBytes = new byte[colorLen];
						buff.get(colorBytes);
						// If the text is not valid JSON or has no "color" key, bgColor keeps the
						// raw text; for example "#fff" fails to parse and stays "#fff".
						bgColor = new String(colorBytes);
						JSONObject js = new JSONObject(bgColor);
						if(js!=null){
							if(js.has("color")){
								bgColor = js.getString("color");
							}
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(ehMap.size()>0){
					for (IGetMoreModuleIco listener : ehMap.values()) {
						// array_byte now holds the image bytes, not the name.
						listener.onGetMoreModuleIco(orgid, umid, result, jpgname,array_byte,threecolor,bgColor);
					}
				}
		}else{
			if(ehMap.size()>0){
				for (IGetMoreModuleIco iGetMoreModuleIco : ehMap.values()) {
					iGetMoreModuleIco.onGetMoreModuleIco(orgid, umid, result, null,null,-1,"");
				}
			}
		}
		return true;
	}

	/**
	 * 获取单个模块的ico
	 * @param orgid
	 * @param umid
	 */
	public void getMoreModuleIco(int orgid,int umid,byte type,String jpgmd5) throws Exception {
		byte[] jpgbyte = jpgmd5.getBytes();
		int len = jpgbyte.length;
		// 14 bytes plus the text: type 1, orgid 4, umid 4, type 1, length 4.
		ByteBuffer buff = ByteBuffer.allocate( 1 + 4 + 4  + 1 + 4  + len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(orgid);
		buff.putInt(umid);
		buff.put(type);     //0:获取的是所有模块 1:获取单个模块 
		buff.putInt(len);	
		buff.put(jpgbyte);  //pngmd5
		buff.flip();
		Logger.i("protocol","getMoreModuleIco 获取单个模块的图标 orgid:"+orgid+" type:"+type+" umid:"+umid+" jpgmd5:"+jpgmd5+"len:"+len);
		Core.getInstance().Tcp().sendData(buff.array(), 0,
				buff.limit(), 2);

	}

}
