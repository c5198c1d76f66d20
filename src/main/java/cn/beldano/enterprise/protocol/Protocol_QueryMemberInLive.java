/*
 * Sends a member-in-live query for one room and receives its reply. The reply uses the same
 * little-endian header as the other live messages: type byte, org id, user id, sequence byte,
 * short length and JSON. parse reads and parses that JSON but takes no values from it. Every
 * listener is called with no data whenever the first byte matches, including after a parse error.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_QueryMemberInLive implements I_umProtocol {
    @Override
    public byte type() {
        return -107;
    }
    /**
     * Listeners are keyed by string, and each value is called once per accepted message.
     */
    public HashMap<String, QueryMemberInLiveListener> event = new HashMap<>();
    public interface QueryMemberInLiveListener{
        public void OnQueryMemberInLiveResponse();
    }
    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0]!=type()) {
            return false;
        }
        String josnStr="";
        ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        int msgType = 0Xff & buff.get();
        int orgid = buff.getInt();
        int umid = buff.getInt();
        int sequence = buff.get();

        // This is a signed short, so a zero or negative length skips the JSON.
        short josnlength = buff.getShort();

        if (josnlength > 0) {
            byte[] josnbytes = new byte[josnlength];
            buff.get(josnbytes);
            josnStr = new String(josnbytes);
        }
        if (josnStr.length()>0){
            try {
                JSONObject json = new JSONObject(josnStr);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (event.size() > 0) {
            for (QueryMemberInLiveListener e : event.values()) {
                e.OnQueryMemberInLiveResponse();
            }
        }
        return true;
    }
    /**
     * Puts only roomid in the JSON and writes 10 into the sequence byte. The buffer is 12 header
     * bytes plus the JSON, so a 20-byte JSON gives 32 bytes.
     */
    private void QueryLiveMember(String roomid){
        try {
            JSONObject json = new JSONObject();
            json.put("roomid",roomid);
            byte[] v = json.toString().getBytes();
            int jsonlength = v.length;

            int skip = 1 + 4 + 4 + 1 + 2 + jsonlength;
            ByteBuffer buff = ByteBuffer.allocate(skip);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(type());
            buff.putInt(MyApp.myApp.getOrgid());
            buff.putInt(DataManager.getInstance().mySelf().UMId());
            buff.put((byte)10);
            buff.putShort((short) jsonlength);
            buff.put(v);

            buff.flip();
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
        } catch (JSONException e) {
            // Failures while building or sending are only printed.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
