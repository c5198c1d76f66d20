/*
 * Encodes and decodes the circle-application message whose protocol byte is
 * Defines.ApplyForAddedInCircle. parse checks the leading protocol byte and reads a little-endian
 * header made of the sender umid and a subtype byte. It then decodes a body that depends on the
 * subtype and hands the result to every handler stored in ehMap through one nine-argument
 * callback. ApplyAddedInCircle and SteerMemberToCircle build outgoing frames with the same header,
 * taking the local umid from DataManager, and ApplyAddedInCircle sends its frame over the core TCP
 * connection. Application text goes through SimpleCrypto in both directions, while sex, name and
 * address travel as plain bytes.
 */
package cn.beldano.um3.protocol.circle;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.SteerMemberBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 申请加入群
 */
public class Protocol_ApplyAddedInCircle implements I_umProtocol {
    /**
     * Listeners for decoded messages, keyed by a string the caller chooses; putting the same key
     * again replaces the earlier handler. parse walks the map in HashMap order, which is
     * unspecified, so handlers must not rely on being called in any particular sequence.
     */
    public HashMap<String, Protocol_ApplyAddedInCircle.EventHandler> ehMap = new HashMap(2);

    @Override
    public byte type() {
        return Defines.ApplyForAddedInCircle;
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        boolean result = false;

        int circleId = 0;
        byte type = 0;
        byte Crresult = 0;

        // Only frames whose first byte equals type() are decoded; anything else returns false so
        // the caller can try another protocol. Once the header matches, the method returns true
        // for every subtype, including values no case handles, and those notify nobody.
        if(msg[0]==type()){

            // Wrapping reads only the first length bytes. A frame shorter than a case's fields
            // makes the get calls throw BufferUnderflowException, which this method catches only
            // in case 7.
            ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            //跳过协议类型字节
            buff.get();
            Log.i("protocol","ApplyAddedInCircle 开始解析======begin");
            //把UMID拿出来
            int umid = buff.getInt();
            // The header is the protocol byte at offset 0, the umid at offsets 1-4 and the subtype
            // byte at offset 5, so every case starts reading its body at offset 6.
            type = buff.get();

            switch(type){
                // Subtype 0 carries a circle id and a result byte. The umid passed on is the
                // header's sender, and no CircleApply is built.
                case 0:
                    //把circleID拿出来
                    circleId = buff.getInt();
                    //拿出应答类型
                    Crresult = buff.get();
                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            eh.onApplyAddedInCircleResult(Crresult, circleId, null, type, umid,"","",0,0);
                        }
                    }
                    break;
                // Subtype 1 carries an application: circle id, applicant umid, then four fields,
                // each behind a one-byte length (encrypted text, sex, name, address). Crresult is
                // not read here, so handlers receive 0 for it.
                case 1:
                    CircleApply ca = new CircleApply();

                    circleId = buff.getInt();
                    int fromumid = buff.getInt();

                    ca.setApplyumid(fromumid);
                    ca.setApplycircleid(circleId);

                    // Masking with 0xFF turns the length byte into 0-255, so a byte of 0xC8 means
                    // 200 bytes rather than -56.
                    int textsize = buff.get() & 0xFF;
                    byte[] textbyte = new byte[textsize];
                    buff.get(textbyte);
                    String txt;

                    // If decryption fails, the applicant text is left unset on ca, while the
                    // remaining fields are still read because the cipher bytes were already
                    // consumed.
                    try {
                        txt = SimpleCrypto.decryptToString(textbyte);
                        ca.setApplytxt(txt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //插入性别到CircleApply当中
                    int sexsize = buff.get() & 0xFF;
                    byte[] sexbyte = new byte[sexsize];
                    buff.get(sexbyte);
                    // Sex, name and address are decoded with the platform default charset and are
                    // not passed through SimpleCrypto.
                    String sexStr = new String(sexbyte);
                    ca.setSex(sexStr);

                    //插入姓名到CircleApply当中
                    int namesize = buff.get() & 0xFF;
                    byte[] namebyte = new byte[namesize];
                    buff.get(namebyte);
                    String nameStr = new String(namebyte);
                    ca.setName(nameStr);

                    //插入地址到CircleApply当中
                    int addsize = buff.get() & 0xFF;
                    byte[] addbyte = new byte[addsize];
                    buff.get(addbyte);
                    String addressStr = new String(addbyte);
                    ca.setAddress(addressStr);

                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            // The applicant umid fills the umid argument, in the slot where case 0
                            // passes the header sender.
                            eh.onApplyAddedInCircleResult(Crresult, circleId, ca, type, ca.getApplyumid(),"","",0,0);
                        }
                    }
                    break;
                // Subtypes 2 and 3 share one layout: circle id, target umid, result byte. The
                // target umid replaces the header umid in the callback.
                case 2:
                    circleId = buff.getInt();
                    int toumid = buff.getInt();
                    Crresult = buff.get();
                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            eh.onApplyAddedInCircleResult(Crresult, circleId, null, type, toumid,"","",0,0);
                        }
                    }
                    break;

                case 3:
                    circleId = buff.getInt();
                    int toumid2 = buff.getInt();
                    Crresult = buff.get();
                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            eh.onApplyAddedInCircleResult(Crresult, circleId, null, type, toumid2,"","",0,0);
                        }
                    }
                    break;

                // Subtype 4 carries only a circle id and encrypted text. The CircleApply records
                // the header umid as applicant, and a failed decryption leaves the text empty.
                case 4:
                    circleId = buff.getInt();
                    int cs = buff.get() & 0xFF;
                    byte[] c = new byte[cs];
                    buff.get(c);
                    String cstr = "";

                    try {
                        cstr = SimpleCrypto.decryptToString(c);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    CircleApply ca4 = new CircleApply();
                    ca4.setApplytxt(cstr);
                    ca4.setApplycircleid(circleId);
                    ca4.setApplyumid(umid);

                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            eh.onApplyAddedInCircleResult(Crresult, circleId, ca4, type, umid,"","",0,0);
                        }
                    }

                    break;

                // Subtype 5 reads the result before the encrypted text, and only the text is set
                // on ca5. The circle id and header umid reach handlers as separate arguments.
                case 5:
                    circleId = buff.getInt();
                    Crresult = buff.get();
                    int cs5 = buff.get() & 0xFF;
                    byte[] c5 = new byte[cs5];
                    buff.get(c5);
                    String cstr5 = "";

                    try {
                        cstr5 = SimpleCrypto.decryptToString(c5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    CircleApply ca5 = new CircleApply();
                    ca5.setApplytxt(cstr5);


                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            eh.onApplyAddedInCircleResult(Crresult, circleId, ca5, type, umid,"","",0,0);
                        }
                    }

                    break;

                // Subtype 6 has the same body as the type-6 frame that ApplyAddedInCircle sends:
                // circle id, umid, result, then the length-prefixed encrypted text. The body umid,
                // not the header one, reaches handlers.
                case 6:
                    //把circleID拿出来
                    circleId = buff.getInt();
                    int umid6 = buff.getInt();
                    Crresult = buff.get();
                    int txtsize6 = buff.get() & 0xFF;
                    byte[] txtbyte6 = new byte[txtsize6];
                    buff.get(txtbyte6);
                    String txt6 = "";

                    try {
                        txt6 = SimpleCrypto.decryptToString(txtbyte6);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    CircleApply ca6 = new CircleApply();
                    ca6.setApplytxt(txt6);

                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            eh.onApplyAddedInCircleResult(Crresult, circleId, ca6, type, umid6,"","",0, 0);
                        }
                    }

                    break;
                // Subtype 7 carries a circle name, a circle-type byte, a recommender umid and a
                // recommender name. It is the only case that fills the last four callback
                // arguments, and it passes 0 as umid and Crresult at its initial 0.
                case 7:
                    circleId = buff.getInt();
                    int circlenamesize = buff.get() & 0xFF;
                    String recommendname = "";
                    String circlename = "";

                    // A failure while reading the circle name returns false before any handler is
                    // notified.
                    try {
                        byte[] circlenamebyte = new byte[circlenamesize];
                        buff.get(circlenamebyte);
                        if(circlenamebyte.length>0){
                            circlename = new String(circlenamebyte);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return result;
                    }

                    CircleApply ca7 = new CircleApply();
                    ca7.setApplycircleid(circleId);

                    // The circle type is read as a signed byte, so values above 127 arrive
                    // negative.
                    int circletype = buff.get();
                    int recommendumid = buff.getInt();
                    // A missing or short recommender name is swallowed and leaves recommendname
                    // empty, so handlers are still called.
                    try {
                        int recommendnamesize = buff.get() & 0xFF;
                        byte[] recommendnamebyte = new byte[recommendnamesize];
                        buff.get(recommendnamebyte);
                        if(recommendnamebyte.length>0){
                            recommendname = new String(recommendnamebyte);
                        }
                    } catch (Exception e) {

                    }

                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            eh.onApplyAddedInCircleResult(Crresult, circleId, null, type, 0,circlename,recommendname,circletype, recommendumid);
                        }
                    }

                    break;

                // Subtype 8 repeats the layout of subtypes 2 and 3 under its own code.
                case 8:
                    circleId = buff.getInt();
                    int froumid = buff.getInt();
                    Crresult = buff.get();
                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            eh.onApplyAddedInCircleResult(Crresult, circleId, null, type, froumid,"","",0,0);
                        }
                    }
                    break;

                // Subtype 9 has the same layout as subtype 5 but also records the header umid on
                // the CircleApply.
                case 9:
                    circleId = buff.getInt();
                    Crresult = buff.get();
                    int cs9 = buff.get() & 0xFF;
                    byte[] c9 = new byte[cs9];
                    buff.get(c9);
                    String cstr9 = "";

                    try {
                        cstr9 = SimpleCrypto.decryptToString(c9);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    CircleApply ca9 = new CircleApply();
                    ca9.setApplytxt(cstr9);
                    ca9.setApplyumid(umid);

                    if(ehMap.size()>0){
                        Iterator iter = ehMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry val = (Map.Entry)iter.next();
                            Protocol_ApplyAddedInCircle.EventHandler eh = (Protocol_ApplyAddedInCircle.EventHandler) val.getValue();
                            eh.onApplyAddedInCircleResult(Crresult, circleId, ca9, type, umid,"","",0,0);
                        }
                    }
                    break;
            }
            result = true;
        }
        return result;
    }

    /**
     * Builds and sends one outgoing application frame, with the body chosen by type: 0 and 4 send
     * encrypted text, 2 sends the target umid and result, and 6 sends target umid, result and
     * encrypted text. Parameters a subtype does not use are ignored. Every exception, including a
     * failed encryption or send, is caught and only printed.
     */
    public void ApplyAddedInCircle(int type, int circleID,String text, int Crresult,int umid) {
        try{

            // 根据不同的消息类型以及操作来实例化不同大小的ByteBuffer
            ByteBuffer buff = null;
            byte[] txtbyte = null;
            int txtbyteLen = 0;

            // 对于type为0,4,6的情况，compound text to byte array并且得到长度
            if (type == 0 || type == 4 || type == 6) {
                txtbyte = SimpleCrypto.encryptString(text);
                txtbyteLen = txtbyte.length;
            }

            // 根据type == 0, 4来实例化ByteBuffer
            // byte size = 1, umid size = 4, type size = 1, circleId size = 4, text size = 1, text
            if (type == 0 || type == 4) {
                // Example: a 16-byte ciphertext gives 1+4+1+4+1+16 = 27 bytes.
                buff = ByteBuffer.allocate(1 + 4 + 1 + 4 + 1 + txtbyteLen); // 1 + 4 + 1 + 4 + 1 + text length
            }
            // byte size = 1, umid size = 4, type size = 1, circleId size = 4, Umemberid size = 4, Crresult size = 1
            else if (type == 2) {
                // A fixed 15 bytes, with no text.
                buff = ByteBuffer.allocate(1 + 4 + 1 + 4 + 4 + 1);
            }
            // byte size = 1, umid size = 4, type size = 1, circleId size = 4, Umemberid size = 4, Crresult size = 1, text size = 1, text
            else if (type == 6) {
                // The terms are summed in a different order from the writes below, but the total
                // of 16 plus the text length is the same.
                buff = ByteBuffer.allocate(1 + 4 + 1 + 4 + 1 + txtbyteLen + 4 + 1);
            }

            // For any type other than 0, 2, 4 or 6, buff is still null here, so this line throws
            // NullPointerException into the catch and nothing is sent.
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(type());
            buff.putInt(DataManager.getInstance().mySelf().UMId());
            buff.put((byte) type);
            buff.putInt(circleID);

            if (type == 0 || type == 4) {
                // The length goes out as one byte, which parse reads back as 0-255.
                buff.put((byte) txtbyteLen);
                buff.put(txtbyte);
            }
            else if (type == 2) {
                buff.putInt(umid);
                buff.put((byte) Crresult);
            }
            else if (type == 6) {
                buff.putInt(umid);
                buff.put((byte) Crresult);
                buff.put((byte) txtbyteLen);
                buff.put(txtbyte);
            }
            // Each buffer is sized exactly, so after flip the limit equals the allocated size and
            // the whole array is sent.
            buff.flip();
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
            Log.i("protocol", "ApplyAddedInCircle send end Crresult:" + Crresult + " type:" + type + " circleid:" + circleID + " buff.limit():" + buff.limit());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Packs a subtype-4 frame for circle cid with the member's content, in the same layout
     * ApplyAddedInCircle uses for type 4. The buffer stays local to this method, and an encryption
     * failure is only printed.
     */
    public void SteerMemberToCircle(int cid,SteerMemberBean sm){

        int type = 4;
        //确认操作员账号
        int umid = DataManager.getInstance().mySelf().UMId();
        String content = sm.getContent();
        try {
            byte[] arr = SimpleCrypto.encryptString(content);

            ByteBuffer buff = ByteBuffer.allocate(1+4+1+4+1+arr.length);
            buff.order(ByteOrder.LITTLE_ENDIAN);

            //把protocol放进去
            buff.put(type());
            //把umid放进去
            buff.putInt(umid);
            buff.put((byte)type);
            buff.putInt(cid);
            buff.put((byte)arr.length);
            buff.put(arr);
            //只组包，不发送
            buff.flip();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * One callback serves every subtype. Which arguments carry data depends on the subtype, as
     * each case in parse shows, and the unused slots get null, empty strings or 0.
     */
    public interface EventHandler {
        void onApplyAddedInCircleResult(int paramByte, int paramInt1, CircleApply paramCircleApply, int paramInt2, int paramInt3,String paramString1,String paramString2,int paramInt4,int paramInt5);
    }
}
