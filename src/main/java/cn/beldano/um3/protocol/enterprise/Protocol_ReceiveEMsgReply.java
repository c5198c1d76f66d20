/*
 * Decodes a server notice that a message's label was replied to and forwards it to the listeners
 * in ehMap. parse skips the three header fields, then reads the org id, the member id, the old and
 * new label bytes and a double timestamp. The timestamp is converted to epoch milliseconds. The
 * 16-byte message GUID is turned into a string.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 消息编辑协议(工作标签)
 * 回复标签处理
 */
public class Protocol_ReceiveEMsgReply implements I_umProtocol {
    /**
     * Listeners keyed by a caller-chosen name, created in the constructor with initial capacity 2.
     */
    public HashMap<String, IEReceivePesonalMsgReply> ehMap;

    public Protocol_ReceiveEMsgReply() {
        ehMap = new HashMap<String, IEReceivePesonalMsgReply>(2);
    }

    @Override
    public byte type() {
        return Defines.Enterprise;
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0] != this.type())
            return false;
        try {
            ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
            buff.order(ByteOrder.LITTLE_ENDIAN);

            @SuppressWarnings("unused")
            byte pid = buff.get();
            @SuppressWarnings("unused")
            int umid = buff.getInt();
            @SuppressWarnings("unused")
            int type = buff.get();

            int orgid = buff.getInt();//组织机构号
            int toUmid = buff.getInt();//成员标识
            byte replyType = buff.get();//被回复消息的标签
            byte replyType1 = buff.get();//要回复成的标签
            // An 8-byte double that StringToolKit.OLEtoUTC turns into a date; only its getTime
            // milliseconds are passed on.
            double time = buff.getDouble();//消息时间
            //转为utc时间
            long timeL = StringToolKit.OLEtoUTC(time).getTime();

            byte[] guidbyte = new byte[16];//消息ID
            buff.get(guidbyte);
            // The GUID string built from the 16 raw bytes serves as the message id given to
            // listeners.
            String txtid = Common.UuidFromByte(guidbyte).toString();//消息GUID(字符串）
            if (ehMap.size() > 0) {
                for (IEReceivePesonalMsgReply ei : ehMap.values()) {
                    // toUmid goes into the frmUmid parameter, and replyType1 is widened from byte
                    // to int.
                    ei.onReceiveEPesonalMsgReply(orgid, toUmid, txtid, replyType, replyType1, timeL);
                }
            }
        } catch (Exception e) {
            // Any decoding error is only printed; parse still returns true and no listener is
            // called.
            e.printStackTrace();
        }

        return true;
    }

    public interface IEReceivePesonalMsgReply {
        void onReceiveEPesonalMsgReply(int orgid, int frmUmid, String txtid, byte replyType, int replyType1, long timeL);
    }
}
