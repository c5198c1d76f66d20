/*
 * A process-wide singleton receives TransFile events, records each package's state in MyApp's
 * downfileOk and downfileStatus maps keyed by packid, then forwards the event to every registered
 * listener. In downfileOk, 0 means started or in progress, 1 success and -1 failure or abort;
 * downfileStatus holds the percentage string. Listeners implement the nested EventHandler, whose
 * onFailed receives no exception.
 */
package cn.beldano.um3.toolKits;

import cn.beldano.um3.data.MyApp;

import java.util.HashMap;

public class TransFileEventHandler implements TransFile.EventHandler {
	/**
	 * Listeners are registered under string keys, so reusing a key replaces the earlier listener.
	 */
	public HashMap<String,EventHandler> event;
	public static TransFileEventHandler getInstance(){
		return CreateOwn.INSTANCE;
	}
	/**
	 * Holder class: INSTANCE is built on the first getInstance call, and class initialization
	 * makes it a single instance.
	 */
	private static class CreateOwn{
		private static TransFileEventHandler INSTANCE = new TransFileEventHandler();
	}
	
	private TransFileEventHandler(){
		super();
		event = new  HashMap<String,EventHandler>(2);
	}
	@Override
	public void onStart(TransFile obj) {
		// Starting resets the package to in-progress with a "0" progress string.
		MyApp.myApp.downfileOk.put(obj.getPackid(), 0);
		MyApp.myApp.downfileStatus.put(obj.getPackid(), "0");
		if(this.event!=null){
			for(EventHandler e:this.event.values()){
				if(e!=null){
					e.onStart(obj);
				}
			}
		}
	}

	@Override
	public void onFailed(TransFile obj, Exception e) {
		Logger.i("TransFileEvent:"+e.toString());
		e.printStackTrace();
		// The exception is logged here and not passed on, since the listener interface's onFailed
		// takes only the TransFile.
		MyApp.myApp.downfileOk.put(obj.getPackid(), -1);
		if(this.event!=null){
			for(EventHandler e1:this.event.values()){
				if(e1!=null){
					e1.onFailed(obj);
				}
			}
		}

	}

	@Override
	public void onAborted(TransFile obj, String errorInfo) {
		MyApp.myApp.downfileOk.put(obj.getPackid(), -1);
		if(this.event!=null){
			for(EventHandler e:this.event.values()){
				if(e!=null){
					e.onAborted(obj, errorInfo);
				}
			}
		}

	}

	@Override
	public void onSuccess(TransFile obj) {
		MyApp.myApp.downfileOk.put(obj.getPackid(), 1);
		if(this.event!=null){
			for(EventHandler e:this.event.values()){
				if(e!=null){
					e.onSuccess(obj);
				}
			}
		}

	}

	@Override
	public void onTransData(long transfered, long total, TransFile obj) {
		// The progress string comes from FileUtils.getXYPercent over the transferred and total
		// byte counts.
		String level=FileUtils.getXYPercent(transfered,total);
		MyApp.myApp.downfileStatus.put(obj.getPackid(),level);
		MyApp.myApp.downfileOk.put(obj.getPackid(), 0);
		if(this.event!=null){
			for(EventHandler e:this.event.values()){
				if(e!=null){
					e.onTransData(transfered, total, obj);
				}
			}
		}
	}
	
	
	public interface EventHandler{
		void onStart(TransFile obj);
		void onFailed(TransFile obj);
		void onAborted(TransFile obj, String errorInfo);
		void onSuccess(TransFile obj);
		void onTransData(long transfered, long total, TransFile obj);
	}
	
}
