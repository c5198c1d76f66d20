/*
 * Keeps the list of remembered login accounts as one JSON array string held by MConfiguration,
 * each entry an object with name, password, company and loginTime. Every read method fetches that
 * string, parses it and scans the entries in order. Every write method rebuilds the array and
 * stores the whole string back, so there is no cached copy to keep in step. saveAccount stamps
 * each saved entry with the current time, which the two comparators use to put the most recent
 * login first. getOrgType stands apart and reads an org type from the local enterprise table.
 */
package cn.beldano.enterprise.db.dao;

import android.util.Log;

import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.toolKits.StringToolKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 储存登录账号
 */
public class LoginAccountUtil {
    /**
     * @param userName
     * @Description 删除登录账号
     */
    public static void deleteOne(String userName) {
        if (StringToolKit.notBlank(userName)) {
            final String accountStr = MConfiguration.getInstance().getLoginAccounts();
            if (StringToolKit.notBlank(accountStr)) {
                try {
                    JSONArray jArray = new JSONArray(accountStr);
                    if (jArray != null) {
                        final int len = jArray.length();
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                JSONObject jObj = jArray.getJSONObject(i);
                                String name = jObj.getString("name");
                                if (userName.equals(name)) {
                                    // Only the first entry with this name is removed: the array is
                                    // rebuilt without index i and saved at once, and the method
                                    // returns before the loop would read on.
                                    jArray = LoginAccountUtil.removeJSONArray(jArray, i);
                                    // An emptied list is saved as the empty string rather than
                                    // "[]", so isHaveLoginAccounts then reports false and the
                                    // blank-store branches elsewhere apply.
                                    MConfiguration.getInstance().saveLoginAccounts(jArray.length() > 0 ? jArray.toString() : "");
                                    return;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // An entry without a name field, or an element that is not an object, throws
                    // and ends the delete with nothing saved.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param userName
     * @return
     * @Description 根据用户名查询登录账号Json
     */
    public static String[] query(String userName) {
        // Returns {name, password, company, loginTime} for the first entry whose name equals
        // userName exactly, or null for a blank name, a blank store, no match or malformed JSON.
        if (StringToolKit.notBlank(userName)) {
            final String accountStr = MConfiguration.getInstance().getLoginAccounts();
            Log.i("query", "accountStr length: " + (accountStr == null ? 0 : accountStr.length()));
            if (StringToolKit.notBlank(accountStr)) {
                try {
                    JSONArray jArray = new JSONArray(accountStr);
                    if (jArray != null) {
                        final int len = jArray.length();
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                JSONObject jObj = jArray.getJSONObject(i);
                                String name = jObj.getString("name");
                                if (userName.equals(name)) {
                                    String[] userObj = new String[4];
                                    userObj[0] = jObj.getString("name");
                                    userObj[1] = jObj.getString("password");
                                    userObj[2] = jObj.getString("company");
                                    // loginTime is optional: an entry with loginTime 1500 gives
                                    // "1500" and one without gives "". company is not optional
                                    // here, so an entry lacking it throws and the method returns
                                    // null.
                                    userObj[3] = jObj.has("loginTime") ? jObj.getLong("loginTime") + "" : "";
                                    return userObj;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * @param keyWords
     * @return
     * @Description 根据关键字查询登录账号
     */
    public static List<AccountBean> queryByKeywords(String keyWords) {
        // Matching is a case-sensitive substring test on the name, so "ab" finds "xabc" but not
        // "AB". No match gives an empty list, while a blank keyword, a blank store, an empty array
        // or a parse error gives null.
        if (StringToolKit.notBlank(keyWords)) {
            final String accountStr = MConfiguration.getInstance().getLoginAccounts();
            if (StringToolKit.notBlank(accountStr)) {
                try {
                    JSONArray jArray = new JSONArray(accountStr);
                    if (jArray != null) {
                        final int len = jArray.length();
                        if (len > 0) {
                            List<AccountBean> resultList = new ArrayList<AccountBean>(8);
                            for (int i = 0; i < len; i++) {
                                JSONObject jObj = jArray.getJSONObject(i);
                                String name = jObj.getString("name");
                                if (name.contains(keyWords)) {
                                    // Entries without loginTime get 0, which places them last
                                    // under either comparator.
                                    resultList.add(new AccountBean(name, jObj.getString("password")
                                            , jObj.getString("company")
                                            , jObj.has("loginTime") ? jObj.getLong("loginTime") : 0L));
                                }
                            }
                            return resultList;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * @param accountList
     * @Description 排序用户名（最新的排在最前面）
     */
    public static void sortAccountList(List<AccountBean> accountList) {
        // Lists of zero or one element need no sorting. For login times 5, 9 and 7 the result is
        // 9, 7, 5.
        if (accountList != null && accountList.size() > 1) {
            Collections.sort(accountList, new AccountComparator());
        }
    }

    /**
     * Gives the same newest-first order as sortAccountList, using AccountComparator1.
     */
    public static void sortAccountList1(List<AccountBean> accountList) {
        if (accountList != null && accountList.size() > 1) {
            Collections.sort(accountList, new AccountComparator1());
        }
    }

    private static class AccountComparator implements Comparator<AccountBean> {
        @Override
        public int compare(AccountBean aBean, AccountBean bBean) {
            // The arguments are swapped in Long.compare so the larger, newer loginTime sorts
            // first. A null bean compares equal to anything.
            if (aBean != null && bBean != null) {
                return Long.compare(bBean.getLoginTime(), aBean.getLoginTime());
            }
            return 0;
        }
    }

    private static class AccountComparator1 implements Comparator<AccountBean> {
        @Override
        public int compare(AccountBean aBean, AccountBean bBean) {
            int re = 0;
            if (aBean != null && bBean != null) {
                // The sign of the difference decides the order. For a at 9 and b at 5 the
                // difference is 4, so re is -1 and a goes first; equal times leave re at 0.
                if(aBean.getLoginTime() - bBean.getLoginTime() > 0) {
                    re = -1;
                } else if(aBean.getLoginTime() - bBean.getLoginTime() < 0) {
                    re = 1;
                }
            }
            return re;
        }
    }

    /**
     * @return
     * @Description 查询全部登录账号
     */
    public static Map<String, AccountBean> queryAllUser() {
        // Builds a name-to-account map of all entries. Blank names are skipped and a later
        // duplicate name replaces an earlier one. Unlike query, a missing company becomes "" here,
        // but a missing name or password still ends in null.
        final String accountStr = MConfiguration.getInstance().getLoginAccounts();
        if (StringToolKit.notBlank(accountStr)) {
            try {
                JSONArray jArray = new JSONArray(accountStr);
                if (jArray != null) {
                    final int len = jArray.length();
                    if (len > 0) {
                        Map<String, AccountBean> userMap = new HashMap<String, AccountBean>(len);
                        for (int i = 0; i < len; i++) {
                            JSONObject jObj = jArray.getJSONObject(i);
                            String name = jObj.getString("name");
                            String password = jObj.getString("password");
                            if (StringToolKit.notBlank(name)) {
                                userMap.put(name, new AccountBean(name, password, jObj.has("company")?jObj.getString("company"):""
                                        , jObj.has("loginTime") ? jObj.getLong("loginTime") : 0L));
                            }
                        }
                        return userMap;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     *
     * @return
     * @Description 运行时判断是否有登陆账号存在
     */
    public static boolean isHaveLoginAccounts() {
        // True whenever the stored string is non-blank; deleteOne stores "" after the last
        // removal, so this turns false then.
        return !StringToolKit.isBlank(MConfiguration.getInstance().getLoginAccounts());
    }

    /**
     * @param loginName 登陆名
     * @param passWord  密码
     * @param company   企业名
     * @Description 保存或更新登录账号信息
     */
    public static void saveAccount(String loginName, String passWord, String company) {
        // One timestamp serves every branch, so a saved entry's loginTime is the moment this call
        // began.
        final long curTime = System.currentTimeMillis();
        final String accountStr = MConfiguration.getInstance().getLoginAccounts();
        if (StringToolKit.notBlank(accountStr)) {
            try {
                JSONArray jArray = new JSONArray(accountStr);
                if (jArray != null) {
                    final int len = jArray.length();
                    if (len > 0) {
                        for (int i = 0; i < len; i++) {
                            JSONObject jObj = jArray.getJSONObject(i);
                            String name = jObj.getString("name");
                            // An existing name is replaced by a fresh object at the same index, so
                            // its list position is kept while password, company and loginTime are
                            // overwritten.
                            if (loginName.equals(name)) {
                                jObj = new JSONObject();
                                jObj.put("name", loginName);
                                jObj.put("password", passWord);
                                jObj.put("company", company);
                                jObj.put("loginTime", curTime);
                                jArray.put(i, jObj);
                                MConfiguration.getInstance().saveLoginAccounts(jArray.toString());
                                return;
                            }
                        }
                        // No entry matched, so the new account is appended to the end of the
                        // array.
                        JSONObject jObj = new JSONObject();
                        jObj.put("name", loginName);
                        jObj.put("password", passWord);
                        jObj.put("company", company);
                        jObj.put("loginTime", curTime);
                        jArray.put(jObj);
                        MConfiguration.getInstance().saveLoginAccounts(jArray.toString());
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (StringToolKit.notBlank(loginName)) {
            // Reached only when nothing is stored yet and the name is non-blank; it starts a new
            // one-entry array. A blank name with an empty store is ignored.
            try {
                JSONArray jArray = new JSONArray();
                JSONObject jObj = new JSONObject();
                jObj.put("name", loginName);
                jObj.put("password", passWord);
                jObj.put("company", company);
                jObj.put("loginTime", curTime);
                jArray.put(jObj);
                MConfiguration.getInstance().saveLoginAccounts(jArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies every element except index pos into a new array and leaves the input untouched. A pos
     * outside 0 to length-1 yields a full copy.
     */
    private static JSONArray removeJSONArray(JSONArray jarray, int pos) {
        JSONArray Njarray = new JSONArray();
        try {
            int len = jarray.length();
            for (int i = 0; i < len; i++) { //循环存入移除元素后的数组
                if (i != pos) {
                    Njarray.put(jarray.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Njarray;
    }

    /**
     * Reads the first EnterpriseSimpleBean with this orgId and parses its remark as an int. No
     * row, a blank remark or a non-numeric one all give 0, so remark "3" gives 3 and "x" gives 0.
     */
    public static int getOrgType(int orgid) {
        int type = 0;
        List<EnterpriseSimpleBean> list = MyApp.db.findAllByWhere(EnterpriseSimpleBean.class, "orgId==" + orgid);
        if (list != null && list.size() > 0) {
            EnterpriseSimpleBean enterprise = list.get(0);
            String remark = enterprise.getRemark();
            if (StringToolKit.notBlank(remark)) {
                try {
                    type = Integer.parseInt(remark);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return type;
    }
}
