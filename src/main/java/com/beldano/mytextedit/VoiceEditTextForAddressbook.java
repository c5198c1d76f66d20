/*
 * An EditText that draws a voice icon, vertically centred near its right edge, while
 * isShowVoiceButton is true, and opens a speech recognizer dialog when that area is tapped.
 * Visibility is not tied to focus or text. Callers switch it with setVoiceTagVisible and
 * setVoiceTagInvisible, and a non-empty recognition result hides it. Recognized text has
 * full-width commas and full stops removed and is always appended at the end. The dialog and toast
 * are built from mContext, which setContext can replace.
 */
package com.beldano.mytextedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.mscdemo.util.JsonParser;

/**
 * 拥有语音输入按钮的EditText
 * 
 */
public class VoiceEditTextForAddressbook extends EditText {

	public static boolean enableVoiceButton = true;

	/**
	 * Starts true, so the icon is shown from the first draw until a caller or a recognition result
	 * clears it.
	 */
	private  boolean isShowVoiceButton = true;

	private  static Bitmap voiceIcon = null;

	private Rect iconRect = new Rect();

	private RecognizerDialog iatDialog;// 语音听写UI
	private Toast mToast = null;

	/**
	 * Set by both constructors. showIatDialog and showTip use it instead of getContext().
	 */
	private Context mContext = null;

	public VoiceEditTextForAddressbook(Context context) {
		super(context);
		mContext = context;
	}

	public VoiceEditTextForAddressbook(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (enableVoiceButton) {
			if (isShowVoiceButton) {
				if (iconRect != null) {
					if (voiceIcon == null)
						voiceIcon = BitmapFactory.decodeResource(
								getResources(), R.drawable.lx_icon_edit_voice);
					// The hit area is a fixed 60dp converted by UIToolKit.dip2px, not the bitmap
					// width. Its top centres the icon: in a view 100px high, a 40px icon gives top
					// 30.
					int ds = UIToolKit.dip2px(MyApp.myApp, 60);
					iconRect.set(
							getWidth() - ds,
							(getHeight() - voiceIcon
									.getHeight()) / 2, getWidth(),
							getHeight());
					canvas.drawBitmap(voiceIcon, iconRect.left, iconRect.top,
							null);
					// 调整自身绘图范围（同时增加左，右padding）

					int leftdis = UIToolKit.dip2px(MyApp.myApp, 45);
					// Left padding is 45dp converted by dip2px, and right padding is a raw 100
					// pixels, which keeps the text away from the icon.
					setPadding(leftdis,0, 100, 0);
				}
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Focus changes leave icon visibility untouched in this variant.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (iconRect != null && iconRect.width() > 0) {
				// 如果语音输入是可显示的
				if (isShowVoiceButton) {
					// Unlike VoiceEditText, enableVoiceButton is not checked here; only
					// isShowVoiceButton and the rect gate the tap.
					if (iconRect
							.contains((int) event.getX(), (int) event.getY())) {
						showIatDialog();
					}
				}
			}
		}

		return super.onTouchEvent(event);
	}

	// 直接显示讯飞语音悬浮Dialog
	public void showIatDialog() {
		// 应用ID
		SpeechUtility.createUtility(mContext, "appid" + "="
				+ mContext.getString(R.string.app_id));

		// 1.创建RecognizerDialog对象
		iatDialog = new RecognizerDialog(mContext, null);

		// 2.设置听写参数
		String engine = "iat";
		iatDialog.setParameter("cloud_grammar", null);
		iatDialog.setParameter("domain", engine);
		// 设置采样率，目前支持16&8K
		if ("rate16k".equals("rate8k"))
			iatDialog.setParameter("sample_rate", "8000");
		else
			iatDialog.setParameter("sample_rate", "16000");

		/**
		 * 设置dialog监听
		 */
		iatDialog.setListener(recognizerDialogListener);

		// 3.开始听写
		if (!iatDialog.isShowing())
			iatDialog.show();

		showTip(mContext.getString(R.string.text_iat_begin));
	}

	private void showTip(final String str) {
		if (mToast == null)
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
		if (!TextUtils.isEmpty(str)) {
			mToast.setText(str);
			mToast.show();
		}
	}

	/**
	 * 自定义讯飞中文识别监听
	 */
	private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {
		/**
		 * 讯飞中文识别结果的返回
		 */
		public void onResult(RecognizerResult results, boolean isLast) {

			// 获得讯飞的识别文本结果
			String text = JsonParser.parseIatResult(results.getResultString());
            // The icon is hidden only by a non-empty result. The flag takes effect on the next
            // draw, which the append below triggers.
            if (text.length()>0) {
            	setVoiceTagInvisible();
            }
            
			// Full-width commas and full stops are removed, so "a，b。" becomes "ab".
			if (text.contains("，")){
				text = text.replace("，", "" );
			}
			
			if(text.contains("。")){
				text = text.replace("。", "" );
			}
			
			
				// 追加文本
				append(text);
				// The cursor is placed at the end no matter where it was before the result
				// arrived.
				setSelection(VoiceEditTextForAddressbook.this.length());
		}

		/**
		 * 识别回调错误.
		 */
		public void onError(SpeechError error) {

		}

	};

	public void setVoiceTagVisible(){
		isShowVoiceButton = true;
	}
	public void setVoiceTagInvisible(){
		isShowVoiceButton = false;
	}

	/**
	 * This affects only dialogs created later. A Toast that already exists keeps the context it
	 * was made with.
	 */
	public void setContext(Context context){
		mContext = context;
	}
}
