/*
 * Fetches all likes and comments of one log and mirrors them into the local database.
 * getReViewList sends a request whose JSON holds only the log id. parse deletes the stored reviews
 * of that log for the organization, saves each decoded entry, and recounts likes (reftype 1) and
 * comments (reftype 2) onto the matching LXLogBean. It then passes the log id and the saved beans
 * to every listener in event; an error outside the per-entry handling sends an empty id and a null
 * list instead.
 */
package cn.beldano.umlx.protocol.notepad;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class LXProtocol_LogReViewList implements I_umProtocol {

    public static final byte TYPE = 7;
    public static final String TAG = "LXProtocol_LogReViewList";
    /**
     * Listeners keyed by a name the caller chooses; each is called once per parsed reply.
     */
    public HashMap<String, LogReViewListListener> event = new HashMap<String, LogReViewListListener>(2);

    @Override
    public byte type() {
        return (byte) 0x7b;
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        if (msg[0] != type())
            return false;
        Logger.d(TAG, "parse start.");

        String dailyLogId = "";
        List<LXLogReViewBean> beanlist = null;
        try {
            ByteBuffer buff = ByteBuffer.wrap(msg);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            byte pid = buff.get();
            int orgId = buff.getInt();
            int umid = buff.getInt();
            byte type = buff.get();
            // Reply layout: pid byte, orgId int, umid int, type byte, then an int size and that
            // many bytes of JSON with dailylogid and a data array.
            int size = buff.getInt();
            JSONArray jArray = null;
            if (size > 0) {
                if (size > buff.remaining()) {
                    throw new BufferUnderflowException();
                }
                byte[] temp = new byte[size];
                buff.get(temp);
                String remark = new String(temp);
                JSONObject jObj = new JSONObject(remark);
                // Stored reviews are removed as soon as the id is known, before any entry is
                // decoded, so the saved set is replaced rather than merged. If data is missing or
                // empty, the log is left with no stored reviews and its counters stay as they
                // were.
                dailyLogId = jObj.getString("dailylogid");
                // escape quotes before building the SQL condition
                MyApp.db.deleteByWhere(LXLogReViewBean.class, "orgId = " + orgId + " and dailylogid = '" + dailyLogId.replace("'", "''") + "'");
                jArray = jObj.optJSONArray("data");

            }

            beanlist = new ArrayList<LXLogReViewBean>();
            LXLogReViewBean bean = new LXLogReViewBean();
            // Counters are written back only when data has entries.
            if(jArray !=null && jArray.length() > 0){
                int zanCount = 0;
                int pingCount = 0;
                for (int i = 0; jArray != null && i < jArray.length(); i++) {
                    bean = new LXLogReViewBean();
                    JSONObject subObj = jArray.getJSONObject(i);
                    try {
                        // A missing dailylogrefid gets a new braced, upper-case random UUID, so
                        // every saved row has an id.
                        bean.setReviewId(subObj.optString("dailylogrefid","{" + UUID.randomUUID().toString().toUpperCase() + "}"));
                        bean.setDailylogId(dailyLogId);
                        bean.setReview(subObj.optString("refer", ""));
                        bean.setOrgId(orgId);
                        bean.setMsgId(0);
                        // umid and reftype are required: getInt throws when either is absent, and
                        // the inner catch skips that entry before it is counted.
                        bean.setUmid(subObj.getInt("umid"));
                        bean.setReviewType(subObj.getInt("reftype"));
                        // The counter is bumped before the date parse and the save, so an entry
                        // whose save throws is still counted but left out of beanlist.
                        if(bean.getReviewType() == 1) {
                            zanCount++;
                        }else if(bean.getReviewType() == 2){
                            pingCount++;
                        }
                        bean.setToUmid(subObj.optInt("refumid", 0));

                        String date = subObj.optString("editdate", "");
                        // Two-digit year in the local time zone; an empty or unparseable editdate
                        // is stored as 0.
                        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                        long ldate = 0;
                        try {
                            ldate = sdf.parse(date).getTime();
                        } catch (ParseException e1) {
                            ldate = 0;
                            e1.printStackTrace();
                        }
                        bean.setDate(ldate);
                        Logger.w("get Bean:" + bean.toSting());
                        MyApp.db.save(bean);
                        beanlist.add(bean);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Matches on dailylogid only and updates the first row found with the new totals;
                // when no row matches, nothing is updated.
                List<LXLogBean> loglist = MyApp.db.findAllByWhere(LXLogBean.class,"dailylogid = '" + dailyLogId.replace("'", "''") + "'");
                if(loglist != null && loglist.size() > 0) {
                    LXLogBean logbean = loglist.get(0);
                    logbean.setZancount(zanCount);
                    logbean.setPingcount(pingCount);
                    MyApp.db.update(logbean);
                }
            }


            // Also reached when size is 0; listeners then get an empty id and an empty, non-null
            // list.
            for (String key : event.keySet()) {
                event.get(key).onLogReView(dailyLogId, beanlist);
            }
        } catch (Exception e) {
            Logger.d(TAG, "parse get error.");
            e.printStackTrace();
            for (String key : event.keySet()) {
                // Failure is signalled by an empty id and a null list.
                event.get(key).onLogReView("", null);
            }
            Logger.d(TAG, "parse end.");
            return false;
        }
        return true;
    }

    public void getReViewList(String dailyLogId) {
        Logger.d(TAG, "getReViewList start.");
        try {
            int orgId = 0;
            int size = 0;
            JSONObject reviewObj = new JSONObject();
            reviewObj.put("dailylogid", dailyLogId);
            size = reviewObj.toString().getBytes().length;
            int umid = DataManager.getInstance().mySelf().UMId();
            orgId = MyApp.myApp.getOrgid();

            // For id abc, the JSON {"dailylogid":"abc"} is 20 bytes, so iLen is 24 and the frame
            // is 14+24 = 38 bytes.
            int iLen = 4 + size;
            int len = 1 + 4 + 4 + 1 + 4 + iLen;// 数据包总长度;
            ByteBuffer buff = ByteBuffer.allocate(len);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(type());
            buff.putInt(orgId);
            buff.putInt(umid);
            buff.put(TYPE);
            buff.putInt(iLen);
            buff.putInt(size);
            if (size > 0) {
                buff.put(reviewObj.toString().getBytes());
            }
            buff.flip();
            Logger.d(TAG, "getReViewList sending.");
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
        } catch (Exception e) {
            Logger.d(TAG, "getReViewList get Error.");
            e.printStackTrace();
        }
        Logger.d(TAG, "getReViewList end.");
    }

    public interface LogReViewListListener {
        public void onLogReView(String dailyLogId, List<LXLogReViewBean> beans);
    }
}
