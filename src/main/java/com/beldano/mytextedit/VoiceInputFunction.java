/*
 * A helper not tied to any view that opens a speech recognizer dialog for a given Context.
 * beginVoiceInput() sends results to the EditText passed to the two-argument constructor, and
 * beginVoiceInput(listener) sends them to the caller's listener instead. Each call registers the
 * app id, builds a new dialog with the same parameters and shows it.
 */
package com.beldano.mytextedit;

import android.content.Context;
import android.widget.EditText;

import cn.beldano.umlxe.R;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.mscdemo.util.JsonParser;

/**
 * 语音输入功能类
 * 
 * 
 */
public class VoiceInputFunction {
	/**
	 * The field holds the last dialog created by this instance. Each
	 * beginVoiceInput call replaces it.
	 */
	private RecognizerDialog recognizerDialog = null;

	private Context mContext = null;
	/**
	 * Null when the one-argument constructor is used, in which case the default listener drops
	 * every result.
	 */
	private EditText mEditText = null;

	private RecognizerDialogListener recognListener = new RecognizerDialogListener() {

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// 获得讯飞的识别文本结果
			String recognisedText = JsonParser.parseIatResult(results
					.getResultString());
			// 取得EditView
			if (mEditText != null) {
				// An empty field gets the result with setText. Otherwise the result is appended at
				// the end, whatever the cursor position.
				if (mEditText.getText().length() > 0) {
					// 追加文本
					mEditText.append(recognisedText);
				} else
					// 直接写入文本
					mEditText.setText(recognisedText);
			}
		}

		@Override
		public void onError(SpeechError error) {

		}

	};

	/**
	 * 语音输入初始化监听
	 */
	private InitListener mInitListener = new InitListener() {
		// The init code is ignored, so initialization failures go unreported.
		@Override
		public void onInit(int code) {

		}
	};

	/**
	 * 构造语音输入对象
	 * 
	 * @param context
	 */
	public VoiceInputFunction(Context context) {
		// Without an EditText, only beginVoiceInput(listener) delivers results anywhere.
		mContext = context;
	}

	/**
	 * 构造语音输入对象
	 * 
	 * @param context
	 *            上下文
	 * @param mEditText
	 *            数据显示的EditText
	 */
	public VoiceInputFunction(Context context, EditText mEditText) {
		mContext = context;
		this.mEditText = mEditText;
	}

	/**
	 * 开始语音输入
	 */
	public void beginVoiceInput() {
		// 应用ID
		SpeechUtility.createUtility(mContext, "appid" + "="
				+ mContext.getString(R.string.app_id));

		// 1.创建RecognizerDialog对象
		recognizerDialog = new RecognizerDialog(mContext, mInitListener);

		// 2.设置听写参数
		String engine = "iat";
		recognizerDialog.setParameter("cloud_grammar", null);
		// As in the view classes, sample_rate always ends up as 16000.
		recognizerDialog.setParameter("domain", engine);
		// 设置采样率，目前支持16&8K
		if ("rate16k".equals("rate8k"))
			recognizerDialog.setParameter("sample_rate", "8000");
		else
			recognizerDialog.setParameter("sample_rate", "16000");

		/**
		 * 设置dialog监听
		 */
		recognizerDialog.setListener(recognListener);

		// 3.开始听写
		if (recognizerDialog != null && !recognizerDialog.isShowing())
			recognizerDialog.show();
	}

	/**
	 * 开始语音输入
	 * 
	 * @param recogListener
	 *            自定义讯飞中文识别监听
	 */
	public void beginVoiceInput(RecognizerDialogListener recogListener) {
		// 应用ID
		SpeechUtility.createUtility(mContext, "appid" + "="
				+ mContext.getString(R.string.app_id));

		// 1.创建RecognizerDialog对象
		recognizerDialog = new RecognizerDialog(mContext, mInitListener);

		// 2.设置听写参数
		String engine = "iat";
		// Same setup as beginVoiceInput(), except that results go only to recogListener.
		recognizerDialog.setParameter("cloud_grammar", null);
		recognizerDialog.setParameter("domain", engine);
		// 设置采样率，目前支持16&8K
		if ("rate16k".equals("rate8k"))
			recognizerDialog.setParameter("sample_rate", "8000");
		else
			recognizerDialog.setParameter("sample_rate", "16000");

		/**
		 * 设置dialog监听
		 */
		recognizerDialog.setListener(recogListener);

		// 3.开始听写
		if (recognizerDialog != null && !recognizerDialog.isShowing())
			recognizerDialog.show();
	}

}
