package cn.beldano.um3.ui.tax;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/** Lets the user choose the account type (QQ, taxpayer id, phone, e-mail); types count from 1. */
public class LoginStyleClickListener implements View.OnClickListener {
	private Tax_Login activity;

	public LoginStyleClickListener(Tax_Login activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(activity).setTitle("选择登录类型")
				.setItems(activity.loginStyleNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.loginStyle = which + 1;
						activity.loginStyleText.setText(activity.loginStyleNames[which]);
					}
				}).show();
	}
}
