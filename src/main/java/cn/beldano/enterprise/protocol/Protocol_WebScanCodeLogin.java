/*
 * Sends the web scan-code login request and decodes its reply, sharing type 87 with the plain
 * scan-code login handler. The reply layout is type byte, an int, sequence byte, user id int and a
 * result byte, then a short length and JSON. Listeners get the header result, unless JSON is
 * present, in which case its result key replaces it. webSendScanLogin builds the request with the
 * upper-cased guid, the caller's ids, the user key and type 1.
 */
package cn.beldano.enterprise.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_WebScanCodeLogin implements I_umProtocol {

    @Override
    public byte type() {
        return 87;
    }

    public interface WebScanCodeLoginListener {
        public void OnScanCodeLoginResponse(int result);
    }

    public HashMap<String, WebScanCodeLoginListener> event = new HashMap<>();

    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0] != type()) {
            return false;
        }
        ByteBuffer b = ByteBuffer.wrap(msg, 0, length);
        b.order(ByteOrder.LITTLE_ENDIAN);
        byte stype = b.get();//1
        int unknow = b.getInt();//4
        byte sequence = b.get();//1
        int userid =b.getInt();
        // The value is sign-extended from a byte, so header results range from -128 to 127.
        int result = b.get();
        short jLength = b.getShort();//2
        String jLson = "";
        if (jLength > 0) {
            byte[] jBytes = new byte[jLength];
            b.get(jBytes);
            jLson = new String(jBytes);//json
        }
        if (jLson.length() > 0) {
            try {
                JSONObject josn = new JSONObject(jLson);
                // optInt returns 0 for a missing key. Any non-empty JSON without result therefore
                // turns a non-zero header result into 0.
                result = josn.optInt("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (event.size() > 0) {
            for (WebScanCodeLoginListener e : event.values()) {
                e.OnScanCodeLoginResponse(result);
            }
        }
        return true;
    }

    public void webSendScanLogin(int umid, String guid, int orgid, String logindate) {
        JSONObject json = new JSONObject();
        try {
            json.put("guid", guid.toUpperCase());
            json.put("logindate", logindate);
            json.put("orgid", orgid);
            json.put("umid", umid);
            json.put("userid", DataManager.getInstance().mySelf().key());
            json.put("type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // the payload carries the login guid and user key, so only its size is logged
        Log.i("webSendScanLogin", "json length:-> " + json.toString().length());
        byte[] jBytes = json.toString().getBytes();
        int length = jBytes.length;
        // The buffer is 12 header bytes plus the JSON, the same size as in the plain scan login.
        int buffLength = 1 + 4 + 1 + 4 + 2 + length;
        ByteBuffer b = ByteBuffer.allocate(buffLength);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(type());//1
        b.putInt(umid);//4
        b.put((byte) 0x43);//1
        // Holds the 2-byte length plus the JSON size, so 120 JSON bytes writes 122.
        b.putInt(2 + length);//4
        b.putShort((short) length);//2
        b.put(json.toString().getBytes());
        b.flip();
        try {
            Core.getInstance().Tcp().sendData(b.array(), 0, b.limit(), 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
