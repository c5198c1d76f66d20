/*
 * Runs a dial pad. Digit buttons insert at the cursor of a read-only number field, and a text
 * watcher copies the field into the static number and passes it to the contact adapter. Tapping a
 * contact fills in the key and UMId of its default entry. call() then uses app.defaultWay and the
 * connection state to choose between an in-app call screen, a plain phone call and a call-log
 * entry. A vertical fling on the contact list hides the pad and turns the add-contact and delete
 * buttons into message and call buttons; tapping the number field restores them.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

/**
 * @Description:   拨号界面
 */

@Deprecated
public class DialActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener{
	MyApp app;
	/**
	 * Static view fields let the static nested listeners reach the views without holding them;
	 * they point at the views of the most recently created instance.
	 */
	public static TableLayout numberTable;
	/**
	 * Mirrors the field's text, updated by NumberTextWatcher on every change; being static it
	 * outlives the activity, and onCreate puts it back into the new field.
	 */
	static String number = "";	//拨打号码
	public static EditText numEditText;	//输入拨打号码的文本框
	public static Button addContactButton;
	public static Button deleteButton;
	/**
	 * Name of the contact picked from the list, or "" once the number is edited by hand; call()
	 * may fill it from a lookup and keep it here.
	 */
	String contactName = "";
	private ListView contactsList;	//联系人列表
	public ContactAdapter adapter;
	public static LinearLayout numEditLayout;
	private GestureDetector gestureDetector;	//手势检测器
	/**
	 * Set to the latest created instance in onCreate.
	 */
	public static DialActivity instance;

	Handler handler;

	boolean active = false;
	
	int counter = 0;
	/**
	 * Minimum vertical distance, in pixels, between the down and up events for onFling to hide the
	 * pad.
	 */
	int flingThreshold = 10;
	/**
	 * Originals saved when the pad is hidden, in the order add-contact button, delete button,
	 * number layout, number field; NumEditClickListener restores them by these indices.
	 */
	Drawable[] savedBackgrounds;
	/**
	 * Padding of the number field as left, top, right, bottom, restored together with the
	 * backgrounds.
	 */
	int[] savedPadding;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Start time for the creation-time log line at the end of onCreate.
		long t = System.currentTimeMillis();
	    app = (MyApp) getApplication();
		instance = this;
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dial);
		gestureDetector = new GestureDetector(this);
		
		contactsList = (ListView)findViewById(R.id.contactsList_dial);
		addContactButton = (Button)findViewById(R.id.addContact_dial);
		numEditText = (EditText)findViewById(R.id.numEditText_dial);
		// Keeps the soft keyboard closed so digits come only from the pad; the cursor can still be
		// placed, and appendDigit inserts at it.
		numEditText.setInputType(InputType.TYPE_NULL);	//设置不可输入
		// Restores the number from an earlier instance; the watcher is added only later, so this
		// setText does not reach the adapter.
		numEditText.setText(number);	//设置拨打号码文本框内容
		numEditLayout = (LinearLayout)findViewById(R.id.num_edit_layout);
		deleteButton = (Button)findViewById(R.id.delNum_dial);
		
		//获取拨号按钮，并指定响应鼠标事件的事件处理器
		ImageButton digits[] = new ImageButton[12];
		// Slots 0 to 8 hold keys 1 to 9 and slot 9 holds the 0 key, which also gets the long-press
		// listener below.
		digits[0] = (ImageButton)findViewById(R.id.num1_dial);
		digits[1] = (ImageButton)findViewById(R.id.num2_dial);
		digits[2] = (ImageButton)findViewById(R.id.num3_dial);
		digits[3] = (ImageButton)findViewById(R.id.num4_dial);
		digits[4] = (ImageButton)findViewById(R.id.num5_dial);
		digits[5] = (ImageButton)findViewById(R.id.num6_dial);
		digits[6] = (ImageButton)findViewById(R.id.num7_dial);
		digits[7] = (ImageButton)findViewById(R.id.num8_dial);
		digits[8] = (ImageButton)findViewById(R.id.num9_dial);
		digits[9] = (ImageButton)findViewById(R.id.num0_dial);
		ImageButton messageButton = (ImageButton)findViewById(R.id.message_dial);
		ImageButton callButton = (ImageButton)findViewById(R.id.call_dial);
		
		numberTable = (TableLayout)findViewById(R.id.dialButtonTL_dial);

		handler = new DialHandler(this);


		// From here on every setText on the field runs afterTextChanged at once, so number is
		// already current on the line after each setText.
		numEditText.addTextChangedListener(new NumberTextWatcher(this));
		
		numEditText.setOnClickListener(new NumEditClickListener(this));
		
		addContactButton.setOnClickListener(new AddContactClickListener(this));
			
		deleteButton.setOnClickListener(new DeleteClickListener(this));
		
		deleteButton.setOnLongClickListener(new DeleteLongClickListener(this));
		
		// Each digit listener only calls appendDigit with its own character.
		digits[0].setOnClickListener(new Digit1ClickListener(this));
		
		digits[1].setOnClickListener(new Digit2ClickListener(this));	
		
		digits[2].setOnClickListener(new Digit3ClickListener(this));
		
		digits[3].setOnClickListener(new Digit4ClickListener(this));
		
		digits[4].setOnClickListener(new Digit5ClickListener(this));
		
		digits[5].setOnClickListener(new Digit6ClickListener(this));
		
		digits[6].setOnClickListener(new Digit7ClickListener(this));
		
		digits[7].setOnClickListener(new Digit8ClickListener(this));
		
		digits[8].setOnClickListener(new Digit9ClickListener(this));
		
		digits[9].setOnClickListener(new Digit0ClickListener(this));
		
		digits[9].setOnLongClickListener(new Digit0LongClickListener(this));
		
		messageButton.setOnClickListener(new MessageClickListener(this));
		
		callButton.setOnClickListener(new CallClickListener(this));
		
		callButton.setOnLongClickListener(new CallLongClickListener(this));
		
		//为联系人列表设置适配器并注册事件监听器
		adapter = new ContactAdapter(DialActivity.this,R.layout.contactitem, new ArrayList<User>(app.userList), false);
		// The adapter was built on a copy of app.userList, so later changes to that list do not
		// show up in this screen's list.
		contactsList.setAdapter(adapter);
		// The activity's onTouch passes list touches to the gesture detector, which reports the
		// fling that hides the pad.
		contactsList.setOnTouchListener(this);
		contactsList.setLongClickable(true);
		contactsList.setOnItemClickListener( new ContactItemClickListener(this));
		// super.onCreate runs last, after all views are bound.
		super.onCreate(savedInstanceState);
		Log.i("DialActivity", "Oncreate time:" + (System.currentTimeMillis() - t) + "毫秒");
		
	}
	
	/**
	 * 打电话的函数
	 */
	
	final void call()
	{
		
		// An empty number stops here with a prompt, before any defaultWay branch.
		if (number.length() == 0)	//如果号码为空，显示一个提示
		{
			UIToolKit.showToastShort(this, this.getString(R.string.number_is_null_prompt));
		}
		else
		{
			
			// defaultWay chooses the route: 0 is an in-app call when connected, 2 is an ordinary
			// phone call, and 1 only writes a call-log record; other values do nothing.
			switch (app.defaultWay)
			{
				// Unless the connection state is 2, a non-empty number falls back to a plain phone call with
				// a notice.
				case 0: if (app.connNotificationState != 2)
				{
							if(number != null && number.length() > 0)	
							{
									UIToolKit.showToastShort(DialActivity.this, "网络连接失败，自动转为普通电话");	
									startActivity(new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + number)));
							}
							else
							{
									UIToolKit.showToastShort(this, MyApp.noNetWork);
							}
				}
				else{

					// Only an empty name is looked up. The result stays in contactName, so a
					// repeat call on the same number skips the lookup until an edit clears it.
					if(contactName.equals("")){
						User u = app.getUserByTel(number);
						if (u == null)
						{
							contactName = this.getString(R.string.unknown_contact);
						}
						else{
							contactName = u.name();
						}
					}
					
					//直接被叫
					app.jumpToCallAct(this, number, contactName, selectionCount, 0);
				}
				break;
				case 2:
					startActivity(new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + number)));
				break;
				case 1:
					// Records the number as a call-log entry of type 4 with zero duration and the
					// current time; this branch starts no call.
					CallLog cle;
					// A picked contact's name is used as it is. Otherwise the name is looked up by
					// number, falling back to the unknown-contact string, and is not stored in
					// contactName.
					if (!contactName.equals("") && contactName != null)
					{
						cle = new CallLog(contactName, number, 4, 0, System.currentTimeMillis());
					}
					else
					{
						User u = app.getUserByTel(number);
						String cnName;
						if (u == null)
						{
							cnName = this.getString(R.string.unknown_contact);
						}
						else
							cnName = u.name();
						cle = new CallLog(cnName, number, 4, 0, System.currentTimeMillis());
					}
					// close() runs in finally, so the database is closed whether open or
					// insertData throws; errors are only printed.
					CallLogDBAdapter db = new CallLogDBAdapter(this);
					try {
						db.open();
						db.insertData(cle.name(), cle.num(), cle.type(), (int) cle.duration(), cle.date(), 0, 0, 1);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.close();
					}
				default:;
			}
		}
	}
	
	
	
	/**
	 * 增加数字按钮
	 *@param digitNum--按钮上ID对应的数字
	 */

	final void appendDigit(String digitNum)
	{
		//在光标位置插入内容
		int len = number.length();
		// Worked example: number "1234" with the cursor at 2 and digit "9" gives "12"+"9"+"34" =
		// "12934", and the cursor moves to 3, just after the new digit.
		int start = numEditText.getSelectionStart();
		if(start == 0){	//首位
			numEditText.setText(digitNum + number);	//作为第一位输入
		}else if(start == len){	//末尾
			numEditText.setText(number + digitNum);	//作为最后一位输入
		}else{
			numEditText.setText(number.substring(0, start) + digitNum + number.substring(start, len));	//普通输入
		}
		// The setText above has already updated number through the watcher, so start+1 lies within
		// the new text.
		numEditText.setSelection(start+1);
		// Any hand edit drops the picked contact's name and UMId, so later calls and messages do
		// not use them.
		contactName = "";
		selectionCount = 0;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics resume, paired with the pause report in onPause.
		com.mobclick.android.MobclickAgent.onResume(this);
		// The app records this as its current activity.
		app.currentActivity = this;
		// Focuses the number field so its cursor shows where appendDigit and delete act.
		numEditText.setFocusable(true);
		numEditText.setFocusableInTouchMode(true);
		numEditText.requestFocus();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		com.mobclick.android.MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = false;
		// Back never finishes this screen; UIToolKit.showExitDialog handles it and the key is consumed.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			UIToolKit.showExitDialog(this);
			isReturn = true;
		}else{
			isReturn = super.onKeyDown(keyCode, event);
		}

		return isReturn;
	}
	/**
	 * UMId of the picked contact's default entry, passed to the call and message screens; 0 after
	 * any hand edit.
	 */
	int selectionCount;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns what the detector reports; as onDown and onFling here return false, the list
		// normally still handles its own scrolling and item taps.
		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * 当手指按下时被触发
	 */
	
	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}
	
	/**
	 * 当多点触摸滑动时被触发
	 */
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		// Only the vertical distance between the start and end events counts. For example, a swipe
		// from y=300 to y=250 (50 > 10) hides the pad, while a flat sideways swipe does not.
		if(Math.abs(e1.getY()-e2.getY())>flingThreshold)	//滑动的距离大于一定的距离
		{
			// Saving happens only while the pad is still shown, so a second fling cannot overwrite
			// the originals with the swapped images.
			if(numberTable.getVisibility()!=View.GONE)
			{
				numberTable.setVisibility(View.GONE);
				// Captured before the new resources are set below, so NumEditClickListener can put
				// the original look back.
				savedBackgrounds = new Drawable[] { addContactButton.getBackground(), deleteButton.getBackground(),
						numEditLayout.getBackground(), numEditText.getBackground() };
				savedPadding = new int[] { numEditText.getPaddingLeft(), numEditText.getPaddingTop(),
						numEditText.getPaddingRight(), numEditText.getPaddingBottom() };
				// The hidden state is shared with MainActivity, so both screens agree on the pad
				// state.
				addContactButton.setBackgroundResource(R.drawable.x_send_message_image);	//把添加联系人按钮更改为发短信按钮
				deleteButton.setBackgroundResource(R.drawable.x_call_image);	//把删除按钮改为打电话按钮
				numEditLayout.setBackgroundResource(R.drawable.bg_top_navigation_bar_dial);	//更改号码输入框的布局背景
				numEditText.setBackgroundResource(R.drawable.input_box_full_dial);	//更改号码输入框的背景
				numEditText.setPadding(5, 0, 0, 0);	//设置号码输入框的内边距
				MainActivity.setDialogPanel(false);
			}
		}
		// Returns false, so the fling is not reported as handled.
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) 
	{
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) 
	{
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) 
	{
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single Exit item with id 0, handled in onMenuItemSelected.
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
			case 0:
				UIToolKit.showExitDialog(this);
				break;
			default:
				break;
		}
		// The super call still runs after the exit dialog is shown.
		return super.onMenuItemSelected(featureId, item);
	}
	
	
	
	static class DialHandler extends Handler {
		final DialActivity act;

		DialHandler(DialActivity act) {
			this.act = act;
		}
	}

	/** Keeps number in step with the field and searches the contacts for it. */
	static class NumberTextWatcher implements TextWatcher {
		final DialActivity act;

		NumberTextWatcher(DialActivity act) {
			this.act = act;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Stores the full text on every change, including changes made by setText in code.
			number = s.toString();
			// The second argument is false when the number is empty.
			act.adapter.addressbookQuery(number, number.length() > 0);
		}
	}

	/** Touching the number shows the dial pad again. */
	static class NumEditClickListener implements View.OnClickListener {
		final DialActivity act;

		NumEditClickListener(DialActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// Backgrounds and padding are restored only if a fling stored them; MainActivity is
			// told whenever the pad was not visible.
			if (numberTable.getVisibility() != View.VISIBLE) {
				numberTable.setVisibility(View.VISIBLE);
				if (act.savedBackgrounds != null) {
					addContactButton.setBackgroundDrawable(act.savedBackgrounds[0]);
					deleteButton.setBackgroundDrawable(act.savedBackgrounds[1]);
					numEditLayout.setBackgroundDrawable(act.savedBackgrounds[2]);
					numEditText.setBackgroundDrawable(act.savedBackgrounds[3]);
					numEditText.setPadding(act.savedPadding[0], act.savedPadding[1], act.savedPadding[2], act.savedPadding[3]);
				}
				MainActivity.setDialogPanel(true);
			}
		}
	}

	/** With the pad open: saves the number as a contact; with it hidden: a text message. */
	static class AddContactClickListener implements View.OnClickListener {
		final DialActivity act;

		AddContactClickListener(DialActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// With the pad hidden this button shows the message image, so it acts as the message
			// button.
			if (numberTable.getVisibility() != View.VISIBLE) {
				new MessageClickListener(act).onClick(v);
				return;
			}
			// Opens the system insert-contact screen with the number filled in as its phone.
			Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			act.startActivity(intent);
		}
	}

	/** With the pad open: deletes the digit before the cursor; with it hidden: calls. */
	static class DeleteClickListener implements View.OnClickListener {
		final DialActivity act;

		DeleteClickListener(DialActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// With the pad hidden this button shows the call image, so it places a call through
			// call().
			if (numberTable.getVisibility() != View.VISIBLE) {
				act.call();
				return;
			}
			// Worked example: "12934" with the cursor at 3 gives "12"+"34" = "1234" with the
			// cursor at 2. At position 0 nothing is removed, but the picked contact is still
			// cleared.
			int start = numEditText.getSelectionStart();
			if (start > 0) {
				numEditText.setText(number.substring(0, start - 1) + number.substring(start));
				numEditText.setSelection(start - 1);
			}
			act.contactName = "";
			act.selectionCount = 0;
		}
	}

	static class DeleteLongClickListener implements View.OnLongClickListener {
		final DialActivity act;

		DeleteLongClickListener(DialActivity act) {
			this.act = act;
		}

		/**
		 * Clears the whole number. Returning true consumes the long press, so the short click does
		 * not also delete a digit.
		 */
		public boolean onLongClick(View v) {
			numEditText.setText("");
			act.contactName = "";
			act.selectionCount = 0;
			return true;
		}
	}

	/**
	 * Shared base class: each subclass only fixes the character that a click inserts at the
	 * cursor.
	 */
	static class DigitClickListener implements View.OnClickListener {
		final DialActivity act;
		final String digit;

		DigitClickListener(DialActivity act, String digit) {
			this.act = act;
			this.digit = digit;
		}

		public void onClick(View v) {
			act.appendDigit(digit);
		}
	}

	static class Digit1ClickListener extends DigitClickListener {
		Digit1ClickListener(DialActivity act) {
			super(act, "1");
		}
	}

	static class Digit2ClickListener extends DigitClickListener {
		Digit2ClickListener(DialActivity act) {
			super(act, "2");
		}
	}

	static class Digit3ClickListener extends DigitClickListener {
		Digit3ClickListener(DialActivity act) {
			super(act, "3");
		}
	}

	static class Digit4ClickListener extends DigitClickListener {
		Digit4ClickListener(DialActivity act) {
			super(act, "4");
		}
	}

	static class Digit5ClickListener extends DigitClickListener {
		Digit5ClickListener(DialActivity act) {
			super(act, "5");
		}
	}

	static class Digit6ClickListener extends DigitClickListener {
		Digit6ClickListener(DialActivity act) {
			super(act, "6");
		}
	}

	static class Digit7ClickListener extends DigitClickListener {
		Digit7ClickListener(DialActivity act) {
			super(act, "7");
		}
	}

	static class Digit8ClickListener extends DigitClickListener {
		Digit8ClickListener(DialActivity act) {
			super(act, "8");
		}
	}

	static class Digit9ClickListener extends DigitClickListener {
		Digit9ClickListener(DialActivity act) {
			super(act, "9");
		}
	}

	static class Digit0ClickListener extends DigitClickListener {
		Digit0ClickListener(DialActivity act) {
			super(act, "0");
		}
	}

	/** A long press on 0 types "+". */
	static class Digit0LongClickListener implements View.OnLongClickListener {
		final DialActivity act;

		Digit0LongClickListener(DialActivity act) {
			this.act = act;
		}

		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so the 0 click does not also fire and only
			// "+" is inserted.
			act.appendDigit("+");
			return true;
		}
	}

	/** Opens the message screen for the number. */
	static class MessageClickListener implements View.OnClickListener {
		final DialActivity act;

		MessageClickListener(DialActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			// An empty number gets the same prompt as in call().
			if (number.length() == 0) {
				UIToolKit.showToastShort(act, act.getString(R.string.number_is_null_prompt));
				return;
			}
			// Passes the picked name and UMId, which are "" and 0 when the number was typed by
			// hand.
			act.app.jumpToMessageAct(act, number, act.contactName, act.selectionCount, 0, "");
		}
	}

	static class CallClickListener implements View.OnClickListener {
		final DialActivity act;

		CallClickListener(DialActivity act) {
			this.act = act;
		}

		/**
		 * A short click follows app.defaultWay through call().
		 */
		public void onClick(View v) {
			act.call();
		}
	}

	/** A long press on call makes an ordinary phone call. */
	static class CallLongClickListener implements View.OnLongClickListener {
		final DialActivity act;

		CallLongClickListener(DialActivity act) {
			this.act = act;
		}

		public boolean onLongClick(View v) {
			// An empty number does nothing, but the press is still consumed.
			if (number.length() > 0)
				act.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
			return true;
		}
	}

	/** Choosing a contact puts its number in the field; its UM id goes with a call. */
	static class ContactItemClickListener implements AdapterView.OnItemClickListener {
		final DialActivity act;

		ContactItemClickListener(DialActivity act) {
			this.act = act;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A null item is ignored.
			User user = act.adapter.getItem(position);
			if (user == null)
				return;
			// setText runs the watcher first, so number already holds the key when the cursor is
			// moved to its end.
			numEditText.setText(user.defaultUmer().key());
			numEditText.setSelection(number.length());
			// Name and UMId are kept together, so call() and the message screen use this contact
			// until the next hand edit.
			act.contactName = user.name();
			act.selectionCount = user.defaultUmer().UMId();
		}
	}
}
