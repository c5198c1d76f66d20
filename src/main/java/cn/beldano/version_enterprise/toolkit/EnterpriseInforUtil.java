/*
 * Looks up the display name and tag of the four main tabs in the enterprise configuration JSON,
 * and falls back to built-in defaults. Each public lookup reads the JSON from
 * MyApp.app.enterpriseConfig, calls ensureLoaded, then queries one of two static maps, by order or
 * by tag. Both maps share the same TabInfo objects. They act as a process-wide cache: they are
 * built on the first lookup that has a non-empty JSON string and are reused until clear() resets
 * them.
 */
package cn.beldano.version_enterprise.toolkit;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseInforUtil {


    /**
     * Null means not loaded yet; ensureLoaded checks only this map when deciding whether to parse.
     */
    static Map<Integer, TabInfo> tabsByOrder = null;
    static Map<TabTAG,TabInfo> tabsByTag = null;

    /**
     * Passed to every TabInfo constructor, and created lazily in loadTabs.
     */
    static EnterpriseInforUtil instance ;
    public static String getTabName(int order){
        String json = "";

        if (MyApp.app.enterpriseConfig!=null){
            json = MyApp.app.enterpriseConfig.getJsonstr();

        }

        ensureLoaded(json);

        String name= "";
        if (tabsByOrder != null && tabsByOrder.get(order)!=null){

            TabInfo tabInfo = tabsByOrder.get(order);
            name = tabInfo.getName();
        }

        Logger.e("EnterpriseInforUtil", "EnterpriseInforUtil getTabName name:" + name +" order:"+order);

        // fall back to the default tab names when none is configured
        if(StringUtil.isEmpty(name)){

            // Defaults by position are main, address book, message and setting for 1 to 4; any
            // other order returns the empty string.
            switch (order){

                case 1:
                    name= "\u4e3b\u9875";
                    break;
                case 2:
                    name= "\u901a\u8baf\u5f55";
                    break;
                case 3:
                    name= "\u6d88\u606f";
                    break;
                case 4:
                    name= "\u8bbe\u7f6e";
                    break;
            }
        }

        return name;
    }

    public static String getTabNameByTag(TabTAG tag){

        String json = "";

        if (MyApp.app.enterpriseConfig!=null){
            json = MyApp.app.enterpriseConfig.getJsonstr();

        }

        ensureLoaded(json);

        String name= "";
        if (tabsByTag != null && tabsByTag.get(tag)!=null){

            TabInfo tabInfo = tabsByTag.get(tag);
            name = tabInfo.getName();
        }

        Logger.e("EnterpriseInforUtil", "EnterpriseInforUtil getTabNameByTag name:" + name +" tag:"+tag);

        // fall back to the default tab names when none is configured
        if(StringUtil.isEmpty(name)){

            // The tag none has no case here, so it returns the empty string.
            switch (tag){

                case main:
                    name= "\u4e3b\u9875";
                    break;
                case addressbook:
                    name= "\u901a\u8baf\u5f55";
                    break;
                case message:
                    name= "\u6d88\u606f";
                    break;
                case setting:
                    name= "\u8bbe\u7f6e";
                    break;
            }
        }

        return name;
    }

    /**
     * Parses only while tabsByOrder is null. With an empty json, loadTabs leaves it null, so every
     * later lookup tries again until a non-empty configuration is read.
     */
    private static void ensureLoaded(String json){

        if (tabsByOrder == null){
            Logger.e("EnterpriseInforUtil", "EnterpriseInforUtil getTableInforMap json:" + json);
            loadTabs(json);
        }


    }
    /**
     * Each of the keys homepage, address, msg and setup must hold an object with name and order.
     * Entries are keyed by their configured order, so a later tab overwrites an earlier one with
     * the same order. For example, homepage with order 2 and then address with order 2 leaves
     * address at key 2, while tabsByTag still holds both.
     */
    private static void loadTabs(String json){
        if(!StringUtil.isEmpty(json)){

            if (instance == null){
                instance = new EnterpriseInforUtil();

            }

            // The maps exist before parsing starts. A JSONException partway through therefore
            // keeps the tabs added so far, and since tabsByOrder is non-null, nothing is reparsed
            // until clear().
            tabsByOrder = new HashMap<>();
            tabsByTag = new HashMap<>();

            JSONObject tabs;

            try {
                tabs = new JSONObject(json);

                JSONObject tab_homePage = tabs.getJSONObject("homepage");
                String name = tab_homePage.getString("name");
                int order = tab_homePage.getInt("order");
                TabInfo tabInfo = new TabInfo(instance,name,order);
                tabInfo.setTag(TabTAG.main);
                tabsByOrder.put(order,tabInfo);
                tabsByTag.put(TabTAG.main,tabInfo);

                JSONObject tab_addressbook = tabs.getJSONObject("address");
                name = tab_addressbook.getString("name");
                order = tab_addressbook.getInt("order");
                TabInfo tabInfo2 = new TabInfo(instance,name,order);
                tabInfo2.setTag(TabTAG.addressbook);
                tabsByOrder.put(order,tabInfo2);
                tabsByTag.put(TabTAG.addressbook,tabInfo2);

                JSONObject tab_message = tabs.getJSONObject("msg");
                name = tab_message.getString("name");
                order = tab_message.getInt("order");
                TabInfo tabInfo3 = new TabInfo(instance,name,order);
                tabInfo3.setTag(TabTAG.message);
                tabsByOrder.put(order,tabInfo3);
                tabsByTag.put(TabTAG.message,tabInfo3);

                JSONObject tab_setup = tabs.getJSONObject("setup");
                name = tab_setup.getString("name");
                order = tab_setup.getInt("order");
                TabInfo tabInfo4 = new TabInfo(instance,name,order);
                tabInfo4.setTag(TabTAG.setting);
                tabsByOrder.put(order,tabInfo4);
                tabsByTag.put(TabTAG.setting,tabInfo4);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    public static TabTAG getTagByOrder(int order){
        String json = "";

        if (MyApp.app.enterpriseConfig!=null){
            json = MyApp.app.enterpriseConfig.getJsonstr();

        }

        ensureLoaded(json);

        TabTAG tag = null;
        if (tabsByOrder != null && tabsByOrder.get(order)!=null){

            TabInfo tabInfo = tabsByOrder.get(order);
            tag = tabInfo.getTag();
        }

        Logger.e("EnterpriseInforUtil", "EnterpriseInforUtil  getClassNameByOrder classTag:" + tag +" order:"+order);

        // fall back to the default tab order when none is configured
        if (tag == null){
            // If no entry is configured, an order outside 1 to 4 returns null.
            switch (order){

                case 1:
                    tag = TabTAG.main;
                    break;
                case 2:
                    tag = TabTAG.addressbook;
                    break;
                case 3:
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
     * Makes the next lookup reparse whatever configuration JSON is current at that time.
     */
    public static void clear(){
        tabsByOrder=null;
        tabsByTag=null;
        instance=null;
    }

    /**
     * Nothing in this class assigns none; loadTabs and the default switches use only the other
     * four values.
     */
    public enum TabTAG {

        none,
        main,
        addressbook,
        message,
        setting
    }
}
