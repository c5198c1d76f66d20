/*
 * Parses and builds chat message frames for this protocol type. parse decodes a one-to-one frame
 * or a 0x55 group frame and decrypts the text and the optional extra-info strings with
 * SimpleCrypto. It passes them to every handler in ehMap and, when the last handler accepts,
 * answers with a CC reply through the cached CCReply protocol. The single-target sendMessage
 * overloads go through the enterprise sender on MyApp. sendPesonalMessage and the contact-list
 * sendMessage build little-endian frames themselves and push them over Core's TCP channel.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import com.beldano.um.api.UmContact;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class Protocol_Message implements I_umProtocol {

    public interface EventHandler
    {
        /**
         * Return true to mark the message as received; parse decides on its CC reply from the
         * value of the handler visited last.
         */
        public boolean onReceiveMessage(int srcUmid,
                                        long txtid, String content, byte messageType, Date msgTime, ArrayList<String> extraInfos);
    }

    @Override
    public byte type() {
        return Defines.Message;
    }

    public static final boolean isEnterpriseMsg=true;



    public HashMap<String, Protocol_Message.EventHandler> ehMap=new HashMap<String, Protocol_Message.EventHandler>(2);
    private Protocol_CCReply CCReply = null;
    @Override
    public boolean parse(byte[] msg, int length) {
        // Both the plain type byte and 0x55, the lead byte written by the contact-list
        // sendMessage, are accepted; any other lead byte makes parse return false.
        if (msg[0]==type() || msg[0]==(byte)0x55)
        {
            ArrayList<String> extraInfos = new ArrayList<String>();

            ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);

            buff.order(ByteOrder.LITTLE_ENDIAN);

            // Header reads sit outside the try block, so a frame shorter than its fixed header
            // throws BufferUnderflowException out of parse.
            byte type = buff.get();

            int fromUmid = buff.getInt();

            if (type == (byte)0x55)
            {
                // group messages carry an extra short before the target id
                int countDes = buff.getShort();
            }

            int toUmid = buff.getInt();

            long txtid = buff.getInt();

            int txtsize = buff.getInt();
            // Rejects a negative or oversized text length before allocating; for example, txtsize
            // 500 with 120 bytes left returns false without notifying any handler.
            if (txtsize < 0 || txtsize > buff.remaining()) {
                Logger.w("received data length is less than text size");
                return false;
            }
            try
            {
                byte[] txtArr = new byte[txtsize];
                buff.get(txtArr);
                txtArr = SimpleCrypto.decrypt(txtArr);
                String txt = new String(txtArr,"UTF-8");

                byte msgType = buff.get();
                Date msgTime = StringToolKit.OLEtoUTC(buff.getDouble());

                int total_size = buff.getInt();
                // A total_size of 0 or less means there are no extra infos and leaves the list
                // empty; a positive size larger than the bytes left returns false.
                if ( total_size > 0 && buff.remaining() >= total_size) {
                    //extra infos:
                    byte[] cryp_info = new byte[total_size];
                    buff.get(cryp_info);

                    ByteBuffer exbuff = ByteBuffer.wrap(SimpleCrypto.decrypt(cryp_info));
                    exbuff.order(ByteOrder.LITTLE_ENDIAN);

                    // Each entry is a 4-byte length followed by UTF-8 bytes. A zero length, which
                    // senders write for a null entry, becomes an empty string, and decoding stops
                    // at the first length that is negative or exceeds the remaining bytes.
                    while(exbuff.remaining() >= 4) {
                        int size = exbuff.getInt();

                        if ( size < 0 || exbuff.remaining() < size)
                            break;
                        byte[] info_bytes = new byte[size];
                        exbuff.get(info_bytes);
                        String info = new String(info_bytes, "UTF-8");

                        extraInfos.add(info);
                    }
                } else if(total_size > 0) {
                    Logger.w("received data length is less than extra info's size");
                    return false;
                }

                if (ehMap.size()>0){
                    boolean isReiceived = false;
                    // Each call overwrites isReiceived, so only the result of the last handler in
                    // the map's iteration order decides whether a CC reply goes out.
                    for (EventHandler handler : ehMap.values()) {
                        isReiceived = handler.onReceiveMessage(fromUmid, txtid, txt, msgType, msgTime,extraInfos);
                    }

                    if ( isReiceived)
                    {
                        if ( CCReply == null )
                            CCReply = (Protocol_CCReply)Core.getInstance().getProtocol((byte)16);
                        CCReply.sendCCReply(fromUmid,0,txtid);
                    }


                }

            } catch (Exception e) {
                // Decryption, encoding or short-body failures are printed here, and parse still
                // returns true.
                e.printStackTrace();
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Only types -1, 0 and 8 are forwarded, cast to a byte and with no extra infos; any other type
     * sends nothing and raises no error.
     */
    public void sendMessage(int toUmid, int txtid, String txt,UUID uuid,int type,int dialogType) throws Exception{

        Logger.v("mylog", "protocol message"+toUmid+ txtid+ txt );

        if ( type == -1 ) {
            sendMessage(toUmid, txtid, txt, (byte)-1,null,uuid,dialogType);
        } else if ( type == 0 ) {
            sendMessage(toUmid, txtid, txt, (byte)0, null,uuid,dialogType);
        } else  if ( type == 8 )
        {
            sendMessage(toUmid, txtid, txt, (byte)8, null,uuid,dialogType);
        }

    }

    /**
     * txtid is not passed on; the enterprise sender receives a UUID instead, a random one when the
     * caller gives null.
     */
    public void sendMessage(int toUmid, long txtid, String txt, byte msgType, ArrayList<String> extraInfos,UUID uuid,int dialogType) throws Exception{

        UUID uuid2=null;
        if (uuid==null) {
            uuid2=UUID.randomUUID();
        }else
        {
            uuid2=uuid;
        }
        MyApp.myApp.enterprise.sendPMsg.sendEPMessage(toUmid,uuid2,txt,msgType,extraInfos,dialogType);

    }

    /**
     * Frame layout: type byte, own id, target id, txtid, encrypted text length, encrypted text,
     * msgType byte, then an int length and the encrypted extra block, or 0 when there is none.
     * With 16 bytes of ciphertext and no extras the frame is 1+4+4+4+4+16+1+4 = 38 bytes, and it
     * must fit the 128 KiB buffer or put throws BufferOverflowException.
     */
    public void sendPesonalMessage(int toUmid, long txtid, String txt,byte msgType,ArrayList<String> extraInfos) throws Exception{
        byte[] _ttxt = txt.getBytes("UTF-8");
        _ttxt = SimpleCrypto.encrypt(_ttxt);
        int iTxtSize = _ttxt.length;
        ByteBuffer buff = ByteBuffer.allocate(128*1024);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.put(this.type());
        buff.putInt((DataManager.getInstance().mySelf().UMId()));
        buff.putInt(toUmid);
        buff.putInt((int) txtid);
        buff.putInt(iTxtSize);
        buff.put(_ttxt);
        buff.put(msgType);

        if ( extraInfos != null && extraInfos.size() > 0) {
            ByteBuffer exbuff = ByteBuffer.allocate(64 * 1024);
            exbuff.order(ByteOrder.LITTLE_ENDIAN);

            for (String info : extraInfos) {
                if ( info == null ) {
                    exbuff.putInt(0);
                } else {

                    byte[] info_bytes = info.getBytes("UTF-8");

                    exbuff.putInt(info_bytes.length);

                    exbuff.put(info_bytes);
                }
            }

            exbuff.flip();
            byte[] cryp_info = new byte[exbuff.limit()];
            System.arraycopy(exbuff.array(), 0, cryp_info, 0, exbuff.limit());

            cryp_info = SimpleCrypto.encrypt(cryp_info);

            buff.putInt(cryp_info.length);

            buff.put(cryp_info);

        } else {

            buff.putInt(0);
        }

        buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 3);
    }

    /**
     * Group frame layout: 0x55, own id, a zero short, the contact count as a short and one int id
     * per contact. After these come the same txtid, text, msgType and extras layout as in
     * sendPesonalMessage.
     */
    public void sendMessage(ArrayList<UmContact> contactList, long txtid, String txt,byte msgType,ArrayList<String> extraInfos) throws Exception{

        byte[] _ttxt = txt.getBytes("UTF-8");
        _ttxt = SimpleCrypto.encrypt(_ttxt);
        int iTxtSize = _ttxt.length;
        ByteBuffer buff = ByteBuffer.allocate(128*1024);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.put((byte) 0x55);
        buff.putInt((DataManager.getInstance().mySelf().UMId()));
        buff.putShort((short)0);
        buff.putShort((short)contactList.size());

        for (UmContact contact : contactList) {
            buff.putInt(contact.getID());
        }

        buff.putInt((int) txtid);
        buff.putInt(iTxtSize);
        buff.put(_ttxt);
        buff.put(msgType);

        if ( extraInfos != null && extraInfos.size() > 0) {
            ByteBuffer exbuff = ByteBuffer.allocate(64 * 1024);
            exbuff.order(ByteOrder.LITTLE_ENDIAN);

            for (String info : extraInfos) {
                if ( info == null ) {
                    exbuff.putInt(0);
                } else {

                    byte[] info_bytes = info.getBytes("UTF-8");

                    exbuff.putInt(info_bytes.length);

                    exbuff.put(info_bytes);
                }
            }

            exbuff.flip();
            byte[] cryp_info = new byte[exbuff.limit()];
            System.arraycopy(exbuff.array(), 0, cryp_info, 0, exbuff.limit());

            cryp_info = SimpleCrypto.encrypt(cryp_info);

            buff.putInt(cryp_info.length);

            buff.put(cryp_info);

        } else {

            buff.putInt(0);
        }

        buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 3);
    }

}
