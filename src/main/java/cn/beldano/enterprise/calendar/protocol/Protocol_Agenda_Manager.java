/*
 * Creates, edits and deletes agenda items on the server and applies the server's confirmations to
 * the local database. sendAction first stores the item's share list in app preferences for the
 * current org. sendData then packs the item as JSON into a little-endian binary frame and sends it
 * over the core TCP connection. parse updates the stored row with the reply's agendaId, marks it
 * as confirmed and notifies every listener in event. synchLocalAgenda and sendLocalDataToServer
 * resend every row still at localStatus 0.
 */
package cn.beldano.enterprise.calendar.protocol;

import android.content.Context;

import cn.beldano.enterprise.calendar.action.ChooseTips;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Protocol_Agenda_Manager implements I_umProtocol {
    /**
     * Values of the edittype field, used alike in requests and in replies.
     */
    public static final int CREATE = 0;
    public static final int EDIT = 1;
    public static final int DELETE = 2;

    @Override
    public byte type() {
        return 0x57;
    }

    /**
     * type is the reply's edittype, or -1 when the reply had no JSON or could not be parsed.
     */
    public interface IAgenda_Manager {
        void onAgendaManagerResponse(int result, int type, AgendaBean data);
    }

    public HashMap<String, IAgenda_Manager> event;

    public Protocol_Agenda_Manager() {
        event = new HashMap<>(2);
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        // Protocol_Agenda_Get returns the same type byte, so both accept the same frames here, and
        // any frame of this type returns true.
        if (msg[0] != type())
            return false;
        boolean notified = false;
        try {
            // Header fields before the result byte are read only to move past them.
            ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.get();
            buff.getInt();
            buff.get();
            buff.getInt();
            int result = buff.get();
            int editType = -1;
            AgendaBean agenda = null;
            // The length is read signed, and a value of 0 or below leaves jStr empty and agenda
            // null.
            int jlen = buff.getShort();
            String jStr = "";
            if (jlen > 0) {
                byte[] jstr = new byte[jlen];
                buff.get(jstr);
                jStr = new String(jstr, "UTF-8");
                Logger.e("Protocol_Agenda_Manager parse:__result-->" + result + ",jStr-->:" + jStr);
            }
            if (jStr.length() > 0) {
                JSONObject jObj = new JSONObject(jStr);
                if (null != jObj) {
                    agenda = new AgendaBean();
                    agenda.setCreatedate(StringToolKit.String2long(jObj.getString("createdate")));
                    agenda.setAgendaId(jObj.optString("schedule"));
                    // The reply's id is the localId sent by sendData, handed back to listeners in
                    // the bean.
                    agenda.setLocalId(jObj.optInt("id"));
                    // optInt gives 0 when the key is missing, which equals CREATE.
                    editType = jObj.optInt("edittype");
                    agenda.setExtra2(jObj.optInt("status"));
                    agenda.setStatus(editType == 2 ? 1 : 0);
                }
            }
            if (null != agenda && 0 == result) {
                // Single quotes in agendaId are doubled to keep the value inside the SQL string
                // literal.
                List<AgendaBean> db = MyApp.db.findAllByWhere(AgendaBean.class, "agendaId = '" + String.valueOf(agenda.getAgendaId()).replace("'", "''") + "'");
                if (db != null && db.size() > 0) {
                    AgendaBean destBean = db.get(0);
                    // Only a CREATE confirmation replaces createdate. Every confirmation sets
                    // editdate from the reply's createdate.
                    if (editType == CREATE) {
                        destBean.setCreatedate(agenda.getCreatedate());
                    }
                    destBean.setEditdate(agenda.getCreatedate());
                    destBean.setExtra2(agenda.getExtra2());
                    destBean.setStatus(agenda.getStatus());
                    // With type 1, a later resend of this row goes out as EDIT or DELETE instead
                    // of CREATE.
                    destBean.setType(1);
                    destBean.setLocalStatus(true);
                    MyApp.db.update(destBean);
                }
            }
            // Listeners run for every reply, including failures and missing rows, and agenda may
            // be null. A reply that cannot be parsed reaches them as a failure with no agenda.
            notified = true;
            for (IAgenda_Manager iAgenda_manager : event.values()) {
                iAgenda_manager.onAgendaManagerResponse(result, editType, agenda);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The flag stops a second round of callbacks when a listener throws after the first
            // round has started.
            if (!notified) {
                for (IAgenda_Manager iAgenda_manager : event.values()) {
                    iAgenda_manager.onAgendaManagerResponse(-1, -1, null);
                }
            }
        }
        return true;
    }

    /**
     * Formats milliseconds as yyyy-MM-dd HH:mm:ss in the default time zone, or returns an empty
     * string on any exception.
     */
    private String formatDate(long l) {
        String d = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d = sdf.format(new Date(l));
        } catch (Exception e) {
            d = "";
            e.printStackTrace();
        }
        return d;
    }

    /**
     * @param action 0-添加(CREATE),1-编辑(EDIT),2-删除日程(DELETE)
     * @param data   服务器端参数
     */
    public void sendAction(int action, AgendaBean data) {
        // The share list is saved per org before sending, so getUserList returns the last list
        // sent from this org even before any reply.
        setUserList(data.getCommittelist());
        sendData(action, data);
    }

    /**
     * Called directly by both resend passes, which skips saving the share list.
     */
    public void sendData(int action, AgendaBean data) {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("id", data.getLocalId());
            jObj.put("edittype", action);
            jObj.put("status", data.getExtra2());
            jObj.put("content", data.getSmsg());
            jObj.put("startdate", formatDate(data.getStartdate()));
            jObj.put("enddate", formatDate(data.getEnddate()));
            jObj.put("schedule", data.getAgendaId());
            jObj.put("important", data.getImportant());
            jObj.put("sharetype", 2);
            JSONArray shareList = null;
            JSONArray warnList = null;
            String share = data.getCommittelist();
            String warn = data.getWarnTips();
            // Splits the comma-joined ids into objects with one id each, the reverse of the
            // joining in Protocol_Agenda_Get.parse.
            if (StringToolKit.notBlank(share)) {
                String[] arr = share.split(",");
                int len = (null == arr) ? 0 : arr.length;
                if (len > 0) {
                    shareList = new JSONArray();
                    for (int i = 0; i < len; i++) {
                        JSONObject sObj = new JSONObject();
                        sObj.put("id", arr[i]);
                        shareList.put(i, sObj);
                    }
                }
            }
            if (StringToolKit.notBlank(warn)) {
                String[] arr = warn.split(",");
                int len = (null == arr) ? 0 : arr.length;
                if (len > 0) {
                    warnList = new JSONArray();
                    for (int i = 0; i < len; i++) {
                        // A label not found in ChooseTips.ITEMS gives -1 and is left out.
                        int index = getWarnIndex(arr[i]);
                        if (index != -1) {
                            JSONObject wObj = new JSONObject();
                            wObj.put("id", index);
                            warnList.put(i, wObj);
                        }
                    }
                }
            }
            // With no list, an empty string is sent in place of the array, and parse in
            // Protocol_Agenda_Get tests these keys with notBlank before reading them as arrays.
            jObj.put("sharelist", (null == shareList) ? "" : shareList);
            jObj.put("warn", (null == warnList) ? "" : warnList);
            String jStr = jObj.toString();
            Logger.e("Protocol_Agenda_Manager jStr:" + jStr);
            int jLen = jStr.getBytes().length;
            // Same frame sizes as Protocol_Agenda_Get: a 20-byte header plus the JSON, with
            // allsize counting 10 plus the JSON. Here orgid and the creator's umid come from the
            // bean.
            int length = jLen + 20;
            int allsize = jLen + 10;
            ByteBuffer buff = ByteBuffer.allocate(length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(type());
            buff.putInt(DataManager.getInstance().mySelf().UMId());
            buff.put((byte) 0x38);
            buff.putInt(allsize);
            buff.putInt(data.getOrgid());
            buff.putInt(data.getCreateumid());
            buff.putShort((short) jLen);
            buff.put(jStr.getBytes());
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
            Logger.d("Protocol_Agenda_Manager sendAction Send Data");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private int getWarnIndex(String str) {
        String[] ITEMS = ChooseTips.ITEMS;
        int len = ITEMS.length;
        for (int i = 0; i < len; i++) {
            if (str.equals(ITEMS[i])) {
                return i;
            }
        }
        return -1;
    }

    private static void setUserList(String s) {
        // One key per org, so switching org reads a different stored list.
        MyApp.myApp.setString("Protocol_Agenda_Manager_" + MyApp.myApp.getOrgid(), s);
    }

    public static String getUserList() {
        return MyApp.myApp.getString("Protocol_Agenda_Manager_" + MyApp.myApp.getOrgid());
    }

    public void synchLocalAgenda(Context context) {
        // The resend runs on the thread pool only when checkNet reports a connection. Otherwise
        // nothing is queued and the rows stay at localStatus 0 until the next call.
        if (UIToolKit.checkNet(context, false)) {
            ThreadPool.runMethod(new Thread() {
                public void run() {
                    List<AgendaBean> loaclSaved = MyApp.db.findAllByWhere(AgendaBean.class, "localStatus = 0");
                    if (null != loaclSaved) {
                        if (loaclSaved.size() > 0) {
                            for (AgendaBean agendaBean : loaclSaved) {
                                // type 0 rows resend as CREATE. Other rows resend as EDIT when
                                // status is 0 and as DELETE otherwise, and parse sets status 1 for
                                // edittype 2 replies.
                                int editType = (agendaBean.getType() == 0) ? CREATE : (agendaBean.getStatus() == 0) ? EDIT : DELETE;
                                sendData(editType, agendaBean);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 上传本地日程至服务器
     */
    public synchronized void sendLocalDataToServer() {
        // Same resend as synchLocalAgenda but on the calling thread with no network check.
        // synchronized keeps two calls of this method on one object from interleaving their sends.
        List<AgendaBean> loaclSaved = MyApp.db.findAllByWhere(AgendaBean.class, "localStatus = 0");
        if (null != loaclSaved) {
            if (loaclSaved.size() > 0) {
                for (AgendaBean agendaBean : loaclSaved) {
                    sendData(agendaBean.getType() == 0 ? CREATE : agendaBean.getStatus() == 0 ? EDIT : DELETE, agendaBean);
                }
            }
        }
    }

}
