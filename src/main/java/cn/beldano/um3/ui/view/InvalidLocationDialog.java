/*
 * Shows a non-cancellable dialog saying the user's location could not be obtained, with a retry
 * button and a plain dismiss button. Each constructor stores the retry listener and then runs
 * init. init inflates the layout, turns off back-key and outside-touch cancelling, and binds the
 * prompt and buttons in initControl.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.beldano.umlxe.R;

public class InvalidLocationDialog extends Dialog{

	private Context m_context = null;
	private LayoutInflater m_inflater = null;
	private View m_viewParent = null;
	private TextView mTextSignTitle,mTextPrompt;
	private Button mBtnRetry,mBtnSubmit;
	
	private OnRetryListener mRetryListener;
	
	public InvalidLocationDialog(Context context, int theme,OnRetryListener retryListener) {
		super(context, theme);
		mRetryListener = retryListener;
		init(context);
	}

	public InvalidLocationDialog(Context context,OnRetryListener retryListener) {
		super(context);
		mRetryListener = retryListener;
		init(context);
	}
	
	public InvalidLocationDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener,OnRetryListener retryListener) {
		// The cancelable argument is overridden by the setCancelable(false) that init calls
		// afterwards.
		super(context, cancelable, cancelListener);
		mRetryListener = retryListener;
		init(context);
	}
	
	private void init(Context context){
		this.m_context = context;
		this.m_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_viewParent = m_inflater.inflate(R.layout.dialog_invalid_location,
				null);
		setContentView(m_viewParent);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		initControl(context,m_viewParent);
	}
	
	private void initControl(Context context,View viewParent){
		mTextSignTitle = (TextView)viewParent.findViewById(R.id.title_text_dialog_invalid_location);
		mTextPrompt = (TextView)viewParent.findViewById(R.id.content_text_dialog_invalid_location);
		mTextPrompt.setText("未获取到您的位置，请检查定位设置");
		mBtnRetry = (Button)viewParent.findViewById(R.id.retry_btn_dialog_invalid_location);
		mBtnSubmit = (Button)viewParent.findViewById(R.id.submit_btn_dialog_invalid_location);

		mBtnRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Retry notifies the listener and closes only when a listener is set; with a null
				// listener this button does nothing and the dialog stays open.
				if(null!=mRetryListener){
					mRetryListener.onRetry();
					dismiss();
				}
			}
		});
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Closes without calling the retry listener.
				dismiss();
			}
		});
		
	}
	
	public interface OnRetryListener {  
		void onRetry();
    }
}
