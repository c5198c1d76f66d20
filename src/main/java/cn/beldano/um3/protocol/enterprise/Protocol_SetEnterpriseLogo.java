/*
 * Uploads an enterprise logo bitmap over TCP and decodes the server's reply. uploadEnterpriseLogo
 * builds a little-endian request stamped with a running pack id. parse reads the response, which
 * has the same leading type byte, and hands umid, orgid, pack id, result and picture name to every
 * listener in event, so a caller can match a reply to its request by pack id.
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

public class Protocol_SetEnterpriseLogo implements I_umProtocol {

	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0]!= type())
			return false;
		int umid = 0;
		int orgid = 0;
		int packid = 0;
		byte result = 0;
		String strPicName = "";
		
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);	
		
		buff.get();							// byte pid
		umid = buff.getInt();
		
		buff.get(); //byte type
		orgid = buff.getInt();
		
		packid = buff.getInt();
		
		result = buff.get();
		
		// The picture name length is an unsigned short, so names run from 0 to 65535 bytes. A
		// length of 0 leaves the name empty.
		int iPicnameSize = buff.getShort()&0xffff;
		if( iPicnameSize > 0)
		{
			byte[] byte3=new byte[iPicnameSize];
			buff.get(byte3);
			strPicName = new String(byte3);
		}
		if(event.size()>0){
			for(SetEnterpriseLogoListener l : event.values()){
				l.onSetEnterpriseLogoResponse(umid, orgid, packid, result, strPicName);
			}
		}
		
		return true;
	}

	public void uploadEnterpriseLogo(int iUmid,int iOrgid,Bitmap imgLogo) throws Exception
	{
		byte[]  byteImg = null;
		// These are the bytes counted after the packSize field: orgid 4, packid 4, reserve 1 and
		// image size 2 make 11, and the image length is added below.
		int iAllSize = 11;
		int iImgSize = 0;
		if(imgLogo!=null)
		{
			byteImg = PictureToolKit.bitmap2Bytes(imgLogo);
			iImgSize = byteImg.length;
		}
		
		// The header is 21 bytes: 10 up to and including packSize (1+4+1+4) plus the 11 after it.
		// For a 500-byte image, the buffer is 521 bytes and packSize is 511.
		ByteBuffer buffer = ByteBuffer.allocate(21+iImgSize);
		iAllSize += iImgSize;
		buffer.order( ByteOrder.LITTLE_ENDIAN );
		buffer.put(type());						// byte type 0x57
		buffer.putInt(iUmid);						// int umid
		buffer.put((byte) 0x3f);					// byte 0x3f
		buffer.putInt(iAllSize);					// int packSize
		buffer.putInt(iOrgid);					// int orgid
		// Pack ids start at 0 for each instance and grow by one with every upload.
		buffer.putInt(mIPackId++);				// int packid
		buffer.put((byte) 0);						// byte reserve 0
		buffer.putShort((short) iImgSize);					// short imageSize
		if(byteImg!=null)
			buffer.put(byteImg);						// byte[] image
		buffer.flip();
		
		Core.getInstance().Tcp().sendData(buffer.array(), 0, buffer.limit(), 6);		
	}
	
	private int mIPackId;
	public HashMap<String, SetEnterpriseLogoListener> event = new HashMap<String, SetEnterpriseLogoListener>(2);
	public interface SetEnterpriseLogoListener{
		/***
		 * 修改企业Logo的响应
		 * @param umid sender的umid
		 * @param orgid sender的orgid
		 * @param packid rece包 的id
		 * @param result 结果
		 * @param strpicName 图片名
		 */
		public void onSetEnterpriseLogoResponse(int umid, int orgid, int packid, int result, String strpicName);
	}
}
