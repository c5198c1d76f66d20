/*
 * Requests a stranger's card, either profile text or icon, and routes the reply to listeners.
 * StrangerCarteRequestSubmit sends a request naming the stranger and the kind wanted. parse checks
 * the result and the kind, decrypts and splits the profile text into a StrangerCardBean, and calls
 * the matching handler method. Failure results reach onFail with their code, and decode errors are
 * logged inside parse.
 */
package cn.beldano.um3.protocol.circle;

import android.graphics.Bitmap;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.StrangerCardBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class Protocol_GetStrangerCarte implements I_umProtocol {

	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	/**
	 * These are the values of the kind byte used by both the request and the reply: 0 asks for
	 * profile text and 1 for the icon.
	 */
	public static class Type {
		public static final int ICON = 1;
		public static final int INFO = 0;
	}

	public static interface EventHandler {
		public void onStrangerCartIconReponsed(Bitmap bmp,int touid);
		public void onStrangerCartInfoReponsed(StrangerCardBean scb);
		public void onFail(int result);
	}

	public byte type() {
		return Defines.GetStrangerCarte;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		boolean monitor = true;
		if (msg[0] != type()) {
			return monitor = false;
		} else {

			Logger.d("Stranger Carte Reponse start.");
			int umid = 0;
			int toumid = 0;
			Logger.i("fromUmid:"+umid+"|toUmId"+toumid);
			try {
				//1、parse
				ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.get();
				umid = buff.getInt();
				toumid = buff.getInt();
				byte type = buff.get();
				byte result = buff.get();
				if (result == 0) {
					if (type == Type.INFO) {
						// The profile payload is decoded only when at least one handler is
						// registered; with none, its bytes are left unread.
						if (ehMap.size() > 0) {

							int len = buff.getInt();
							Logger.d("len:" + len);
							if (len < 0 || len > buff.remaining()) {
								throw new BufferUnderflowException();
							}
							byte[] data = new byte[len];
							buff.get(data);
							String name = SimpleCrypto.decryptToString(data);
							Logger.d("get personal info:" + name);
							// A limit of -1 keeps trailing empty fields, so "Ann:Clerk:1:Co:Road:"
							// still splits into six values, with an empty phone number.
							String[] values = name.split(":", -1);
							for (String v : values) {
								Logger.i("--->" + v);
							}
							Logger.d("values len:" + values.length);
							// Any count other than six fields drops the reply without calling a
							// handler.
							if(values.length == 6){
								StrangerCardBean scb = new StrangerCardBean();
								scb.setUmid(umid);
								scb.setName(values[0]);
								scb.setPost(values[1]);
								try {
									scb.setSex(Integer.parseInt(values[2]));
								} catch (Exception e) {
									scb.setSex(0);
									Logger.e("陌生人获取性别时发生错误！不能为：" + values[2] + ",已改为默认值");
									e.printStackTrace();
								}
								scb.setCompany(values[3]);
								scb.setAddress(values[4]);
								scb.setCellphone(values[5]);
								for (Map.Entry<String, EventHandler> me : ehMap
										.entrySet()) {
									me.getValue().onStrangerCartInfoReponsed(scb);

								}
							}
						}
					} else if (type == Type.ICON) {
						//不处理陌生人头像信息
						if (ehMap.size() > 0) {
							// No icon bytes are decoded; handlers get a null bitmap along with the
							// stranger's umid from the reply.
							Bitmap bmp = null;
							for (Map.Entry<String, EventHandler> me : ehMap
									.entrySet()) {
								me.getValue().onStrangerCartIconReponsed(bmp,toumid);
							}
						}
					}
				} else {
					if (ehMap.size() > 0) {
						for (Map.Entry<String, EventHandler> me : ehMap.entrySet()) {
							me.getValue().onFail(result);
						}
					}
				}
			} catch (Exception e) {
				Logger.e("Stranger Carte Reponse hava a problem:\n");
				e.printStackTrace();
			}
			Logger.d("Stranger Carte Reponse finish.");
		}

		return monitor;
	}

	/**
	 * 
	 * @param type  0-personal info,1-personal icon
	 */
	public void StrangerCarteRequestSubmit(int strangerUmId, int type) {
		int umid = DataManager.getInstance().mySelf().UMId();

		Logger.d("Stranger Carte Request start.");

		Logger.i("fromUmid:"+umid+"|toUmId"+strangerUmId);

		Logger.i("Type:" + type);
		try {
			//2、request
			ByteBuffer buff = ByteBuffer.allocate(10);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.putInt(strangerUmId);
			buff.put((byte) type);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		} catch (Exception e) {
			// Send failures are logged here and not thrown to the caller.
			Logger.e("Stranger Carte Request hava some problem:\n"
					+ e.toString());
		}
		Logger.d("Stranger Carte Request finish.");
	}
}
