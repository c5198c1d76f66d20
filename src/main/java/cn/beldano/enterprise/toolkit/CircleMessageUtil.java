/*
 * Settles pending outgoing circle messages when a reply arrives: personal ones keyed by packid and
 * enterprise ones keyed by guid in MyApp maps. Each method scans its map and gives the matching
 * entry state 1 in the database, also storing the send date when it is nonzero. Every other entry
 * older than 30 seconds gets state 2. All handled entries are then removed from the map once the
 * database is closed.
 */
package cn.beldano.enterprise.toolkit;

import android.content.Context;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.message.CircleMessagesDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CircleMessageUtil {
	public static boolean isNeedRefreshCircleMessage=false;

	/*
	 * 设置成回复状态
	 * */
	public static void setPersonalCircleMessagezReply(Context context,int packid,long senddate){
		CircleMessagesDB cmdb=new CircleMessagesDB(context);
		cmdb.open();
		List<Integer> removelist=new ArrayList<Integer>();
		for(Map.Entry<Integer, CircleMessage> map:MyApp.myApp.packidMap.entrySet()){
			Integer key=map.getKey();
			CircleMessage circleMessage=map.getValue();
			if(key==packid){
				long time=circleMessage.getMsgdate();
				if(time>0){
					if(senddate==0){
						cmdb.updateData(1, time);
					}else{
						cmdb.updateMsgStateAndTime(1, time, senddate);
					}
				}
				// The matched entry is removed even when its msgdate is not positive and no row
				// was updated.
				removelist.add(key);
			}else{
				long mytime=circleMessage.getMsgdate();
				// 30000 ms: an entry sent 45 seconds ago is marked 2 and dropped, while one sent
				// 10 seconds ago stays pending.
				if(System.currentTimeMillis()-mytime>30000){
					cmdb.updateData(2, mytime);
					removelist.add(key);
				}
			}
		}
		cmdb.close();
		// Removal waits until after the loop because removing from a map while iterating its entry
		// set can throw ConcurrentModificationException.
		for(int i=0;i<removelist.size();i++){
			MyApp.myApp.packidMap.remove(removelist.get(i));
		}
	}
	
	/*
	 * 设置成回复状态
	 * */
	public static void setEnterpriseCircleMessagezReply(Context context,String guid,long senddate){
		CircleMessagesDB cmdb=new CircleMessagesDB(context);
		cmdb.open();
		List<String> removelist=new ArrayList<String>();
		for(Map.Entry<String, CircleMessage> map:MyApp.myApp.guidMap.entrySet()){
			String key=map.getKey();
			CircleMessage circleMessage=map.getValue();
			if(key.equals(guid)){
				long time=circleMessage.getMsgdate();
				if(time>0){
					if(senddate==0){
						cmdb.updateData(1, time);
					}else{
						cmdb.updateMsgStateAndTime(1, time, senddate);
					}
				}
				removelist.add(key);
			}else{
				long mytime=circleMessage.getMsgdate();
				if(System.currentTimeMillis()-mytime>30000){
					cmdb.updateData(2, mytime);
					removelist.add(key);
				}
			}
		}
		cmdb.close();
		for(int i=0,size=removelist.size();i<size;i++){
			MyApp.myApp.guidMap.remove(removelist.get(i));
		}
	}
}
