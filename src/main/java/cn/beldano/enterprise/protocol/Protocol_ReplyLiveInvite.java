/*
 * Decodes the reply to a live invite into a LiveDetailBean, and also sends the invite reply
 * itself. The layout is type byte, org id, user id and sequence byte, then a one-byte room id
 * length with the room id bytes, then a short length and JSON. parse takes orgid and roomid from
 * the header and the room details from the JSON. It passes the bean to every listener even when
 * the JSON is absent or fails to parse. sendReplyLiveInvite writes the same layout with the room
 * id and an empty JSON section.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ReplyLiveInvite implements I_umProtocol {
    @Override
    public byte type() {
        return -107;
    }
    public HashMap<String, ReplyLiveInviteListener> event = new HashMap<>();
    public interface ReplyLiveInviteListener{
        public void OnReplyLiveInviteResponse(LiveDetailBean detailBean);
    }
    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0]!=type()) {
            return false;
        }
        String josnStr="";
        LiveDetailBean bean =new LiveDetailBean();
        ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        int msgType = 0Xff & buff.get();
        int orgid = buff.getInt();
        // orgid comes from the header and is set before anything that can fail, so listeners
        // always receive it.
        bean.setOrgid(orgid);
        int umid = buff.getInt();
        int sequence = buff.get();
        // This is a signed byte, so room ids of 1 to 127 bytes are read. Any other length leaves
        // roomid unset.
        byte roomidsize = buff.get();
        if (roomidsize>0){
            byte[] josnbytes = new byte[roomidsize];
            buff.get(josnbytes);
            String roomid = new String(josnbytes);
            bean.setRoomid(roomid);
        }

        short josnlength = buff.getShort();
        if (josnlength > 0) {
            byte[] josnbytes = new byte[josnlength];
            buff.get(josnbytes);
            josnStr = new String(josnbytes);
        }
        if (josnStr.length()>0){
            try {
                JSONObject json = new JSONObject(josnStr);
                // Each field is set as soon as it is read. A missing key stops the rest but keeps
                // the fields before it: with no livedate, roomname, roomtype and picmd5 are still
                // set.
                String roomname = json.getString("roomname");
                bean.setRoomname(roomname);
                int roomtype = json.getInt("roomtype");
                bean.setRoomtype(roomtype);
                String picmd5 = json.getString("picmd5");
                bean.setPicmd5(picmd5);
                String livedate = json.getString("livedate");
                bean.setLivedate(livedate);
                String createdate = json.getString("createdate");
                bean.setCreatedate(createdate);
                String editdate = json.getString("editdate");
                bean.setEditdate(editdate);
                String liveaddress = json.getString("liveaddress");
                bean.setLiveaddress(liveaddress);
                // createumid, picurl, edittype and status are not read here, so those bean fields
                // keep their defaults.
                JSONArray userlist = json.getJSONArray("userlist");
                bean.setUserlist(userlist.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (event.size() > 0) {
            for (ReplyLiveInviteListener e : event.values()) {
                e.OnReplyLiveInviteResponse(bean);
            }
        }
        return true;
    }

    private void sendReplyLiveInvite(String roomid){
        try {
            byte[] v1 = roomid.getBytes();
            int roomidlength = v1.length;
            // The header is 11 bytes, plus the room id, plus a 2-byte zero length. A 6-byte room
            // id gives 19 bytes.
            int skip =1+4+4+1+1+roomidlength+2;
            ByteBuffer buff = ByteBuffer.allocate(skip);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(type());
            buff.putInt(MyApp.myApp.getOrgid());
            buff.putInt(DataManager.getInstance().mySelf().UMId());
            // Writes 1 into the sequence byte.
            buff.put((byte)1);
            // The length is cast to a byte to match the one-byte field that parse reads.
            buff.put((byte)roomidlength);
            buff.put(v1);
            // A zero JSON length ends the message with no JSON body.
            buff.putShort((short)0);
            buff.flip();
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
