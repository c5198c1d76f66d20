/*
 * Lets the user edit a circle's introduction, starting from the circle passed in the intent.
 * Confirm checks that the network is connected, that the text is not empty and that its word count
 * is within the limit. It then locks the inputs, arms a 10-second timeout and submits the rename
 * request. onCircleRenamed cancels the timeout and posts the result code to myhandle, which on
 * success writes the text to CircleDB and leaves the screen. The activity is registered for
 * replies under "Circle_Indroduce" only between onResume and onPause.
 */
package cn.beldano.um3.ui.circle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class Circle_Indroduce extends BaseActivity implements Protocol_CircleRename.EventHandler{

	/**
	 * The default instance is replaced in onCreate by the "circlebean" extra, which must be
	 * present or getCircleid fails.
	 */
	CircleBean cb = new CircleBean();
	TitlePanel tp;	
	EditText introduce;
	CircleDB circleDB;
	int circleId, version, role;
	/**
	 * Holds the last submitted text so the success case can store exactly what was sent.
	 */
	String introduceStr;
	
	/**
	 * what 0 is success, 1 is failure, 2 is the local timeout and 3 is any other server result.
	 * Every case enables the confirm button and the field again.
	 */
	Handler myhandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				tp.right.setEnabled(true);
				introduce.setEnabled(true);
				if(introduceStr != null)
				{
					Logger.O("introduceStr:" + introduceStr);
					// The database is opened only around the single update and closed at once.
					circleDB.open();
					circleDB.updateCircleIntroducebyCircleId(circleId, introduceStr);
					circleDB.close();
				}
				onBackPressed();
				break;
			case 1:
				tp.right.setEnabled(true);
				introduce.setEnabled(true);
				UIToolKit.showToastLong(context, "圈子简介保存失败!");
				break;
			case 2:
				tp.right.setEnabled(true);
				introduce.setEnabled(true);
				UIToolKit.showToastLong(context, "服务器响应超时,请稍后重试!");
				break;
			case 3:
				tp.right.setEnabled(true);
				introduce.setEnabled(true);
				UIToolKit.showToastLong(context, "服务器异常!");
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_introduce);
		
		circleDB = new CircleDB(context);
		cb = (CircleBean) getIntent().getSerializableExtra("circlebean");
		circleId = cb.getCircleid();
		introduce = (EditText) findViewById(R.id.circle_introduce_content);
		introduce.setText(cb.getCircleIntroduce());
		tp = new TitlePanel(this);
		tp.setTtile("圈子简介");
		tp.setRightTitle("确定");
		tp.left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		tp.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Any state other than 2 gets the not-connected toast and no request is sent.
				if(app.connNotificationState != 2)
				{
					UIToolKit.showToastShort(context, "当前网络未连接,请检查你的网络");
				}else
				{
					String content = introduce.getText().toString();
					if(content.length() > 0)
					{
						introduceStr = content;
						Logger.O("StringToolKit.getWordCount(content):" + StringToolKit.getWordCount(content));
						// The limit is 60 as counted by StringToolKit.getWordCount, not by
						// String.length.
						if(StringToolKit.getWordCount(content) <= 60)
						{
							// Both controls stay disabled until one of the handler cases
							// re-enables them.
							tp.right.setEnabled(false);
							introduce.setEnabled(false);
							// The timeout (what 2) is queued before the request, so a reply can
							// always find it and remove it; with no reply, case 2 runs after 10000
							// ms.
							Message ms = myhandle.obtainMessage();
							ms.what = 2;
							myhandle.sendMessageDelayed(ms, 10000);
							// The reply arrives through onCircleRenamed, but only while this
							// activity is registered in ehMap.
							app.circlerename.RenameRequestSubmit(cb.getCircleid(), 3, content);
						}else
						{
							UIToolKit.showToastShort(context, "圈子简介内容过长,不能超过30个汉字");
						}
					}else
					{
						UIToolKit.showToastShort(context, "圈子简介不能为空");
					}
				}
			}
		});
		
	}
	
	@Override
	protected void onPause() {
		// While paused, replies are not delivered here, yet a queued timeout still fires and
		// re-enables the inputs.
		app.circlerename.ehMap.remove("Circle_Indroduce");
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		app.circlerename.ehMap.remove("Circle_Indroduce");
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		app.circlerename.ehMap.put("Circle_Indroduce", this);
		super.onResume();
	}

	@Override
	public void onCircleRenamed(int umId, int circleId, int packId,
			int result) {
		// Cancels the pending timeout; if it already ran, a late success still saves the text and
		// closes the screen.
		myhandle.removeMessages(2);
		Logger.i("Umid:" + umId + "|circleId:" + circleId + "|packId:" + packId + "|result:" + result);
		Message msg = myhandle.obtainMessage();
		// Result 0 maps to success, 1 to failure and any other value to the generic server-error
		// case.
		if(result == 0)
		{
			msg.what = 0;
			msg.sendToTarget();
		}else if(result == 1)
		{
			msg.what = 1;
			msg.sendToTarget();
		}else
		{
			msg.what = 3;
			msg.sendToTarget();
		}
	}

}
