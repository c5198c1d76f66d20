/*
 * Asks the server for the sign-in scope of an org and user. On a successful reply it stores the
 * JSON in the "signscope" shared preferences under the key "orgId_umid", then gives it to every
 * registered listener. Any other result is accepted without storing anything or notifying anyone.
 */
package cn.beldano.enterprise.protocol.signwork;

import android.content.Context;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

public class Protocal_GetSignScope implements I_umProtocol {
	
	public HashMap<String,OnResponseSignScopeListener> mSignScopeMap = new HashMap<String,OnResponseSignScopeListener>(2);
	@Override
	public byte type() {
		return 0x57;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;

		try {
			// The whole array is wrapped, not just length bytes, so reads are bounded by the array
			// size.
			ByteBuffer buff = ByteBuffer.wrap(msg);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();// protocol type
			int umid = buff.getInt();// UMID
			buff.get();// channel
			int orgId = buff.getInt(); // org id 

			// Only a result of 0 with non-empty JSON leads to storing and notifying; any other
			// result still returns true.
			int result = buff.get();// result
			
			int len = buff.getShort();
			String strJson = "";
			if (len > 0)// msg 
			{
				byte[] bSignScope = new byte[len];
				buff.get(bSignScope);
				// The JSON text is decoded explicitly as UTF-8.
				strJson = new String(bSignScope,"UTF-8");
			}

			if (result == 0) {
				if (strJson.length() > 0){// 回应成功
					// The sign-in area (signlatitude, signlongitude, signscope, workstart, workend)
					// is kept per org and user; SignWorkMain and PushWarnActivity read it there.
					MyApp.myApp.getSharedPreferences("signscope", Context.MODE_PRIVATE).edit()
							.putString(orgId + "_" + umid, strJson).commit();
					// Listeners run after the commit, so anything reading the preferences during
					// the callback sees the new value.
					Iterator<OnResponseSignScopeListener> it = mSignScopeMap.values().iterator();
					while(it.hasNext()){
						OnResponseSignScopeListener listener = it.next();
						listener.onResponseSignScope(strJson, orgId, umid);
					}
				}
			}
			return true;
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		// false is returned only when decoding throws, for example when the frame is shorter than
		// the header.
		return false;
	}

	public static interface OnResponseSignScopeListener {
		public void onResponseSignScope(String strJson, int orgId,
				int umid);
	}

	public void sendSignScopeRequest(int orgId, int umId) {
		try {
			// The 14 bytes are type, umid, the sub-command byte 'A', the body length 4 and orgId;
			// the length field counts only the orgId.
			ByteBuffer buff = ByteBuffer.allocate(14);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umId);
			buff.put((byte) 'A');
			buff.putInt(4);
			buff.putInt(orgId);
			buff.flip();
			Core.getInstance().Tcp()
					.sendData(buff.array(), 0, buff.limit(), 2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
