/*
 * Applies server login replies and local send failures to app-wide state, keeping no state of its
 * own. parseJson moves message counters, push type, organisation settings and the invite address
 * from a JSON reply into MyApp and the stored configuration. The send-failure methods open a
 * message database, update the matching message, close it, and then ask any open detail or chat
 * screen to redraw. The circle variant also rebuilds the circle's list entry through
 * refreshMultiMsg.
 */
package cn.beldano.um3.protocol;

import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.ui.LXMultiMessageDetail;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolUtil {
    /**
     * Only type 1 (personal login) and type 2 (enterprise login) are handled; a blank string or
     * any other type does nothing.
     */
    public static void parseJson(String json, int type) {
        if (StringToolKit.notBlank(json)) {
            switch (type) {
                //个人登录
                case 1:
                    Logger.i("ProtocolUtil parseJson 个人登录>>>>>>>");
                    try {
                        JSONObject result = new JSONObject(json);
                        // Both keys are required: if either is missing, getInt throws before any
                        // assignment, so neither counter changes.
                        int msgid = result.getInt("msgid");
                        int roommsgid = result.getInt("roommsgid");
                        // Counters only move forward: with messageId at 100, msgid 120 sets it to
                        // 120 while msgid 90 leaves it at 100. The same holds for packid.
                        if (msgid >= MyApp.myApp.messageId && msgid <= Integer.MAX_VALUE) {
                            MyApp.myApp.messageId = msgid;
                        }
                        if (roommsgid >= MyApp.myApp.packid && roommsgid <= Integer.MAX_VALUE) {
                            MyApp.myApp.packid = roommsgid;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                //企业登录
                case 2:
                    Logger.i("ProtocolUtil parseJson 企业登录>>>>>>>");
                    try {
                        JSONObject result = new JSONObject(json);
                        int orgmsgid = 0;
                        // orgmsgid is optional: when it is absent it stays 0, which never replaces
                        // a counter already at 0 or above, because the test below is strictly
                        // greater.
                        try {
                            orgmsgid = result.getInt("orgmsgid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (orgmsgid > MyApp.myApp.enterpriseMessageId && orgmsgid <= Integer.MAX_VALUE) {
                            MyApp.myApp.enterpriseMessageId = orgmsgid;
                        }
                        // phone is required: getString throws when it is missing, and the outer
                        // catch then skips every setting below, although the enterprise counter
                        // has already been updated.
                        String phone = result.getString("phone");
                        // A phone that differs from the login phone is only reported to analytics;
                        // it is still stored as the user's key below.
                        if (phone != null && !phone.equals("") && !phone.equals(MyApp.myApp.loginphone)) {
                            MobclickAgent.reportError(MyApp.myApp, "loginphone:" + MyApp.myApp.loginphone + " phone:" + phone);
                        }
                        if (StringToolKit.notBlank(phone)) {
                            DataManager.getInstance().mySelf().setKey(phone);
                        }
                        int pushtype = 0;
                        try {
                            // optInt returns 0 when the key is missing or not a number, so
                            // pushtype falls back to 0 rather than keeping its earlier value.
                            pushtype = result.optInt("pushtype");
                        } catch (Exception e) {
                            MyApp.myApp.pushtype = 0;
                            e.printStackTrace();
                        }
                        MyApp.myApp.pushtype = pushtype;
                        // Each of these settings keeps its previous value when its key is absent.
                        // A page or picture URL is read only when its flag key is present.
                        if (result.has("orgtype")) {
                            MyApp.curOrgType = result.getInt("orgtype");
                        }
                        if (result.has("ishomepage")) {
                            MyApp.ishomepage = result.getInt("ishomepage");
                            if (result.has("homepageurl")) {
                                MyApp.homepageurl = result.getString("homepageurl");
                            }
                        }
                        if (result.has("ispicurl")) {
                            MyApp.ispicurl = result.getInt("ispicurl");
                            if (result.has("picurl")) {
                                MyApp.picurl = result.getString("picurl");
                            }
                        }
                        if (result.has("webserverurl")) {
                            // An empty address is ignored so it does not overwrite an address
                            // saved earlier.
                            if (!result.getString("webserverurl").equals("")) {
                                MConfiguration.getInstance().saveInviteAddress(result.getString("webserverurl"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MobclickAgent.reportError(MyApp.myApp, "ProtocolUtil parseJson 企业登录 JSONException e: " + e.toString());
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 更新发送失败的信息状态
     * @param number    发送给谁
     * @param content   内容
     * @param umid      用户ID
     * @param isRefresh -1表示需要刷新
     */
    public static void updateMessageSendFailed(String number, String content, int umid,int isRefresh) {
        Logger.O("protocolutil updateMessageSendFailed>>>number:" + number + " content:" + content + " umid:" + umid);
        MessageDetailDBAdapter detailDB = new MessageDetailDBAdapter(MyApp.myApp);
        detailDB.open();
        // Finds the most recent sent message to this number and user with the same content; when
        // none matches, nothing is updated or refreshed.
        Message msg = detailDB.queryLastSendMsg(number, umid, content);
        if (msg != null) {
            //标记为发送失败
            detailDB.updateData(4, number, msg.lastDate());
            //刷新消息列表
            if (isRefresh == -1) {
                // The list is redrawn only when the caller passes -1 and the multi-message detail
                // screen currently exists.
                if (LXMultiMessageDetail.act != null) {
                    LXMultiMessageDetail.act.listRefresh();
                }
            }
        }
        detailDB.close();
    }
    public static void updateCircleMessageSendFailed(long date, boolean isRefresh, String content) {
        CircleMessagesDB cmdb = new CircleMessagesDB(MyApp.myApp);
        cmdb.open();
        // Sets status 2 on the message with this send date first, then looks the message up by
        // content and date to learn which circle it belongs to.
        cmdb.updateData(2, date);
        CircleMessage circleMsg = cmdb.queryByContentAndDate(content, date);

        cmdb.close();
        //刷新当前的详情页面
        if (isRefresh) {
            //刷新消息列表
            if (circleMsg != null) {
                CircleDB cDb = new CircleDB(MyApp.myApp);
                cDb.open();
                CircleBean bean = cDb.queryOneCircleByCircleId(circleMsg.getCircleid());
                cDb.close();
                if(bean != null) {
                    String[] strGroup = new String[2];
                    strGroup[0] = String.valueOf(bean.getCircleid());
                    strGroup[1] = bean.getCircleName();
                    refreshMultiMsg(content, strGroup, date);

                }
            }
            // The chat screen is redrawn even when the message or its circle could not be found.
            if (Circle_Chat.chatAct != null) {
                Circle_Chat.chatAct.listRefresh(0);
            }
        }
    }
    /**
     * Builds a list entry keyed by the circle id in strGroup[0] and named by strGroup[1], so
     * strGroup must hold at least two elements.
     */
    public static void refreshMultiMsg(String content, String[] strGroup, long date) {
        Message msg = new Message();
        msg.setLastContent(content);
        msg.setMsgType(4);                                              /**圈子消息*/
        msg.setUmid(strGroup[0]);
        msg.setLastDate(date);
        msg.setName(strGroup[1]);
        MsgListUtils mlu = new MsgListUtils();
        /**检查数据库是否存在  创建  写入*/
        mlu.setCount(false).update(msg);//创建圈子消息 消息，消息个数不更新
    }
}
