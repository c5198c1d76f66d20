/*
 * Edits or adds a contact held on the server, with a name and up to three numbers stored as one
 * string joined by "^#". Intent extras supply the original name, numbers and group; when
 * "addcontact" is set, the screen starts from empty values instead. Saving checks the fields,
 * compares them with the originals and sends "numbers;name;group" through app.contactRepairer.
 * Results come back through onResult while the activity is registered in ehMap. A success message
 * on the handler shows a toast, passes the contact to AddressBook_Internet_Repair and closes the
 * screen.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Protocol_ContactRepairToServer;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

public class EditInternetContact extends Activity implements Protocol_ContactRepairToServer.EventHandler{
	TextView titleView;
	EditText nameEdit;
	EditText num1Edit;
	LinearLayout num2Row;
	LinearLayout num3Row;
	EditText num2Edit;
	EditText num3Edit;
	ImageButton backButton;
	TextView saveButton;
	MyApp app;
	boolean isAddMode;
	private InputMethodManager inputMethodManager;
	
	String originalName = null;		//联系人的原姓名
	String originalNumber = null;	//联系人的原电话
	String groupName = null;		//群组的名字
	
	int serverCount;	//服务器联系人数量
	
	/**
	 * Created along with the activity on the main thread, so messages sent from onResult are
	 * handled there.
	 */
	Handler handler = new ResultHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
		setContentView(R.layout.editinternetcontact);
		this.inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		app = (MyApp)this.getApplication();
		num2Row = (LinearLayout)this.findViewById(R.id.edit_linelayout_name_num2);
		num3Row = (LinearLayout)this.findViewById(R.id.edit_linelayout_name_num3);
		// Registers for repair results under this key; onPause removes it and onResume puts it
		// back.
		app.contactRepairer.ehMap.put("editInternetContact", this);
		nameEdit = (EditText)findViewById(R.id.edit_contact_edittext_name);
		num1Edit = (EditText)findViewById(R.id.edit_contact_edittext_num1);
		backButton = (ImageButton)findViewById(R.id.edit_internet_contact_back);
		saveButton = (TextView)findViewById(R.id.edit_internet_contact_btnsave);
		titleView = (TextView)findViewById(R.id.edit_internet_contact_title);
		num2Edit = (EditText)findViewById(R.id.edit_contact_edittext_num2);
		num3Edit = (EditText)findViewById(R.id.edit_contact_edittext_num3);
		
		originalName = this.getIntent().getStringExtra("name");
		originalNumber = this.getIntent().getStringExtra("num");
		groupName = this.getIntent().getStringExtra("groupname");
		isAddMode = this.getIntent().getBooleanExtra("addcontact", false);
		serverCount = this.getIntent().getIntExtra("servercount", 0);
		System.out.println("===============servercount:" + serverCount);
		System.out.println("edittext==" + nameEdit.getText().toString() + "a--");
		if(isAddMode){
			titleView.setText(R.string.add_contact);
			// Add mode starts from empty originals, so hasChanges treats any typed name or number
			// as a change.
			originalName = "";
			originalNumber = "";
		}
		if(originalName != null)
			nameEdit.setText(originalName);
		if(originalNumber != null){
			// The separator is escaped because "^" is a regex anchor. For example, "111^#222"
			// splits into two parts and shows the second row; more than three parts match no case,
			// so no number field is filled.
			String[] num = originalNumber.split("\\^#");
			Log.i("EditInternetContact","num："+originalNumber+" Length:"+num.length);
			switch(num.length){
				case 1:
					num1Edit.setText(num[0]);
					break;
				case 2:
					num1Edit.setText(num[0]);
					num2Row.setVisibility(View.VISIBLE);
					num2Edit.setText(num[1]);
					break;
				case 3:
					num1Edit.setText(num[0]);
					num2Row.setVisibility(View.VISIBLE);
					num2Edit.setText(num[1]);
					num3Row.setVisibility(View.VISIBLE);
					num3Edit.setText(num[2]);
					break;
			}
		}
		
		//后退事件
		backButton.setOnClickListener(new BackClickListener3(this));
		
		//保存事件
		saveButton.setOnClickListener(new SaveClickListener(this));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() 
	{
		app.contactRepairer.ehMap.remove("editInternetContact");
		super.onDestroy();
	}
	
	
	@Override
	public void onResult(int result)
	{
		System.out.println("-------result------------" + result);
		// Only result 0 counts as success; other values are ignored here.
		if(result == 0)
		{
			// The UI work goes through the handler, with arg1 set to 1 for an edit and 2 for an
			// add.
			Message m = handler.obtainMessage();
			if(!isAddMode)
				m.arg1 = 1;
			else
				m.arg1 = 2;
			m.sendToTarget();
			// Taking the current name as the original stops hasChanges from reporting this name as
			// a change.
			originalName = nameEdit.getText().toString();
		}
	}
	
	final boolean hasChanges()
	{
		boolean r = false;
		// The name is checked first; the numbers are compared only when the name is unchanged, and
		// a null original skips its check.
		if (originalName != null && !originalName.equals(nameEdit.getText().toString()))
			r = true;
		
		if(!r){
			if(originalNumber != null){
				String n1 = getTelephone();
				System.out.println("tel:"+n1+" num:"+originalNumber);
				if(!originalNumber.equals(n1)){
					r = true;
				}
			}
		}
		return r;
	}
	
	final void save(int networkType)
	{
		// Hides the soft keyboard of the focused view before any toast or request.
		inputMethodManager.hideSoftInputFromWindow(EditInternetContact.this.getCurrentFocus().getWindowToken(), 0);
		String tel = getTelephone();
		// The checks run in order: an empty name or number stops with a prompt, then the number
		// format is checked, then unchanged fields stop with a prompt; only after all three is a
		// request sent.
		if(tel.equals("") || nameEdit.getText().toString().equals(""))
			Toast.makeText(this, "姓名或者电话不能为空", Toast.LENGTH_LONG).show();
		else
		{
			if(!StringToolKit.isMoblieNumber(tel))
				UIToolKit.showToastShort(this, "手机号码格式不正确");
			else
			{
				if (hasChanges())
				{
					
					// originalNumber identifies the contact being replaced; in add mode it is "".
					if (networkType == 0)
					{
						// Type 0 and type 2 both send all number fields joined. The payload is
						// "number;name;group", e.g. "111^#222;A;G".
						app.contactRepairer.updateContact(networkType, originalNumber, 
								tel + ";" + nameEdit.getText().toString() + ";" + 
									groupName);
					}
					else if ( networkType == 2)
					{
						String number = this.getTelephone();
						app.contactRepairer.updateContact(networkType, originalNumber,
								number + ";" + nameEdit.getText().toString() + ";" + 
									groupName);
					}
				}
				else
					UIToolKit.showToastShort(this, "联系人没有发生变化");
			}
		}
	}
	
	private void confirmDiscard(Context c)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(R.string.prompt);
		builder.setMessage("姓名或者电话已经更改,你确定要放弃编辑？");
		builder.setPositiveButton(R.string.confirm, new DiscardConfirmListener(this));
		builder.setNegativeButton(R.string.cancel, new DiscardCancelListener(this));
		builder.show();
	}
	
	@Override
	protected void onPause() {
		
		// Stops receiving repair results while the screen is not in the foreground.
		app.contactRepairer.ehMap.remove("editInternetContact");

		// The keyboard is hidden only when a view has focus.
		if(inputMethodManager != null){  
            View view = EditInternetContact.this.getCurrentFocus();  
            if (view != null){  
            	inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);  
            }
        }
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.contactRepairer.ehMap.put("editInternetContact", this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isReturn = false;
		// Back is consumed in both cases: unchanged fields close the screen, and changed ones ask
		// first through confirmDiscard.
		if(keyCode == KeyEvent.KEYCODE_BACK){
				if(this.hasChanges()){
					//弹窗
					this.confirmDiscard(this);
				}
				else
					EditInternetContact.this.finish();
			isReturn = true;
		}else{
			isReturn = super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}
	
	final String getTelephone()
	{
		// Worked example: "", "222", "333" joins to "^#222^#333", whose leading "^#" is cut to
		// give "222^#333", the form that onCreate splits again. Empty second or third fields are
		// left out.
		String tel0 = num1Edit.getText().toString();
		if(!num2Edit.getText().toString().equals("")){
			tel0 += ("^#" + num2Edit.getText().toString());
		}
		if(!num3Edit.getText().toString().equals("")){
			tel0 += ("^#" +num3Edit.getText().toString());
		}	
		if(tel0.indexOf("^#") == 0)	//去除第一个“^#”
			tel0 = tel0.substring(tel0.indexOf("^#") + 2);
		System.out.println("getTel: tel0" + tel0);
		return tel0;
	}

	/**
	 * Shows the outcome of a save (arg1 1 edited, 2 added), hands the saved contact to the repair
	 * list and closes the screen.
	 */
	static class ResultHandler extends Handler {
		final EditInternetContact act;

		ResultHandler(EditInternetContact act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// Other arg1 values are ignored.
			if (msg.arg1 == 1 || msg.arg1 == 2) {
				UIToolKit.showToastShort(act, msg.arg1 == 1 ? "修改成功" : "添加成功");
				AddressBook_Internet_Repair.pendingNumber = act.getTelephone();
				AddressBook_Internet_Repair.pendingName = act.nameEdit.getText().toString();
				act.finish();
			}
		}
	}

	/** Back asks before discarding changes, as the back key does. */
	static class BackClickListener3 implements View.OnClickListener {
		final EditInternetContact act;

		BackClickListener3(EditInternetContact act) {
			this.act = act;
		}

		public void onClick(View v) {
			if (act.hasChanges())
				act.confirmDiscard(act);
			else
				act.finish();
		}
	}

	/** Saves as an added contact (type 2) in add mode, else as an edit (type 0). */
	static class SaveClickListener implements View.OnClickListener {
		final EditInternetContact act;

		SaveClickListener(EditInternetContact act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.save(act.isAddMode ? 2 : 0);
		}
	}

	static class DiscardConfirmListener implements DialogInterface.OnClickListener {
		final EditInternetContact act;

		DiscardConfirmListener(EditInternetContact act) {
			this.act = act;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Confirming closes the screen without saving.
			act.finish();
		}
	}

	static class DiscardCancelListener implements DialogInterface.OnClickListener {
		final EditInternetContact act;

		DiscardCancelListener(EditInternetContact act) {
			this.act = act;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
