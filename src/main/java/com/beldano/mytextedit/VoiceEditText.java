/*
 * An EditText that shows a voice icon at its bottom-right corner only while it has focus, and
 * opens a speech recognizer dialog when that icon is tapped. onFocusChanged sets isShowVoiceButton
 * and invalidates iconRect. onDraw decodes the shared bitmap lazily, sets iconRect flush with the
 * corner and draws the icon. onTouchEvent hit-tests iconRect on ACTION_DOWN. Recognized text is
 * inserted at the cursor, and a result that is exactly "。" gets a line break after it.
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
 * 拥有语音输入按钮的EditText
 * 
 */
public class VoiceEditText extends EditText {

	/**
	 * Public and static, so any caller can turn the icon off for every instance at once.
	 */
	public static boolean enableVoiceButton = true;

	/**
	 * Starts false, so no icon is drawn and no tap is handled until the view gains focus.
	 */
	boolean isShowVoiceButton = false;
	boolean hasUsedVoiceButton = false;

	/**
	 * Decoded once and then shared by all instances, because onDraw only decodes it while it is
	 * null.
	 */
	static  Bitmap voiceIcon = null;

	Rect iconRect = new Rect();

	RecognizerDialog iatDialog;// 语音听写UI
	Toast mToast = null;

	public VoiceEditText(Context context) {
		super(context);
	}

	public VoiceEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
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
					int voicewidth = voiceIcon.getWidth();
					// The icon sits flush with the bottom-right corner. A 40x40 icon in a 300x100
					// view gives a rect of (260,60,300,100).
					iconRect.set(getWidth() - voicewidth, getHeight()
							- voiceIcon.getHeight(), getWidth(), getHeight());
					canvas.drawBitmap(voiceIcon, iconRect.left, iconRect.top,
							null);
					// 清除自身的padding
					setPadding(0, 0, 0, 0);
				}
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Focus alone decides visibility, and the text content does not change this flag.
		isShowVoiceButton = focused;
		if (iconRect != null) {
			invalidate(iconRect);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		// This redraws only when the focus flag differs from text emptiness, for example when
		// focused with text present. The flag itself is left unchanged here.
		if (isShowVoiceButton != (text.length() == 0)) {
			if (iconRect != null) {
				invalidate(iconRect);
			}
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The width check skips touches until the icon has been drawn at least once while
			// focused, because iconRect stays empty until then.
			if (iconRect != null && iconRect.width() > 0) {
				// 如果语音输入是可显示的
				if (isShowVoiceButton && enableVoiceButton) {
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
		hasUsedVoiceButton = true;
		// 应用ID
		SpeechUtility.createUtility(getContext(), "appid" + "="
				+ getContext().getString(R.string.app_id));

		// 1.创建RecognizerDialog对象
		iatDialog = new RecognizerDialog(getContext(), null);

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

		showTip(getContext().getString(R.string.text_iat_begin));
	}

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
	RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {
		/**
		 * 讯飞中文识别结果的返回
		 */
		public void onResult(RecognizerResult results, boolean isLast) {

			// 获得讯飞的识别文本结果
			String text = JsonParser.parseIatResult(results.getResultString());
			// A lone full stop is followed by a newline, so the next result starts on a fresh
			// line.
			if ("。".equals(text)) {
				text = text + "\n";
			}

			// 在光标处插入文本，并将光标移动至插入文本的最后
			int index = getSelectionStart();
			int length = VoiceEditText.this.length();
			// If the cursor is before the end, the text is inserted there and the cursor is placed
			// after it. Otherwise the text is appended and the cursor moves to the end.
			if (index != length) {
				// 从光标处插入
				getText().insert(index, text);
				setSelection(index + text.length());
			} else {
				// 追加文本
				append(text);
				setSelection(VoiceEditText.this.length());
			}

		}

		/**
		 * 识别回调错误.
		 */
		public void onError(SpeechError error) {

		}

	};

}
