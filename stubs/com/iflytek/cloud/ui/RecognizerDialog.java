// Stand-in for iFlytek's RecognizerDialog (the dictation dialog of its speech cloud). There is no
// speech engine here: the dialog says so, recognises nothing and reports the error to its listener.
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;

import java.util.HashMap;
import java.util.Map;

public class RecognizerDialog extends Dialog {

    /** iFlytek's code for "speech component not installed". */
    private static final int NO_ENGINE = 21001;
    private static final String NO_ENGINE_TEXT = "语音识别服务不可用";

    private final Map<String, String> params = new HashMap<String, String>();
    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, InitListener initListener) {
        super(context);
        setTitle("语音输入");
        TextView text = new TextView(context);
        text.setText(NO_ENGINE_TEXT);
        text.setPadding(40, 40, 40, 40);
        setContentView(text);
        if (initListener != null) initListener.onInit(NO_ENGINE);
    }

    public void setParameter(String key, String value) {
        params.put(key, value);
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        if (listener != null) listener.onError(new SpeechError(NO_ENGINE, NO_ENGINE_TEXT));
    }
}
