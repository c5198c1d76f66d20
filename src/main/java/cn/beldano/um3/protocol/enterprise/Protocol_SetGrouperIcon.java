/*
 * Sends a bitmap as the icon for a given umid within an enterprise and decodes the server's reply.
 * uploadIcon and upload both take the next pack id from the shared counter in
 * MyApp.myApp.iconLoader and call sendSetIconResquest, which frames a little-endian request and
 * sends it over TCP. parse reads the reply and passes the sender, the target umid, the pack id,
 * the result and the icon's version to every listener in event.
 */
package cn.beldano.um3.protocol.enterprise;

import android.graphics.Bitmap;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.PictureToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_SetGrouperIcon implements I_umProtocol
{

	@Override
	public byte type()
	{
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length)
	{
		if(msg[0]!=type())
			return false;
		Logger.i("protocol", "Protocol_SetGrouperAvatar parse>>>>>>>>>>>>>>>>");
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		// Reply layout after the type byte: sender umid, one skipped byte, orgid, the umid whose
		// icon changed, another skipped byte, pack id, a result byte and a version int.
		buff.get();
		int umid = buff.getInt();
		buff.get();
		int orgid = buff.getInt();
		int getumid = buff.getInt();
		buff.get();
		int packid = buff.getInt();
		byte result = buff.get();
		int version = buff.getInt();
		if (event.size() > 0)
		{
			for (SetGrouperIconListener l : event.values())
				l.onSetGrouperIconResponse(umid, orgid, getumid, packid, result, version);
		}
		return true;
	}

	public void uploadIcon(Bitmap pic, int getUmid) throws Exception{
		// Nothing is sent when MyApp has no company; otherwise the current orgid is used. The pack
		// id counter advances only when a request is actually sent.
		if (MyApp.myApp.company != null)
			sendSetIconResquest(MyApp.myApp.getOrgid(), getUmid, MyApp.myApp.iconLoader.iconPackid++, pic);
	}
	
	public void upload(int orgid, int umid, Bitmap pic) throws Exception{
		// Unlike uploadIcon, this sends whether or not a company is set, using the caller's orgid.
		sendSetIconResquest(orgid, umid, MyApp.myApp.iconLoader.iconPackid++, pic);
	}
	
	public void sendSetIconResquest(int orgid, int getUmid, int packid, Bitmap pic)
			throws Exception
	{
		Logger.i("protocol", "Protocol_SetGrouperAvatar sendSetAvatarResquest>>>>>>>>>>>>>>>>");
		byte[] picByte = null;
		int size = 0;
		if (pic != null)
		{
			picByte = PictureToolKit.bitmap2Bytes(pic);
			size = picByte.length;
			Logger.i("protocol", "Protocol_SetGrouperAvatar size:"+size+" packid:"+packid);
		}
		// The header is 27 bytes: 10 up to and including the total length (1+4+1+4), and 17 after
		// it (orgid, umid, a zero byte, packid and image length). A 1000-byte picture gives a
		// 1027-byte buffer and an allsize of 1017.
		ByteBuffer buff = ByteBuffer.allocate(size + 27);
		int allsize = size + 17;
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());// 协议头0X57
		buff.putInt(DataManager.getInstance().mySelf().UMId());// 操作员UMID
		buff.put((byte) 22);// 模块类型
		buff.putInt(allsize);// 包总长度
		buff.putInt(orgid);// 企业ID
		buff.putInt(getUmid);// UMID
		buff.put((byte) 0);
		buff.putInt(packid);// 包ID
		// Without a picture, the length is 0 and no image data follows.
		buff.putInt(size);// 图片数据总长度
		if (picByte != null)
			buff.put(picByte);
		buff.flip();
		Core.getInstance().Tcp()
				.sendData(buff.array(), 0, buff.limit(), 6);
	}
	
	public HashMap<String, SetGrouperIconListener> event = new HashMap<String, SetGrouperIconListener>(2);

	public interface SetGrouperIconListener
	{
		/***
		 * 修改头像的响应
		 * 
		 * @param umid
		 *            sender的umid
		 * @param orgid
		 *            sender的orgid
		 * @param getumid
		 *            头像所属的umid
		 * @param packid
		 *            rece包 的id
		 * @param result
		 *            结果
		 * @param iVer
		 *            当前icon的版本号
		 */
		public void onSetGrouperIconResponse(int umid, int orgid, int getumid, int packid, int result, int iVer);
	}
}
