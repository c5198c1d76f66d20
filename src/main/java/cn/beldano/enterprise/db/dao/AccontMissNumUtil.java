/*
 * Tracks a per-account missed-call counter kept as one JSON array string in MConfiguration, each
 * element an object with "name" and "num". The key is built by getCurLoginUser from UMId, "@" and
 * orgid, so each method reads or rewrites only the entry of the current login. query reads the
 * counter, updateMissedNum adds one to it and clearMissedNum sets it to 0. Both writers parse the
 * whole string, change one element and save the whole array back, so entries of other accounts are
 * kept as they are.
 */
package cn.beldano.enterprise.db.dao;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取当前登录账号的未接来电数
 */

public class AccontMissNumUtil {

    /**
     * Returns the "num" of the first element whose "name" equals the current key. It returns 0
     * when the key or the stored string is blank, when no element matches, or when the JSON fails
     * to parse. For example, with stored [{"name":"7@3","num":2}] and key "7@3" it returns 2.
     */
    public static int query(){
        int num = 0;
        String account = getCurLoginUser();
        if(StringToolKit.notBlank(account)){
            MConfiguration m = MConfiguration.getInstance();
            String accountStr = m.getMissedCallNum();
            if(StringToolKit.notBlank(accountStr)){
                try {
                    JSONArray jArray = new JSONArray(accountStr);
                    if(jArray != null){
                        int len = jArray.length();
                        if (len>0){
                            for(int i=0;i<len;i++){
                                JSONObject jObj = jArray.getJSONObject(i);
                                if(account.equals(jObj.getString("name"))){
                                    return jObj.getInt("num");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return num;
    }

    public static void updateMissedNum() {
        MConfiguration m = MConfiguration.getInstance();
        String accountStr = m.getMissedCallNum();
        String account = getCurLoginUser();
        // There are three cases. A matching element has its num raised by one, so 2 becomes 3. A
        // non-empty array with no match gets a new element with num 1 appended. A blank stored
        // string with a non-blank key starts a new one-element array. Each change is saved at
        // once.
        if(StringToolKit.notBlank(accountStr)){
            try {
                JSONArray jArray = new JSONArray(accountStr);
                if(jArray != null){
                    int len = jArray.length();
                    if (len>0){
                        for(int i=0;i<len;i++){
                            JSONObject jObj = jArray.getJSONObject(i);
                            if(account.equals(jObj.getString("name"))){
                                jObj.put("name",account);
                                jObj.put("num",jObj.getInt("num")+1);
                                jArray.put(i,jObj);
							 	m.saveMissedCallNum(jArray.toString());
                                return ;
                            }
                        }
                        // Reached only when the loop found no element for this key.
                        JSONObject jObj = new JSONObject();
                        jObj.put("name",account);
                        jObj.put("num",1);
                        jArray.put(jObj);
                        m.saveMissedCallNum(jArray.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            if(StringToolKit.notBlank(account)){
                try {
                    JSONArray jArray = new JSONArray();
                    JSONObject jObj = new JSONObject();
                    jObj.put("name",account);
                    jObj.put("num",1);
                    jArray.put(jObj);
                    m.saveMissedCallNum(jArray.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void clearMissedNum(){
        MConfiguration m = MConfiguration.getInstance();
        String accountStr = m.getMissedCallNum();
        if(StringToolKit.notBlank(accountStr)){
            try {
                String account = getCurLoginUser();
                JSONArray jArray = new JSONArray(accountStr);
                if(jArray != null){
                    int len = jArray.length();
                    if (len>0){
                        for(int i=0;i<len;i++){
                            JSONObject jObj = jArray.getJSONObject(i);
                            // The matching element is replaced with a new object holding num 0
                            // rather than removed, so later calls still find it. With no match,
                            // nothing is saved.
                            if(account.equals(jObj.getString("name"))){
                                jObj = new JSONObject();
                                jObj.put("name",account);
                                jObj.put("num",0);
                                jArray.put(i,jObj);
                                m.saveMissedCallNum(jArray.toString());
                                return ;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取得当前登录账号
     */
    private static String getCurLoginUser(){
        // Builds the key shared by every method; for example, UMId 7 and orgid 3 give "7@3".
        StringBuilder account = new StringBuilder(DataManager.getInstance().mySelf().UMId()).append("@").append(MyApp.myApp.getOrgid());
        return account.toString();
    }
}
