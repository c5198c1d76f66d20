/*
 * Holds contact state for the whole process: one lazily created instance keeps the signed-in UMer
 * and a map from number to UMer, which ContactDB fills while loading contacts. Map access goes
 * through syncKey, and staff lookups pass straight through to StaffInforBeanDao.
 */
package cn.beldano.um3.data;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataManager {
	
	private static DataManager dataManager = null;
	
	private Object syncKey = new Object();
	
	private DataManager(){
		Load();
	}
	
	public static DataManager getInstance(){	
		if(dataManager == null)dataManager = new DataManager();
		
		return dataManager;
	}
	
	
	
	public void Load(){
		
	}
	
	public void Save(){
		
	}
	
	/**
	 * 登录用户
	 */
	private UMer mySelf = new UMer();
	public UMer mySelf() { return mySelf; }
	public void setMySelf(UMer ui) { 
		mySelf = ui;
	}
	
	/**
	 * 所有联系人
	 */
	private HashMap<String, UMer> UMerMap = new HashMap<String, UMer>();
	/**
	 * Returns the live map itself, so puts made through it by callers such as ContactDB happen
	 * outside syncKey.
	 */
	public Map<String, UMer> UMerMap()
	{
		synchronized(syncKey)
		{
			return UMerMap;
		}
	}
	public void setUMerMap(HashMap<String, UMer> uMerMap){
		synchronized(syncKey)
		{
			UMerMap = uMerMap;
		}
	}
	public void setUMer(UMer umer)
	{
		synchronized(syncKey)
		{
			UMerMap.put(umer.key(), umer);
		}
	}
	public void removeUMer(UMer umer)
	{
		synchronized(syncKey)
		{
			UMerMap.remove(umer.key());
		}
	}
	/**
	 * Scans the values one by one; if several UMer share a UMId, the first in hash order wins, and
	 * null means none matched.
	 */
	public UMer getUmerByUmid(int umid) {
		UMer f = null;
		synchronized(syncKey)
		{
			if (UMerMap != null && UMerMap.size() > 0) {
				Iterator<UMer> iterator = UMerMap.values().iterator();
				while (iterator.hasNext()) {
					UMer temp = iterator.next();
					if (temp.UMId() == umid) {
						f = temp;
						break;
					}
				}
			}
		}
		return f;
	}
	
	/**
	 * Compares each UMer's key in a scan instead of a map lookup; a blank number returns null at
	 * once.
	 */
	public UMer getUmerByNumber(String num) {
		UMer f = null;
		if (StringToolKit.isBlank(num)) return f;
		synchronized(syncKey)
		{
			if (UMerMap != null && UMerMap.size() > 0) {
				Iterator<UMer> iterator = UMerMap.values().iterator();
				while (iterator.hasNext()) {
					UMer temp = iterator.next();
					if (temp.key().equals(num)) {
						f = temp;
						break;
					}
				}
			}
		}
		return f;
	}
	
	/**
	 * Empty string when either id is not positive or no staff row is found.
	 */
	public String queryStaffNameByUmid(int orgId,int umid){
		String stfName = "";
		if(umid>0&&orgId>0){
			StaffInfoBean staff = StaffInforBeanDao.queryOneByUmid(umid,orgId);
			if(staff!=null){
				stfName = staff.getName();
			}
		}
		return stfName;
	}
	
	/**
	 * Null under the same conditions.
	 */
	public StaffInfoBean queryStaffByUmid(int orgId,int umid){
		StaffInfoBean staff = null;
		if(umid>0&&orgId>0){
			staff = StaffInforBeanDao.queryOneByUmid(umid,orgId);
		}
		return staff;
	}
	
}
