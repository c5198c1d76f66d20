/*
 * Encodes and decodes the cancel-circle message. cancleCircle sends a little-endian frame with the
 * local umid, a subtype, a circle id and a length-prefixed text. parse decodes incoming frames
 * that carry the same protocol byte and passes them to every handler in ehMap.
 */
package cn.beldano.um3.protocol.circle;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_CancleCircle implements I_umProtocol {

    public HashMap<String, EventHandler> ehMap = new HashMap(2);

    @Override
    public byte type() {
        return Defines.canclecircle;
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        boolean result = false;

        if(msg[0]==type())
        {
            int cicleId = 0;
            int Crresult = 0;
            int type = 0;

            ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            // The header umid is skipped; only the subtype after it decides the body layout.
            buff.get();
            buff.getInt();
            type = buff.get();
            Log.i("protocol","cancelCircle 开始解析======");

            // Subtype 0 carries a result byte. Subtype 1 carries the operator's umid and a text
            // and leaves Crresult at 0. Any other subtype notifies no one but still returns true.
            if (type == 0) {
                cicleId = buff.getInt();
                Crresult = buff.get();
                if(ehMap.size()>0){
                    Iterator iter = ehMap.entrySet().iterator();
                    while(iter.hasNext()){
                        Map.Entry val = (Map.Entry)iter.next();
                        EventHandler eh = (EventHandler) val.getValue();
                        eh.onCancleCircle(type,Crresult,cicleId,0,"");
                    }
                }
            }
            else if (type == 1){
                cicleId = buff.getInt();
                int circleUmid = buff.getInt();
                int size = buff.get() & 0xFF;
                byte[] txArr=new byte[size];
                buff.get(txArr);
                // Decoded with the platform default charset, the same charset getBytes uses in
                // cancleCircle.
                String txt = new String(txArr);
                if(ehMap.size()>0){
                    Iterator iter = ehMap.entrySet().iterator();
                    while(iter.hasNext()){
                        Map.Entry val = (Map.Entry)iter.next();
                        EventHandler eh = (EventHandler) val.getValue();
                        eh.onCancleCircle(type,Crresult,cicleId,circleUmid,txt);
                    }
                }
            }
                result = true;
        }
        return result;
    }

    public void cancleCircle(int type, int cicleId, String txt) throws Exception{

        int umid = DataManager.getInstance().mySelf().UMId();

        // The length must fit in one byte, so a text longer than 255 encoded bytes is cut to its
        // first 255; a 300-byte text sends 255. Exceptions, such as the NullPointerException from
        // a null txt, propagate to the caller.
        byte[] txtArr = txt.getBytes();
        int len = Math.min(txtArr.length, 255);

        ByteBuffer buff = ByteBuffer.allocate(1+4+1+4+1+len);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.put(type());
        buff.putInt(umid);
        buff.put((byte)type);   //类型
        buff.putInt(cicleId);
        buff.put((byte)len);
        buff.put(txtArr, 0, len);
        buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
        Log.i("protocol", "cancleCircle ======");
    }

    public interface EventHandler {
        void onCancleCircle(int type, int Crresult, int circleId, int opUmid,String group_name_utf8);
    }

}
