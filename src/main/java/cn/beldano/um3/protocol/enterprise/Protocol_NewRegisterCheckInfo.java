/*
 * Sends a new-member registration check to the server as a JSON payload and passes the server's
 * result code to listeners. checkInfo puts the fields into a JSON object and wraps it in a
 * little-endian frame with command byte 'F'. parse reads the reply's JSON and extracts its result
 * field. It then calls every listener in event with that result and the reply's umid.
 */
package cn.beldano.um3.protocol.enterprise;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_NewRegisterCheckInfo implements I_umProtocol {
    /**
     * Listeners keyed by a caller-chosen name; parse calls each of them once per reply.
     */
    public HashMap<String, EventHandler> event = new HashMap<>();

    @Override
    public byte type() {
        return Defines.Enterprise;
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0] != this.type())
            return false;
        // The reply is read with no try block, so a frame shorter than its header or JSON length
        // throws to the caller of parse.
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
        // The JSON length is a signed 2-byte value; zero or negative means no JSON is read and
        // json stays null.
        if (jLength > 0){
            byte[] Jmessage = new byte[jLength];
            buffer.get(Jmessage);
            json = new String(Jmessage);

            Log.i("NewRegisterCheckInfo", "parse: -->"+json+"  umid-->"+umid);
        }
        // result stays 0 when the JSON is missing, cannot be parsed or has no integer "result";
        // the JSONException is only printed.
        int result=0;
        if (json != null && json.length() > 0) {
            try {
                JSONObject jo = new JSONObject(json);
                result = jo.getInt("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (event.size()>0) for (EventHandler e: event.values()) e.OnGetInfoResponse(result, umid);
        return true;
    }

    /**
     * 为json添加对应键值，发送给服务器
     * @param phone 电话号码
     * @param autoid
     * @param orgid
     * @param deptno 部门编号
     * @param username 用户姓名
     * @param userpass 用户密码
     */
    public void checkInfo(String phone,int autoid,int orgid,String deptno,String username,String userpass,String company){
        Log.i("NewRegisterCheckInfo", "checkInfo: -->"+"phone:"+phone+"\nautoid:"+autoid+"\norgid:"+orgid+"\ndeptno:"+deptno+"\nusername:"+username);
        JSONObject json = new JSONObject();
        try {
            json.put("phone",phone);
            json.put("autoid",autoid);
            json.put("orgid",orgid);
            json.put("deptno",deptno);
            json.put("username",username);
            json.put("userpass",userpass);
            json.put("company",company);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The frame is a 10-byte header, a 2-byte JSON length and the JSON bytes, so a 100-byte
        // JSON gives a 112-byte buffer and a body length of 102.
        int Jlength = json.toString().getBytes().length;
        ByteBuffer buff = ByteBuffer.allocate(1+4+1+4+2+Jlength);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        buff.put(type());
        //识别唯一标识
        buff.putInt(0);
        buff.put((byte) 'F');
        //发包的数据长度
        buff.putInt((2+Jlength));

        // The JSON length is cast to a short, and the bytes come from the platform default
        // charset.
        buff.putShort((short) Jlength) ;//包装json长度几个字节
        buff.put(json.toString().getBytes());

        buff.flip();
        try {
            // Send errors are only printed; listeners hear nothing until a reply arrives.
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface EventHandler{
        void OnGetInfoResponse(int result, int umid);
    }
}
