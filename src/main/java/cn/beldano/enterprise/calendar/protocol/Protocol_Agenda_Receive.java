/*
 * Decodes a little-endian binary agenda message into AgendaBean objects and hands them to
 * registered listeners. parse checks the leading byte against type() and reads a fixed header:
 * type byte, int sequence, option byte, int orgid and result byte. Only when the result byte is 0
 * does it read a length-prefixed UTF-8 JSON body whose "data" array holds one object per agenda.
 * Each object becomes a bean stamped with the header orgid, and the finished list goes to every
 * IAgenda_Receive in the event map.
 */
package cn.beldano.enterprise.calendar.protocol;

import cn.beldano.enterprise.calendar.action.ChooseTips;
import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Protocol_Agenda_Receive implements I_umProtocol {

    public interface IAgenda_Receive{
        /**
         * Called once per decoded message, and only with a non-empty list; result is the header
         * result byte, which is 0 on every call parse makes.
         */
        public abstract void onAgendaReceiveResponse(int result, List<AgendaBean> agendas);
    }

    /**
     * Listeners are keyed by a caller-chosen string, so registering again under the same key
     * replaces the earlier listener; HashMap iteration means listeners are called in no fixed
     * order.
     */
    public HashMap<String, IAgenda_Receive> event = new HashMap<String, IAgenda_Receive>(2);

    @Override
    public byte type() {
        return (byte)0x57;
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        // Returns false for a message of another type before any buffer is created.
        if(msg[0] != type()) return false;
        try{
            // The header is 11 bytes: 1 type + 4 seq + 1 option + 4 orgid + 1 result. Wrapping
            // only up to length makes any read past the received bytes throw
            // BufferUnderflowException, which the catch below swallows.
            ByteBuffer bb = ByteBuffer.wrap(msg, 0, length);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            byte _type = bb.get();
            int seq = bb.getInt();
            byte _opt = bb.get();
            int orgid = bb.getInt();
            // get() returns a signed byte, so wire values 0x80 to 0xFF arrive negative; only 0
            // goes on to the body.
            int _result = bb.get();


            if(_result==0){
                // Read as an unsigned 16-bit value. Zero leaves the JSON empty, so
                // nothing is delivered.
                int jstrlen = bb.getShort() & 0xFFFF;
                String _jstr = "";
                if(jstrlen > 0){
                    byte[] _j = new byte[jstrlen];
                    bb.get(_j);
                    _jstr = new String(_j,"UTF-8");
                    Logger.e("Protocol_Agenda_Receive parse:__result-->"+_result+",jStr-->:"+_jstr);
                }

                if(_jstr.length() > 0){
                    // Malformed JSON or a missing required key throws JSONException here or below,
                    // which aborts the whole message, so no partial list is delivered.
                    JSONObject jsonObject = new JSONObject(_jstr);
                    if(jsonObject != null)
                    {
                        int ntype = jsonObject.getInt("type");
                        String datastr = jsonObject.getString("data");
                        if(datastr != null && datastr.length() > 0){
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            int alen = jsonArray==null?0:jsonArray.length();
                            if(alen > 0){
                                List<AgendaBean> list = new ArrayList<AgendaBean>(alen);
                                for(int i=0;i<alen;i++){
                                    AgendaBean bean = new AgendaBean();
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    // Every bean from this message is marked type 1 and locally
                                    // synced, and gets a fresh random local id, so receiving the
                                    // same agenda twice yields two different local ids.
                                    bean.setType(1);
                                    bean.setLocalStatus(true);
                                    bean.setOrgid(orgid);
                                    bean.setLocalId(CreateEdit.random());
                                    bean.setCreateumid(item.getInt("createumid"));
                                    bean.setAgendaId(item.getString("schedule"));
                                    bean.setCreatedate(StringToolKit.String2long(item.getString("createdate")));

                                    // editdate is the only optional item field; when it is absent,
                                    // an empty string is passed to String2long.
                                    String editdateStr = item.optString("editdate", "");
                                    bean.setEditdate(StringToolKit.String2long(editdateStr));
                                    // edittype 2 maps to status 1, and every other edittype maps
                                    // to 0.
                                    bean.setStatus(item.getInt("edittype") == 2?1:0);
                                    bean.setSmsg(item.getString("content"));
                                    bean.setStartdate(StringToolKit.String2long(item.getString("startdate")));
                                    bean.setEnddate(StringToolKit.String2long(item.getString("enddate")));

                                    bean.setImportant(item.getInt("important"));
                                    String shareListStr = item.getString("sharelist");
                                    if (StringToolKit.notBlank(shareListStr)) {
                                        JSONArray shareListArr = item.getJSONArray("sharelist");
                                        int shareUmidLen = shareListArr == null ? 0 : shareListArr.length();
                                        if (shareUmidLen > 0) {
                                            // Joins the share ids with commas, e.g. ids 12 and 34
                                            // give "12,34".
                                            StringBuilder shareBuilder = new StringBuilder();
                                            for (int j = 0; j < shareUmidLen; j++) {
                                                JSONObject object = shareListArr.getJSONObject(j);
                                                if (object != null) {
                                                    shareBuilder.append(object.getString("id"));
                                                    if (j != shareUmidLen - 1) {
                                                        shareBuilder.append(",");
                                                    }
                                                }
                                            }

                                            String shareUmid = shareBuilder.toString();
                                            bean.setCommittelist(shareUmid);
                                        }
                                    }

                                    String warnStr = item.getString("warn");
                                    if (StringToolKit.notBlank(warnStr)) {
                                        JSONArray warnArr = item.getJSONArray("warn");
                                        int warnLen = warnArr == null ? 0 : warnArr.length();
                                        if (warnLen > 0) {
                                            StringBuilder warnBuilder = new StringBuilder();
                                            // Each warn id indexes ChooseTips.ITEMS. An
                                            // out-of-range id adds no text but still adds its
                                            // separator, so ids [0, 99] give ITEMS[0] followed by
                                            // a trailing comma.
                                            for (int v = 0; v < warnLen; v++) {
                                                JSONObject warnObj = warnArr.getJSONObject(v);
                                                if (warnObj != null) {
                                                    int id = warnObj.getInt("id");
                                                    if (id >= 0 && id < ChooseTips.ITEMS.length) {
                                                        warnBuilder.append(ChooseTips.ITEMS[id]);
                                                    }
                                                    if (v != warnLen - 1) {
                                                        warnBuilder.append(",");
                                                    }
                                                }
                                            }

                                            String warnTips = warnBuilder.toString();
                                            bean.setWarnTips(warnTips);
                                        }
                                    }

                                    list.add(bean);
                                }

                                // Every listener receives the same list instance, so a change one
                                // listener makes to it is seen by the next.
                                Iterator<IAgenda_Receive> it = this.event.values().iterator();
                                while(it.hasNext()){
                                    it.next().onAgendaReceiveResponse(_result, list);
                                }
                            }
                        }
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        // Returns true whenever the type matched, even if decoding failed or nothing was
        // delivered.
        return true;
    }

}
