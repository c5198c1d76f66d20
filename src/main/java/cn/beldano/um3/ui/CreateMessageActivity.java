/*
 * Runs a compose screen. The user picks or types a recipient, writes text with optional emoticons,
 * and sends it through startUnKnowHostTransaction, which sends it as a UM message or as a plain
 * SMS. The screen can also send a personal card. The card path resolves the recipient's UM id,
 * either from an id already known or through app.queryPartUser, whose reply arrives in
 * onGetPartUserStatus; it then calls startTransaction or sendPersonalCardMessage and finally
 * openMessageDetail, which opens the conversation and closes this screen. onCreate registers the
 * activity as a listener with app.queryPartUser and app.queryTel. Timeouts and errors become
 * toasts through handler, which switches on arg1.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.Protocol_QueryTelByUMid;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.toolKits.DataFormatter;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class CreateMessageActivity extends Activity implements Protocol_QueryTelByUMid.EventHandler,Protocol_queryPartUserStatus.EventHandler {
	ListView contactList;
	EditText contactEdit,messageEdit;
	GridView expressionGrid;
	InputMethodManager inputMethodManager;
	Context context = this;
	Handler handler;
	String name,number;
	MyApp app;
	/**
	 * Copy of the app's user list, taken when the activity is constructed; the contact adapter
	 * searches this copy, so later changes to MyApp.myApp.userList do not show up here.
	 */
	private ArrayList<User> contacts = new ArrayList<User>(MyApp.myApp.userList);
	ContactAdapter adapter;
	PopupWindow popupWindow;
	int state = 0;
	boolean sendPersonalCard = false;
	boolean pending = false;
	/**
	 * True while the emoticon grid is visible; both toggle buttons read it to decide whether to
	 * show or hide the grid.
	 */
	boolean expressionShown = false;
	PersonalInfor personalInfor;
	/**
	 * Set in onCreate when the intent carried a number; handler uses it to pick between the
	 * not-a-UM-user toast and the enter-a-number toast.
	 */
	boolean hasNumber = false;
	/**
	 * UM id of the recipient; 0 means not known yet, which makes the card paths query the server
	 * first.
	 */
	int umid;
	String key;
	/**
	 * Looks up the conversation row for umid and number (third argument "0"). If a row exists,
	 * opens MessageDetailActivity with the stored number, the current name field, the row's
	 * messagelastStatus and umid. The screen finishes whether or not a row was found, so callers
	 * run startTransaction or sendPersonalCardMessage before this.
	 */
	private void openMessageDetail(String number,int umid){
		MessageDBAdapter dbutil = new MessageDBAdapter(this);
		dbutil.open();
		Cursor c = dbutil.queryOne(umid,number,"0");
		if(c!=null&&c.getCount()>0){
			c.moveToFirst();
			Intent it = new Intent(this,MessageDetailActivity.class);
			String nume = c.getString(c.getColumnIndex("number"));
			it.putExtra("number", nume);
			it.putExtra("name", name);
			int status = c.getInt(c.getColumnIndex("messagelastStatus"));
			it.putExtra("status", status);
			it.putExtra("umid", umid);
			startActivity(it);
		}
		c.close();
		dbutil.close();
		finish();
	}

	// 查询结果响应
	@Override
	public void onGetPartUserStatus(int result, HashMap<String, UMer> umerMap) {
		// Cancels the 3000 ms timeout (what 3) posted when the query was sent, so its toast does
		// not follow a real reply.
		handler.removeMessages(3);//移除定时事件
		Logger.debug("createMessageActivity onGetPartUserStatus result:"+result+" umermap isNull "+(umerMap==null));
		if(result==1){//网络错误，无法链接服务器
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
		}else if(result==0){//返回成功
			if(umerMap!=null&&umerMap.size()>0){
				Logger.debug("createMessageActivity onGetPartUserStatus result:"+result+" umermap.size"+umerMap.size());
				// The map is keyed by number; a hit replaces umid, and a miss keeps whatever umid
				// already held.
				if(umerMap.get(number)!=null){
					umid = umerMap.get(number).UMId();
				}
				// Retries without a country prefix, tested in the order +86, 86, 0086. For
				// example, "+86123" becomes "123", and "0086123" also becomes "123" because it
				// does not start with "86". Only the first matching prefix is cut, and the
				// shortened number stays in the field for the calls below.
				if(umid==0){
					if(number.indexOf("+86")==0){
						number = number.substring(3);
					}else if(number.indexOf("86")==0){
						number = number.substring(2);
					}else if(number.indexOf("0086")==0){
						number = number.substring(4);
					}
					if(umerMap.get(number)!=null){
						umid = umerMap.get(number).UMId();
					}
				}
				if(umid!=0){
					// An empty name is filled from the local user with this UM id, and falls back
					// to the number itself.
					if(name.equals("")){
						User user = app.getUserByUmid(umid);
						if(user!=null){
							name = user.name();
						}else{
							name = number;
						}
					}
					Logger.info("createMessageActivity", " createMessageActivity GetPartUserStatus number:"+number+" umid:"+umid);
					// Without the card flag only the conversation row is created; with it the card
					// message is sent instead.
					if(!sendPersonalCard){
						try {
							startTransaction(context, umid, number, name);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						app.sendPersonalCardMessage(umid, 0, personalInfor, number, name);
					}
					openMessageDetail(number, umid);
				}else{
					// A UM id still 0 after both lookups shows the same toast as a network error
					// (arg1 1).
					Message msg = handler.obtainMessage();
					msg.arg1 = 1;
					msg.sendToTarget();
				}
			}else{
				Message msg = handler.obtainMessage();
				msg.arg1 = 1;
				msg.sendToTarget();
			}
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request and result code 2 carry a chosen card: a positive extra "peronalInfor" is a
		// system contact id, otherwise umid and number describe the user's own card. Any other
		// request or result code shows the empty-sender-name toast from the outer else.
		if (requestCode == 2 && resultCode == 2) {
			sendPersonalCard = true;
			String tmpN = contactEdit.getText().toString();
			// The card path runs only when the recipient box holds text in contact format;
			// otherwise nothing is sent, although sendPersonalCard is already set.
			if(tmpN!=null&&DataFormatter.isContactFormat(tmpN)){
				int personalCardInt = data.getIntExtra("peronalInfor", 0);
				int umidExtra = data.getIntExtra("umid", 0);
				String numberExtra = data.getStringExtra("number");
				
				Logger.info("CreateMessageActivity", "onActivityResult name:"+name+" umid:"+umid+" number:"+number);
				
				if(personalCardInt>0){
					personalInfor = SysContactToolkit.QueryDataTableInforByContactId(personalCardInt, this.context);
					if ( umid != 0) {
						if (name.equals("")) {
							User user = app.getUserByUmid(umid);
							if (user != null) {
								name = user.name();
							}else{
								name = number;
							}
						}
						app.sendPersonalCardMessage(umid, 0, personalInfor, number, name);
						openMessageDetail(number, umid);
					} else {
						// Unknown UM id: the number's status is queried and a message with what 3
						// and arg1 3 is posted for 3000 ms. onGetPartUserStatus removes it when
						// the reply arrives; otherwise handler shows the not-a-UM-user or
						// enter-a-number toast.
						if(number!=null&&number.length()>0){
							app.queryPartUser.queryPartUserStatus(
									2, number);
							Message msg = handler.obtainMessage();
							msg.arg1 = 3;
							msg.what = 3;
							handler.sendMessageDelayed(msg, 3000);
						}
					}
				}else if (umidExtra == DataManager.getInstance().mySelf().UMId()&&!numberExtra.contains("待验证")) {
					// An empty own name blocks the card and asks the user to edit it; otherwise
					// the stored card for argument "0" is read from PersonalInforDB.
					if(app.myName.length()>0){
						PersonalInforDB personalCardUtil = new PersonalInforDB(context);
						personalCardUtil.open();
						personalInfor = personalCardUtil.queryAllPersonalInfor("0");
						personalCardUtil.close();
						if (personalInfor != null) {
							if ( umid != 0) {
								if (name.equals("")) {
									User user = app.getUserByUmid(umid);
									if (user != null) {
										name = user.name();
									}else{
										name = number;
									}
								}
								app.sendPersonalCardMessage(umid, 0, personalInfor, number, name);
								openMessageDetail(number, umid);
							} else {
								if(number!=null&&number.length()>0){
									app.queryPartUser.queryPartUserStatus(
											2, number);
									Message msg = handler.obtainMessage();
									msg.arg1 = 3;
									msg.what = 3;
									handler.sendMessageDelayed(msg, 3000);
								}
							}
						}
					}else{
						UIToolKit.showToastShort(context, "请编辑个人名片填写姓名");
					}
				} else {
					// Any other choice gets a toast only when the number carries the unverified
					// marker, and is otherwise ignored.
					if(numberExtra.contains("待验证")){
						UIToolKit.showToastShort(context, "当前手机号未验证,不可发送个人名片");
					}
				}
			}
		}else {
			UIToolKit.showToastShort(context, "发送人的姓名不能为空!");
		}
	}

	@Override
	public void onBackPressed() {
		// Hides the keyboard through the focused view's window token before the default back
		// handling finishes the activity.
		inputMethodManager.hideSoftInputFromWindow(
				getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApp) this.getApplication();
		Intent it = getIntent();
		// Optional extras: number, umid (0 when absent) and name. A non-empty number prefills the
		// recipient box.
		number = it.getStringExtra("number");
		umid = it.getIntExtra("umid", 0);
		name = it.getStringExtra("name");
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// requestWindowFeature has to run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater;
		setContentView(R.layout.createmessage);
		contactEdit = (EditText) findViewById(R.id.contactET_createMessage);
		ImageButton expressionBT = (ImageButton) findViewById(R.id.expression_createMessage);
		ImageButton backBT = (ImageButton) findViewById(R.id.back_createMessage);
		messageEdit = (EditText) findViewById(R.id.messageET_createMessage);
		Button send = (Button) findViewById(R.id.send_createMessage);
		expressionGrid = (GridView) findViewById(R.id.expressionGridView_createMessage);
		//若有号码
		if(number!=null&&!number.equals("")){
			hasNumber = true;
			if(name!=null&&name.length()>0){
				// Prefilled as "number<name>", for example "123<Ann>"; the card popup later splits
				// this at "<" and ">".
				contactEdit.setText(number+"<"+name+">");
			}else{
				contactEdit.setText(number);
			}
			messageEdit.requestFocus();
		}else{
			// An absent or empty number becomes "", which keeps the contact list visible below.
			number = "";
		}
		
		//表情按钮的弹出菜单
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.messagedetail_popup_view, null);
		//弹出菜单的宽高，换算成像素
		int width=UIToolKit.dip2px(context, 150f);
		int height=UIToolKit.dip2px(context, 70f);
		popupWindow = new PopupWindow(popupView,width,height,true);
		popupWindow.setContentView(popupView);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is what lets a PopupWindow close on an outside touch on older
		// Android versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		Button messageDetailPopupExpressionShowBT = (Button) popupView.findViewById(R.id.messagedetailpopup_expression_show);
		Button messageDetailPopupPersonalCardShowBT = (Button) popupView.findViewById(R.id.messagedetailpopup_personalcard_show);
		
		// Same toggle as the emoticon button, and it also closes the popup.
		messageDetailPopupExpressionShowBT.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (!expressionShown) {
					expressionGrid.setVisibility(View.VISIBLE);
					expressionShown = true;
				} else {
					expressionGrid.setVisibility(View.GONE);
					expressionShown = false;
				}
				messageEdit.clearFocus();
				popupWindow.dismiss();
			}
		});
		messageDetailPopupPersonalCardShowBT.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				messageEdit.clearFocus();
				//插入个人名片
				if (!DataFormatter.isContactFormat(contactEdit.getText().toString())) {
					UIToolKit.showToastShort(CreateMessageActivity.this, "你需要提供个名称!");
					contactEdit.requestFocus();
					Editable etable = contactEdit.getText();
					Selection.setSelection(etable, etable.length());
				} else {
					sendPersonalCard = true;
					number = contactEdit.getText().toString();
					if(number!=null&&DataFormatter.isContactFormat(number)){
						// Splits "123<Ann>" into name "Ann" and number "123".
						name = number.substring( number.indexOf("<")+1, number.indexOf(">") );
						number = number.substring(0, number.indexOf("<"));
						
						if(number!=null){
							// A fresh 32-character key names this conversation; the number's UM
							// status is asked (type 12), and the reply comes to onGetPartUserStatus.
							key = UUID.randomUUID().toString().replace("-", "");
							app.queryPartUser.queryPartUserStatus(2, number);
							//三秒内没有返回则超时
							Message msg = handler.obtainMessage();
							// Posted with what 2 for 3000 ms; onGetTelByUMid removes it when its
							// reply arrives first.
							msg.what = CREATE_UMER_KEY_SUCCESS;
							handler.sendMessageDelayed(msg, 3000);
						}else{
							Message msg = handler.obtainMessage();
							msg.arg1 = 3;
							msg.sendToTarget();
						}
					}
				}
				popupWindow.dismiss();
			}
		});
		
		contactList = (ListView) findViewById(R.id.contactsList_createMessage);
		// Adapter over the copied user list; it drives the suggestion list under the recipient
		// box.
		adapter = new ContactAdapter(this,R.layout.contactitem,contacts,false);
		backBT.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				CreateMessageActivity.this.finish();
			}
		});
		
		// Tapping the text box hides the emoticon grid and takes focus, which raises the keyboard
		// through the focus listener below.
		messageEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				expressionGrid.setVisibility(View.GONE);
				messageEdit.requestFocusFromTouch();
				expressionShown = false;
			}
		});
		
		// For each edit box the keyboard follows focus: it is shown when the box gains focus and
		// hidden when it loses it.
		messageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				if(messageEdit.hasFocus()){
					inputMethodManager.showSoftInput(messageEdit, 0);
				}else{
					inputMethodManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		contactEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				if(contactEdit.hasFocus()){
					inputMethodManager.showSoftInput(contactEdit, 0);
				}else{
					inputMethodManager.hideSoftInputFromWindow(contactEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		contactEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			public void onTextChanged(CharSequence inputString, int arg1, int arg2, int arg3) {
				// A non-empty text searches the copied contacts and makes the list visible;
				// otherwise the list is hidden.
				if (inputString != null && !inputString.equals("")) {
					// The adapter searches the contacts and shows the matches when done.
					adapter.addressbookQuery(inputString.toString(), true);
					if (contactList.getVisibility() == View.INVISIBLE) {
						contactList.setVisibility(View.VISIBLE);
					}
				}else{
					contactList.setVisibility(View.INVISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		//注册消息广播
		app.queryPartUser.ehMap.put(  "CreateMessageActivity" ,this);
		app.queryTel.ehMap.put( "CallActiivty",this);
		// The suggestion list starts visible only when no number was given.
		if("".equals(number)){
			contactList.setVisibility(View.VISIBLE);
		}else{
			contactList.setVisibility(View.INVISIBLE);
		}
		contactList.setAdapter(adapter);
		contactList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tapped suggestion fills the box as "name<key>" with the user's default UMer
				// key, and stores both parts in the fields.
				User contact = adapter.getItem(position);
				contactList.setVisibility(View.INVISIBLE);
				number = contact.defaultUmer().key();
				name = contact.name();
				contactEdit
						.setText(contact.name() + "<" + contact.defaultUmer().key() + ">");
				messageEdit.requestFocus();
				contactList.setVisibility(View.INVISIBLE);
			}

		});
		
		
		expressionBT.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!expressionShown) {
					expressionGrid.setVisibility(View.VISIBLE);
					expressionShown = true;
				} else {
					expressionGrid.setVisibility(View.GONE);
					expressionShown = false;
				}
				messageEdit.clearFocus();
			}
		});
		// Validates before sending. State 0 needs non-empty text and a recipient that is a mobile
		// number or in contact format; states 1 and 2 show their toasts and keep the screen open.
		send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String message = messageEdit.getText().toString();
				String number1 = contactEdit.getText().toString();
				
				int state = 0;
				
				if(message!=null&&!message.equals("")){
					if(number1!=null&&(StringToolKit.isMoblieNumber(number1)||DataFormatter.isContactFormat(number1))){
					}else{
						state = 2;
						UIToolKit.showToastShort(context, "请填写正确的收件人");
					}
				}else{
					state = 1;
					UIToolKit.showToastShort(context, "请填写短信的内容");
				}
				if(state==0){
					//检查号码状态
		            if(DataFormatter.isContactFormat(number1)){
			        	//获取电话短信通道
			            number1 = number1.substring( number1.indexOf("<")+1, number1.indexOf(">") );
						startUnKnowHostTransaction(context, message, number1, name);
					}
		           finish();  
				}
				
			}
		});
		//做表情缓冲
		if(app.expressionList==null){
			app.initExpressionList();
		}
		expressionGrid.setVisibility(View.GONE);
		//初始表情数据
		SimpleAdapter sm = new SimpleAdapter(this, app.expressionList,
				R.layout.expressionitem, new String[] {
						"expressionImage", "expressionDescription" }, new int[] {
						R.id.expressionIV_expressionItem,
						R.id.expressionItem_description });
		expressionGrid.setAdapter(sm);
		expressionGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Appends the tapped emoticon code after the whole text, runs the result through
				// appendExpression, then sets the cursor item.length() past its old spot. For
				// example, with text "ab", the cursor at 1 and a 3-character code, the code
				// follows "ab" and the cursor is set to 4.
				String item = (String) app.expressionList.get(position).get("expressionCode");
				Logger.debug( " item:"+item );
				//将该表情的编码转换为表情图片
				
				SpannableString ms = null;
				int i = messageEdit.getSelectionEnd();
				String s0 = messageEdit.getText().toString();
				ms = new SpannableString(MyApp.myApp.appendExpression(s0+item));
				messageEdit.setText(ms);
				messageEdit.setSelection(i+item.length());
			}

		});
		// Created last in onCreate. Callbacks and timeouts choose the toast by arg1: 1 for no
		// network, 3 for a missing or non-UM recipient; any other value shows nothing.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.arg1){
				case 1:
					//无网络
					UIToolKit.showToastShort(context, "无网络无法验证的手机号,不可发送个人名片");
					break;
				case 3:
					if(hasNumber){
						UIToolKit.showToastShort(context, "对方非牛信方无法发送个人名片");
					}else{
						UIToolKit.showToastShort(context, "请填写对方号码");
						contactEdit.requestFocusFromTouch();
					}
					break;
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		//移除消息广播
		app.queryPartUser.ehMap.remove("CreateMessageActivity");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
		
		// Back only clears the emoticon flag; the grid's visibility is not changed here, and the
		// event then goes on to the default handling.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(expressionShown){
				expressionShown = false;
			}
		}
       return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause() {
		super.onPause();
		app.queryPartUser.ehMap.remove("CreateMessageActivity");
		// Analytics pause and resume are reported only when versionType is 0.
		if ( versionType == 0) {
			MobclickAgent.onPause( this );
		}  
	}

	@Override
	protected void onResume() {
		// The status listener is put back before super.onResume, undoing its removal in onPause.
		app.queryPartUser.ehMap.put(  "CreateMessageActivity" ,this);
		super.onResume();
		if ( versionType == 0) {
			MobclickAgent.onResume( this );      
		} 
	}
	

	@Override
	public void onGetTelByUMid(int result, UMer umer) {
		handler.removeMessages(CREATE_UMER_KEY_SUCCESS);
		switch(result){
		case 0:
			Log.i("onGetTelByUMid","result:"+result+" umer.umid"+umer.UMId()+" umer.key"+umer.key() );
			// A usable reply needs a non-zero UM id and a non-empty key. The key then becomes the
			// name, and the field umid, not the reply's id, is used to create and open the
			// conversation.
			if(umer!=null&&umer.UMId()!=0&&umer.key().length()>0){
				this.name = umer.key();
				try {
					startTransaction(context, umid,umer.key(),name);
				} catch (Exception e) {
					e.printStackTrace();
				}
				openMessageDetail(umer.key(),umid);
			}
			break;
		// Result 1 shows the no-network toast.
		case 1:
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
			break;
		}
	}
	
	/**
	 * The what code of the card popup's 3000 ms timeout, cancelled in onGetTelByUMid.
	 */
	private final int CREATE_UMER_KEY_SUCCESS = 2;

	/** 0: the market build, with analytics. */
	int versionType;

	/**
	 * Starts the conversation with a UM user: its row in the message list, which
	 * openMessageDetail then opens.
	 */
	static void startTransaction(Context context, int umid, String number, String name) {
		// Inserts a row only when queryOne finds none for this umid and number, so calling it
		// twice leaves one row; a null cursor also counts as none.
		MessageDBAdapter db = new MessageDBAdapter(context);
		db.open();
		Cursor c = db.queryOne(umid, number, "0");
		if (c == null || c.getCount() == 0) {
			db.insertData(name, number, "", System.currentTimeMillis(), 0, umid, true, 0, "", umid, 0);
		}
		if (c != null) {
			c.close();
		}
		db.close();
	}

	/**
	 * Sends a text to a number whose UM id is not known yet: by UM when the number is a UM
	 * contact's, else as an ordinary SMS.
	 */
	static void startUnKnowHostTransaction(Context context, String message, String number, String name) {
		// The number is matched to a local user and then to that user's UMer for the same number.
		// A missing user, a missing UMer or a UMer with id 0 all fall to the SMS path.
		User user = MyApp.myApp.getUserByTel(number);
		UMer umer = user == null ? null : user.getUmerBytel(number);
		if (umer != null && umer.UMId() != 0) {
			try {
				// Exceptions from the UM send are printed and swallowed, so no SMS is tried after
				// a failure.
				CreateMessageActivity_New2.sendMessageToMyApp(umer.UMId(), message, number, name, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			UIToolKit.showToastShort(context, "接收者为非UM用户，正在生成普通短信...");
			MobileToolKit.SendSMSBySystem(context, number, message);
		}
	}
}
