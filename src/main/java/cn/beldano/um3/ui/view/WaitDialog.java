/*
 * Shows a full-screen waiting dialog and closes it after a set number of seconds. show resets the
 * countdown, increments runId and starts timeCount on the thread pool. timeCount decrements once a
 * second and posts a message to hd when time runs out, when it stops early or when an exception is
 * thrown. hd then calls the timeout listener if one is set and dismisses.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

public class WaitDialog extends InputDialog{

	Context context;
	
	public Dialog dialg;
	
	TextView tips;
	
	volatile boolean isRun = true;
	
	int timeLimt = 10;
	
	/**
	 * Holds the starting count that show copies back into timeLimt, so each show counts from the
	 * full value again.
	 */
	int timeoutValue = timeLimt;
	
	volatile int runId = 0;
	
	public static interface OnTimeOutListener{
		public void onTimeOut();
	}
	
	OnTimeOutListener otol = null;
	
	public WaitDialog(Context context){
		super(context);
		this.context = context;
		dialog = getDialog(context, R.layout.dialog_wait);
		init();
	}
	
	private void init(){
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setLayout(UIToolKit.GetScreenWidth(context), UIToolKit.GetScreenHeight(context));
		tips = (TextView)dialog.findViewById(R.id.progress_tips);
	}
	
	public void setTips(String t_str){
		if(tips!=null){
			tips.setText(t_str);
		}
	}
	
	/**
	 * Sets both the running count and the reset value, in seconds.
	 */
	public void setTimeoutValue(int timeLimt){
		this.timeLimt = timeLimt;
		this.timeoutValue = timeLimt;
	}
	
	/**
	 * The Handler is built without a Looper argument, so messages run on the thread that created
	 * the dialog.
	 */
	Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what ==0 ){
				isRun = false;
				//超时，不管什么原因，超时必须回去
				if(otol!=null){
					otol.onTimeOut();
					dismiss();
				}
			}
			if(msg.what == -1){
				UIToolKit.showToastShort(context, "请求出错");
				isRun = false;
			}
			if(msg.what == 1){
				isRun = false;
			}
			// Every message, including what 1, ends with dismiss; with a listener, a timeout
			// dismisses twice.
			dismiss();
		};
	};
	
	Runnable timeCount = new Runnable() {
		
		@Override
		public void run() {
			int id = runId;
			// A newer show increments runId, so an older loop sees a different id and stops.
			while(isRun && id == runId){
				Message msg = hd.obtainMessage();
				try{
					if(timeLimt>0){
						if(isRun){
							Thread.sleep(1000);
							// With timeoutValue 10, ten one-second sleeps bring timeLimt to 0, and
							// the next pass sends what 0.
							if(id == runId)
								timeLimt--;
						}else{
							msg.what = 1;
							msg.sendToTarget();
						}
					}else{
						isRun = false;
						msg.what = 0;
						msg.sendToTarget();
					}
				}catch(Exception ex){
					isRun = false;
					msg.what = -1;
					msg.sendToTarget();
				}
			}
		}
	};
	
	public void setOnTimeOutListener(OnTimeOutListener otol){
		this.otol = otol;
	}
	
	@Override
	public void show(){
		timeLimt = timeoutValue;
		// The new id makes any loop still running from an earlier show exit.
		runId++;
		isRun = true;
		ThreadPool.runMethod(timeCount);
		if(dialog!=null)
			dialog.show();
		else
			init();
	}
	
	@Override
	public void dismiss(){
		
		// Clearing isRun makes the running loop send what 1 on its next pass.
		isRun = false;
		
		dialog.dismiss();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener odl){
		dialog.setOnDismissListener(odl);
	}
	
}
