/*
 * Shows a card (the PersonalInfor passed in the intent) as an editable form and sends the edited
 * card to the server on Save. onCreate registers the activity with the app's save protocol, binds
 * the views, then fills them from the card; onDestroy removes that registration. Sex, the date
 * row, birthday and ID card are set through dialogs whose listeners write back into the form. The
 * save listener reads the editable rows back into the same card object. The server's answer
 * arrives in onSavePersonalInforToServer, which closes the screen on success.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.protocol.Protocol_savePersonalInforToServer;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.WheelDataDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class PersonalInfor_Edit_New extends Activity implements
		GestureDetector.OnGestureListener,View.OnClickListener,Protocol_savePersonalInforToServer.EventHandler {
	
	TextView nameView;
	TextView sexView;
	TextView dateView;
	TextView tipsNameView;
	TextView tipsSexView;
	TextView tipsDateView;
	TextView keyView1;
	TextView keyView2;
	TextView keyView3;
	TextView keyView4;
	TextView keyView5;
	TextView keyView6;
	TextView keyView7;
	TextView keyView8;
	TextView keyView9;
	EditText valueView1;
	EditText valueView2;
	EditText valueView3;
	EditText valueView4;
	EditText valueInput8;
	EditText valueInput9;
	EditText valueView5;
	EditText valueView6;
	EditText valueView7;
	
	ScrollView inputPanel;
	
	/**
	 * The card being edited, read from the intent extra "personalInfor". Save overwrites its
	 * fields in place before sending it, so after a failed save this object still holds the edits.
	 */
	PersonalInfor personalInfor;
	
	
	Context context = PersonalInfor_Edit_New.this;
	String unsetText = "未填写";
	String verifiedText = "(已验证)";
	String unverifiedText = "(未验证)";
	
	GestureDetector gestureDetector;
	
	InputDialog.OnFinishListener dateCallback;
	
	int sexIndex = 0;
	
	MyApp app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalinfor_edit_new);
		app = (MyApp)this.getApplication();
		// Save results are delivered to the handlers in this map, so the activity has to be
		// registered before any Save tap; onDestroy removes the same key.
		app.savePersonalInforToServer.ehMap.put("PersonalInfor_Edit_New", PersonalInfor_Edit_New.this);
		personalInfor = (PersonalInfor) getIntent().getSerializableExtra("personalInfor");
		gestureDetector = new GestureDetector(PersonalInfor_Edit_New.this);
		
		initViews();
		
		// A missing extra leaves personalInfor null, and fillData's first access then throws. The
		// catch turns that, or any other fill error, into a toast instead of a crash.
		try{
			fillData();
		}catch (Exception e) {
			UIToolKit.showToastShort(context, "数据加载异常");
		}
		// Giving focus to the title bar's right button keeps it off the text fields. Together with
		// the hidden soft-input mode, this keeps the keyboard from popping up when the form opens.
		titleBar.right.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  

	}
	
	TitlePanel titleBar;
	//初始化界面控件
	private void initViews() {
		//绑定标题栏
		inputPanel = (ScrollView) findViewById(R.id.panel_input);
		titleBar = new TitlePanel(PersonalInfor_Edit_New.this);
		titleBar.setTtile("修改名片");
		titleBar.left.setOnClickListener(new EditNewBackListener(this));
		titleBar.setRight(R.drawable.x_bg_title_save);
		titleBar.setRightTitle("保存");
		titleBar.right.setOnClickListener(new EditNewSaveListener(this));
		findKeyAndValueViews();
		nameView = (TextView) findViewById(R.id.name);
		sexView = (TextView) findViewById(R.id.sex);
		dateView = (TextView) findViewById(R.id.date);
		tipsNameView = (TextView) findViewById(R.id.tips_name);
		tipsSexView = (TextView) findViewById(R.id.tips_sex);
		tipsDateView = (TextView) findViewById(R.id.tips_date);
		sexView.setOnClickListener(PersonalInfor_Edit_New.this);
		dateView.setOnClickListener(PersonalInfor_Edit_New.this);
		tipsSexView.setOnClickListener(PersonalInfor_Edit_New.this);
		tipsDateView.setOnClickListener(PersonalInfor_Edit_New.this);
		dateCallback = new EditNewDateListener(this);
		
	}

	/**
	 * Blank text, as judged by StringToolKit.isBlank, becomes "未设置". The save listener refuses
	 * that exact text as a name, so the placeholder is never stored.
	 */
	private String valueOrUnset(String msg){
		if(StringToolKit.isBlank(msg))
			return "未设置";
		return msg;
	}
	
	private void fillData(){
		
		nameView.setText(valueOrUnset(personalInfor.getName()));
		int sexInt = 0;
		// Sex is stored as a numeric string. An unparsable or missing value leaves sexInt at 0 and
		// shows "男", and any non-zero number, such as "2", shows "女". Save writes back "0" or "1"
		// from the shown text.
		try{
			sexInt = Integer.parseInt(personalInfor.getSex());
		}catch (Exception e) {
		}
		String sexStr = sexInt == 0 ? "男" : "女";
		sexView.setText(sexStr);
		
		Logger.log("Edit->age:"+personalInfor.getAge());
		
		// The row named date holds the age string, not a date; Save copies it back with setAge.
		dateView.setText(personalInfor.getAge());
		
		valueView1.setText(personalInfor.getCompany());
		
		long datel = personalInfor.getBirthday();
		
		String dateStr = PersonalInfor.formatDate(datel);
		
		valueView2.setText(dateStr);
		valueView3.setText(personalInfor.getDepartment());
		valueView4.setText(personalInfor.getIdCard());
		
		
		
		String tempStr0 = DataManager.getInstance().mySelf().key();
		
		String tempStr1 = app.isActivated ? verifiedText: unverifiedText;
		
		String color = app.isActivated ? "#00ff00" : "#ff0000";
		
		// The phone row is the own key followed by the verification mark: "(已验证)" in green when
		// the app is activated, "(未验证)" in red otherwise. The font tag wraps only the mark, so
		// only the mark is colored. The row is not focusable, and Save never reads it.
		Spanned phoneStr = Html.fromHtml(tempStr0+
				"<font color=\""+color+"\">  "+tempStr1+"  </font>");
		
		
		valueView5.setText(phoneStr);
		valueView6.setText(personalInfor.getAddress());
		valueView7.setText(personalInfor.getEmail());
		valueInput8.setText(personalInfor.getPersonalSite());
		valueInput9.setText(personalInfor.getSignature());
		
		// Birthday and ID card are not focusable (see findKeyAndValueViews), so taps reach these
		// listeners, which edit them only through dialogs.
		valueView2.setOnClickListener(new EditNewBirthdayClickListener(this));
		valueView4.setOnClickListener(new EditNewIdCardClickListener(this));
	}


	/**
	 * type is the item preselected in the dialog, 0 for "男" and 1 for "女"; the choice listener
	 * writes the chosen text and closes the dialog.
	 */
	private void showSexDialog(int type){
		new AlertDialog.Builder(PersonalInfor_Edit_New.this)     
		.setTitle("选择性别") 
		.setSingleChoiceItems(new String[]{"男", "女"}, type,     
		  new EditNewSexChoiceListener(this)).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops save answers from reaching a destroyed activity.
		app.savePersonalInforToServer.ehMap.remove("PersonalInfor_Edit_New");
	}
	
	

	@Override
	public void onSavePersonalInforToServer(int type, int result, int id_new, int id_old) {
		Logger.traceFor(context,"result:"+result+"|"+id_new);
		// A result of 0 shows success and closes the screen. Any other value only shows the
		// failure toast, so the form stays open with its edits for another Save.
		if(result == 0){
			Toast.makeText(context, "修改成功！", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			Toast.makeText(context,"修改失败！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sex:
		case R.id.tips_sex:
			// The dialog opens on the current choice: the text "男" preselects 0, and anything else
			// preselects 1.
			if("男".equals(sexView.getText().toString()))
				showSexDialog(0);
			else
				showSexDialog(1);
			break;
		case R.id.date:
		case R.id.tips_date:
			// Index -2 tells EditNewDateListener to put the picked value into dateView. When the
			// shown text is longer than 8 characters the dialog gets an empty value; a shorter
			// text leaves it at its own start value.
			WheelDataDialog dialog = new WheelDataDialog(context, dateCallback,-2);
			if( dateView.getText().toString().length()>8)
				dialog.setData("");
			dialog.show();
			break;
		}
	}

	private void findKeyAndValueViews(){
		keyView1 = (TextView) findViewById(R.id.key1);
		keyView2 = (TextView) findViewById(R.id.key2);
		keyView3 = (TextView) findViewById(R.id.key3);
		keyView4 = (TextView) findViewById(R.id.key4);
		keyView5 = (TextView) findViewById(R.id.key5);
		keyView6 = (TextView) findViewById(R.id.key6);
		keyView7 = (TextView) findViewById(R.id.key7);
		keyView8 = (TextView) findViewById(R.id.key8);
		keyView9 = (TextView) findViewById(R.id.key9);
		
		valueView1 = (EditText) findViewById(R.id.value1);
		valueView2 = (EditText) findViewById(R.id.value2);
		valueView3 = (EditText) findViewById(R.id.value3);
		valueView4 = (EditText) findViewById(R.id.value4);
		valueView5 = (EditText) findViewById(R.id.value5);
		valueView6 = (EditText) findViewById(R.id.value6);
		valueView7 = (EditText) findViewById(R.id.value7);
		
		valueInput8 = (EditText) findViewById(R.id.value8);
		valueInput9 = (EditText) findViewById(R.id.value9);
		
		// Birthday, ID card and phone cannot take focus, so tapping them never opens the keyboard.
		// The first two are edited through their click dialogs, and the phone row is display only.
		valueView2.setFocusable(false);
		valueView4.setFocusable(false);
		valueView5.setFocusable(false);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		return false;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector first, but its result is ignored and the normal
		// dispatch still runs, so gestures never consume a touch.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		InputMethodManager imm = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE);
		// A scroll anywhere hides the soft keyboard of the focused view; with no focused view
		// there is nothing to hide.
		View focusView = getCurrentFocus();
		if(focusView != null)
			imm.hideSoftInputFromWindow(focusView
			    .getWindowToken(),
			    InputMethodManager.HIDE_NOT_ALWAYS);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/** The back button closes the screen without saving. */
	static final class EditNewBackListener implements View.OnClickListener {
		final PersonalInfor_Edit_New act;

		EditNewBackListener(PersonalInfor_Edit_New act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.finish();
		}
	}

	/**
	 * Save puts the edited fields into the card and sends it (type 82); the screen closes when the
	 * server answers success. The name may not be empty.
	 */
	static final class EditNewSaveListener implements View.OnClickListener {
		final PersonalInfor_Edit_New act;

		EditNewSaveListener(PersonalInfor_Edit_New act) {
			this.act = act;
		}

		public void onClick(View v) {
			PersonalInfor p = act.personalInfor;
			String name = act.nameView.getText().toString();
			// Both a blank field and the "未设置" placeholder from valueOrUnset count as no name; the
			// toast is shown and nothing is sent.
			if (StringToolKit.isBlank(name) || "未设置".equals(name)) {
				UIToolKit.showToastShort(act, "姓名不能为空");
				return;
			}
			p.setName(name);
			// "男" maps to "0" and anything else to "1", the same coding fillData parses.
			p.setSex("男".equals(act.sexView.getText().toString()) ? "0" : "1");
			p.setAge(act.dateView.getText().toString());
			p.setCompany(act.valueView1.getText().toString());
			java.util.Date birthday = StringToolKit.String2Date(act.valueView2.getText().toString());
			// An empty birthday text, or one that cannot be parsed, gives a null date and is
			// stored as 0.
			p.setBirthday(birthday == null ? 0 : birthday.getTime());
			p.setDepartment(act.valueView3.getText().toString());
			p.setIdCard(act.valueView4.getText().toString());
			p.setAddress(act.valueView6.getText().toString());
			p.setEmail(act.valueView7.getText().toString());
			p.setPersonalSite(act.valueInput8.getText().toString());
			p.setSignature(act.valueInput9.getText().toString());
			// This call only starts the save. The screen closes later, in
			// onSavePersonalInforToServer, when a result of 0 arrives.
			act.app.savePersonalInforToServer.savePersonalInforToServer(0, p.beantoString());
		}
	}

	/** The date picker reports under its index: -2 the date row, 2 the birthday. */
	static final class EditNewDateListener implements InputDialog.OnFinishListener {
		final PersonalInfor_Edit_New act;

		EditNewDateListener(PersonalInfor_Edit_New act) {
			this.act = act;
		}

		public void Finish(int index, String result, long extra) {
			// Any other index is ignored.
			if (index == -2)
				act.dateView.setText(result);
			else if (index == 2)
				act.valueView2.setText(result);
		}
	}

	/** The birthday row opens the date picker at the current birthday. */
	static final class EditNewBirthdayClickListener implements View.OnClickListener {
		final PersonalInfor_Edit_New act;

		EditNewBirthdayClickListener(PersonalInfor_Edit_New act) {
			this.act = act;
		}

		public void onClick(View v) {
			WheelDataDialog dialog = new WheelDataDialog(act, act.dateCallback, 2);
			// An empty birthday row leaves the dialog at its own start value; otherwise it opens
			// at the shown date.
			if (act.valueView2.getText().length() > 0)
				dialog.setData(act.valueView2.getText().toString());
			dialog.show();
		}
	}

	/** The ID-card row asks for the number in a dialog. */
	static final class EditNewIdCardClickListener implements View.OnClickListener {
		final PersonalInfor_Edit_New act;

		EditNewIdCardClickListener(PersonalInfor_Edit_New act) {
			this.act = act;
		}

		public void onClick(View v) {
			final EditText input = new EditText(act);
			input.setText(act.valueView4.getText());
			new AlertDialog.Builder(act).setTitle("身份证号").setView(input)
					.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						public void onClick(android.content.DialogInterface dialog, int which) {
							// The number is trimmed on OK; Cancel leaves the row unchanged.
							act.valueView4.setText(input.getText().toString().trim());
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/** The sex dialog: item 0 is "男", 1 "女". */
	static final class EditNewSexChoiceListener implements android.content.DialogInterface.OnClickListener {
		final PersonalInfor_Edit_New act;

		EditNewSexChoiceListener(PersonalInfor_Edit_New act) {
			this.act = act;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			act.sexIndex = which;
			// which is the tapped item's index, so 0 writes "男" and 1 writes "女". The dialog
			// closes on the first tap, with no OK step.
			act.sexView.setText(which == 0 ? "男" : "女");
			dialog.dismiss();
		}
	}
}
