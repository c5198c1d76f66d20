/*
 * Builds the live-room query request and decodes its reply. Both directions use the same
 * little-endian header: a type byte, an organisation id int, a user id int, a one-byte sequence,
 * then a short length and that many bytes of JSON. parse keeps only rooms with roomtype 0 and
 * stores each one in MyApp.db, matched by roomid. It then hands the list to every listener in
 * event. queryLive writes the header with the current org and user ids and sends it over the TCP
 * channel of Core.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_QueryLive implements I_umProtocol {
    @Override
    public byte type() {
        return -107;
    }
    /**
     * Listeners are keyed by string. parse calls every value once per accepted message, in HashMap
     * order.
     */
    public HashMap<String, QueryLiveListener> event = new HashMap<>();
    public interface QueryLiveListener{
        public void GetQueryLiveResponse(List<LiveDetailBean> detailBeans);
    }
    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0]!=type()) {
            return false;
        }
        String josnStr="";
        List<LiveDetailBean> list= new ArrayList<>();

        ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        // Reads the header in the order queryLive writes it. Each field must be consumed to move
        // the buffer to the JSON length, even where its value goes unused.
        int msgType = 0Xff & buff.get();
        int orgid = buff.getInt();
        int umid = buff.getInt();
        int sequence = buff.get();

        // This is a signed short, so only lengths 1 to 32767 are read. A zero or negative value
        // leaves josnStr empty, and the list stays empty.
        short josnlength = buff.getShort();

        if (josnlength > 0) {
            byte[] josnbytes = new byte[josnlength];
            buff.get(josnbytes);
            josnStr = new String(josnbytes);
        }
        if (josnStr.length()>0){
            try {
                JSONObject json = new JSONObject(josnStr);
                // A count of zero or less skips roomlist entirely, even when the array is present.
                int count = json.getInt("count");
                if (count>0){
                    JSONArray roomarray = json.getJSONArray("roomlist");
                    // Every key is read before roomtype is checked. A missing key in any entry
                    // throws and ends the loop, leaving only the rooms already added to the list.
                    for (int index=0;index<roomarray.length();index++){
                        LiveDetailBean bean =new LiveDetailBean();
                        JSONObject j = roomarray.getJSONObject(index);
                        String roomid = j.getString("roomid");
                        int createumid = j.getInt("createumid");
                        String roomname = j.getString("roomname");
                        int roomtype = j.getInt("roomtype");
                        String picurl = j.getString("picurl");
                        String livedate = j.getString("livedate");
                        String createdate = j.getString("createdate");
                        String picmd5 = j.getString("picmd5");
                        String editdate = j.getString("editdate");
                        int edittype = j.getInt("edittype");
                        String liveaddress = j.getString("liveaddress");
                        JSONArray userlist = j.getJSONArray("userlist");
                        int status = j.getInt("status");
                        // Only roomtype 0 is kept. orgid comes from the header, not from the
                        // entry, and userlist is stored as its JSON text.
                        if (roomtype==0){
                            bean.setOrgid(orgid);
                            bean.setRoomid(roomid);
                            bean.setCreateumid(createumid);
                            bean.setRoomname(roomname);
                            bean.setRoomtype(roomtype);
                            bean.setPicmd5(picmd5);
                            bean.setPicurl(picurl);
                            bean.setLivedate(livedate);
                            bean.setCreatedate(createdate);
                            bean.setEditdate(editdate);
                            bean.setLiveaddress(liveaddress);
                            bean.setUserlist(userlist.toString());
                            bean.setEdittype(edittype);
                            bean.setStatus(status);
                            list.add(bean);
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        // Listeners are called whenever the first byte matches, even with an empty list after bad
        // or absent JSON.
        // The rooms are kept (a known roomid takes the new fields), so the live lists show them.
        List<LiveDetailBean> saved = MyApp.db.findAll(LiveDetailBean.class);
        // saved is read once, before the loop. Two entries with the same roomid in one reply are
        // therefore both saved as new rows.
        for (LiveDetailBean bean : list) {
            LiveDetailBean old = null;
            // There is no break, so if several stored rows share the roomid, the last one matched
            // is the one overwritten.
            for (LiveDetailBean one : saved) {
                if (bean.getRoomid().equals(one.getRoomid())) {
                    old = one;
                }
            }
            if (old != null) {
                // Copying the stored _id makes update overwrite that row instead of adding a
                // second one.
                bean.set_id(old.get_id());
                MyApp.db.update(bean);
            } else {
                MyApp.db.save(bean);
            }
        }
        if (event.size() > 0) {
            for (QueryLiveListener e : event.values()) {
                e.GetQueryLiveResponse(list);
            }
        }
        // Returns true for any message whose first byte matches, whatever the JSON held.
        return true;
    }

    public void queryLive(int Searchtype,String startdate,String enddate,int status){
        try {
            JSONObject json = new JSONObject();// 消息json
            json.put("status",status);
            // Paging is fixed at page 0 with a limit of 20. startdate, enddate, searchtype and
            // status are passed through from the caller unchanged.
            json.put("page",0);
            json.put("limit",20);
            json.put("startdate",startdate);
            json.put("enddate",enddate);
            json.put("searchtype",Searchtype);
            byte[] v = json.toString().getBytes();
            int jsonlength = v.length;

            // The header is 1+4+4+1+2 = 12 bytes, so a 90-byte JSON gives a 102-byte buffer. The
            // buffer is filled exactly, so its limit after flip equals its capacity.
            int skip = 1 + 4 + 4 + 1 + 2 + jsonlength;
            ByteBuffer buff = ByteBuffer.allocate(skip);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(type());
            buff.putInt(MyApp.myApp.getOrgid());
            buff.putInt(DataManager.getInstance().mySelf().UMId());
            // Writes 2 into the byte that parse reads as sequence.
            buff.put((byte)2);
            buff.putShort((short) jsonlength);
            buff.put(v);

            buff.flip();
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
