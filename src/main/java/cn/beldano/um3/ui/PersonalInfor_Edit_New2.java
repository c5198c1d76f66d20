/*
 * A second edit screen for the own card. The form rows are held by index in a
 * PersonalInforEditHolder, and per-row listeners open dialogs, pickers or toggles that write back
 * into those rows. The activity registers with the app's get and save protocols in onCreate and
 * again in onResume, where it also sends a request through app.getPersonalInfor; icon results
 * arrive in onGetPersonalIcon. Protocol callbacks post messages to EditNew2Handler, which does the
 * UI work. A save also schedules a timeout message that a server answer cancels, and onDestroy
 * clears pending messages and both registrations.
 */
package cn.beldano.um3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_savePersonalInforToServer;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.UMPop;
import cn.beldano.um3.ui.view.WheelDataDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

//修改名片new
public class PersonalInfor_Edit_New2 extends BaseActivity implements
		GestureDetector.OnGestureListener,View.OnClickListener,Protocol_getPersonalInforFromServer.EventHandler,
		Protocol_savePersonalInforToServer.EventHandler {
	


	//自定义标题栏
	TitlePanel titleBar;

	/**
	 * Built in initViews. fillData, the listeners and the handler all reach the rows through its
	 * valueViews indices.
	 */
	PersonalInforEditHolder viewHolder;
	
	ScrollView inputPanel;

	
	GestureDetector gestureDetector;
	
	InputDialog.OnFinishListener photoCallback;
	
	
	PersonalInfor personalInfor;
	
	String emptyText = "";
	String reVerifiedText = "(重新验证)";
	String unverifiedText = "(未验证)";
	int sexIndex = 0;
	String placeholderText =  "";
	
	/**
	 * The sex that is shown and saved. It is true until fillData reads a non-zero sex, flips with
	 * each tap on the sex row, and is turned into "0" or "1" by Save.
	 */
	boolean isMale = true;
	
	@Override
	protected void onResume() {
        // onResume runs after onCreate and again whenever the screen comes back to the front, such
        // as after TakePhotoActivity, so the request repeats each time. Putting under the same key
        // replaces the earlier entry rather than adding one.
        app.getPersonalInfor.ehMap.put(getMyName(), PersonalInfor_Edit_New2.this);
		app.savePersonalInforToServer.ehMap.put(getMyName(), PersonalInfor_Edit_New2.this);
		try{
			app.getPersonalInfor.getPersonalInfor(1, 0);
		}catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log("发起获取头像信息请求");
		super.onResume();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.getPersonalInfor.ehMap.put(getMyName(), PersonalInfor_Edit_New2.this);
		app.savePersonalInforToServer.ehMap.put(getMyName(), PersonalInfor_Edit_New2.this);
		personalInfor = (PersonalInfor) getIntent().getSerializableExtra("personalInfor");
		gestureDetector = new GestureDetector(PersonalInfor_Edit_New2.this);

		// initViews finds its views by id in the activity, so it has to run after this layout
		// call.
		layout( R.layout.personalinfor_edit_new2);

		initViews();
		
		try{
			fillData();
		}catch (Exception e) {
			e.printStackTrace();
			UIToolKit.showToastShort(context, "数据加载异常");
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  

	}
	

	//初始化界面控件
	private void initViews() {



		//绑定标题栏
		inputPanel = (ScrollView) findViewById(R.id.panel_input);
		// The holder gives every row this activity as its click listener, whose onClick does
		// nothing. fillData then replaces that listener on the sex, age, ID card, birthday and
		// phone rows.
		viewHolder = new PersonalInforEditHolder(this, this);
		titleBar = new TitlePanel(PersonalInfor_Edit_New2.this);
		titleBar.setTtile("编辑名片");
		titleBar.left.setOnClickListener(new EditNew2BackListener(this));
		titleBar.setRightTitle("保存");
		 titleBar.right.setOnClickListener(new EditNew2SaveListener(this));

		// Used by the birthday picker; it writes the picked value into the row whose index the
		// picker reports.
		photoCallback = new EditNew2DateListener(this);
	}

	private String valueOrEmpty(String msg){
		if(StringToolKit.isBlank(msg))
			return "";
		return msg;
	}
	private void fillData(){
		// Without a cached icon for the own id, the header keeps its layout image until message 3
		// brings the avatar.
		int imgid = DataManager.getInstance().mySelf().UMId();
		// The current user's icon, when the icon loader has it.
		Bitmap bitmap = app.iconLoader.getIcon(imgid);
		if(bitmap !=null)
			viewHolder.headView.setImageBitmap(bitmap);

		viewHolder.headLayout.setOnClickListener(new EditNew2HeadClickListener(this));
		Logger.trace("-->fax:"+personalInfor.getFax());
		viewHolder.valueViews[0].setText(valueOrEmpty(personalInfor.getName()));
		try{
			// Sex 0 shows the male image; any other number shows the female one and clears isMale.
			// An unparsable or missing value changes neither, so the row keeps its layout
			// background and isMale stays true.
			if(Integer.parseInt(personalInfor.getSex()) == 0){
				viewHolder.valueViews[1].setBackgroundResource(R.drawable.sex_male);
			}else{
				viewHolder.valueViews[1].setBackgroundResource(R.drawable.sex_female);
				isMale = false;
			}
		}
		catch (Exception e) {
		}
		
		
 		viewHolder.valueViews[2].setText(personalInfor.getAge());//年龄		
 		viewHolder.valueViews[3].setText(personalInfor.getBloodType());
		viewHolder.valueViews[4].setText(personalInfor.getIdCard());
		viewHolder.valueViews[5].setText(personalInfor.getDepartment());
		String dateStr = PersonalInfor.formatDate(personalInfor.getBirthday());
		viewHolder.valueViews[6].setText(dateStr);
		viewHolder.valueViews[7].setText(personalInfor.getCompany());
		String tempStr0 = DataManager.getInstance().mySelf().key();
		// The phone row shows only the key. A tap toasts its verification state, and Save never
		// reads it.
		viewHolder.valueViews[8].setText(tempStr0);
		viewHolder.valueViews[8].setOnClickListener(new EditNew2PhoneClickListener(this));
		viewHolder.valueViews[9].setText(personalInfor.getAddress());
		viewHolder.valueViews[10].setText(personalInfor.getEmail());
		viewHolder.valueViews[11].setText(personalInfor.getPersonalSite());
		
		viewHolder.valueViews[12].setText(personalInfor.getSignature());
		
		viewHolder.valueViews[1].setOnClickListener(new EditNew2SexClickListener(this));//性别
		viewHolder.valueViews[2].setOnClickListener(new EditNew2AgeClickListener(this));//年龄
		viewHolder.valueViews[6].setOnClickListener(new EditNew2BirthdayClickListener(this));
		viewHolder.valueViews[4].setOnClickListener(new EditNew2IdCardClickListener(this));
		
	}


	@Override
	protected void onDestroy() {
		// Removing all messages first keeps a pending timeout or result from reaching a destroyed
		// activity; then both protocol registrations are dropped.
		handler.removeCallbacksAndMessages(null);
		app.savePersonalInforToServer.ehMap.remove(getMyName());
        app.getPersonalInfor.ehMap.remove(getMyName());
		super.onDestroy();
	}
	
	/**
	 * A Handler made without a Looper binds to the thread that creates the activity, the main
	 * thread. The protocol callbacks hand their UI work to it through messages.
	 */
	Handler handler = new EditNew2Handler(this);
	@Override
	public void onGetPersonalInforFromServer(int type, int result, PersonalInfor pi) {
		Logger.log("onGetPersonalInforFromServer result:"+result);
	}

	@Override
	public void onSavePersonalInforToServer(int photoid, int returnId, int type, int extra) {
		Logger.logFor(context,"personaledit_new2 onSavePersonalInforToServer result:"+returnId+"|"+type);
		// Only an answer whose first argument is 0 is handled, which is the value the save
		// listener sends; others are only logged.
		if(photoid == 0){
			// Any such answer cancels the 10 s timeout, even one with a returnId other than 0 or
			// 1, which then shows nothing.
			handler.removeMessages(2);
			if(returnId == 0){
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.sendToTarget();
			}else if(returnId == 1){
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.sendToTarget();
			}
		}else{
			Logger.logFor(context,"personaledit_new2 onSavePersonalInforToServer result:"+returnId+"|"+type+" infotype != 0:"+photoid);
		}
	}

	@Override
	public void onGetPersonalIcon(int photoid, int result, Bitmap bmp) {
		Logger.log("onGetPersonalIcon result:"+result);
		int id = DataManager.getInstance().mySelf().UMId();
 		// Only a successful icon for the own UMId is shown; icons for other ids and failed results
 		// are dropped.
 		if(result == 0 && id == photoid){
			Message msg = handler.obtainMessage();
			msg.what = 3;
			msg.obj = bmp;
			msg.sendToTarget();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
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
		// Touches that arrive before the detector exists, and null events, skip it. Normal
		// dispatch always runs, so gestures never consume a touch.
		if(gestureDetector != null && ev != null)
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
		// A scroll hides the soft keyboard through the decor view's window token, which does not
		// depend on which view has focus.
		View tempView =  getWindow().getDecorView();
		if(tempView != null)
			imm.hideSoftInputFromWindow(tempView.getWindowToken(),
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

	/**
	 * The views of the edit form: the head picture and its row, and the value rows in the order
	 * name, sex, age, blood type, ID card, department, birthday, company, phone, address, email,
	 * homepage, signature.
	 */
	static final class PersonalInforEditHolder {
		/**
		 * The order of these ids fixes the valueViews indices that fillData, the save listener and
		 * the dialogs hard-code, so changing it shifts every one of them.
		 */
		static final int[] VALUE_IDS = { R.id.name, R.id.sex, R.id.date, R.id.value1, R.id.value2,
				R.id.value3, R.id.value4, R.id.value5, R.id.value6, R.id.value7, R.id.value8,
				R.id.value9, R.id.value10 };
		final android.widget.ImageView headView;
		final View headLayout;
		final android.widget.TextView[] valueViews = new android.widget.TextView[VALUE_IDS.length];

		PersonalInforEditHolder(android.app.Activity act, View.OnClickListener listener) {
			headView = (android.widget.ImageView) act.findViewById(R.id.header);
			headLayout = act.findViewById(R.id.head_layout);
			for (int i = 0; i < VALUE_IDS.length; i++) {
				valueViews[i] = (android.widget.TextView) act.findViewById(VALUE_IDS[i]);
				valueViews[i].setOnClickListener(listener);
			}
		}
	}

	/** The back button closes the screen without saving. */
	static final class EditNew2BackListener implements View.OnClickListener {
		final PersonalInfor_Edit_New2 act;

		EditNew2BackListener(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.finish();
		}
	}

	/**
	 * Save puts the rows into the card and sends it (type 82). The answer arrives through
	 * onSavePersonalInforToServer; message 2 reports a timeout after 10 s without one. The name may
	 * not be empty.
	 */
	static final class EditNew2SaveListener implements View.OnClickListener {
		final PersonalInfor_Edit_New2 act;

		EditNew2SaveListener(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		public void onClick(View v) {
			android.widget.TextView[] views = act.viewHolder.valueViews;
			String name = views[0].getText().toString().trim();
			// The name is trimmed first, so a name of only spaces is refused and nothing is sent.
			if (name.length() == 0) {
				UIToolKit.showToastShort(act, "姓名不能为空");
				return;
			}
			PersonalInfor p = act.personalInfor;
			p.setName(name);
			p.setSex(act.isMale ? "0" : "1");
			p.setAge(views[2].getText().toString());
			p.setBloodType(views[3].getText().toString());
			p.setIdCard(views[4].getText().toString());
			p.setDepartment(views[5].getText().toString());
			java.util.Date birthday = StringToolKit.String2Date(views[6].getText().toString());
			// An empty birthday text, or one String2Date cannot parse, is stored as 0.
			p.setBirthday(birthday == null ? 0 : birthday.getTime());
			p.setCompany(views[7].getText().toString());
			p.setAddress(views[9].getText().toString());
			p.setEmail(views[10].getText().toString());
			p.setPersonalSite(views[11].getText().toString());
			p.setSignature(views[12].getText().toString());
			act.app.savePersonalInforToServer.savePersonalInforToServer(0, p.beantoString());
			// Ten seconds after the send, message 2 shows the timeout toast unless
			// onSavePersonalInforToServer removes it first. For example, an answer after 3 s
			// cancels it and message 0 closes the screen. With no answer by 10 s the toast shows,
			// and a later answer still shows its result. Two quick taps send twice, and the first
			// answer removes both timeouts.
			act.handler.sendEmptyMessageDelayed(2, 10000);
		}
	}

	/** A picked date goes to the row of its index. */
	static final class EditNew2DateListener implements InputDialog.OnFinishListener {
		final PersonalInfor_Edit_New2 act;

		EditNew2DateListener(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		public void Finish(int index, String result, long extra) {
			// index is used directly as the row index, so it must lie between 0 and 12; the
			// birthday picker passes 6.
			act.viewHolder.valueViews[index].setText(result);
		}
	}

	/** The head row takes a new avatar from the camera or the album (TakePhotoActivity uploads it). */
	static final class EditNew2HeadClickListener implements View.OnClickListener {
		final PersonalInfor_Edit_New2 act;

		EditNew2HeadClickListener(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		public void onClick(View v) {
			java.util.List<String> items = new java.util.ArrayList<String>();
			items.add("拍照");
			items.add("从相册选择");
			final UMPop menu = new UMPop(act, items);
			menu.setEventListener(new android.widget.AdapterView.OnItemClickListener() {
				public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
					menu.dismiss();
					android.content.Intent intent = new android.content.Intent(act, TakePhotoActivity.class);
					// Item 1, "从相册选择", sets select to true; item 0, "拍照", sets it to false.
					intent.putExtra("select", position == 1);
					act.startActivity(intent);
				}
			});
			menu.Show();
		}
	}

	/** The phone row tells whether the number is verified. */
	static final class EditNew2PhoneClickListener implements View.OnClickListener {
		final PersonalInfor_Edit_New2 act;

		EditNew2PhoneClickListener(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		public void onClick(View v) {
			// When the app is activated the toast appends "(已验证)"; otherwise it appends the
			// unverifiedText field.
			UIToolKit.showToastShort(act, DataManager.getInstance().mySelf().key()
					+ (act.app.isActivated ? "(已验证)" : act.unverifiedText));
		}
	}

	/** The sex row switches between male and female. */
	static final class EditNew2SexClickListener implements View.OnClickListener {
		final PersonalInfor_Edit_New2 act;

		EditNew2SexClickListener(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		public void onClick(View v) {
			// v is the sex row itself, so its background follows the new value at once; nothing is
			// sent until Save.
			act.isMale = !act.isMale;
			v.setBackgroundResource(act.isMale ? R.drawable.sex_male : R.drawable.sex_female);
		}
	}

	/** Asks for a text in a dialog and puts it into the row of index. */
	static void inputRow(final PersonalInfor_Edit_New2 act, String title, final int index, int inputType) {
		final android.widget.EditText input = new android.widget.EditText(act);
		// The input type limits what the keyboard offers, for example digits only for the age. OK
		// writes the trimmed text into the row, and Cancel leaves it unchanged.
		input.setInputType(inputType);
		input.setText(act.viewHolder.valueViews[index].getText());
		new android.app.AlertDialog.Builder(act).setTitle(title).setView(input)
				.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						act.viewHolder.valueViews[index].setText(input.getText().toString().trim());
					}
				}).setNegativeButton("取消", null).show();
	}

	/** The age row asks for the age as a number. */
	static final class EditNew2AgeClickListener implements View.OnClickListener {
		final PersonalInfor_Edit_New2 act;

		EditNew2AgeClickListener(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		public void onClick(View v) {
			inputRow(act, "年龄", 2, android.text.InputType.TYPE_CLASS_NUMBER);
		}
	}

	/** The birthday row opens the date picker. */
	static final class EditNew2BirthdayClickListener implements View.OnClickListener {
		final PersonalInfor_Edit_New2 act;

		EditNew2BirthdayClickListener(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		public void onClick(View v) {
			// Index 6 is both the picker's report index and the birthday row. The picker opens at
			// the shown date when the row is not empty.
			WheelDataDialog dialog = new WheelDataDialog(act, act.photoCallback, 6);
			if (act.viewHolder.valueViews[6].getText().length() > 0)
				dialog.setData(act.viewHolder.valueViews[6].getText().toString());
			dialog.show();
		}
	}

	/** The ID-card row asks for the number in a dialog. */
	static final class EditNew2IdCardClickListener implements View.OnClickListener {
		final PersonalInfor_Edit_New2 act;

		EditNew2IdCardClickListener(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		public void onClick(View v) {
			inputRow(act, "身份证号", 4, android.text.InputType.TYPE_CLASS_TEXT);
		}
	}

	/**
	 * 0 saved (the screen closes), 1 save failed, 2 no answer in time, 3 the own avatar arrived
	 * (obj).
	 */
	static final class EditNew2Handler extends Handler {
		final PersonalInfor_Edit_New2 act;

		EditNew2Handler(PersonalInfor_Edit_New2 act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages run on the thread the handler is bound to, so the toasts and finish happen
			// there rather than inside the protocol callbacks.
			switch (msg.what) {
			case 0:
				UIToolKit.showToastShort(act, "修改成功！");
				act.finish();
				break;
			case 1:
				UIToolKit.showToastShort(act, "修改失败！");
				break;
			case 2:
				UIToolKit.showToastShort(act, "保存超时，请重试");
				break;
			case 3:
				// The null checks skip a message that has no bitmap or arrives while no holder
				// exists.
				if (act.viewHolder != null && msg.obj != null)
					act.viewHolder.headView.setImageBitmap((Bitmap) msg.obj);
				break;
			}
		}
	}
}
