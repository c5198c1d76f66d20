/*
 * Builds a trial login form in code. When the account and password pass a local check, it hands
 * them back to the calling activity as a result and closes. No login happens here: the caller
 * reads the values from the result extras.
 */
package cn.beldano.enterprise.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;

/**
 * Trial-account login form of ExperAccountLoginActivity: the account ("name@orgid") and password
 * go back to LoginEnterprise (result RESULT_CODE, extras "username" and "pasword"), which logs in
 * with them.
 */
public class ExperAccountLoginFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		final EditText account = new EditText(getActivity());
		account.setHint("体验账号 (name@orgid)");
		final EditText password = new EditText(getActivity());
		password.setHint("密码");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button login = new Button(getActivity());
		login.setText("体验登录");
		root.addView(account);
		root.addView(password);
		root.addView(login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account is trimmed but the password is sent exactly as typed. The pattern
				// needs at least one character, an '@' and then only digits to the end: "li@123"
				// passes, while "li@abc" and "@123" fail. A blank password also stops here with a
				// toast.
				String name = account.getText().toString().trim();
				// LoginEnterprise reads the org id after the '@'
				if (!name.matches(".+@\\d+") || StringToolKit.isBlank(password.getText().toString())) {
					UIToolKit.showToastShort(getActivity(), "请输入体验账号和密码");
					return;
				}
				Intent data = new Intent();
				data.putExtra("username", name);
				data.putExtra("pasword", password.getText().toString());
				// The result is set before finish so that the caller receives it together with the
				// extras.
				getActivity().setResult(LoginEnterprise.RESULT_CODE, data);
				getActivity().finish();
			}
		});
		return root;
	}
}
