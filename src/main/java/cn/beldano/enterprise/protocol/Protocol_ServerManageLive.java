/*
 * Receives a server notice about a live room and passes its reason text to every registered
 * listener. The layout is the usual type byte, org id, user id and sequence byte. Then come a
 * one-byte room id length with the room id, and finally a short length and JSON holding reason.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ServerManageLive implements I_umProtocol {
    @Override
    public byte type() {
        return -107;
    }
    public HashMap<String, ServerManageLiveListener> event = new HashMap<>();
    public interface ServerManageLiveListener{
        public void OnServerManageLiveResponse(String reason);
    }
    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0]!=type()) {
            return false;
        }
        String josnStr="";
        String reason ="";
        ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        int msgType = 0Xff & buff.get();
        int orgid = buff.getInt();
        int umid = buff.getInt();
        int sequence = buff.get();
        // The room id is read only to reach the JSON length. The length is signed, so only 1 to
        // 127 bytes are consumed.
        byte roomidszie = buff.get();
        if (roomidszie>0){
            byte[] josnbytes = new byte[roomidszie];
            buff.get(josnbytes);
        }
        short josnlength = buff.getShort();
        if (josnlength > 0) {
            byte[] josnbytes = new byte[josnlength];
            buff.get(josnbytes);
            josnStr = new String(josnbytes);
        }
        if (josnStr.length()>0){
            try {
                JSONObject json = new JSONObject(josnStr);
                 // reason stays empty when the JSON is absent, unparsable or lacks the key.
                 // Listeners are still called with that empty value.
                 reason = json.getString("reason");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (event.size()>0){
            for (ServerManageLiveListener e : event.values()) {
                e.OnServerManageLiveResponse(reason);
            }
        }
        return true;
    }
}
