/*
 * Runs a compose screen that sends one text to several recipients. The recipient box holds
 * comma-separated entries, typed or appended from MutilSelectPeopleActivity; the send button
 * passes each entry to CreateMessageActivity.startUnKnowHostTransaction, which picks UM or SMS.
 * onCreate reads the number, umid and name extras and calls initViews, which builds the layout,
 * the CreateMessageViews holder, the popup and all listeners. Personal-card results and the
 * replies from app.queryPartUser and app.queryTel end in a conversation lookup that finishes the
 * screen. handler turns what codes into toasts.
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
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
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Compose screen for one or more comma-separated recipients. app, context, layout and
 * getMyName are inherited from BaseActivity.
 */
@Deprecated
public class CreateMessageActivity_New extends BaseActivity implements Protocol_QueryTelByUMid.EventHandler,Protocol_queryPartUserStatus.EventHandler {
	PopupWindow popupWindow;

    //UI
	TitlePanel titleBar;
	CreateMessageViews views;
    
    //Logic
	PersonalInfor personalInfor;
	String key;
	InputMethodManager inputMethodManager;
	ContactAdapter contactsAdapter;
	private ArrayList<User> contacts = new ArrayList<User>(MyApp.myApp.userList);
	
	boolean resumed = false,paused = false;
	boolean hasNumber = false,hasResult = false;
	/**
	 * The "" defaults are replaced in onCreate by the intent extras, which can be null; initViews
	 * turns a null or empty number back into "" but leaves name as given.
	 */
	String number = "",name="";
	/**
	 * umid 0 means the recipient's UM id is not known, which makes the card paths query the server
	 * first.
	 */
	int umid = 0,flags = 0;
	String extra = "";
	
	/**
	 * Switches on what, unlike the arg1 switch in CreateMessageActivity: 1 for no network, 3 for
	 * the personal-card timeout. As a field it exists before initViews registers the listeners.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			//无网络
			case 1:
				UIToolKit.showToastShort(context, "无网络无法验证的手机号,不可发送个人名片");
				break;
			case 3:
				if(hasNumber){
					UIToolKit.showToastShort(context, "对方非牛信方无法发送个人名片");
				}else{
					UIToolKit.showToastShort(context, "请填写对方号码");
					views.contactEdit.requestFocusFromTouch();
				}
				break;
			}
		};
	};
	
	
	/**
	 * Opens the conversation row found for umid and number, passing the name field, and finishes
	 * the screen even when no row exists.
	 */
	private void openMessageDetail(String number,int umid){
		MessageDBAdapter dbutil = new MessageDBAdapter(context);
		dbutil.open();
		Cursor c = dbutil.queryOne(umid,number,"0");
		if(c!=null&&c.getCount()>0){
			c.moveToFirst();
			Intent it = new Intent(context,MessageDetailActivity.class);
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

	
	private void initViews(){
		
		// The layout has to be set before CreateMessageViews looks the views up by id.
		layout(R.layout.create_message_new);
		contactsAdapter= new ContactAdapter(this, R.layout.contactitem, contacts, false);
		
		inputMethodManager= (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		titleBar = new TitlePanel(this);
		titleBar.setTtile("新消息");
		titleBar.doRight(false);
		titleBar.left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CreateMessageActivity_New.this.finish();
			}
		});
		// Built after layout(...) so the findViewById lookups find the views; the prefill, the
		// listeners and the popup buttons below read these fields.
		views = new CreateMessageViews(this,this);
		initPopupWindow();
		
		// Prefilled as "number<name>", for example "123<Ann>", or as the bare number.
		if(number!=null&&!number.equals("")){
			hasNumber = true;
			if(name!=null&&name.length()>0){
				views.contactEdit.setText(number+"<"+name+">");
			}else{
				views.contactEdit.setText(number);
			}
			views.messageEdit.requestFocus();
		}else{
			number = "";
		}
		
		// Tapping the text box only hides the emoticon grid.
		views.messageEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				views.expressionGrid.setVisibility(View.GONE);
			}
		});
		views.messageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if(views.messageEdit.hasFocus()){
					inputMethodManager.showSoftInput(views.messageEdit, 0);
				}else{
					inputMethodManager.hideSoftInputFromWindow(views.messageEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		views.contactEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				if(views.contactEdit.hasFocus()){
					inputMethodManager.showSoftInput(views.contactEdit, 0);
				}else{
					inputMethodManager.hideSoftInputFromWindow(views.contactEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		views.contactEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				// The search is skipped when the text ends with a dot; a text of only "." also
				// shows the list.
				String inputString = arg0.toString();

				if(".".equals(inputString)){
					views.contactList.setVisibility(View.VISIBLE);
				}
				else{
					 // With no dot, lastIndexOf gives -1 and the whole text is kept. For example,
					 // "a.b" leaves "b" and goes on, while "a." leaves "" and returns. An empty
					 // box also returns early, so clearing the text never hides the list here.
					 if(!"".equals(inputString.substring(inputString.lastIndexOf(".")+1))){
						 
					 }else{
						 return;
					 }
				}
					
				if (inputString != null && !inputString.equals("")) {
					// Up to 30 matches. A hidden list is shown even when none match; a visible one
					// is hidden only when there are no matches.
					// The adapter searches the contacts and shows the matches when done.
					contactsAdapter.addressbookQuery(inputString, true);
					if(views.contactList.getVisibility() == View.INVISIBLE){
						views.contactList.setVisibility(View.VISIBLE);
					}
					contactsAdapter.notifyDataSetChanged();
				}
			}
		});
		
		//注册消息广播
		app.queryPartUser.ehMap.put( getMyName() ,this);
		// Both listeners use the page name as key. Only the status listener is removed on pause
		// and restored on resume; both are removed on destroy.
		app.queryTel.ehMap.put( getMyName() ,this);
		if("".equals(number)){
			views.contactList.setVisibility(View.VISIBLE);
		}else{
			views.contactList.setVisibility(View.INVISIBLE);
		}
		views.contactList.setAdapter(contactsAdapter);
		views.contactList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}

		});
		
		// Opens the multi-select picker; its result arrives in onActivityResult under
		// MutilSelect_TAG.
		views.selectPeopleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, MutilSelectPeopleActivity.class);
				CreateMessageActivity_New.this.startActivityForResult(intent, MutilSelectPeopleActivity.MutilSelect_TAG);
			}
		});
		
		views.menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		views.sendButton.setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						String message = views.messageEdit.getText().toString();
						String number1 = views.contactEdit.getText().toString();
						// One trailing comma is dropped, so "Ann<1>,Bob<2>," becomes
						// "Ann<1>,Bob<2>".
						if(number1!=null && number1.endsWith(","))
							number1 = number1.substring(0, number1.length() - 1);
						
						// State 0 means the text and recipient are valid; 2 means a bad recipient
						// and 3 an empty message, both ending with a toast. State 1 goes on
						// with empty text and an empty recipient.
						int state = 0;
						
						if(message!=null&&!message.equals("")){
							// The whole comma-joined text goes through the mobile-number and
							// contact-format checks; a blank box with non-empty text always ends
							// in state 2.
							if(number1.trim().length()!=0&&(StringToolKit.isMoblieNumber(number1)||DataFormatter.isContactFormat(number1))){
							}else{
								state = 2;
								UIToolKit.showToastShort(context, "请填写正确的收件人");
							}
						}else if(message == null){
							state =1;
						}else {
							state = 3;
							UIToolKit.showToastShort(context, "请填写短信的内容");
						}
						
						if(state==1)
							message = "";
						
						// States 2 and 3 stop here after their toasts.
						if(state!=0&&state!=1){
							return ;
						}
						

			            	// Only state 0 keeps the recipients. In state 1, "".split(",") gives
			            	// one blank entry, so the loop sends nothing and the screen just
			            	// closes.
			            	String recipients = state == 0 ? number1 : "";
			            	if(state==0 && DataFormatter.isContactFormat(number1))
			            		number1 = number1.substring( number1.indexOf("<")+1, number1.indexOf(">") );
			            	else
			            		number1 = "";
							
			            	
							// The activity closes whether or not anything was sent. Each comma-separated
							// entry of the box is read as "name<number>": the bracketed part is the number
							// and the text before "<" the name; a plain number is both.
							String[] tos = recipients.split(",");
							for (int i = 0; i < tos.length; i++) {
								// Blank entries, such as the one between two adjacent commas, are
								// skipped. Other entries are used untrimmed, so " Ann<1>" yields
								// the name " Ann".
								if (tos[i].trim().length() == 0) {
									continue;
								}
								String numb = tos[i];
								String nam = tos[i];
								if (DataFormatter.isContactFormat(tos[i])) {
									numb = tos[i].substring(
											tos[i].indexOf("<")+1, tos[i].indexOf(">"));
									nam = tos[i].split("<")[0];
								}
								CreateMessageActivity.startUnKnowHostTransaction(context, message, numb, nam);
							}
			        CreateMessageActivity_New.this.finish();  
					}
		});
		//做表情缓冲
		if(app.expressionList==null){
			app.initExpressionList();
		}		
		views.expressionGrid.setVisibility(View.GONE);
		//初始表情数据
		SimpleAdapter sm = new SimpleAdapter(context, app.expressionList,
				R.layout.expressionitem, new String[] {
				"expressionImage", "expressionDescription" }, new int[] {
				R.id.expressionIV_expressionItem,
				R.id.expressionItem_description });
		views.expressionGrid.setAdapter(sm);
		views.expressionGrid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Inserts the code at the cursor rather than at the end. For example, with text
				// "ab", the cursor at 1 and code "XY", the text becomes "aXYb" before
				// appendExpression, and the cursor is set to 3.
				String item = (String) app.expressionList.get(position).get("expressionCode");
				Logger.debug( " item:"+item );
				//将该表情的编码转换为表情图片
				
				int i = views.messageEdit.getSelectionEnd();
				String s0 = views.messageEdit.getText().toString();
				views.messageEdit.setText(MyApp.myApp.appendExpression(s0.substring(0, i)+item+s0.substring(i)));
				views.messageEdit.setSelection(i+item.length());
			}

		});
		
		// Runs the tap listener, which hides the grid, and then takes focus, which shows the
		// keyboard through the focus listener.
		views.messageEdit.performClick();
		views.messageEdit.requestFocus();
		
	}
	

	 /**
	  * Builds a focusable 150 by 70 dp popup from messagedetail_popup_view. Its emoticon button
	  * toggles the grid by the grid's current visibility; its card button only clears focus and
	  * closes the popup.
	  */
	 public void initPopupWindow(){
		 
		 //表情按钮的弹出菜单
			LayoutInflater	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.messagedetail_popup_view, null);
			//弹出菜单的宽高，换算成像素
			int width= UIToolKit.dip2px(context, 150f);
			int height=UIToolKit.dip2px(context, 70f);
			popupWindow = new PopupWindow(popupView,width,height,true);
			popupWindow.setContentView(popupView);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			Button messageDetailPopupExpressionShowBT = (Button) popupView.findViewById(R.id.messagedetailpopup_expression_show);
			Button messageDetailPopupPersonalCardShowBT = (Button) popupView.findViewById(R.id.messagedetailpopup_personalcard_show);
			
			messageDetailPopupExpressionShowBT.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if(views.expressionGrid.getVisibility()==View.VISIBLE){
						views.expressionGrid.setVisibility(View.GONE);
					}else{
						views.expressionGrid.setVisibility(View.VISIBLE);
					}
					views.messageEdit.clearFocus();
					popupWindow.dismiss();
				}
			});
			messageDetailPopupPersonalCardShowBT.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					views.messageEdit.clearFocus();
					popupWindow.dismiss();
				}
			});
	 }
	
	// 查询结果响应
	@Override
	public void onGetTelByUMid(int result, UMer umer) {
		// Cancels any pending message with what 2.
		handler.removeMessages(CREATE_UMER_KEY_SUCCESS);
		switch(result){
		case 0:
			// A reply with a non-zero id and a non-empty key makes the key the name, then creates
			// the row under the field umid and opens it.
			if(umer!=null&&umer.UMId()!=0&&umer.key().length()>0){
				Log.i("onGetTelByUMid","result:"+result+" umer.umid"+umer.UMId()+" umer.key"+umer.key() );
				this.name = umer.key();
				try {
					CreateMessageActivity.startTransaction(context, umid, umer.key(), name);
				} catch (Exception e) {
					e.printStackTrace();
				}
				openMessageDetail(umer.key(),umid);
			}
			break;
		case 1:
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			// what is set as well as arg1 because this handler switches on what.
			msg.what = 1;
			msg.sendToTarget();
			break;
		}
	}
	
	@Override
	public void onGetPartUserStatus(int result, HashMap<String, UMer> umerMap) {
		// Ignores result and umerMap. It looks up the row for the current umid and number, opens
		// it if present, and always finishes, so a failed query also closes the screen.
		MessageDBAdapter dbutil = new MessageDBAdapter(context);
		dbutil.open();
		Cursor c = dbutil.queryOne(umid,number,"0");
		if(c!=null&&c.getCount()>0){
			c.moveToFirst();
			Intent it = new Intent(context,MessageDetailActivity.class);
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
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MutilSelectPeopleActivity.MutilSelect_TAG
				&& resultCode == MutilSelectPeopleActivity.MutilSelect_TAG) {

			// The picker returns a serializable list of strings under "data".
			ArrayList<String> selectedContacts = (ArrayList<String>) data
					.getSerializableExtra("data");
			if (selectedContacts != null && selectedContacts.size() > 0) {
				for (String totel : selectedContacts) {
					
					// Each selected string is appended with a trailing comma, and a separator goes
					// first when the box is non-empty and does not already end in one. For
					// example, "X" plus "A" and "B" gives "X,A," and then "X,A,B,".
					String input = views.contactEdit.getText().toString();
					if (input.endsWith(",")) {
						views.contactEdit.setText(input + totel + ",");
					} else {
						if (input.length() > 0)
							views.contactEdit.setText(input + "," + totel + ",");
						else
							views.contactEdit.setText(totel + ",");
					}
					
				}
			}

		} else if (requestCode == 2 && resultCode == 2) {
			// Card result with request and result code 2. The differences from
			// CreateMessageActivity: the status query is sent even for an empty number, the
			// fallback name is the box's first comma-separated entry, the own-card path does not
			// fill name, and other codes get no toast.
			hasResult = true;
			String tmpN = views.contactEdit.getText().toString();
			if(tmpN!=null&&DataFormatter.isContactFormat(tmpN)){
				int personalCardInt = data.getIntExtra("peronalInfor", 0);
				int umidExtra = data.getIntExtra("umid", 0);
				String numberExtra = data.getStringExtra("number");
				
				if(personalCardInt>0){
					personalInfor = SysContactToolkit.QueryDataTableInforByContactId(personalCardInt, this.context);
					if ( umid != 0) {
						if (name.equals("")) {
							User user = app.getUserByUmid(umid);
							if (user != null) {
								name = user.name();
								Logger.debug("user!=null name:"+name);
							}else{
								Logger.debug("user==null name0:"+name);
								// For example, the box "Ann<1>,Bob<2>" gives the name "Ann<1>".
								name = tmpN.split(",")[0];
								Logger.debug("user==null name1:"+name);
							}
						}
						app.sendPersonalCardMessage(umid, 0, personalInfor, number, name);
						openMessageDetail(number, umid);
					} else {
							// Unknown UM id: a status query plus a message with what 3, delayed
							// 3000 ms, which handler shows as the not-a-UM-user or enter-a-number
							// toast.
							app.queryPartUser.queryPartUserStatus(
									2, number);
							Message msg = handler.obtainMessage();
							msg.arg1 = 3;
							msg.what = 3;
							handler.sendMessageDelayed(msg, 3000);
					}
				}else if (umidExtra == DataManager.getInstance().mySelf().UMId()&&!numberExtra.contains("待验证")) {
					if(app.myName.length()>0){
						PersonalInforDB personalCardUtil = new PersonalInforDB(context);
						personalCardUtil.open();
						personalInfor = personalCardUtil.queryAllPersonalInfor("0");
						personalCardUtil.close();
						if (personalInfor != null) {
							if ( umid != 0) {
								app.sendPersonalCardMessage(umid, 0, personalInfor, number, name);
								openMessageDetail(number, umid);
							} else {
									app.queryPartUser.queryPartUserStatus(
											2, number);
									Message msg = handler.obtainMessage();
									msg.arg1 = 3;
									msg.what = 3;
									handler.sendMessageDelayed(msg, 3000);
							}
						}
					}else{
						UIToolKit.showToastShort(context, "请编辑名片填写姓名");
					}
				} else {
					// Any other choice shows a toast only for an unverified number.
					if(numberExtra.contains("待验证")){
						UIToolKit.showToastShort(context, "当前手机号未验证,不可发送个人名片");
					}
				}
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent it = getIntent();
		// Extras are read before initViews, which uses them to prefill the recipient box.
		number = it.getStringExtra("number");
		umid = it.getIntExtra("umid", 0);
		name = it.getStringExtra("name");
		
		initViews();
		
	}

	@Override
	protected void onDestroy() {
		//移除消息广播
		app.queryPartUser.ehMap.remove( getMyName() );
		app.queryTel.ehMap.remove( getMyName() );
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.queryPartUser.ehMap.remove( getMyName() );
		// Analytics pause and resume are reported only when versionType is 0.
		if ( versionType == 0) {
			MobclickAgent.onPause( this );
		}  
		
	}

	@Override
	protected void onResume() {
		// The status listener is added back before super.onResume, undoing its removal in onPause;
		// the tel listener stays registered until onDestroy.
		app.queryPartUser.ehMap.put( getMyName() ,this);
		super.onResume();
		if ( versionType == 0) {
			MobclickAgent.onResume( this );      
		} 
		
	}
	
	/**
	 * what code cancelled when onGetTelByUMid receives a reply.
	 */
	private final int CREATE_UMER_KEY_SUCCESS = 2;

	/** 0: the market build, with analytics. */
	int versionType;

	/** The views of create_message_new. */
	static class CreateMessageViews {
		EditText contactEdit, messageEdit;
		GridView expressionGrid;
		ListView contactList;
		/**
		 * Held as plain views because only their click listeners are used.
		 */
		View selectPeopleButton, menuButton, sendButton;

		/**
		 * Each lookup goes through the activity, so the holder has to be built after the layout is
		 * set.
		 */
		CreateMessageViews(Activity activity, Context context) {
			contactEdit = (EditText) activity.findViewById(R.id.contactET_createMessage);
			messageEdit = (EditText) activity.findViewById(R.id.messageET_createMessage);
			expressionGrid = (GridView) activity.findViewById(R.id.expressionGridView_createMessage);
			contactList = (ListView) activity.findViewById(R.id.contactsList_createMessage);
			selectPeopleButton = activity.findViewById(R.id.selectPeople_createMessage);
			menuButton = activity.findViewById(R.id.menu_createMessage);
			sendButton = activity.findViewById(R.id.send_createMessage);
		}
	}
}
