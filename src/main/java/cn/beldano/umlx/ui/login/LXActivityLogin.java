/*
 * Login screen: onCreate sets the layout, wraps its views in a LoginViewHolder, then attaches
 * listeners to the more, remember, login and register controls. initViews has to run before
 * bindListeners, because the listeners are set on the holder's views.
 */
package cn.beldano.umlx.ui.login;

import android.os.Bundle;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.umlxe.R;

public class LXActivityLogin extends BaseActivity {
	LoginViewHolder views;
	
	PopupMenu moreDialog;
	PopupMenu sharePopup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.lx_acitvity_login);
		initViews();
		bindListeners();
	}

	private void initViews() {
		views=new LoginViewHolder(this, this);
	}

	public void bindListeners(){
		// These two entries are handed to the more-button listener.
		String[] moreTexts= new String[]{"云记事本","日志"};
		views.moreButton.setOnClickListener(new MoreClickListener(this, moreTexts));
		views.rememberCheckBox.setOnCheckedChangeListener(new RememberCheckedChangeListener(this));
		views.loginButton.setOnClickListener(new LoginClickListener(this));
		views.registerButton.setOnClickListener(new RegisterClickListener(this));
	}
}
