/*
 * Uploads stored note-pad rows in the background. A request posts message 0 to the handler, which
 * starts updateAble on ThreadPool unless one is already running. The runnable hooks the edit
 * listener, sends the first stored row and posts message 1 to clear the running flag. The edit
 * reply is routed through DataUpdaterConfig.exec to onUpdataSuccess or onUpdataFail; each one
 * counts a reply and drops the edit listener once pCount reaches count.
 */
package cn.beldano.umlx.data.backstage.upload;

import android.os.Handler;
import android.os.Message;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_NotePadEdit;

import java.util.List;

/**
 * 同步note
 */
public class NotePadUpdate extends BaseUpdater {

	private NotePadUpdate(){
		Logger.v("---------- NotePadUpdate create");
		setName(""+NotePadBean.class.getSimpleName());
		isOnUploading = false;
		pCount = 0;
		listener = new DataUpdater.BackgroundDataListener() {

			@Override
			public void onUpdataSuccess() {
				Logger.i("onUpdataSuccess");
				unRegister();
			}

			@Override
			public void onUpdataFail() {
				Logger.i("onUpdataFail");
				unRegister();
			}

			@Override
			public synchronized void request() {
				// Only posts to the handler, so the running check happens on the handler's thread.
				hd.sendEmptyMessage(0);
			}
		};
	}
	
	public boolean isOnUploading = false;
	public int pCount = 0;
	
	public void unRegister(){
		// With count 3 the edit listener is removed on the third reply; count is set only when
		// rows were found.
		pCount++;
		if(count<=pCount)
			MyApp.myApp.notePadBus.edit.editEvent.remove(BaseUpdater.class.getSimpleName());
	}
	
	public int count = 0;
	
	Handler hd = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// isOnUploading is cleared by message 1 when the runnable ends, not when the
				// server replies.
				if(!isOnUploading){
					isOnUploading = true;
					ThreadPool.runMethod(updateAble);
				}
				break;
			case 1:
				isOnUploading = false;
				break;

			}
		};
	};
	
	Runnable updateAble = new Runnable() {
		
		@Override
		public void run() {
			// Uses the same key that unRegister removes.
			MyApp.myApp.notePadBus.edit.editEvent.put(BaseUpdater.class.getSimpleName(), notepadEdit);
			List<NotePadBean> dataList = MyApp.db.findAllByWhere(NotePadBean.class, "");
			if(dataList.size()>0){
				count = dataList.size();
				// Only the first row is sent in each run.
				MyApp.myApp.notePadBus.edit.AddNotePad(dataList.get(0));
			}
			Logger.v("---------- update able end");
			hd.sendEmptyMessage(1);
		}
	};
	
	private LXProtocol_NotePadEdit.NotePadEditListener notepadEdit = new LXProtocol_NotePadEdit.NotePadEditListener() {
		@Override
		public void onNotePadEdit(int result, int packId, int eType,
				int msgType, int msgId, long date) {
			DataUpdaterConfig.getInstance().exec(result==0?true:false,listener);
		}
	};
	
	
	private  static  NotePadUpdate  self = null;
	/**
	* 获取唯一实例
	* 
	* @return
	*/
	public static NotePadUpdate getInstance() {
		if (null == self) {
			self = new NotePadUpdate();
		}
		return self;
	}

	@Override
	public void register() {
		DataUpdaterConfig.getInstance().addListener(this);
	}
}
