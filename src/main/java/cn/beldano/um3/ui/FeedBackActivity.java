/*
 * Screen where the user types feedback and sends it through the app-wide message object held by
 * MyApp. The title panel's right button reads the text box and passes non-empty text to
 * sendMessage with type 800 and the shared messageId. On success it shows a toast, hides the
 * keyboard and closes the screen. onResume registers the screen as MyApp.currentActivity, and act
 * is set on resume and cleared on pause.
 */
package cn.beldano.um3.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class FeedBackActivity extends  BaseActivity{

	private FeedBackActivity act;
	private MyApp myApp;
	
	Context context = this;
	EditText editText;
	private TitlePanel tp;
	private InputMethodManager imm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		myApp = (MyApp) getApplication();
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.feedback);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		editText = (EditText)findViewById(R.id.edittext_feedback);
		
		tp=new TitlePanel(act);
		tp.setTtile("建议反馈");
		tp.doRight(true);
		tp.setRightTitle("发送");
		tp.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String data = editText.getText().toString();
				// Empty text never reaches sendMessage; it only shows a prompt toast.
				if(data.length() > 0){
					boolean sent = false;
					try {
					 	myApp.message.sendMessage(800, myApp.messageId, data,null,0,0);
					 	sent = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The id advances after every attempt, whether or not sendMessage threw, so
					// the next send always uses a new messageId.
					myApp.messageId++;
					if (!sent) {
						UIToolKit.showToastShort(context, "反馈发送失败，请重试！");
						return;
					}
					// Shown only when the send above succeeded.
					UIToolKit.showToastShort(FeedBackActivity.this, getString(R.string.feedback_succ_prompt));
					// Hides the soft keyboard of the focused view before the screen closes.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
					finish();                         
								
				}else{
						
					UIToolKit.showToastShort(context, "请输入反馈内容！");
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		
		// The keyboard is hidden before the default back handling closes the screen.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);                           
				
				
		super.onBackPressed();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		MyApp.currentActivity = this;
	}

}
