/*
 * Carries circle chat messages in both directions. The two sendCircleMessageToServer overloads and
 * replyCircleMessage build little-endian frames that start with the protocol byte, the local umid
 * and the circle id. They encrypt the text and extra info with SimpleCrypto and end with a 16-byte
 * message UUID. parse decodes subtypes 0 and 1 as incoming messages with optional extra info and
 * UUID, and subtype 2 as a server result for a sent message keyed by packet id. It reports both
 * kinds through the single callback on every handler in ehMap.
 */
package cn.beldano.um3.protocol.circle;

import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class Protocol_CircleExchangeInfor implements I_umProtocol {

    public HashMap<String, EventHandler> ehMap = new HashMap(2);

    /**
     * Display labels for text, voice, image, file, video, location and business card.
     */
    public static String[] MsgTypeArr = new String[]{"文本"," 语音"," 图片"," 文件","视频","位置","名片"};

    public interface EventHandler {
        /**
         * The arguments are: result (0 for incoming messages), circle id, packet id, frame
         * subtype, sender umid, decrypted text, server time, message type, extra strings, and a
         * UUID that stays null when the frame carries none.
         */
        public void onSendCircleMessageToServer(int Crresult, int circleID, int packid, int replyflag, int umid, String text, Date servertime, byte mesgType, ArrayList<String> extraInfos, UUID onlyid);
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        if(msg[0]!=type())
            return false;

        int circleId = 0;

        int packid = 0;
        int result = 0;
        int type = 0;
        byte mesgType = (byte)0;
        Date servertime = new Date();
        ArrayList<String> extraInfos = new ArrayList<String>();

        UUID uuid = null;

        // Every decoding error, and any exception thrown by a handler, lands in the catch below
        // and makes parse return false.
        try{
            Logger.e("群组消息解析");
            ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);

            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.get();

            // Unlike the apply and cancel frames, the circle id comes before the subtype here:
            // protocol byte, umid, circle id, subtype, then the body from offset 10.
            int umid = buff.getInt();
            circleId = buff.getInt();
            type = buff.get();

            switch(type){
                case 0:
                case 1:
                    packid = buff.getInt();
                    int sendumid = buff.getInt();
                    //文本
                    int size = buff.getInt();
                    // The 4-byte length is checked before allocating, so a negative or oversized
                    // value fails as an underflow instead of allocating a huge array.
                    if(size < 0 || size > buff.remaining()){
                        throw new BufferUnderflowException();
                    }
                    byte[] txtArr = new byte[size];
                    buff.get(txtArr);

                    String txt = SimpleCrypto.decryptToString(txtArr);

                    // Server time arrives as an 8-byte double and is converted by
                    // StringToolKit.OLEtoUTC.
                    double osTime = buff.getDouble();
                    servertime = StringToolKit.OLEtoUTC(osTime);

                    // Everything after the time is optional; when it is absent, the message type
                    // stays 0, the extras stay empty and the UUID stays null.
                    if(buff.remaining() > 0){
                        //附加信息
                        mesgType = buff.get();
                        int total_size = buff.getInt();
                        if(total_size > buff.remaining()){
                            throw new BufferUnderflowException();
                        }
                        if(total_size > 0){
                            byte[] cryp_info = new byte[total_size];
                            buff.get(cryp_info);
                            ByteBuffer exbuff = ByteBuffer.wrap(SimpleCrypto.decrypt(cryp_info));
                            exbuff.order(ByteOrder.LITTLE_ENDIAN);
                            StringBuffer sb = new StringBuffer();
                            // Decrypted extras are a run of entries, each a 4-byte length followed
                            // by UTF-8 bytes. Reading stops at a length below 0 or above 10000, or
                            // at one longer than what is left, and keeps the entries already read.
                            // Example: entries of length 1 and 2 holding "a" and "bc" yield
                            // ["a","bc"].
                            while(exbuff.remaining() >= 4){
                                int sizeExtra = exbuff.getInt();
                                if(sizeExtra < 0 || sizeExtra > 10000){
                                    break; //invalid size
                                }
                                byte[] info_bytes = new byte[sizeExtra];
                                if(exbuff.remaining() < sizeExtra){
                                    break; // no enough bytes to read
                                }
                                exbuff.get(info_bytes);
                                String info = new String(info_bytes,"UTF-8");
                                sb.append(info + ":");
                                extraInfos.add(info);
                            }
                        }


                        // The UUID is read only when a full 16 bytes remain.
                        if(buff.remaining() >= 16){
                            byte[] uuid_bytes = new byte[16];
                            buff.get(uuid_bytes);
                            uuid = Common.UuidFromByte(uuid_bytes);
                        }

                    }


                    if(this.ehMap.size()>0){
                        for (EventHandler listener : this.ehMap.values()) {
                            listener.onSendCircleMessageToServer(result, circleId, packid, type, sendumid, txt, servertime, mesgType, extraInfos, uuid);
                        }
                    }
                    break;
                case 2:
                    // Subtype 2 is the result for a sent message, matched by packet id. A frame
                    // that ends after the result byte gets a server time of 0, the epoch.
                    packid = buff.getInt();
                    result = buff.get();

                    if (buff.remaining() > 0) {
                        servertime = StringToolKit.OLEtoUTC(buff.getDouble());

                        if (buff.remaining() >= 16) {
                            byte[] uuid_bytes = new byte[16];
                            buff.get(uuid_bytes);
                            uuid = Common.UuidFromByte(uuid_bytes);
                        }
                    } else {
                        servertime.setTime(0);
                    }

                    if(this.ehMap.size()>0){
                        for (EventHandler listener : this.ehMap.values()) {
                            // Handlers get the header umid, empty text and message type 0 for
                            // results.
                            listener.onSendCircleMessageToServer(result, circleId, packid, type, umid, "", servertime, (byte)0, extraInfos, uuid);
                        }
                    }
                    break;
                // Unknown subtypes notify no one but still return true.
                default:
                    break;
            }
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public byte type() {
        return Defines.CircleExchangeInfor;
    }


    /**
     * The frame is protocol byte, umid, circle id, subtype, packet id, 4-byte text length,
     * encrypted text and a 16-byte UUID; a 32-byte ciphertext gives 18+32+16 = 66 bytes. No
     * message-type byte or extras length is written. Encryption and send failures propagate to the
     * caller.
     */
    public void sendCircleMessageToServer(int circleID, int type, String text,int randomseed,UUID onlyid) throws Exception{
        byte[] txtbyte = SimpleCrypto.encryptString(text);
        int txtbytelen = txtbyte.length;
        int onlyidBytes = 16;

        ByteBuffer buff = ByteBuffer.allocate(1+4+4+1+4+4+txtbytelen+onlyidBytes);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        //把protocol放进去
        buff.put(type());
        //把umid放进去
        buff.putInt(DataManager.getInstance().mySelf().UMId());
        //把circleID放进去
        buff.putInt(circleID);
        //把消息类型放进去
        buff.put((byte)type);
        //把消息序列号放进去
        buff.putInt(randomseed);
        //把文本长度放进去
        buff.putInt(txtbytelen);
        //把文本放进去
        buff.put(txtbyte);

        buff.put(Common.UuidToByte(onlyid));
        Logger.i("protocol", "sendCircleMessageToServer uuid null:" + (onlyid == null));
        //把buff信息发送给服务器
        buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
        Logger.i("protocol", "sendCircleMessageToServer packid:" + randomseed);
    }

    public void sendCircleMessageToServer(int circleID, int type, String text,int randomseed,byte messageType, ArrayList<String> extraInfos, UUID onlyid) throws Exception{
        int ex_total_byte_len = 0;
        byte[] cryp_info = null;
        if(extraInfos != null && extraInfos.size() > 0){
            // Each entry is laid out as a 4-byte length followed by its UTF-8 bytes in a 128 KiB
            // scratch buffer; more than that in total throws BufferOverflowException out of this
            // method. Only the used part is copied and encrypted as one block, so "a" and "bc"
            // make 4+1+4+2 = 11 plain bytes.
            ByteBuffer exbuff = ByteBuffer.allocate(1024 * 128);
            exbuff.order(ByteOrder.LITTLE_ENDIAN);
            for(String info : extraInfos){
                byte[] info_bytes = info.getBytes("UTF-8");
                exbuff.putInt(info_bytes.length);
                exbuff.put(info_bytes);
            }
            exbuff.flip();
            cryp_info = new byte[exbuff.limit()];
            System.arraycopy(exbuff.array(), 0, cryp_info, 0, exbuff.limit());
            cryp_info = SimpleCrypto.encrypt(cryp_info);
            ex_total_byte_len = cryp_info.length;
        }

        byte[] txtbyte = SimpleCrypto.encryptString(text);
        int txtbytelen = txtbyte.length;

        int onlyidBytes = 16;

        // A message-type byte and a 4-byte extras length follow the text. With no extras the
        // length is 0 and no extras bytes follow, which is the trailer layout parse reads.
        ByteBuffer buff = ByteBuffer.allocate(1+4+4+1+4+4+txtbytelen+1+4 + ex_total_byte_len+onlyidBytes);

        buff.order(ByteOrder.LITTLE_ENDIAN);
        //把protocol放进去
        buff.put(type());
        //把umid放进去
        buff.putInt(DataManager.getInstance().mySelf().UMId());
        //把circleID放进去
        buff.putInt(circleID);
        //把消息类型放进去
        buff.put((byte)type);

        //把消息序列号放进去
        buff.putInt(randomseed);
        //把文本长度放进去
        buff.putInt(txtbytelen);
        //把文本放进去
        buff.put(txtbyte);

        buff.put(messageType);
        buff.putInt(ex_total_byte_len);
        if(ex_total_byte_len > 0){
            buff.put(cryp_info);
        }
        buff.put(Common.UuidToByte(onlyid));
        Logger.i("protocol", "sendCircleMessageToServer add extraInfos uuid null:" + (onlyid == null));

        //把buff信息发送给服务器
        buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
        Logger.i("protocol", "sendCircleMessageToServer add extraInfos");
    }


    /**
     * Sends a reply for message msgid from sendumid as a fixed 34-byte frame: 18 bytes of header
     * and ids plus the 16-byte UUID.
     */
    public void replyCircleMessage(int circleID,int msgid , int type,int sendumid, UUID onlyid) throws Exception{
        int needBytes = 1+4+4+1+4+4+16;

        ByteBuffer buff = ByteBuffer.allocate(needBytes);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        //把protocol放进去
        buff.put(type());
        //把umid放进去
        buff.putInt(DataManager.getInstance().mySelf().UMId());
        //把circleID放进去
        buff.putInt(circleID);
        //把消息类型放进去
        buff.put((byte)type);
        //把消息id放进去
        buff.putInt(msgid);
        //回复消息发送者
        buff.putInt(sendumid);
        buff.put(Common.UuidToByte(onlyid));
        //把buff信息发送给服务器
        buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
        Logger.e("protocol", "replyCircleMessage+>>>>>>>>>>>>>>>>>>");
    }

}
