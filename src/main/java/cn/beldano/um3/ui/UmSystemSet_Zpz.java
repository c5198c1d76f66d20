/*
 * Shows and overwrites four saved connection values in the "UM2config" preferences: the phone
 * number, IP and port as strings and the UMid as an int. onCreate loads them into edit fields, and
 * the finish button writes them back under the same keys and closes the screen.
 */
package cn.beldano.um3.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import cn.beldano.umlxe.R;

/**
 * 显示并修改已保存的配置(电话号码、IP、UMid、端口)
 */
public class UmSystemSet_Zpz extends BaseActivity {
	
	EditText phoneNumberEdit,ipEdit,umIdEdit,portEdit;
	Button finishButton;
	
	//共享参数
	SharedPreferences preferences;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemset_zpz);

		//Edittext
		phoneNumberEdit=(EditText) load(R.id.edit_phonenumber);
		ipEdit=(EditText) load(R.id.edit_ip);
		umIdEdit=(EditText) load(R.id.edit_umid);
		portEdit=(EditText) load(R.id.edit_port);
		
		//Button
		finishButton=(Button) load(R.id.btn_finish);
		
		//获取共享参数
		preferences=getSharedPreferences("UM2config", MODE_PRIVATE);
		
		//载入已经保存的配置
		loadSavedConfig();
		
		finishButton.setOnClickListener(new ZpzFinishClick(this));
	}
	
	/**
	 * 载入已经保存的配置（包括phonenumber,ip,umid,port）
	 */
	final void loadSavedConfig(){
		// Missing keys show "-1"; the UMid is stored as an int, so it is turned into text before
		// display.
		phoneNumberEdit.setText(preferences.getString("phoneNum", "-1"));
		umIdEdit.setText(preferences.getInt("UMid", -1)+"");
		portEdit.setText(preferences.getString("zpz_port", "-1"));
		ipEdit.setText(preferences.getString("zpz_ip", "-1"));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	/** The finish button: saves the four fields under the keys loadSavedConfig reads, then leaves. */
	static class ZpzFinishClick implements android.view.View.OnClickListener {
		private final UmSystemSet_Zpz act;

		ZpzFinishClick(UmSystemSet_Zpz act) {
			this.act = act;
		}

		@Override
		public void onClick(android.view.View v) {
			SharedPreferences.Editor editor = act.preferences.edit();
			editor.putString("phoneNum", act.phoneNumberEdit.getText().toString());
			try {
				// Parsing happens before commit, so a value such as "12a" flags the field, moves
				// focus to it and returns without saving any of the four values, the phone number
				// already put included.
				editor.putInt("UMid", Integer.parseInt(act.umIdEdit.getText().toString().trim()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				act.umIdEdit.setError("请输入数字");
				act.umIdEdit.requestFocus();
				return;
			}
			editor.putString("zpz_port", act.portEdit.getText().toString());
			editor.putString("zpz_ip", act.ipEdit.getText().toString());
			// Commit runs before finish, so the values are on disk when the screen closes.
			editor.commit();
			act.finish();
		}
	}
}
