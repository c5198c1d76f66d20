/*
 * Decodes an incoming live-room chat message into a LiveMsgBean and hands it to every registered
 * listener. The message starts with the usual type, org id, user id and sequence fields. Next come
 * a one-byte room id length and that many room id bytes, then a short length and the JSON with
 * msg, guid and sendumid.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.enterprise.db.bean.LiveMsgBean;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ReceiveMsg implements I_umProtocol {
    @Override
    public byte type() {
        return -107;
    }

    public HashMap<String, ReceiveMsgListener> event = new HashMap<>();

    public interface ReceiveMsgListener {
        public void OnReceiveMsgResponse(LiveMsgBean msgBean);
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0]!=type()){
            return false;
        }
        String josnStr="";
        LiveMsgBean bean = new LiveMsgBean();

        ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        int msgType = 0Xff & buff.get();
        int orgid = buff.getInt();
        int umid = buff.getInt();
        int sequence = buff.get();
        // The room id is read only to move past it. The length is a signed byte, so only lengths 1
        // to 127 consume bytes.
        byte roomidsize = buff.get();
        if (roomidsize > 0) {
            byte[] josnbytes = new byte[roomidsize];
            buff.get(josnbytes);
        }

        short josnlength = buff.getShort();
        if (josnlength > 0) {
            byte[] josnbytes = new byte[josnlength];
            buff.get(josnbytes);
            josnStr = new String(josnbytes);
        }
        if (josnStr.length() > 0) {
            try {
                JSONObject json = new JSONObject(josnStr);
                String m = json.getString("msg");
                String guid = json.getString("guid");
                int sendumid = json.getInt("sendumid");
                // The setters run only after all three keys are read. If any key is missing, the
                // bean gets none of them, and it is still delivered to listeners.
                bean.setMsg(m);
                bean.setGuid(guid);
                bean.setSendumid(sendumid);
                // Logs the whole JSON, including the message text.
                Logger.t(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (event.size() > 0) {
            for (ReceiveMsgListener l : event.values()) {
                l.OnReceiveMsgResponse(bean);
            }
        }
        return true;
    }
}
