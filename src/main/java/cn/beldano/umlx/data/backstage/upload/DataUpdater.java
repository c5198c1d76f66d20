/*
 * Keeps one shared registry that maps string keys to background data listeners and triggers them.
 * update fires the listener stored under a class's simple name, updateAll fires every stored one,
 * and exec hands a success or failure callback to ThreadPool.runMethod. The single instance is
 * created on the first getInstance call.
 */
package cn.beldano.umlx.data.backstage.upload;

import cn.beldano.enterprise.toolkit.ThreadPool;

import java.util.HashMap;
import java.util.Iterator;

public class DataUpdater {

	private DataUpdater(){
		init();
	}
	
	private void init(){

	}
	
	public void addListener(String key,BackgroundDataListener lis){
		// A second listener under the same key replaces the first.
		stack.put(key, lis);
	}
	
	
	
	public  interface BackgroundDataListener {
		void request();		
		void onUpdataSuccess();
		void onUpdataFail();
	}
	
	
	
	private HashMap<String,BackgroundDataListener> stack = new HashMap<String,BackgroundDataListener>();
	
	public void update(Class<?> c){
		// Lookup uses only the simple name, so NotePadBean.class finds a listener added under
		// "NotePadBean"; with no match nothing happens.
		BackgroundDataListener bl = stack.get(""+c.getSimpleName());
		if(bl!=null){
			bl.request();
		}
	}
	
	public void updateAll(){
		for(Iterator<String> it = stack.keySet().iterator();it.hasNext();){
			String k = it.next();
			BackgroundDataListener bl = stack.get(k);
			if(bl!=null){
				bl.request();
			}
		}
	}
	
	public void exec(final boolean data,final BackgroundDataListener listener){
		ThreadPool.runMethod(new Runnable() {

			@Override
			public void run() {
				if(data){
					listener.onUpdataSuccess();
				}else{
					listener.onUpdataFail();
				}
			}
			
		});
	}
	
	
	private  static  DataUpdater  self = null;
	/**
	* 获取唯一实例
	* 
	* @return
	*/
	public static DataUpdater getInstance() {
		if (null == self) {
			self = new DataUpdater();
		}
		return self;
	}
	
}
