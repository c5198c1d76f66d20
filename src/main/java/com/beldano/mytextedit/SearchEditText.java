/*
 * An EditText that draws one icon at its right edge and reacts to touches on it, swapping the icon
 * and the tap action by whether the text is empty. With empty text and voice input enabled, it
 * draws the voice icon, and a tap opens a speech recognizer dialog whose results are inserted at
 * the cursor with ASCII punctuation removed. Once text exists, it draws the input_del_n icon, and
 * a tap clears the text. onDraw computes iconRect, which onTouchEvent uses for hit-testing, and
 * onTextChanged flips isShowVoiceButton and invalidates that area so the matching icon is redrawn.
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

import cn.beldano.umlxe.R;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.mscdemo.util.JsonParser;

/**
 * 语音输入文本控件
 */
public class SearchEditText extends EditText {
	 /**
	  * Static, so one value is shared by all instances of this class.
	  */
	 private static boolean enableVoiceButton = true;
	/**
	 * Starts true, and each text change resets it to whether the text is empty; onDraw and
	 * onTouchEvent both branch on it.
	 */
	private  boolean isShowVoiceButton = true;
	private  boolean hasUsedVoiceButton = false;

	/**
	 * Static and overwritten on every draw with whichever icon the current branch needs.
	 */
	private static  Bitmap voiceIcon = null;

	/**
	 * The hit area of the icon. It stays (0,0,0,0) until the first onDraw, and contains() is false
	 * for an empty rect, so earlier touches never hit.
	 */
	private Rect iconRect = new Rect();
	private RecognizerDialog iatDialog = null;// 语音听写UI
	private Toast mToast = null;

	public SearchEditText(Context context) {
		super(context);
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (enableVoiceButton && isShowVoiceButton) {
			// The bitmap is decoded on every draw. Its width fixes the left edge, so a 48px icon
			// in a 300x100 view gives a rect of (252,10,300,100).
			voiceIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.lx_icon_edit_voice);
			int voicewidth = voiceIcon.getWidth();
			iconRect.set(getWidth() - voicewidth, getHeight() / 10, getWidth(),
					getHeight());
			canvas.drawBitmap(voiceIcon, iconRect.left, iconRect.top, null);
			// 不以父控件的drawable的padding
			setPadding(15, 0, 5, 0);
		} else if (!isShowVoiceButton) {
			voiceIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.input_del_n);
			int voicewidth = voiceIcon.getWidth();
			// The clear icon's area is widened by 1.2, so a 40px icon gives 48. Both the rect and
			// the drawn bitmap then start at width-48, which leaves 8px clear at the right.
			voicewidth = (int) (voicewidth * 1.2);
			iconRect.set(getWidth() - voicewidth, getHeight() / 4, getWidth(),
					getHeight());
			
			canvas.drawBitmap(voiceIcon, iconRect.left, iconRect.top, null);
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		invalidate(iconRect);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		// This is recomputed on every change, so deleting the last character switches back to the
		// voice icon and the voice tap action.
		isShowVoiceButton = text.length() == 0;
		// The guard covers calls from the EditText constructor, which run before this class's
		// field initializers have set iconRect.
		if (iconRect != null) {
			invalidate(iconRect);
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is checked, and every event still reaches super, so normal cursor
		// handling goes on after an icon tap.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isShowVoiceButton && enableVoiceButton) {
				if (iconRect.contains((int) event.getX(), (int) event.getY())) {
					showIatDialog();
				}
			} else {
				if (iconRect.contains((int) event.getX(), (int) event.getY())) {
					// 如果只为一般的清除
					setText("");
				}
			}
		}

		return super.onTouchEvent(event);
	}

	// 直接显示讯飞语音悬浮Dialog
	public void showIatDialog() {
		// Each call registers the app id again and builds a new dialog that replaces iatDialog.
		// The isShowing check below therefore tests only this new dialog.
		hasUsedVoiceButton = true;
		// 应用ID
		SpeechUtility.createUtility(getContext(), "appid" + "="
				+ getContext().getString(R.string.app_id));

		// 1.创建RecognizerDialog对象
		iatDialog = new RecognizerDialog(getContext(), null);

		// 2.设置听写参数
		String engine = "iat";
		iatDialog.setParameter("cloud_grammar", null);
		// sample_rate is always set to 16000, because the two different literals compared below
		// never match.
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

		showTip(getContext().getString(R.string.text_iat_begin));
	}

	/**
	 * One Toast is reused across calls. A null or empty string shows nothing, but it still creates
	 * the Toast if none exists.
	 */
	private void showTip(final String str) {
		if (mToast == null)
			mToast = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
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
			String text = JsonParser.parseIatResult(results.getResultString())
					.replaceAll("[\\p{Punct}]", "");

			// 在光标处插入文本，并将光标移动至插入文本的最后
			int index = getSelectionStart();
			// Text goes in at the selection start. With "abcd" and the cursor at 2, the result
			// "xy" gives "abxycd" with the cursor at 4. At the end, the text is appended and the
			// cursor moves to the new length. The regex removes only ASCII punctuation, so
			// full-width marks such as "，" stay.
			int length = SearchEditText.this.length();
			if (index != length) {
				// 从光标处插入
				getText().insert(index, text);
				setSelection(index + text.length());
			} else {
				// 追加文本
				append(text);
				setSelection(SearchEditText.this.length());
			}

		}

		/**
		 * 识别回调错误.
		 */
		public void onError(SpeechError error) {

		}

	};

}
