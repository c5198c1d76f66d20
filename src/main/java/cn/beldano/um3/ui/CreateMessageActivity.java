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
import cn.beldano.um3.data.IUMClient;
import cn.beldano.um3.data.MessageDBUtil;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalCardDBUtil;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMClientConfig;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.UmRemoteException;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.PartUserStatusListener;
import cn.beldano.um3.protocol.UMerListener;
import cn.beldano.um3.toolKits.DataFormatter;
import cn.beldano.um3.toolKits.KeyCreator;
import cn.beldano.um3.toolKits.LogUtil;
import cn.beldano.um3.toolKits.PersonalInforUtil;
import cn.beldano.um3.toolKits.UIUtil;
import cn.beldano.umlxe.R;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for starting a new conversation. The recipient comes from the intent, is typed, or is
 * picked from a filtered contact list; a text or a personal card is then sent. Replies from the
 * status and UMer protocols arrive through the listener callbacks below.
 */
public class CreateMessageActivity extends Activity implements UMerListener,PartUserStatusListener {
	ListView contactList;
	EditText contactEdit,messageEdit;
	GridView expressionGrid;
	InputMethodManager inputMethodManager;
	Context context = this;
	Handler handler;
	String name,number;
	MyApp app;
	/**
	 * Copy taken once at construction; row clicks read from this list by position.
	 */
	private ArrayList<User> contacts = new ArrayList<User>(MyApp.dataManager.users);
	ContactAdapter adapter;
	PopupWindow popupWindow;
	int state = 0;
	boolean sendPersonalCard = false;
	boolean pending = false;
	boolean expressionShown = false;
	PersonalInfor personalInfor;
	boolean hasNumber = false;
	int umid;
	String key;
	/**
	 * Looks up the stored conversation for umid and number. Only when a row exists does it open
	 * MessageDetailActivity with the stored number, the current name, the last status and umid.
	 * This activity finishes in every case.
	 */
	private void openMessageDetail(String number,int umid){
		MessageDBUtil dbutil = new MessageDBUtil(this);
		dbutil.open();
		Cursor c = dbutil.query(umid,number,"0");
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
		// Cancels the 3-second status timeout. removeMessages matches on what, so the timeout sets
		// what as well as arg1.
		handler.removeMessages(3);//移除定时事件
		LogUtil.debug("createMessageActivity onGetPartUserStatus result:"+result+" umermap isNull "+(umerMap==null));
		if(result==1){//网络错误，无法链接服务器
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
		}else if(result==0){//返回成功
			if(umerMap!=null&&umerMap.size()>0){
				LogUtil.debug("createMessageActivity onGetPartUserStatus result:"+result+" umermap.size"+umerMap.size());
				if(umerMap.get(number)!=null){
					umid = umerMap.get(number).getUmid();
				}
				// Retry with the country prefix stripped: "+8613800000000" and "8613800000000"
				// both become "13800000000". The shortened number stays in the field and is used
				// for the transaction and the detail lookup.
				if(umid==0){
					if(number.indexOf("+86")==0){
						number = number.substring(3);
					}else if(number.indexOf("86")==0){
						number = number.substring(2);
					}else if(number.indexOf("0086")==0){
						number = number.substring(4);
					}
					if(umerMap.get(number)!=null){
						umid = umerMap.get(number).getUmid();
					}
				}
				// A missing entry and an entry with umid 0 both end in the arg1=1 toast, the same
				// one shown for a connection failure.
				if(umid!=0){
					// An empty name is filled from the known user with this umid, falling back to
					// the number.
					if(name.equals("")){
						User user = app.getUserByUmid(umid);
						if(user!=null){
							name = user.getName();
						}else{
							name = number;
						}
					}
					LogUtil.info("createMessageActivity", " createMessageActivity GetPartUserStatus number:"+number+" umid:"+umid);
					// The flag set by the personal-card flow decides between a text transaction
					// with the generated key and a personal-card transaction.
					if(!sendPersonalCard){
						try {
							app.startTransaction(umid, key, number, name, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						app.startPersonalCardTransaction(umid, 0, personalInfor, number, name);
					}
					openMessageDetail(number, umid);
				}else{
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
		// Only request code 2 with result code 2 is handled; every other pair, a cancelled pick
		// included, ends in the toast at the bottom. sendPersonalCard is set before the recipient
		// is checked.
		if (requestCode == 2 && resultCode == 2) {
			sendPersonalCard = true;
			String tmpN = contactEdit.getText().toString();
			if(tmpN!=null&&DataFormatter.isContactFormat(tmpN)){
				// The extra key is spelled "peronalInfor" and has to match the key the sending
				// screen uses.
				int personalCardInt = data.getIntExtra("peronalInfor", 0);
				int umidExtra = data.getIntExtra("umid", 0);
				String numberExtra = data.getStringExtra("number");
				
				LogUtil.info("CreateMessageActivity", "onActivityResult name:"+name+" umid:"+umid+" number:"+number);
				
				// Three cases. A positive card id loads that card. If the picked umid is the
				// current user's and the number is not marked "待验证", the card stored under "0" is
				// sent, which needs a non-empty selfName. Otherwise a toast appears only for an
				// unverified number.
				if(personalCardInt>0){
					personalInfor = PersonalInforUtil.getPersonalInfor(personalCardInt, this.context);
					// With umid known the card goes out at once. Otherwise a type-2 status request
					// is sent for the number, and a timeout with what and arg1 both 3 is posted
					// for 3000 ms; onGetPartUserStatus cancels it when a reply comes.
					if ( umid != 0) {
						if (name.equals("")) {
							User user = app.getUserByUmid(umid);
							if (user != null) {
								name = user.getName();
							}else{
								name = number;
							}
						}
						app.startPersonalCardTransaction(umid, 0, personalInfor, number, name);
						openMessageDetail(number, umid);
					} else {
						if(number!=null&&number.length()>0){
							app.statusProtocol.request(
									2, number);
							Message msg = handler.obtainMessage();
							msg.arg1 = 3;
							msg.what = 3;
							handler.sendMessageDelayed(msg, 3000);
						}
					}
				}else if (umidExtra == UMClientConfig.getUMClient().getCurrentUMer().getUmid()&&!numberExtra.contains("待验证")) {
					if(app.selfName.length()>0){
						PersonalCardDBUtil personalCardUtil = new PersonalCardDBUtil(context);
						personalCardUtil.open();
						personalInfor = personalCardUtil.queryCard("0");
						personalCardUtil.close();
						if (personalInfor != null) {
							if ( umid != 0) {
								if (name.equals("")) {
									User user = app.getUserByUmid(umid);
									if (user != null) {
										name = user.getName();
									}else{
										name = number;
									}
								}
								app.startPersonalCardTransaction(umid, 0, personalInfor, number, name);
								openMessageDetail(number, umid);
							} else {
								if(number!=null&&number.length()>0){
									app.statusProtocol.request(
											2, number);
									Message msg = handler.obtainMessage();
									msg.arg1 = 3;
									msg.what = 3;
									handler.sendMessageDelayed(msg, 3000);
								}
							}
						}
					}else{
						UIUtil.showToast(context, "请编辑个人名片填写姓名");
					}
				} else {
					if(numberExtra.contains("待验证")){
						UIUtil.showToast(context, "当前手机号未验证,不可发送个人名片");
					}
				}
			}
		}else {
			UIUtil.showToast(context, "发送人的姓名不能为空!");
		}
	}

	@Override
	public void onBackPressed() {
		// Hides the soft keyboard from the focused view's window before the default back handling
		// finishes the activity.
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
		number = it.getStringExtra("number");
		umid = it.getIntExtra("umid", 0);
		name = it.getStringExtra("name");
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Window features have to be requested before setContentView, otherwise Android throws.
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
				contactEdit.setText(number+"<"+name+">");
			}else{
				contactEdit.setText(number);
			}
			messageEdit.requestFocus();
		}else{
			// From here on number is never null, so the "".equals check below decides whether the
			// contact list starts visible.
			number = "";
		}
		
		//表情按钮的弹出菜单
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.messagedetail_popup_view, null);
		//弹出菜单的宽高，换算成像素
		int width=UIUtil.dip2px(context, 150f);
		int height=UIUtil.dip2px(context, 70f);
		// Focusable, so the popup takes touches and the back key while it is shown.
		popupWindow = new PopupWindow(popupView,width,height,true);
		popupWindow.setContentView(popupView);
		popupWindow.setOutsideTouchable(true);
		// On older Android versions a PopupWindow without a background drawable does not close on
		// an outside touch or a back press.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		Button messageDetailPopupExpressionShowBT = (Button) popupView.findViewById(R.id.messagedetailpopup_expression_show);
		Button messageDetailPopupPersonalCardShowBT = (Button) popupView.findViewById(R.id.messagedetailpopup_personalcard_show);
		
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
					UIUtil.showToast(CreateMessageActivity.this, "你需要提供个名称!");
					contactEdit.requestFocus();
					Editable etable = contactEdit.getText();
					Selection.setSelection(etable, etable.length());
				} else {
					sendPersonalCard = true;
					number = contactEdit.getText().toString();
					if(number!=null&&DataFormatter.isContactFormat(number)){
						// Text before "<" becomes number and the bracketed part becomes name:
						// "13800000000<abc>" gives number "13800000000" and name "abc".
						name = number.substring( number.indexOf("<")+1, number.indexOf(">") );
						number = number.substring(0, number.indexOf("<"));
						
						if(number!=null){
							// 发送初始化消息
							app.executeInitUM();
							// A fresh 32-character key is registered with UMer and sent as request
							// type 12, after the phone number goes out as type 11.
							key = KeyCreator.getkey(32);
							
							ArrayList<String> tels = new ArrayList<String>();
							if(number!=null){
								tels.add(number);
							}
							UMer.addTels(tels);
							IUMClient mReflector = null;
							mReflector = UMClientConfig.getUMClient();
							if (mReflector != null) {
								try {
									if(tels!=null){
										mReflector.sendRequest(tels,11);
									}
								} catch (UmRemoteException e1) {
									e1.printStackTrace();
								}
								tels = null;
							}
							
							UMer.addKey(key);
							
							ArrayList<String> keys = new ArrayList<String>();
							keys.add(key);
							try {
								if(mReflector!=null){
									mReflector.sendRequest(keys,12);
								}
							} catch (UmRemoteException e) {
								e.printStackTrace();
							}
							//三秒内没有返回则超时
							Message msg = handler.obtainMessage();
							// Posted with what 2 for 3000 ms; onGetUMer removes it when its reply
							// arrives first.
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
		adapter = new ContactAdapter(this,R.layout.contactitem,contacts);
		backBT.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				CreateMessageActivity.this.finish();
			}
		});
		
		messageEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				expressionGrid.setVisibility(View.GONE);
				messageEdit.requestFocusFromTouch();
				expressionShown = false;
			}
		});
		
		messageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				if(messageEdit.hasFocus()){
					inputMethodManager.showSoftInput(messageEdit, 0);
				}else{
					inputMethodManager.showSoftInput(messageEdit, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		contactEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				if(contactEdit.hasFocus()){
					inputMethodManager.showSoftInput(contactEdit, 0);
				}else{
					inputMethodManager.showSoftInput(contactEdit, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		contactEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			// Non-empty text searches up to 15 users. A hidden list is shown on any non-empty
			// text, even with no matches. A visible list is hidden only when the search finds
			// nothing. Empty text clears the adapter and hides the list.
			public void onTextChanged(CharSequence inputString, int arg1, int arg2, int arg3) {
				if (inputString != null && !inputString.equals("")) {
					ArrayList<User> s_ = app.searchUsers(inputString.toString(), 15,new ArrayList<User>());
					MyApp.dataManager.updateAdapter(adapter, s_);
					if (contactList.getVisibility() == View.INVISIBLE) {
						contactList.setVisibility(View.VISIBLE);
					} else if (s_ == null || s_.size() == 0){
						contactList.setVisibility(View.INVISIBLE);
					}
				}else{
					MyApp.dataManager.updateAdapter(adapter, new ArrayList<User>());
					contactList.setVisibility(View.INVISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		//注册消息广播
		app.statusProtocol.listeners.put(  "CreateMessageActivity" ,this);
		// Status replies are keyed "CreateMessageActivity" and UMer replies "CallActiivty". Only
		// the status listener is removed in onPause and onDestroy and put back in onResume.
		app.umerProtocol.listeners.put( "CallActiivty",this);
		if("".equals(number)){
			contactList.setVisibility(View.VISIBLE);
		}else{
			contactList.setVisibility(View.INVISIBLE);
		}
		contactList.setAdapter(adapter);
		adapter.setSelectMode(false);
		contactList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User contact = contacts.get(position);
				contactList.setVisibility(View.INVISIBLE);
				// The field gets the plain number while the box shows "name<number>".
				number = contact.getRestNumber();
				name = contact.getName();
				contactEdit
						.setText(contact.getName() + "<" + contact.getRestNumber() + ">");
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
		// The message text is required, and the recipient must be a phone number or in contact
		// format. Each failure shows its own toast and keeps the screen open.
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
						UIUtil.showToast(context, "请填写正确的收件人");
					}
				}else{
					state = 1;
					UIUtil.showToast(context, "请填写短信的内容");
				}
				// A contact-format recipient such as "abc<13800000000>" is reduced to
				// "13800000000" and handed to startUnKnowHostTransaction with an empty key. Once
				// validation passes, the activity always closes.
				if(state==0){
					//检查号码状态
		            if(DataFormatter.isContactFormat(number1)){
			        	//获取电话短信通道
			            number1 = number1.substring( number1.indexOf("<")+1, number1.indexOf(">") );
						IUMClient mReflector = null;
						mReflector = UMClientConfig.getUMClient();
						if(mReflector!=null){
							UMer.addTel(number1);
							app.startUnKnowHostTransaction("", message, number1, name, 0, false);
						}
					}
		           finish();  
				}
				
			}
		});
		//做表情缓冲
		if(app.expressionList==null){
			// Loaded only when the app holds no list yet; the grid adapter below reads the cached
			// list.
			app.loadExpressions();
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
				String item = app.expressionList.get(position).get("expressionCode");
				LogUtil.debug( " item:"+item );
				//将该表情的编码转换为表情图片
				
				SpannableString ms = null;
				// The code is appended to the end of the text, not inserted at the cursor. The
				// whole text is then re-rendered and the cursor moved by the code's length: cursor
				// 2 in "hi" with a 4-character code ends at 6.
				int i = messageEdit.getSelectionEnd();
				String s0 = messageEdit.getText().toString();
				ms = MyApp.myApp.appendExpression(s0+item);
				messageEdit.setText(ms);
				messageEdit.setSelection(i+item.length());
			}

		});
		// Dispatch is on arg1: 1 means the server could not be reached, 3 means there is no usable
		// recipient for a personal card.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.arg1){
				case 1:
					//无网络
					UIUtil.showToast(context, "无网络无法验证的手机号,不可发送个人名片");
					break;
				case 3:
					if(hasNumber){
						UIUtil.showToast(context, "对方非牛信方无法发送个人名片");
					}else{
						UIUtil.showToast(context, "请填写对方号码");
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
		app.statusProtocol.listeners.remove("CreateMessageActivity");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
		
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
		// Status replies that arrive while paused reach no listener here.
		app.statusProtocol.listeners.remove("CreateMessageActivity");
		// Analytics run only for versionType 0.
		if ( app.versionType == 0) {
			MobclickAgent.onPause( this );
		}  
	}

	@Override
	protected void onResume() {
		app.statusProtocol.listeners.put(  "CreateMessageActivity" ,this);
		super.onResume();
		if ( app.versionType == 0) {
			MobclickAgent.onResume( this );      
		} 
	}
	

	@Override
	public void onGetUMer(int result, UMer umer) {
		// Cancels the key timeout. A reply counts only with result 0, a non-zero umid and a
		// non-empty key. The key becomes name, while the transaction and the lookup use this
		// activity's umid field.
		handler.removeMessages(CREATE_UMER_KEY_SUCCESS);
		switch(result){
		case 0:
			Log.i("onGetTelByUMid","result:"+result+" umer.umid"+umer.getUmid()+" umer.key"+umer.getKey() );
			if(umer!=null&&umer.getUmid()!=0&&umer.getKey().length()>0){
				this.name = umer.getKey();
				try {
					app.startTransaction(umid,key,umer.getKey(),name,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				openMessageDetail(umer.getKey(),umid);
			}
			break;
		case 1:
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
			break;
		}
	}
	
	/**
	 * what code of the key-request timeout.
	 */
	private final int CREATE_UMER_KEY_SUCCESS = 2;
}
