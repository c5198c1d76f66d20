/*
 * Sends a scan-code login request and decodes its result. The reply that parse expects is a type
 * byte, user id int, sequence byte, short length and JSON. Listeners get the JSON result, or 0
 * when there is no JSON or no result key. The request that sendScanLogin builds has a different
 * layout, with a four-byte count after the sequence byte.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ScanCodeLogin implements I_umProtocol {
    @Override
    public byte type() {
        return 87;
    }
    public interface ScanCodeLoginListener{
        public void OnScanCodeLoginResponse(int result);
    }
    public HashMap<String, ScanCodeLoginListener> event= new HashMap<>();
    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0]!=type()){
            return false;
        }
        // 0 is what listeners receive when the JSON is empty, unparsable or lacks result.
        int result =0;
        ByteBuffer b= ByteBuffer.wrap(msg, 0, length);
        b.order(ByteOrder.LITTLE_ENDIAN);
        byte stype=b.get();//1
        int userid=b.getInt();//4
        byte sequence=b.get();//1

        // This is a signed short, so a zero or negative length leaves the JSON empty.
        short jLength=b.getShort();//2
        String jLson ="";
        if (jLength>0){
            byte[] jBytes=new byte[jLength];
            b.get(jBytes);
            jLson =new String(jBytes);//json
        }
        if (jLson.length()>0){
            try {
                JSONObject josn = new JSONObject(jLson);
                result = josn.getInt("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (event.size()>0){
            for (ScanCodeLoginListener e:event.values()) {
                e.OnScanCodeLoginResponse(result);
            }
        }
        return true;
    }

    public void sendScanLogin(int umid,String guid,int orgid,String logindate){
        JSONObject json = new JSONObject();
        try {
            json.put("guid",guid);
            json.put("logindate",logindate);
            json.put("orgid",orgid);
            json.put("umid",umid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] jBytes = json.toString().getBytes();
        int length = jBytes.length;
        // The buffer is 12 header bytes plus the JSON, so 60 bytes of JSON gives 72.
        int buffLength = 1 + 4 + 1 + 4 + 2 + length;
        ByteBuffer b = ByteBuffer.allocate(buffLength);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(type());//1
        b.putInt(umid);//4
        // 0x44 goes in the sequence byte position; the web variant uses 0x43 here.
        b.put((byte) 0x44);//1
        // Counts the bytes after this field: the 2-byte length plus the JSON. For 60 bytes of JSON
        // this writes 62.
        b.putInt(2 + length);//4
        b.putShort((short) length);//2
        // The JSON is converted again from json, which gives the same bytes as jBytes, so the
        // buffer is filled exactly.
        b.put(json.toString().getBytes());
        b.flip();
        try {
            Core.getInstance().Tcp().sendData(b.array(), 0, b.limit(), 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
