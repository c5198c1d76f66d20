/*
 * Sends a circle rename request and reports the server's answer to listeners. RenameRequestSubmit
 * encrypts the new name and packs it after a random pack id before sending it. parse decodes the
 * reply's umid, circle id, pack id and result byte and passes them to each handler.
 */
package cn.beldano.um3.protocol.circle;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class Protocol_CircleRename implements I_umProtocol {
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	public static interface EventHandler {
		public void onCircleRenamed(int umid, int circleId, int packId, int result); 
	}
	public byte type() {
		return Defines.CircleReName;
	}
	@Override
	public boolean parse(byte[] msg, int length) {
		boolean needSetMonitor = false;
		// Only messages whose first byte matches this type are decoded; true is returned for them
		// and false for all others.
		if (msg[0] == type()) {
			ByteBuffer buff = ByteBuffer.wrap( msg, 0,length );
			buff.order(ByteOrder.LITTLE_ENDIAN);
			byte type = buff.get();
			int umId = buff.getInt();
			int circleId = buff.getInt();
			int packId = buff.getInt();
			byte result = buff.get();
			Logger.i( "return:"
					+ "Protocol:"+type
					+ "|Umid:"+umId
					+ "|circleId:"+circleId
					+ "|packId:"+packId
					+ "|result:"+result
			);
			
			needSetMonitor = true;
			if(ehMap.size()>0){
				for (Map.Entry<String, EventHandler> me:ehMap.entrySet()) {
					// result is a byte widened to int, so a negative byte reaches handlers as a
					// negative int.
					me.getValue().onCircleRenamed(umId, circleId,packId, result);
				}
			}
		}
		return needSetMonitor;
	}
	
	public void RenameRequestSubmit( int circleId, int type,String content ){
		int umid = DataManager.getInstance().mySelf().UMId();
		// The random value is written into the request as the pack id.
		int rand = MobileToolKit.getRandomForPackId();
		Logger.i("umId:" + umid +"|Rand:"+rand+ "|circleId:" + circleId +"|circleType:" + type + "|circleNewName:" + content );
		try{
			byte[] nameByte = SimpleCrypto.encryptString(content);
			int nameLen = nameByte.length;
			Logger.i(nameByte.toString());
			// There are 16 fixed bytes, type(1) + umid(4) + circleId(4) + rand(4) + three single
			// bytes, followed by the encrypted name; for example, a 32-byte ciphertext gives a
			// 48-byte buffer.
			ByteBuffer buff = ByteBuffer.allocate(nameLen+16);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put( type() );
			buff.putInt(umid);
			buff.putInt(circleId);
			buff.putInt(rand);
			buff.put( (byte)1 );
			buff.put((byte)type);
			// The (byte) cast keeps only the low 8 bits of nameLen.
			buff.put((byte)nameLen);
			buff.put(nameByte);
			buff.flip();
			Logger.i(buff.toString());
			Core.getInstance().Tcp().sendData(buff.array(), 0 ,buff.limit(),2);
		}catch (Exception e) {
			Logger.e("Request Submit hava a error:");
			e.printStackTrace();
		}
		Logger.i("Request Submit successed!");
	}
}
