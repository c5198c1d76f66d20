/*
 * Sends a registration verification-code check as JSON and reports the server's result and
 * optional type data to listeners. checkVerificationCode builds a little-endian frame with command
 * byte 'E' around a JSON object holding phone, autoid and orgid. parse reads the reply's JSON,
 * takes its result code and, if present, its typedata array. It then calls every listener in
 * event.
 */
package cn.beldano.um3.protocol.enterprise;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_NewRegisterCheckVerificationCode implements I_umProtocol {
    public HashMap<String, EventHandler> event = new HashMap<>();
    @Override
    public byte type() {
        return Defines.Enterprise;
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0] != this.type())
            return false;
        // result stays -1 if there is no JSON or it has no integer "result".
        int result=-1;
        ByteBuffer buffer = ByteBuffer.wrap(msg, 0, length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        //发包类型
        buffer.get();
        //唯一数字识别码
        int umid = buffer.getInt();
        buffer.get();
        String json = null;
        //获取Json数据
        short jLength = buffer.getShort();
        // A zero or negative signed 2-byte length means no JSON payload.
        if (jLength > 0){
            byte[] Jmessage = new byte[jLength];
            buffer.get(Jmessage);
            json = new String(Jmessage);
            Log.i("parse", "parse: -->"+json);
        }
        JSONArray typedata =null;
        if (json != null && json.length() > 0) {
            try {
                JSONObject jo = new JSONObject(json);
                result = jo.getInt("result");
                // typedata is optional; if it exists but is not an array, the JSONException leaves
                // result as already read and typedata null.
                if (jo.has("typedata")){
                    typedata = jo.getJSONArray("typedata");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Listeners get the typedata array as JSON text, or "" when it is absent.
        if (event.size()>0) for (EventHandler e: event.values()) {
            if (typedata==null) {
                e.OnGetVerificationCodeResponse(result, "");
            } else {
                e.OnGetVerificationCodeResponse(result,typedata.toString());
            }
        }
        return true;
    }

    public void checkVerificationCode(String phone,String autoid ,int orgid){
        JSONObject json = new JSONObject();
        try {
            json.put("phone",phone);
            // A non-numeric autoid throws NumberFormatException, which the JSONException catch
            // does not handle, so it reaches the caller and nothing is sent.
            json.put("autoid",Integer.parseInt(autoid));
            json.put("orgid",orgid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int Jlength = json.toString().getBytes().length;
        // Buffer size is a 10-byte header, a 2-byte JSON length and the JSON bytes; the body
        // length written is 2 + Jlength.
        ByteBuffer buff = ByteBuffer.allocate(1+4+1+4+2+Jlength);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        buff.put(type());
        //识别唯一标识
        buff.putInt(0);
        buff.put((byte) 'E');
        //发包数据的长度
        buff.putInt(2+Jlength);
        //Json数据的长度
        buff.putShort((short) Jlength);
        //Json数据
        buff.put(json.toString().getBytes());

        buff.flip();
        try {
            Core.getInstance().Tcp().sendData(buff.array(), 0 ,buff.limit(), 6);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    public interface EventHandler{
        void OnGetVerificationCodeResponse(int result, String typedata);
    }
}
