/*
 * Builds and sends requests that save a personal-information item or a profile icon, and decodes
 * the server's reply to either. Both outgoing paths write a little-endian header and hand the
 * buffer to the TCP channel. The header is the protocol type byte, a UMId, an info-type byte and a
 * 4-byte payload length, followed by the payload. Replies go through parse, which reads the same
 * leading fields plus an optional version and passes them to every handler registered in ehMap.
 */
package cn.beldano.um3.protocol;

import android.graphics.Bitmap;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_savePersonalInforToServer implements I_umProtocol {
	public interface EventHandler {
		/**
		 * 
		 * @param type
		 *            信息类型
		 * @param isOk
		 *            保存结果，为0时带有版本号
		 * @param version
		 *            版本号
		 * @param umid
		 *            用户UMID
		 */
		public void onSavePersonalInforToServer(int type, int isOk,int version,int umid);
	}

	@Override
	public byte type() {
		return Defines.savePersonalInforToServer;
	}
	
	 /**
	  * Handlers are keyed by caller-chosen names. parse notifies each one, and registering under
	  * an existing key replaces the earlier handler.
	  */
	 public HashMap<String, EventHandler> ehMap=new HashMap<String,EventHandler>(2); 


	@Override
	public boolean parse(byte[] msgByte, int orgLen) {
		// Only the first byte is checked. A mismatching message returns false so it can be left to
		// another protocol.
		if (msgByte[0] != type())
			return false;
		ByteBuffer buff = ByteBuffer.wrap(msgByte, 0, orgLen);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		byte type=buff.get();
		// Reply layout after the type byte: UMId (4 bytes), info type (1), result (1), then a
		// 4-byte version only when result is 0.
		int umid=buff.getInt();
		int infortype=buff.get();
		byte result=buff.get();
		Logger.i("protocol","协议头的信息:\numid"+umid+"type:"+type+"==result:"+result);
		int version=0;
		// A nonzero result carries no version, so handlers receive 0 in that position.
		if(result==0){
			version=buff.getInt();
		}
		for (String key : ehMap.keySet()) {
			Logger.d("key:"+key);
			ehMap.get(key).onSavePersonalInforToServer(infortype, result,version,umid);// 把事件派发出去
	    }
		return true;
	}

	/**
	 * 提交个人信息更新到服务器
	 * 
	 * @param savetype
	 *            信息的类型
	 * @param content
	 *            信息的内容
	 */
	public void savePersonalInforToServer(int savetype, String content) {
		try {
			byte[] inforbyte = SimpleCrypto.encryptString(content);
			int size = inforbyte.length;
			// The header is 10 bytes: type 1 + UMId 4 + savetype 1 + length 4. For example, a
			// 32-byte ciphertext gives a 42-byte buffer that is filled exactly.
			ByteBuffer buff = ByteBuffer.allocate(size + 10);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			// savetype is narrowed to one byte, so values outside -128..127 wrap.
			buff.put((byte) savetype);
			buff.putInt(size);
			buff.put(inforbyte);
			// flip sets the limit to the bytes written, and sendData receives that limit as the
			// length.
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);// 发送到服务器
			Logger.i("savePersonalInforToServer===========");
		} catch (Exception e) {
			Logger.i("savePersonalInforToServer error");
			e.printStackTrace();
		}
	}

	/**
	 * 上传头像
	 * 
	 * @param bm
	 *            头像图片
	 */
	public void uploadIcon(Bitmap bm) {
		byte[] data = PictureToolKit.bitmap2Bytes(bm);
		Logger.i("upload Personal Icon pic size:" + data.length);
		try {
			ByteBuffer buff = ByteBuffer.allocate(data.length + 10);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			// Icon uploads reuse the save request with info type 1, carrying the raw image bytes
			// instead of encrypted text.
			buff.put((byte) 1);
			buff.putInt(data.length);
			buff.put(data);
			buff.flip();
			Logger.i("uploading Personal Icon pic...");
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);// 发送到服务器
			Logger.i("savePersonalIcon end");
		} catch (Exception e) {
			Logger.i("savePersonalIcon error");
			e.printStackTrace();
		}
	}
	/**
	 * 上传头像
	 * 
	 * @param bm
	 *            头像图片
	 * @param umid
	 *            umid
	 */
	public void uploadIcon(Bitmap bm,int umid) {
		// Same request as uploadIcon(Bitmap), except the UMId comes from the argument rather than
		// from the current user.
		byte[] data = PictureToolKit.bitmap2Bytes(bm);
		Logger.i("upload Personal Icon pic size:" + data.length);
		try {
			ByteBuffer buff = ByteBuffer.allocate(data.length + 10);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte) 1);
			buff.putInt(data.length);
			buff.put(data);
			buff.flip();
			Logger.i("uploading Personal Icon pic...umid:"+umid);
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);// 发送到服务器
			Logger.i("savePersonalIcon end");
		} catch (Exception e) {
			Logger.i("savePersonalIcon error");
			e.printStackTrace();
		}
	}

}
