/*
 * Requests and receives the notice of a discussion group or department over the TCP core.
 * sendGroupNoticeRequest writes a 20-byte little-endian packet with type 0x8A and content type
 * 0x05. parse reads a reply with the same type and content type, decodes the UTF-8 notice and
 * passes it, together with the org and sender ids, to every listener in mGroupNoticeMap.
 */
package cn.beldano.enterprise.protocol.notice;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocal_GetGroupNotice implements I_umProtocol {

    public interface OnResponseGroupNoticeListener{
        void onResponseGroupNotice(String groupNotice, int groupid, int UMId);
    }
    /**
     * Listeners are keyed by caller-chosen strings, and parse only walks the values, so putting a
     * listener under an existing key replaces the earlier one.
     */
    public HashMap<String, OnResponseGroupNoticeListener> mGroupNoticeMap = new HashMap<String, Protocal_GetGroupNotice.OnResponseGroupNoticeListener>(2);

    @Override
    public byte type() {
        return (byte)0x8A;
    }

    @Override
    public boolean parse(byte[] msg, int len) {
        // Reply layout after the type byte is org id int, sender id int and content type byte. For
        // 0x05 it continues with a signed short length, that many UTF-8 bytes and a result byte. A
        // message that is too short throws inside the try, and parse returns false.
        if(msg[0]!=this.type())return false;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(msg);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.get();
            int orgid = buffer.getInt();
            int sendid = buffer.getInt();
            byte contenttype = buffer.get();
            switch (contenttype) {
            case 0x05:
                int size = buffer.getShort();
                String notice = "";
                if(size>0){
                    byte[] buf = new byte[size];
                    buffer.get(buf);
                    notice = new String(buf,"UTF-8");
                }
                // Listeners fire only when result is 0 and the notice is non-empty. A zero or
                // negative length leaves notice empty, so nothing is delivered, yet parse still
                // returns true.
                int result = buffer.get();
                if(result==0 && notice.length()>0){
                    for(Protocal_GetGroupNotice.OnResponseGroupNoticeListener listener : mGroupNoticeMap.values()) {
                        listener.onResponseGroupNotice(notice,orgid,sendid);
                    }
                }
                break;
            default:
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 发送获取讨论组/部门公告请求
     * @param groupid
     * @param UMId
     */
    public void sendGroupNoticeRequest(int groupid, int UMId){
        try {
            //type+orgid+umid+contenttype+alldatesize+jsonobject
            int size = 1+4+4+1+8+2;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            /***************塞进数据**************/
            buffer.put(this.type());
            buffer.putInt(groupid);
            buffer.putInt(UMId);
			buffer.put((byte) 0x05);

			buffer.putDouble(0);//alldatesize
            buffer.putShort((short) 0);//json的长度
            buffer.flip();
            Core.getInstance().Tcp().sendData(buffer.array(), 0, buffer.limit(), (byte) 0x02);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
