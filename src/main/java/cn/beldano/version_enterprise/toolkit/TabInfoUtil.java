/*
 * Maps the app's bottom tabs to display names and positions read from the enterprise JSON, filling
 * two static maps on first use. Both public lookups read the JSON from MyApp and parse it only
 * while the order map is still null. When an entry is missing, they fall back to built-in names or
 * tags. The maps stay until reset() clears them, after which the next lookup parses the JSON
 * again.
 */
package cn.beldano.version_enterprise.toolkit;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TabInfoUtil {
    private static TabInfoUtil instance;
    /**
     * Keyed by each tab's order value. When two tabs share an order, the one parsed later wins,
     * and parsing goes homepage, address, msg, setup.
     */
    private static Map<Integer, TabItem> tabsByOrder;
    private static Map<TabTAG, TabItem> tabsByTag;

    /**
     * 根据Tag获取名称
     */
    public static String getTabNameByTag(TabTAG tag) {
        // With no enterprise info the JSON is empty, nothing is parsed, and the defaults below
        // apply.
        String json = MyApp.myApp.enterpriseInfo != null ? MyApp.myApp.enterpriseInfo.getJsonstr() : "";
        ensureLoaded(json);
        String role = "";
        if (tabsByTag != null && tabsByTag.get(tag) != null) {
            role = tabsByTag.get(tag).getName();
        }
        Logger.e("EnterpriseInforUtil", "EnterpriseInforUtil getTabNameByTag name:" + role + " tag:" + tag);
        // Tag none has no default name and is returned as found.
        if (DateRangeUtils.isEmpty(role)) { // 为空则替换成默认值
            switch (tag) {
                case main:
                    role = "应用";
                    break;
                case addressbook:
                    role = "通讯录";
                    break;
                case setting:
                    role = "设置";
                    break;
                case message:
                    role = "消息";
                    break;
                default:
                    break;
            }
        }
        return role;
    }

    private static void ensureLoaded(String json) {
        // 仅在尚未解析时加载
        if (tabsByOrder == null) {
            Logger.e("EnterpriseInforUtil", "EnterpriseInforUtil getTableInforMap json:" + json);
            parseTabInfo(json);
        }
    }

    /**
     * tab info 解析
     *
     * @param jsonstr
     */
    private static void parseTabInfo(String jsonstr) {
        // Empty JSON returns before the maps are created, so the next lookup tries again.
        if (!DateRangeUtils.isNotEmpty(jsonstr)) {
            return;
        }
        if (instance == null)
            instance = new TabInfoUtil();
        // Fresh maps replace any previous ones before parsing starts.
        tabsByOrder = new HashMap<>(8);
        tabsByTag = new HashMap<>(8);
        JSONObject obj = null;
        // A missing key or wrong type throws JSONException at that tab, so tabs parsed before it
        // stay in the maps and later ones are absent.
        try {
            obj = new JSONObject(jsonstr);
            /*
            主页表格操作对象
             */
            JSONObject mainobj = obj.getJSONObject("homepage");
            String main_name = mainobj.getString("name");
            int main_order = mainobj.getInt("order");
            // instance was set just above, so requireNonNull cannot fail here.
            TabItem mainTable = new TabItem(Objects.requireNonNull(instance),main_name,main_order);
            mainTable.setTag(TabTAG.main);
            tabsByOrder.put(main_order, mainTable);
            tabsByTag.put(TabTAG.main, mainTable);
            /*
            通讯录操作对象
             */
            JSONObject addressobj = obj.getJSONObject("address");
            String address_name = addressobj.getString("name");
            int address_order = addressobj.getInt("order");
            TabItem addressTable = new TabItem(Objects.requireNonNull(instance),address_name,address_order);
            addressTable.setTag(TabTAG.addressbook);
            tabsByOrder.put(address_order, addressTable);
            tabsByTag.put(TabTAG.addressbook, addressTable);

            /*
            消息表格操作对象
             */
            JSONObject msgobj = obj.getJSONObject("msg");
            String msg_name = msgobj.getString("name");
            int msg_order = msgobj.getInt("order");
            TabItem msgTable = new TabItem(Objects.requireNonNull(instance),msg_name,msg_order);
            msgTable.setTag(TabTAG.message);
            tabsByOrder.put(msg_order, msgTable);
            tabsByTag.put(TabTAG.message, msgTable);
            /*
            设置表格操作对象
             */
            JSONObject settingobj = obj.getJSONObject("setup");
            String setting_name = settingobj.getString("name");
            int setting_order = settingobj.getInt("order");
            TabItem settingTable = new TabItem(Objects.requireNonNull(instance),setting_name,setting_order);
            settingTable.setTag(TabTAG.setting);
            tabsByOrder.put(setting_order, settingTable);
            tabsByTag.put(TabTAG.setting, settingTable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 底部 Tab 标识
     */
    public enum TabTAG {
        none,
        message,
        addressbook,
        main,
        setting
    }

    /**
     * 根据order获取对应Tag
     * @param order
     * @return
     */
    public static TabTAG getTabTagByOrder(int order) {
        String json = MyApp.myApp.enterpriseInfo != null ? MyApp.myApp.enterpriseInfo.getJsonstr() : "";
        ensureLoaded(json);
        TabTAG tag = null;
        if (tabsByOrder != null && tabsByOrder.get(order) != null) {
            tag = tabsByOrder.get(order).getTag();
        }
        Logger.e("EnterpriseInforUtil", "EnterpriseInforUtil  getClassNameByOrder classTag:" + tag + " order:" + order);
        // Default orders are 1 message, 2 address book, 3 main and 4 setting; any other order
        // stays null.
        if (tag == null) { // 为空则替换成默认值
            switch (order) {
                case 3:
                    tag = TabTAG.main;
                    break;
                case 2:
                    tag = TabTAG.addressbook;
                    break;
                case 1:
                    tag = TabTAG.message;
                    break;
                case 4:
                    tag = TabTAG.setting;
                    break;
            }
        }
        return tag;
    }

    /**
     * 清除标识信息
     */
    public static void reset() {
        // The next lookup rebuilds everything from the current JSON.
        tabsByOrder = null;
        tabsByTag = null;
        instance = null;
    }
}
