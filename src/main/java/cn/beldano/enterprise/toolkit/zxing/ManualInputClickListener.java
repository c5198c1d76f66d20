/*
 * On click, shows a dialog with one text field. On confirm, the trimmed text goes to the scanner's
 * handleDecode wrapped in a QR_CODE Result.
 */
package cn.beldano.enterprise.toolkit.zxing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * The scanner's right button: the code's text is typed in and handled as if it had been scanned.
 */
public class ManualInputClickListener implements View.OnClickListener {
	private MipcaActivityCapture activity;

	public ManualInputClickListener(MipcaActivityCapture activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final EditText input = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle("手动输入").setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Result has no raw bytes or points, and an empty entry is still
						// passed on as empty text. Cancel only closes the dialog.
						activity.handleDecode(new Result(input.getText().toString().trim(), null, null,
								BarcodeFormat.QR_CODE), null);
					}
				}).setNegativeButton("取消", null).show();
	}
}
