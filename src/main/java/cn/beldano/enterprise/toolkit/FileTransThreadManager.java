/*
 * Tracks file transfers by a global transfer id, mapping each id to a ThreadBean that forwards one
 * transfer's events to several handlers registered under their own keys. A caller makes a bean
 * with createBean, stores it with put, adds handlers with setEventHandler, then gives
 * getDownLoadEventHandler or getUpLoadEventHandler to the transfer. Each callback records status
 * and progress on the bean and writes each handler's key into the shared file object just before
 * calling that handler. On success, failure, abort or connect error the bean removes itself from
 * the manager's map, so contains then returns false for that id.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.um3.toolKits.TransFile;

import java.util.HashMap;
import java.util.Map;

/**
 * 类描述：控制文件传输
 */
public class FileTransThreadManager {
	
	
	
	/**
	 * Keyed by global transfer id; entries are added only through put and removed by a bean's own
	 * final callbacks, in a plain HashMap with no locking.
	 */
	private HashMap<String,ThreadBean> threadList=new HashMap<String, FileTransThreadManager.ThreadBean>();
	
	public ThreadBean getThread(String globaltid){
		return threadList.get(globaltid);
		
	}
	
	public boolean contains(String globaltid){
		return threadList.containsKey(globaltid);
	}
	
	public void put(String globaltid,ThreadBean b){
		threadList.put(globaltid, b);
	}
	
	/**
	 * The new bean is not registered here; call put with the same id, or its final callbacks will
	 * have nothing to remove.
	 */
	public ThreadBean createBean(String globaltid){
		return new ThreadBean(globaltid);
	}
	
	public enum Status{
		Start,
		Stop,
		Transferring,
		Abort,
		Error
	}
	
	
	/**
	 * Inner rather than static class, so its listeners can reach the enclosing manager's
	 * threadList and drop themselves when a transfer ends.
	 */
	public class ThreadBean{
		
		Object thread;
		
		long total,transfered;
		
		/**
		 * Values must be TransFile.EventHandler for the download listener or IFileUploadCallBack
		 * for the upload listener, because each listener casts them and a wrong type throws
		 * ClassCastException; null values are skipped, and handlers must not add or remove entries
		 * during a dispatch, since the HashMap iterator would then throw
		 * ConcurrentModificationException.
		 */
		HashMap<String,Object> ehs=new HashMap<String,Object>();
		
		String beanName;
		
		
		
		/**
		 * Stop is both the starting value and the value set after a successful transfer.
		 */
		Status status=Status.Stop;
		
		
		
		
		public ThreadBean(String beanName){
			this.beanName=beanName;
		}
		
		
		
		
		
		
		
		public Status getStatus(){
			return status;
		}
		
		public long getTransfered() {
			return transfered;
		}



		public long getTotal() {
			return total;
		}
		
		public Object getThread(){
			return this.thread;
		}
		
		public void setThread(Object t){
			this.thread=t;
		}
		
		public void setEventHandler(String id,Object eh){
			ehs.put(id, eh);
		}
		
		public Object getEventHandler(String id){
			return ehs.get(id);
		}
		
		
		public void removeEventHandler(String id){
			ehs.remove(id);
		}
		
		
		public void clearAll(){
			this.ehs.clear();
		}
		
		
		public TransFile.EventHandler getDownLoadEventHandler(){
			return downListener;
		}
		
		/**
		 * Download listener: sets status, then forwards the same event to every registered
		 * handler.
		 */
		TransFile.EventHandler downListener=new TransFile.EventHandler() {
			
			@Override
			public void onStart(TransFile f) {
				status=Status.Start;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					// One TransFile instance is shared by all handlers and its packid is
					// overwritten in turn, so a handler sees its own key only while its own call
					// runs.
					f.setPackid(k);
					TransFile.EventHandler eh=(TransFile.EventHandler) e.getValue();
					if(eh!=null)eh.onStart(f);
				}
			}
			
			@Override
			public void onFailed(TransFile f, Exception ex) {
				status=Status.Error;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					f.setPackid(k);
					TransFile.EventHandler eh=(TransFile.EventHandler) e.getValue();
					if(eh!=null)eh.onFailed(f, ex);
				}
				// Removal comes after the dispatch, so handlers can still find this bean through
				// getThread while they are being called.
				threadList.remove(beanName);
			}
			
			@Override
			public void onAborted(TransFile f, String errorInfo) {
				status=Status.Abort;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					f.setPackid(k);
					TransFile.EventHandler eh=(TransFile.EventHandler) e.getValue();
					if(eh!=null)eh.onAborted(f, errorInfo);
				}
				threadList.remove(beanName);
			}
			
			@Override
			public void onSuccess(TransFile f) {
				status=Status.Stop;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					f.setPackid(k);
					TransFile.EventHandler eh=(TransFile.EventHandler) e.getValue();
					if(eh!=null)eh.onSuccess(f);
				}
				threadList.remove(beanName);
			}
			
			@Override
			public void onTransData(long send, long all, TransFile f) {
				status=Status.Transferring;
				// Stored before dispatch so getTransfered and getTotal report the latest byte
				// counts, and handlers get the same values.
				transfered=send;
				total=all;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					f.setPackid(k);
					TransFile.EventHandler eh=(TransFile.EventHandler) e.getValue();
					if(eh!=null)eh.onTransData(transfered, total, f);
				}
				
			}
		};
		
		
		public IFileUploadCallBack getUpLoadEventHandler(){
			return this.uploadListener;
		}
		
		
		/**
		 * Upload listener: same fan-out as the download one, but the per-handler key goes into the
		 * bean's msgId.
		 */
		IFileUploadCallBack uploadListener=new IFileUploadCallBack() {
			
			@Override
			public void onTrans(FileTransBean b, int percent) {
				status=Status.Transferring;
				// Upload progress arrives as a percentage, so transfered holds 0 to 100 against a
				// fixed total of 100; for example percent 40 makes getTransfered return 40 and
				// getTotal 100.
				transfered=percent;
				total=100;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					b.setMsgId(k);
					IFileUploadCallBack eh=(IFileUploadCallBack) e.getValue();
					if(eh!=null)eh.onTrans(b, percent);
				}
			}
			
			@Override
			public void onSuccess(FileTransBean b) {
				status=Status.Stop;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					b.setMsgId(k);
					IFileUploadCallBack eh=(IFileUploadCallBack) e.getValue();
					if(eh!=null)eh.onSuccess(b);
				}
				threadList.remove(beanName);
			}
			
			@Override
			public void onStart(FileTransBean b) {
				status=Status.Start;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					b.setMsgId(k);
					IFileUploadCallBack eh=(IFileUploadCallBack) e.getValue();
					if(eh!=null)eh.onStart(b);
				}
			}
			
			@Override
			public void onFail(FileTransBean b) {
				status=Status.Error;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					b.setMsgId(k);
					IFileUploadCallBack eh=(IFileUploadCallBack) e.getValue();
					if(eh!=null)eh.onFail(b);
				}
				threadList.remove(beanName);
			}
			
			// A connect error counts as Error and ends tracking, like onFail.
			@Override
			public void onConnectError(FileTransBean b) {
				status=Status.Error;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					b.setMsgId(k);
					IFileUploadCallBack eh=(IFileUploadCallBack) e.getValue();
					if(eh!=null)eh.onConnectError(b);
				}
				threadList.remove(beanName);
			}
			
			@Override
			public void onConnect(FileTransBean b) {
				// A connection only marks the transfer Start; the bean stays in the map until a
				// final callback.
				status=Status.Start;
				for(Map.Entry<String, Object> e:ehs.entrySet()){
					String k=e.getKey();
					b.setMsgId(k);
					IFileUploadCallBack eh=(IFileUploadCallBack) e.getValue();
					if(eh!=null)eh.onConnect(b);
				}
			}
		};
		
		
		
	}
	 

}
