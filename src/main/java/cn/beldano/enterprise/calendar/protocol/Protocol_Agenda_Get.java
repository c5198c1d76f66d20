/*
 * Fetches agenda items from the server over the core TCP connection and stores them in the local
 * database. query asks for items after a stored marker date and queryAll asks for all, each sent
 * as JSON inside a little-endian binary frame. parse checks the type byte and reads the reply
 * JSON, turning each data entry into an AgendaBean. It updates or saves each bean matched by
 * agendaId, notifies every listener in event, then stores the reply's getdate as the next marker.
 * The marker is a RequestBean row keyed by user id, org id and TAG.
 */
package cn.beldano.enterprise.calendar.protocol;

import cn.beldano.enterprise.calendar.action.ChooseTips;
import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.project.plan.RequestBean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Protocol_Agenda_Get implements I_umProtocol {
    /**
     * Stored as projectId on the marker row, keeping this protocol's last fetch date apart from
     * other RequestBean rows.
     */
    public static final int TAG = 8757;
    /**
     * Values of the gettype field. GET_TIME sends the saved marker as startdate, while GET_ALL
     * sends an empty startdate.
     */
    public static final int GET_ALL = 1;
    public static final int GET_TIME = 0;

    @Override
    public byte type() {
        return 0x57;
    }

    /**
     * Called only for a reply with result 0 and at least one item, after the items are written,
     * with the request id echoed in the reply.
     */
    public interface IAgenda_Get {
        void onAgendaGetResponse(int result, int id, List<AgendaBean> dataList);
    }

    /**
     * Listeners keyed by caller-chosen strings, where a repeated key replaces the earlier
     * listener.
     */
    public HashMap<String, IAgenda_Get> event;

    public Protocol_Agenda_Get() {
        event = new HashMap<>(2);
    }


    @Override
    public boolean parse(byte[] msg, int length) {
        // Protocol_Agenda_Manager returns the same type byte, so this check alone does not tell
        // their replies apart. Any frame of this type returns true, even when parsing fails.
        if (msg[0] != type())
            return false;
        // These starting values are overwritten by the header fields below, which become each
        // bean's orgid and the marker row's key.
        int umid = DataManager.getInstance().mySelf().UMId();
        int orgid = MyApp.myApp.getOrgid();
        String getDate = "";
        try {
            // Reply layout after the type byte: int umid, one skipped byte, int orgid, one result
            // byte, then for result 0 a length and that many UTF-8 JSON bytes.
            ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.get();
            umid = buff.getInt();
            buff.get();
            orgid = buff.getInt();
            int result = buff.get();
            // Any other result is ignored, with no listener call and no marker change.
            if (0 == result) {
                // Read as an unsigned 16-bit value, so bodies up to 65535 bytes are read.
                int jlen = buff.getShort() & 0xFFFF;
                String jStr = "";
                if (jlen > 0) {
                    byte[] jstr = new byte[jlen];
                    buff.get(jstr);
                    jStr = new String(jstr, "UTF-8");
                    Logger.e("Protocol_Agenda_Get parse:__result-->" + result + ",jStr-->:" + jStr);
                }
                if (jStr.length() > 0) {
                    JSONObject jObj = new JSONObject(jStr);
                    if (null != jObj) {
                        int id = jObj.getInt("id");
                        int gettype = jObj.getInt("gettype");
                        int allcount = jObj.getInt("allcount");
                        int curcount = jObj.getInt("curcount");
                        getDate = jObj.getString("getdate");
                        // An empty data value skips the item loop and the listeners but still
                        // reaches setLastDate.
                        String data = jObj.getString("data");
                        if (null != data && data.length() > 0) {
                            JSONArray jArr = jObj.getJSONArray("data");
                            int jLen = (null == jArr) ? 0 : jArr.length();
                            if (jLen > 0) {
                                List<AgendaBean> dataList = new ArrayList<>(jLen);
                                for (int i = 0; i < jLen; i++) {
                                    AgendaBean agenda = new AgendaBean();
                                    JSONObject one = jArr.getJSONObject(i);
                                    // type 1 and localStatus true are the same values
                                    // Protocol_Agenda_Manager sets on a row once the server
                                    // confirms it.
                                    agenda.setType(1);
                                    agenda.setLocalStatus(true);
                                    agenda.setOrgid(orgid);
                                    // A fresh random local id, replaced below by the stored row's
                                    // id when the item already exists.
                                    agenda.setLocalId(CreateEdit.random());
                                    agenda.setCreateumid(one.getInt("createumid"));
                                    agenda.setAgendaId(one.getString("schedule"));
                                    agenda.setCreatedate(StringToolKit.String2long(one.getString("createdate")));
                                    agenda.setEditdate(StringToolKit.String2long(one.optString("editdate", "")));
                                    // edittype 2 maps to status 1 and anything else to 0, as in
                                    // Protocol_Agenda_Manager's replies, while the server's own
                                    // status goes into extra2.
                                    agenda.setStatus(one.getInt("edittype") == 2 ? 1 : 0);
                                    agenda.setExtra2(one.getInt("status"));
                                    agenda.setSmsg(one.getString("content"));
                                    agenda.setStartdate(StringToolKit.String2long(one.getString("startdate")));
                                    agenda.setEnddate(StringToolKit.String2long(one.getString("enddate")));
                                    agenda.setImportant(one.getInt("important"));
                                    // The share ids are joined with commas, so entries with ids 12
                                    // and 34 give 12,34. A missing sharelist key throws and ends
                                    // parsing.
                                    if (StringToolKit.notBlank(one.getString("sharelist"))) {
                                        JSONArray shareArr = one.getJSONArray("sharelist");
                                        int shareLen = (null == shareArr) ? 0 : shareArr.length();
                                        if (shareLen > 0) {
                                            StringBuilder sb = new StringBuilder();
                                            for (int m = 0; m < shareLen; m++) {
                                                JSONObject shareObj = shareArr.getJSONObject(m);
                                                if (null != shareObj) {
                                                    sb.append(shareObj.getString("id"));
                                                    if (m != shareLen - 1)
                                                        sb.append(",");
                                                }
                                            }
                                            String shareStr = sb.toString();
                                            agenda.setCommittelist(shareStr);
                                        }
                                    }
                                    // Each warn id indexes ChooseTips.ITEMS and is stored as that
                                    // label, the reverse of getWarnIndex in
                                    // Protocol_Agenda_Manager. An id outside the array adds no
                                    // label.
                                    if (StringToolKit.notBlank(one.getString("warn"))) {
                                        JSONArray warnArr = one.getJSONArray("warn");
                                        int warnLen = (null == warnArr) ? 0 : warnArr.length();
                                        if (warnLen > 0) {
                                            StringBuilder sb = new StringBuilder();
                                            for (int m = 0; m < warnLen; m++) {
                                                JSONObject warnObj = warnArr.getJSONObject(m);
                                                if (null != warnObj) {
                                                    int index = warnObj.getInt("id");
                                                    if (index >= 0 && index < ChooseTips.ITEMS.length)
                                                        sb.append(ChooseTips.ITEMS[index]);
                                                    if (m != warnLen - 1)
                                                        sb.append(",");
                                                }
                                            }
                                            String warnStr = sb.toString();
                                            agenda.setWarnTips(warnStr);
                                        }
                                    }
                                    dataList.add(agenda);
                                }// for end
                                // The page is kept: a stored item with the same agendaId takes the
                                // server's fields, any other is saved, so the calendar lists it.
                                List<AgendaBean> saved = MyApp.db.findAll(AgendaBean.class);
                                for (AgendaBean one : dataList) {
                                    AgendaBean old = null;
                                    // The scan does not stop at a match, so when several stored
                                    // rows share the agendaId, the last one found is used.
                                    for (AgendaBean stored : saved) {
                                        if (String.valueOf(one.getAgendaId()).equals(stored.getAgendaId())) {
                                            old = stored;
                                        }
                                    }
                                    if (old != null) {
                                        // Copying id and localId makes update overwrite the stored
                                        // row and keeps the local id the app already holds for it.
                                        one.setId(old.getId());
                                        one.setLocalId(old.getLocalId());
                                        MyApp.db.update(one);
                                    } else {
                                        MyApp.db.save(one);
                                    }
                                }
                                for (IAgenda_Get iAgenda_get : event.values()) {
                                    iAgenda_get.onAgendaGetResponse(result, id, dataList);
                                }
                            }
                        }
                        // Saved after any result-0 reply with JSON, even one with no items, so the
                        // next query starts from this getdate.
                        setLastDate(umid, orgid, getDate);
                    }
                }

            }
        } catch (Exception e) {
            // Any exception, such as a missing JSON key or a frame shorter than its length field,
            // ends parsing without listener calls or a marker update.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Asks for up to count items after the stored marker. id comes back in the reply and is passed
     * to listeners.
     */
    public void query(int id, int count) {
        sendAction(id, GET_TIME, count);
    }

    public void queryAll() {
        // A full fetch sends a random id, a limit of 0 and an empty startdate.
        sendAction(CreateEdit.random(), GET_ALL, 0);
    }

    /**
     * Frame: type byte, int umid, a fixed byte, int allsize, int orgid, int umid again, short JSON
     * length, then the JSON, all little-endian.
     */
    private void sendAction(int id, int gettype, int count) {
        try {
            int umid = DataManager.getInstance().mySelf().UMId();
            int orgid = MyApp.myApp.getOrgid();
            JSONObject jObj = new JSONObject();
            jObj.put("id", id);
            jObj.put("gettype", gettype);
            jObj.put("startdate", (gettype == GET_TIME) ? getLastDate(umid, orgid) : "");
            jObj.put("limit", count);

            String jStr = jObj.toString();
            Logger.e("Protocol_Agenda_Get jStr:" + jStr);
            // Byte length in the platform default charset, which is UTF-8 on Android, so
            // multi-byte characters count in full.
            int jLen = jStr.getBytes().length;
            // The header takes exactly 20 bytes and allsize counts the 10 header bytes after it
            // plus the JSON, so 100 JSON bytes give allsize 110 in a full 120-byte buffer.
            int length = jLen + 20;
            int allsize = jLen + 10;
            ByteBuffer buff = ByteBuffer.allocate(length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(type());
            buff.putInt(umid);
            buff.put((byte) 0x39);
            buff.putInt(allsize);
            buff.putInt(orgid);
            buff.putInt(umid);
            buff.putShort((short) jLen);
            buff.put(jStr.getBytes());
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
            Logger.d("Protocol_Agenda_Get sendAction Send Data");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the key of the first matching marker row, or an empty string before any fetch has
     * been stored, so the first incremental query has an empty startdate.
     */
    private String getLastDate(int umid, int orgid) {
        String date = "";
        List<RequestBean> datalist = MyApp.db.findAllByWhere(RequestBean.class, "userId='" + umid + "' and orgId=" + orgid + " and projectId=" + TAG);
        if (datalist.size() > 0) {
            RequestBean fromDb = datalist.get(0);
            date = fromDb.getKey();
        }
        return date;
    }

    /**
     * Keeps one marker row per user, org and TAG by copying the existing row's id so update
     * replaces it, saving a new row only when none exists.
     */
    private void setLastDate(int umid, int orgid, String getDate) {
        RequestBean request = new RequestBean();
        request.setUserId("" + umid);
        request.setOrgId(orgid);
        request.setProjectId(TAG);
        request.setKey(getDate);

        List<RequestBean> datalist = MyApp.db.findAllByWhere(RequestBean.class, "userId='" + umid + "' and orgId=" + orgid + " and projectId=" + TAG);
        if (datalist.size() > 0) {
            RequestBean fromDb = datalist.get(0);
            request.setId(fromDb.getId());
            MyApp.db.update(request);
        } else {
            MyApp.db.save(request);
        }
    }

}
