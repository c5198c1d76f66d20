/*
 * Sends one like or comment change on a log and reports the server's reply. review packs the
 * bean's fields into a JSON object, frames it after a 14-byte header and sends it over TCP. parse
 * reads the reply header, the result code and optional JSON, then calls every listener in event
 * with the result and a bean carrying the review and log ids.
 */
package cn.beldano.umlx.protocol.notepad;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 *
 日志与点评修改  type=6
 data:=	 dailylogid:日志ID,
 "refer":点评内容或赞,
 "reftype"：1赞动作，2评价动作,
 "refedittype":1 新增点评，2删除点评,
 "umid"：点评者user ,
 "refumid":被点评者user,
 "dailylogrefid"：点评ID,
 */
public class LXProtocol_LogReView  implements I_umProtocol {

	// 消息类型
	public static final byte TYPE = 6;
	public static final String TAG = "LXProtocol_LogReView";
	public HashMap<String, LogReViewListener> event = new HashMap<String, LogReViewListener>(2);

	@Override
	public byte type() {
		return (byte) 0x7b;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;
		Logger.d(TAG, "parse start.");
		// Replaced by the server's result byte, or by -1 if any parsing step throws.
		int state = -100;

		try {
			ByteBuffer buff = ByteBuffer.wrap(msg);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			byte pid = buff.get();
			int orgId = buff.getInt();
			int umid = buff.getInt();
			byte type = buff.get();
			// Reply layout after the 10-byte header: msgid int, result byte, then an int size and
			// that many bytes of JSON.
			int msgid = buff.getInt();
			byte result = buff.get();//LittleEndian
			int size = buff.getInt();
			LXLogReViewBean bean = null;
			// With size 0, listeners get the result and a null bean.
			if (size > 0) {
				if (size > buff.remaining()) {
					throw new BufferUnderflowException();
				}
				byte[] temp = new byte[size];
				buff.get(temp);
				String remark = new String(temp);
				//TODO 解析json更新本地数据库
				JSONObject jObj = new JSONObject(remark);
				bean = new LXLogReViewBean();
				bean.setReviewId(jObj.getString("dailylogrefid"));
				bean.setDailylogId(jObj.getString("dailylogid"));
			}
			Logger.d(TAG, "pid="+pid+",orgId="+orgId+",umid="+umid+",type="+type+",msgId="+msgid+",result"+result);
			state = result;
			for (String key : event.keySet()) {
				event.get(key).onLogReView(state, bean);
			}
		} catch (Exception e) {
			Logger.d(TAG, "parse get aerror.");
			e.printStackTrace();
			state = -1;
			// Listeners learn of the failure through -1 and a null bean; parse then returns false.
			for (String key : event.keySet()) {
				event.get(key).onLogReView(state, null);
			}
			Logger.d(TAG, "parse end.");
			return false;
		}
		return true;
	}

	public void review(LXLogReViewBean bean) {
		Logger.d(TAG, "review start.");
		try {
			Logger.d(TAG, ""+bean.toSting());
			int orgId = MyApp.myApp.getOrgid();
			int size = 0;
			JSONObject reviewObj = new JSONObject();
			reviewObj.put("dailylogid", bean.getDailylogId());
			reviewObj.put("refer", bean.getReview());
			reviewObj.put("reftype", bean.getReviewType());
			reviewObj.put("refedittype", bean.getEditType());
			reviewObj.put("umid", bean.getUmid());
			reviewObj.put("refumid", bean.getToUmid());
			reviewObj.put("dailylogrefid", bean.getReviewId());

			// size counts encoded bytes, not characters, so it matches what put writes below with
			// the same default charset.
			size = reviewObj.toString().getBytes().length;
			int iLen = 4 + size;
			// A 100-byte JSON gives iLen 104 (4 for the size field plus the data) and a frame of
			// 1+4+4+1+4+104 = 118 bytes.
			int len = 1 + 4 + 4 + 1 + 4 + iLen;// 数据包总长度;
			int umid = DataManager.getInstance().mySelf().UMId();
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgId);
			buff.putInt(umid);
			buff.put(TYPE);
			buff.putInt(iLen);
			buff.putInt(size);
			if(size > 0){
				buff.put(reviewObj.toString().getBytes());
			}
			buff.flip();
			Logger.d(TAG, "review sending.");
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		} catch (Exception e) {
			Logger.d(TAG, "review get a error.");
			e.printStackTrace();
		}
		Logger.d(TAG, "review end.");
	}

	public interface LogReViewListener {
		public void onLogReView(int result, LXLogReViewBean bean);
	}
}
