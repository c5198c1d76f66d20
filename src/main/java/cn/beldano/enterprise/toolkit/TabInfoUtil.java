/*
 * Resolves bottom-tab labels, icons, order and tag from the company's JSON config. The result is
 * cached in two static maps, one keyed by tab order and one by tag. Each public lookup reads the
 * config string, but it is parsed only while tabMap is null; blank config caches nothing, so the
 * next call tries again. When a value is missing, the name and tag lookups fall back to fixed
 * defaults where orders 1 to 4 mean message, addressbook, main and setting, while the icon lookups
 * return 0. clearData drops the cache so the next lookup parses again.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TabInfoUtil {

	/**
	 * Keyed by the order read from config; if two sections share an order, the one parsed later
	 * (homepage, address, msg, setup in that order) overwrites the earlier one.
	 */
	private static Map<Integer, TabInfo> tabMap;
	
	/**
	 * Keyed by tag and holds the same TabInfo objects as tabMap, so the two maps always agree
	 * after a complete parse.
	 */
	private static Map<TabTAG, TabInfo> tabMapEnum;
	
	private static TabInfoUtil enterpriseUtil;
	
	public static String getTabName(int order){
		String jsonl="";
		if(MyApp.myApp.company != null){
			jsonl = MyApp.myApp.company.getJsonstr();
		}
		String name ="";
		
		// Parses only on the first call; later calls use the cached maps even if the company JSON
		// has changed since.
		getTableInfoMap(jsonl);
		
		if(tabMap!=null && tabMap.get(order)!=null){
			name = tabMap.get(order).getName();
		}
		
		Logger.v("EnterpriseInforUtil", "EnterpriseInforUtil getTabName name:" + name + " order:"+ order);
		
		// Fallback used when config gave no name for this order; orders outside 1 to 4 return an
		// empty string.
		if(StringToolKit.isBlank(name)){
			switch (order) {
			case 1:
				name = "消息";
				break;
			case 2:
				name = "通讯录";
				break;
			case 3:
				name = "主页";
				break;
			case 4:
				name = "设置";
				break;
			default:
				break;
			}
		}
		
		return name;
	}

	public static int getDrawableByOrder(int order){
		String jsonl="";
		if(MyApp.myApp.company != null){
			jsonl = MyApp.myApp.company.getJsonstr();
		}
		// Stays 0 when config has no tab at this order; there is no default icon.
		int drawable =0;
		
		getTableInfoMap(jsonl);
		
		if(tabMap!=null && tabMap.get(order)!=null){
			drawable = tabMap.get(order).getRdrawable();
		}
		
		return drawable;
	}
	
	
	public static int getPDrawableByOrder(int order){
		String jsonl="";
		if(MyApp.myApp.company != null){
			jsonl = MyApp.myApp.company.getJsonstr();
		}
		int drawable =0;
		
		getTableInfoMap(jsonl);
		
		if(tabMap!=null && tabMap.get(order)!=null){
			drawable = tabMap.get(order).getPrdrawable();
		}
		
		return drawable;
	}
	
	public static String getTabNameByTag(TabTAG tag){
		String jsonl="";
		if(MyApp.myApp.company != null){
			jsonl = MyApp.myApp.company.getJsonstr();
		}
		
		String name ="";
		
		getTableInfoMap(jsonl);
		
		if(tabMapEnum!=null && tabMapEnum.get(tag)!=null){
			name = tabMapEnum.get(tag).getName();
		}
		
		Logger.v("EnterpriseInforUtil", "EnterpriseInforUtil getTabNameByTag name:" + name + " tag:"+ tag);
		
		if(StringToolKit.isBlank(name)){
			switch (tag) {
			case message:
				name = "消息";
				break;
			case addressbook:
				name = "通讯录";
				break;
			case main:
				// This tag-based default is "应用", while getTabName's default for order 3 is "主页".
				name = "应用";
				break;
			case setting:
				name = "设置";
				break;
			default:
				break;
			}
		}
		
		
		return name;
	}
	
	
	public static int getTabOrderByTag(TabTAG tabTag){
		// Checks tabMapEnum rather than tabMap before parsing, but getTableInfoMap still parses
		// only when tabMap is null.
		if(tabMapEnum==null){
			String jsonl="";
			if(MyApp.myApp.company != null){
				jsonl = MyApp.myApp.company.getJsonstr();
			}
			getTableInfoMap(jsonl);
		}
		int order=0;
		if(tabMapEnum!=null){
			TabInfo tabInfo = tabMapEnum.get(tabTag);
			if(tabInfo!=null){
				order = tabInfo.getOrder();
				// A configured order is returned as is, even 0; the defaults below apply only when
				// the tag has no config entry or nothing was parsed.
				return order;
			}
		}
		if(order ==0){
			switch (tabTag) {
			case message:
				order = 1;
				break;
			case addressbook:
				order = 2;
				break;
			case main:
				order = 3;
				break;
			case setting:
				order = 4;
				break;
			default:
				break;
			}
		}
		return order;
	}

	private static void getTableInfoMap(String json){
		// Only a null tabMap triggers parsing, so if a JSON error stops initTabList partway, the
		// partly filled maps are kept until clearData.
		if(tabMap ==null){
			Logger.v("EnterpriseInforUtil", "EnterpriseInforUtil getTableInforMap json:" + json);
			initTabList(json);
		}
	}
	
	private static void initTabList(String json){
		if(StringToolKit.notBlank(json)){
			
			// TabInfo is an inner class, so creating one with enterpriseUtil.new needs this outer
			// instance.
			if(enterpriseUtil ==null){
				enterpriseUtil = new TabInfoUtil();
			}
			
			// Fresh maps replace any old ones before parsing, so a re-parse after clearData starts
			// empty.
			tabMap = new HashMap<Integer, TabInfo>(8);
			tabMapEnum = new HashMap<TabInfoUtil.TabTAG, TabInfoUtil.TabInfo>(8);
			
			
			JSONObject tab;
			try {
				JSONObject jsonObject = new JSONObject(json);
				
				// getJSONObject, getString and getInt throw JSONException on a missing key or
				// wrong type; the catch below keeps the tabs already added.
				tab=jsonObject.getJSONObject("homepage");
				String name = tab.getString("name");
				int order = tab.getInt("order");
				
				TabInfo tabinfo = enterpriseUtil.new TabInfo(name, order);
				tabinfo.setClassTag(TabTAG.main);
				tabinfo.setRdrawable(R.drawable.others);
				tabinfo.setPrdrawable(R.drawable.others_pressed);
				tabMap.put(order, tabinfo);
				tabMapEnum.put(TabTAG.main, tabinfo);
				
				tab=jsonObject.getJSONObject("address");
				name = tab.getString("name");
				order = tab.getInt("order");
				tabinfo = enterpriseUtil.new TabInfo(name, order);
				tabinfo.setClassTag(TabTAG.addressbook);
				tabinfo.setRdrawable(R.drawable.addressbook);
				tabinfo.setPrdrawable(R.drawable.addressbook_pressed);
				tabMap.put(order, tabinfo);
				tabMapEnum.put(TabTAG.addressbook, tabinfo);
				
				tab=jsonObject.getJSONObject("msg");
				name = tab.getString("name");
				order = tab.getInt("order");
				tabinfo = enterpriseUtil.new TabInfo(name, order);
				tabinfo.setClassTag(TabTAG.message);
				tabinfo.setRdrawable(R.drawable.message);
				tabinfo.setPrdrawable(R.drawable.message_pressed);
				tabMap.put(order, tabinfo);
				tabMapEnum.put(TabTAG.message, tabinfo);
				
				tab=jsonObject.getJSONObject("setup");
				name = tab.getString("name");
				order = tab.getInt("order");
				tabinfo = enterpriseUtil.new TabInfo(name, order);
				tabinfo.setClassTag(TabTAG.setting);
				tabinfo.setRdrawable(R.drawable.others_setting);
				tabinfo.setPrdrawable(R.drawable.others_setting_pressed);
				tabMap.put(order, tabinfo);
				tabMapEnum.put(TabTAG.setting, tabinfo);
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}


	public static  TabTAG getClassNameByOrder(int order) {
		String jsonl="";
		if(MyApp.myApp.company != null){
			jsonl = MyApp.myApp.company.getJsonstr();
		}
		getTableInfoMap(jsonl);
		
		TabTAG classTag = null;
		
		if(tabMap!=null && tabMap.get(order)!=null){
			classTag = tabMap.get(order).getClassTag();
		}
		
		Logger.v("EnterpriseInforUtil", "EnterpriseInforUtil  getClassNameByOrder classTag:" + classTag + " order:"+ order);
		
		if(classTag ==null){
			switch (order) {
			case 1:
				classTag = TabTAG.message;
				break;
			case 2:
				classTag = TabTAG.addressbook;
				break;
			case 3:
				classTag = TabTAG.main;
				break;
			case 4:
				classTag = TabTAG.setting;
				break;
			default:
				break;
			}
		}
		
		return classTag;
	}
	
	
	/**
	 * Describes one tab: its label, order, normal and pressed icon resource ids, and the tag it
	 * stands for.
	 */
	private class TabInfo{
		private String name;
		private int order;
		private int rdrawable;
		private int prdrawable;
		private TabTAG classTag;
		
        public int getRdrawable() {
			return rdrawable;
		}

		public void setRdrawable(int rdrawable) {
			this.rdrawable = rdrawable;
		}

		public int getPrdrawable() {
			return prdrawable;
		}

		public void setPrdrawable(int prdrawable) {
			this.prdrawable = prdrawable;
		}

        public TabInfo(String name, int order) {
            this.name = name;
            this.order = order;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

		public TabTAG getClassTag() {
			return classTag;
		}

		public void setClassTag(TabTAG classTag) {
			this.classTag = classTag;
		}
        
        
        
    }
	
	 public enum TabTAG {
		 none,message,addressbook,main,setting;
		 /**
		  * A blank value gives none; otherwise the value is lowercased and passed to valueOf, so
		  * "MAIN" gives main, and an unknown name throws IllegalArgumentException.
		  */
		 public static TabTAG getAnimal(String vs) {
		        return (StringToolKit.notBlank(vs) ? TabTAG.valueOf(vs.toLowerCase()) : TabTAG.none); 
	 }
	}
	
	/**
	 * Resets the cache, so the next lookup re-reads and re-parses the company JSON.
	 */
	public static void clearData(){
		tabMap=null;
		tabMapEnum=null;
		enterpriseUtil=null;
	}
}
