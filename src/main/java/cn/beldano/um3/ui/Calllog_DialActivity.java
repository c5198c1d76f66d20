/*
 * Shows a dial pad over a call history list that merges a local database with the system call log.
 * While the number field is empty, the list shows call history. Once digits are typed, the list
 * switches to contacts that match the input, and each search runs 200 ms after the last keystroke.
 * The call and message buttons work out a name and umid for the typed number and then open the
 * matching call or message screen. If the message button can't find a umid locally, it queries the
 * server and waits one second for the answer. The number, input field and panel layout are static,
 * so the static OpDialPanel and other code can reach them without an instance. onResume reopens
 * the database and reloads the list, and onPause closes the database and unregisters from status
 * callbacks.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.beldano.um3.adapter.CallLogAdapter;
import cn.beldano.um3.adapter.CallLogContactAdapter;
import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.toolKits.ContactCompareThread;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Calllog_DialActivity extends Activity implements GestureDetector.OnGestureListener,
		Protocol_queryPartUserStatus.EventHandler, View.OnTouchListener
{
	/**
	 * Set to the most recently created instance in onCreate and never cleared here.
	 */
	public static Calllog_DialActivity act;
	Context context = this;

	private RelativeLayout calllogTop;

	private ListView callLogDialListview;
	public static CallLogAdapter callogadapter;
	public CallLogContactAdapter contactadapter;
	private ImageView noCalllog_Tip;
	private Button allTab;

	/**
	 * Static so the static panel code and addDigital can reach it through the class; its text is
	 * copied into inputnumber on every change.
	 */
	public static EditText numEditText;
	static Button delNum, addContact;
	static LinearLayout dial_linelayout;

	private GestureDetector mGestureDetector;
	private ContentResolver myResolver;
	private Cursor myCursor;
	private CallLogDBAdapter calllogdb;
	private CallLogObserver myObserver;
	private Handler searchHandler;
	
	private InputMethodManager imm;
	/**
	 * Input length at the previous text change; comparing the new length with it tells whether
	 * characters were added or removed.
	 */
	private int letterNum;
	/**
	 * Slot 0 holds the local database cursor and slot 1 the system call log cursor (possibly
	 * null); initList merges both and then closes them.
	 */
	private Cursor[] cursors;

	/**
	 * Read only by refresh, which queries all calls when this is 1 and missed calls otherwise.
	 */
	private int currentTab = 1; // 1全部通话记录 0未接通话
	/**
	 * Selects which adapter the list shows, and both item click handlers branch on it.
	 */
	private int currentListviewContentTag; // 0calllog 1filterContact
	/**
	 * Static, so the typed number outlives the activity instance and onCreate puts it back into
	 * the field.
	 */
	private static String inputnumber = "";
	
	/**
	 * Number with its country prefix removed, waiting for a server lookup; onGetPartUserStatus
	 * compares returned keys against it.
	 */
	private String sendNumber;
	
	/**
	 * Row last clicked in call log mode; initList scrolls the list back to near this row.
	 */
	public int calllog_selectpos;
	private Handler handle;
	private TitlePanel tp;

	/**
	 * Minimum vertical travel, in pixels, that onFling needs before it hides the dial panel.
	 */
	int MIN_DISTANCE = 10;
	/**
	 * True when the last edit made the input longer; passed to contactadapter.query with the
	 * search text.
	 */
	private boolean strIsAdd;
	private MyApp myApp; 
	
	/**
	 * Identity resolved for the current number; every edit resets umid to 0 and name to "", and
	 * the message, call and status callback paths fill them in again.
	 */
	private int umid=0;
	private String name = "";
	
	private final int addContact_requestCode=0;//添加联系人请求
	/**
	 * Set when the contact editor is opened; onResume then triggers a contact comparison, and
	 * onActivityResult clears it.
	 */
	private boolean isAddContactJump=false;//标识跳转去添加联系人页面
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.i("calllog_dialactivity", "onCreate>>>>>>>>>>>>");
		myApp = (MyApp)getApplication();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.calllog_dial);
		Calllog_DialActivity.act = this;
		
		// Registers under a fixed key so queryPartUser delivers onGetPartUserStatus here; onPause
		// and onDestroy remove the entry and onResume adds it back.
		myApp.queryPartUser.ehMap.put("Calllog_DialActivity", this);
		MyApp.currentActivity = act;
		
		tp = new TitlePanel(this);
		tp.setTtile("通话记录");
		
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		mGestureDetector = new GestureDetector(this);

		calllogTop = (RelativeLayout) this
				.findViewById(R.id.calllog_dial_relative_topbar);
		dial_linelayout = (LinearLayout) this
				.findViewById(R.id.calllog_dialLL_dial);

		allTab = (Button) this.findViewById(R.id.allTab_callLog);

		numEditText = (EditText) this.findViewById(R.id.numEditText_dial);
		// TYPE_NULL keeps the system keyboard away while the cursor stays visible; digits only
		// arrive through the pad buttons.
		numEditText.setInputType(InputType.TYPE_NULL);
		numEditText.setCursorVisible(true);
		// This runs before the TextWatcher is attached, so restoring the text does not reach
		// contactadapter, which is created further down.
		numEditText.setText(inputnumber);
		callLogDialListview = (ListView) this
				.findViewById(R.id.calllog_dial_listview);
		noCalllog_Tip = (ImageView) this.findViewById(R.id.callognone_tip);

		delNum = (Button) this.findViewById(R.id.delNum_dial);
		addContact = (Button) this.findViewById(R.id.addContact_dial);

		ImageButton num1 = (ImageButton) this.findViewById(R.id.num1_dial);
		ImageButton num2 = (ImageButton) this.findViewById(R.id.num2_dial);
		ImageButton num3 = (ImageButton) this.findViewById(R.id.num3_dial);
		ImageButton num4 = (ImageButton) this.findViewById(R.id.num4_dial);
		ImageButton num5 = (ImageButton) this.findViewById(R.id.num5_dial);
		ImageButton num6 = (ImageButton) this.findViewById(R.id.num6_dial);
		ImageButton num7 = (ImageButton) this.findViewById(R.id.num7_dial);
		ImageButton num8 = (ImageButton) this.findViewById(R.id.num8_dial);
		ImageButton num9 = (ImageButton) this.findViewById(R.id.num9_dial);
		ImageButton num0 = (ImageButton) this.findViewById(R.id.num0_dial);

		ImageButton message = (ImageButton) this.findViewById(R.id.message_dial);
		ImageButton call = (ImageButton) this.findViewById(R.id.call_dial);
		
		// Each message starts one contact search with the current input and the direction flag.
		searchHandler = new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				Logger.O("searchHandler inputnumber:"+inputnumber);
				contactadapter.query(inputnumber,strIsAdd);
				super.handleMessage(msg);
			};
		};

		numEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Dropping the pending message and cancelling the running query task means only
				// the last edit in a burst of typing leads to a search.
				searchHandler.removeMessages(0);
				inputnumber = s.toString();
				contactadapter.queryTask.cancel(true);
				Logger.v("-->" + inputnumber);
				// The first character moves the list from call log to contact results and enlarges
				// the text; clearing the field moves it back and reloads the call log through
				// refresh.
				if (currentListviewContentTag == 0)
				{
					if (inputnumber.length() > 0)
					{
						currentListviewContentTag = 1;
						numEditText.setTextSize(22);
						if (noCalllog_Tip.getVisibility() == View.VISIBLE)
							noCalllog_Tip.setVisibility(View.GONE);
						callLogDialListview.setAdapter(contactadapter);
					}
				} else if (currentListviewContentTag == 1)
				{

					if (inputnumber.length() == 0)
					{
						addContact
								.setBackgroundResource(R.drawable.x_addlinkmans);
						currentListviewContentTag = 0;
						numEditText.setTextSize(18);
						refresh();
					}
				}
				// Example: going from "13" to "135" gives 3 > 2, so strIsAdd is true; deleting
				// back to "13" makes it false. Both branches schedule the search 200 ms later,
				// including when the field becomes empty.
				int newLetterNum = inputnumber.length();
				if (newLetterNum > letterNum)
				{
					strIsAdd = true;
					searchHandler.sendEmptyMessageDelayed(0, 200);
				} else
				{
					strIsAdd = false;
					searchHandler.sendEmptyMessageDelayed(0, 200);
				}
				letterNum = newLetterNum;
			}
		});
		
		//号码由拨号盘输入，始终隐藏软键盘
		imm.hideSoftInputFromWindow(numEditText.getWindowToken(), 0);
		// Keeps the keyboard hidden for the whole window; the click, focus and touch listeners
		// below hide it again whenever the field is used.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		numEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(numEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				
			}
		});
		numEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				imm.hideSoftInputFromWindow(numEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				
			}
		});
		numEditText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				imm.hideSoftInputFromWindow(numEditText.getWindowToken(),0);
				imm.hideSoftInputFromWindow(numEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				// Returning false lets the EditText still handle the touch, so tapping moves the
				// cursor.
				return false;
			}
		});
		

		addContact.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the system insert contact screen with the typed number filled in when
				// there is one; the result comes back in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_INSERT,
						android.provider.ContactsContract.Contacts.CONTENT_URI);
				if (inputnumber.length() > 0)
					intent.putExtra(
							android.provider.ContactsContract.Intents.Insert.PHONE,
							inputnumber);
				startActivityForResult(intent, addContact_requestCode);
				isAddContactJump = true;
			}
		});

		delNum.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Deletes the character before the cursor. Example: "1234" with the cursor at 2
				// becomes "1" + "34" = "134". With the cursor at 0 the text is unchanged, and at 1
				// it becomes "234".
				int length = Calllog_DialActivity.inputnumber.length();
				int index = numEditText.getSelectionStart();
				if (length > 0)
				{
					if (index > 1 && index < length)
						numEditText.setText(Calllog_DialActivity.inputnumber
								.substring(0, index - 1)
								+ Calllog_DialActivity.inputnumber.substring(
										index, length));
					else if (index <= 1 && index < length)
						numEditText.setText(Calllog_DialActivity.inputnumber
								.substring(index, length));
					else if (index > 1 && index == length)
						numEditText.setText(Calllog_DialActivity.inputnumber
								.substring(0, index - 1));
					else if (index == 1 && index == length)
						numEditText.setText("");
				} else
				{
					numEditText.setText("");
				}
				// setText moves the cursor, so it is put back one place left of where it was.
				if (index > 0)
					numEditText.setSelection(index - 1);
				//输入框内号码变化，之前的name和umid失效
				name="";
				umid=0;
			}
		});
		// A long press clears the whole number and the identity resolved for it.
		delNum.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				int index = numEditText.getSelectionStart();
				numEditText.setText("");
				if (index > 0)
					numEditText.setSelection(0);
				name="";
				umid=0;
				return true;
			}
		});

		num1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("1");
			}
		});

		num2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("2");
			}
		});

		num3.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("3");
			}
		});

		num4.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("4");
			}
		});

		num5.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("5");
			}
		});

		num6.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("6");
			}
		});

		num7.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("7");
			}
		});

		num8.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("8");
			}
		});

		num9.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("9");
			}
		});

		num0.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDigital("0");
			}
		});

		num0.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				int index = numEditText.getSelectionStart();
				// The "+" always goes at the front whatever the cursor position, and the cursor
				// moves right by one so it stays by the same digit; returning true stops the
				// normal click from also adding "0".
				numEditText.setText("+" + Calllog_DialActivity.inputnumber);
				numEditText.setSelection(index + 1);
				name="";
				umid=0;
				return true;
			}

		});

		message.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				// With no number, the message screen opens with a blank recipient and zero umid.
				if(inputnumber.length()==0){
					myApp.jumpToMessageAct(Calllog_DialActivity.this,inputnumber,"",0,0,"通话");
					return;
				}
				//去掉+86、86、0086前缀，先在本地获取umid，获取不到再调用远程接口
				
				String number = inputnumber;
				
				// Strips a country prefix before any lookup, for example "+8612345678901" becomes
				// "12345678901"; only the first matching form is removed.
				if(number.indexOf("+86")==0){
					 number = number.substring(3);
				}else if(number.indexOf("86")==0){
					 number = number.substring(2);
				}else if(number.indexOf("0086")==0){
					number = number.substring(4);
				}
				
				//号码是自己的手机号或umid时，使用自己的信息
				if(number.equals(DataManager.getInstance().mySelf().key())
						||number.equals(DataManager.getInstance().mySelf().UMId()+"")){
					umid = DataManager.getInstance().mySelf().UMId();
					number=DataManager.getInstance().mySelf().key();
					name=MyApp.myApp.myName;
				}
				// A contact lookup by phone runs only if no name has been found yet.
				if(name.equals("")){
					User us = myApp.getUserByTel(number);
					if(us!=null){
						name = us.name();
						umid = us.defaultUmer().UMId();
					}else{
						User u = myApp.getUserByTel(number);
						if (u != null) {
							name = u.name();
							umid = u.defaultUmer().UMId();
						}
					}
				}
				// Inputs shorter than 11 characters are also tried as a umid; non-numeric text or
				// values past int range make parseInt throw, which is caught and ignored.
				if(number.length()<11){
					try{
						User u = myApp.getUserByUmid(Integer.parseInt(number));
						if(u!=null){
							name = u.name();
							umid = u.defaultUmer().UMId();
						}
					}catch(Exception e){e.printStackTrace();}
				}
				// If a umid is known, the message detail opens at once, using the number as the
				// name when none was found. Otherwise the server is asked, and the screen opens
				// one second later with whatever umid onGetPartUserStatus has set by then.
				if(umid>0){
					if(name.equals("")){
						name=number ;
					}
					jumpToMessagedetail(number, name, umid);
				}else{
					myApp.queryPartUser.queryPartUserStatus(2, number);
					sendNumber=number;
					sendMsgDelay();
				}
			}
		});

		call.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				callMethod();
			}
		});

		call.setOnLongClickListener(new View.OnLongClickListener()
		{
			String[] items = null;
			
			@Override
			public boolean onLongClick(View v)
			{
				// Long press offers a choice between a free call and an ordinary call; an empty
				// number only shows a toast.
				if (inputnumber.length() == 0){
					UIToolKit.showToastShort(Calllog_DialActivity.this,getString(R.string.number_is_null_prompt));
				}else{
					items = new String[] { getString(R.string.free_phone_call), getString(R.string.ordinary_phone_call)};
                    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(Calllog_DialActivity.this);
                    builder.setTitle(getString(R.string.please_choose_call_method));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                	// The free call goes ahead only when connNotificationState
                                	// equals 2; otherwise the no-connection toast is shown.
                                	if (myApp.connNotificationState != 2)
            				        {
            				        	myApp.showNoConnectToast(Calllog_DialActivity.this);
            				        } else
            				        {
            				        	myApp.jumpToCallAct(Calllog_DialActivity.this,inputnumber,name,umid,0);
            				        }
                                    break;
                                case 1:
                                    // An ordinary call dials the raw input, prefix included,
                                    // through the system dialer.
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri
                            				.parse("tel:" + inputnumber));
                                    Calllog_DialActivity.this.startActivity(intent);
                                    break;
                            }
                        }
                    }).setPositiveButton(R.string.cancel, null).show();
                }
                return true;
			}
		});

		// Starts with an empty user list; the searches triggered from the TextWatcher fill it.
		contactadapter = new CallLogContactAdapter(this,R.layout.contactitem,new ArrayList<User>());

		calllogdb = new CallLogDBAdapter(this);
		myResolver = this.getContentResolver();
		cursors = new Cursor[2];

		myObserver = new CallLogObserver();
		// Opened here, closed in onPause and reopened in onResume, so any query needs the activity
		// to be between onResume and onPause.
		calllogdb.open();
		
		callLogDialListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				System.out.println("callLogDialListview.setOnItemClickListener currentListviewContentTag "+currentListviewContentTag);
				// In call log mode, the row's number is called and its name is shown, or the
				// number when there is no name. In contact mode, the contact's default umer key is
				// called. Both pass umid 0.
				if (Calllog_DialActivity.this.currentListviewContentTag == 0)
				{
					CallLog callLog = Calllog_DialActivity.callogadapter.callLogList
							.get(arg2);
					Calllog_DialActivity.this.calllog_selectpos = arg2;// 选中的pos
					
					if (callLog != null && callLog.num() != null)
					{
						if (callLog.name() != null)
						{
							myApp.jumpToCallAct(context, callLog.num(), callLog.name(),0,0);
						}else{
							myApp.jumpToCallAct(context, callLog.num(), callLog.num(),0,0);
						}
					}

				} else if (Calllog_DialActivity.this.currentListviewContentTag == 1)
				{
					User contact = Calllog_DialActivity.this.contactadapter.userList
							.get(arg2);
					if(contact!=null)
					{
						if (contact.name() != null)
						{
							myApp.jumpToCallAct(context, contact.defaultUmer().key(),contact.name(),0,0);
						}else{
							myApp.jumpToCallAct(context, contact.defaultUmer().key(),contact.defaultUmer().key(),0,0);
						}
					}
					
				}
				// Returns focus to the number field and puts the cursor at the end after the call
				// screen is launched.
				numEditText.requestFocus();
				toLast();
			}

		});
		callLogDialListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int arg2, long arg3)
			{
				if (currentListviewContentTag == 0)
				{
					final CallLog callLog = Calllog_DialActivity.callogadapter.callLogList.get(arg2);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Calllog_DialActivity.this);
					builder.setTitle(R.string.prompt);
					// Types below 4 are treated as system call log rows and deleted by matching
					// number, type and date together. Other types are local database rows, and all
					// local rows for that number are deleted.
					if (callLog.type() < 4)
					{
						builder.setMessage(R.string.delete_system_calllog_prompt);
						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										Calllog_DialActivity.this.myResolver
												.delete(
														android.provider.CallLog.Calls.CONTENT_URI,
														"number=? and type=? and date=?",
														new String[] {
																callLog.num(),
																String
																		.valueOf(callLog
																				.type()),
																String
																		.valueOf(callLog
																				.date()) });
										// 时长为0的拨出记录，同时删除本地记录
										if (callLog.type() == 2
												&& callLog.duration() == 0)
											calllogdb
													.deletePartLogByNumber(callLog
															.num());
										refresh();
									}
								});
					} else// 本地数据库中的记录
					{
						builder.setMessage(R.string.delete_number_calllog_prompt);
						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										calllogdb
												.deletePartLogByNumber(callLog
														.num());
										refresh();
									}
								});
					}
					builder.setNegativeButton(R.string.cancel, null).show();
				}
				numEditText.requestFocus();
				toLast();
				return true;
			}
		});
		// The dial pad starts out shown; OpDialPanel only animates it if it is currently hidden.
		OpDialPanel(true);
		
		// Handles the delayed message posted by sendMsgDelay; it reads sendNumber, name and umid
		// when it runs, not when it was posted.
		handle = new Handler(){  
		    public void handleMessage(android.os.Message msg) {  
		        switch (msg.what) {  
		        case 0:  
		        	myApp.jumpToMessageAct(Calllog_DialActivity.this,sendNumber,name,umid,0,"通话");
		            break;  
		                   
		        default:  
		            break;  
		        }  
		    };  
		};  
		super.onCreate(savedInstanceState);
	}
	//EditText获取焦点后，光标放最后面
	public void toLast(){
		//手动设置光标 使得其位于最后
		int len = numEditText.getText().toString().length();
		// Puts the cursor after the last character so the next pad digit is appended.
		numEditText.setSelection(len);
	}
	
	protected void onResume()
	{
		long begintime0 = java.lang.System.currentTimeMillis();
		myApp.queryPartUser.ehMap.put("Calllog_DialActivity", this);
		// The database is reopened only if its handle exists and is closed, so resuming right
		// after onCreate does not open it twice.
		if (calllogdb.getMySQLiteDB() != null
				&& !calllogdb.getMySQLiteDB().isOpen())
		{
			calllogdb.open();
			Logger.O("calllogdb open");	
		}
			
		// When MainActivity.dialIsDismiss1 is set, the panel is shown again; onPause hides it only
		// when the flag is clear.
		if(MainActivity.dialIsDismiss1)
			OpDialPanel(true);
		long begintime = java.lang.System.currentTimeMillis();
		Logger.i("calllog_dialactivity", "onresume open callogdb use time"
				+ (begintime - begintime0) + "毫秒");

		// The call log is reloaded only in call log mode; in contact mode the current search
		// results stay.
		if (currentListviewContentTag == 0)
		{
			queryAll();
			initList();
		}
		  
		long endtime = java.lang.System.currentTimeMillis();
		Logger.i("calllog_dialactivity", "onresume load calllog use time"
				+ (endtime - begintime) + "毫秒");
		
		//未接来电提示清零
		if (myApp.missedCallNum > 0)
		{
			myApp.missedCallNum = 0;
			SharedPreferences sp;
			sp = getSharedPreferences("UM2config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("missedCallNum", myApp.missedCallNum);
			editor.commit();
			if (MainActivity.act != null)
				MainActivity.act.setUnreadCallAndMsgNum();
		}
		
		long endtime0 = java.lang.System.currentTimeMillis();
		Logger.i("calllog_dialactivity", "onresume load all use time"
				+ (endtime0 - begintime0) + "毫秒 isAddContactJump:"+isAddContactJump);
		Logger.e("callog", "isAddContactJump>>>>>>>>>>>>>>>0000000000000 "+isAddContactJump);
		//从添加联系人页面返回  需要重新刷新联系人
		if(isAddContactJump){
			isAddContactJump=false;
			Logger.e("callog", "isAddContactJump>>>>>>>>>>>>>>>true");
			myApp.compareLocalConAndSendData(false);
		}  
		//统一修改MyApp中的currentActivity
		MyApp.currentActivity = this;
		super.onResume(); 
	}

	private void callMethod(){
		// With no number, the first entry of the call log list is copied into the field and
		// nothing is dialled; a second press then places the call. An empty list only shows a
		// toast.
		if (inputnumber.length() == 0)
		{// 号码为空时填入最近一条通话记录的号码
			if (callogadapter.callLogList.size() > 0)
			{
				CallLog log = callogadapter.callLogList.get(0);
				if (log.num().length() > 0)
				{
					inputnumber = log.num();
				}
				numEditText.setText(Calllog_DialActivity.inputnumber);
				toLast();

			} else
			{
				UIToolKit.showToastShort(context, "请先输入对方电话号码");
			}
			return;
		}
		// defaultWay picks the route: 0 places a call inside the app, 1 uses useVoIPCall, 2 uses
		// the system dialer, and any other value does nothing.
		switch (myApp.defaultWay)
		{
		case 0:
			// Without a connection (state other than 2), a non-empty number falls back to an
			// ordinary phone call with a long toast.
			if (myApp.connNotificationState != 2)
			{
				if (inputnumber != null && Calllog_DialActivity.inputnumber.length() > 0)
				{
					UIToolKit.showToastLong(this, "网络连接失败，自动转为普通电话");
					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + Calllog_DialActivity.inputnumber));
					this.startActivity(intent);
				} else
				{
					myApp.showNoConnectToast(this);
				}
			} else
			{	
				String number = Calllog_DialActivity.inputnumber;
				
				if(number.indexOf("+86")==0){
					 number = number.substring(3);
				}else if(number.indexOf("86")==0){
					 number = number.substring(2);
				}else if(number.indexOf("0086")==0){
					number = number.substring(4);
				}
				
				// The name falls back to the stripped number when no contact matches, so the call
				// screen always gets a label.
				if(name.equals("")){
					User us = myApp.getUserByTel(number);
					if(us==null){
						name = number;
					}else{
						name = us.name();
						umid = us.defaultUmer().UMId();
					}
				}
				// Calling yourself is refused by phone key, by resolved umid or by umid typed as
				// digits.
				if(number.equals(DataManager.getInstance().mySelf().key())
						||umid==DataManager.getInstance().mySelf().UMId()
						||number.equals(DataManager.getInstance().mySelf().UMId()+"")){
					UIToolKit.showToastShort(context, R.string.circle_search_phone);
					return;
				}
				
				myApp.jumpToCallAct(this,number,name,umid,0);
			}
			break;
		case 1:
			CallLog callLogbean = null;
			// Builds a record of type 4 with zero duration stamped with the current time; the name
			// comes from the stored name, a contact lookup or the unknown contact string. Any
			// exception from useVoIPCall is printed and swallowed.
			if (name == null || name.equals(""))
			{
				User u = myApp.getUserByTel(inputnumber);
				String tempName;
				if (u == null)
					tempName = getString(R.string.unknown_contact);
				else
					tempName =  u.name();
				
				callLogbean = new CallLog(tempName, inputnumber, 4, 0,
						java.lang.System.currentTimeMillis());
			} else
				callLogbean = new CallLog(name, inputnumber, 4, 0,
						java.lang.System.currentTimeMillis());
			try
			{
				myApp.useVoIPCall(DataManager.getInstance().mySelf().key(), callLogbean);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 2:
			Intent intent = new Intent(Intent.ACTION_CALL, Uri
					.parse("tel:" + Calllog_DialActivity.inputnumber));
			this.startActivity(intent);
			break;
		default:
			break;
		}

	};
	
	private void addDigital(String digital)
	{
		int length = Calllog_DialActivity.inputnumber.length();
		// Inserts the digit at the cursor. Example: "135" with the cursor at 1 and digit "8" gives
		// "1" + "8" + "35" = "1835", with the cursor moved to 2.
		int index = Calllog_DialActivity.numEditText.getSelectionStart();
		if (index == 0)
			Calllog_DialActivity.numEditText
					.setText(digital + Calllog_DialActivity.inputnumber);
		else if (index == length)
			Calllog_DialActivity.numEditText
					.setText(Calllog_DialActivity.inputnumber + digital);
		else
			Calllog_DialActivity.numEditText
					.setText(Calllog_DialActivity.inputnumber
							.substring(0, index)
							+ digital

							+ Calllog_DialActivity.inputnumber.substring(
									index, length));
		Calllog_DialActivity.numEditText.setSelection(index + 1);
		//输入框内号码变化，之前的name和umid失效
		name="";
		umid=0;
	};
	
	public static void OpDialPanel(boolean flag)
	{
		// Reads the panel's visibility before the guards, so dial_linelayout must already be set
		// by onCreate even when the method returns early.
		int status = Calllog_DialActivity.dial_linelayout.getVisibility();
		//当前前台activity为空时不再改变dial面板状态
		if(MyApp.currentActivity==null)
			return;
		Context con = MyApp.myApp.getApplicationContext();
		//判断是否关闭了全局APP
		if(con==null)
			return;
		// Only a change of state is acted on: it shows only from GONE and hides only from VISIBLE.
		// MainActivity.setDialogPanel is told the new state each time.
		if (flag)
		{// 拨号主键面板弹出
			if (status == View.GONE)
			{
				Animation a_in = UIToolKit.getAnimation(con, 
						R.anim.down_in);
				Calllog_DialActivity.dial_linelayout.startAnimation(a_in);
				Calllog_DialActivity.dial_linelayout
						.setVisibility(View.VISIBLE);
				MainActivity.setDialogPanel(true);
				
			}
		} else
		{
			if (status == View.VISIBLE)
			{
				Animation a_out = UIToolKit.getAnimation(con, R.anim.down_out);
				Calllog_DialActivity.dial_linelayout.startAnimation(a_out);
				MainActivity.setDialogPanel(false);
				// Visibility becomes GONE right after the slide-out animation starts.
				Calllog_DialActivity.dial_linelayout.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * 合并本地db与系统通话记录的查询结果并载入列表
	 */
	private void initList()
	{
		// MergeCursor lists local database rows first and system rows after them, in one sequence
		// for the adapter.
		myCursor = new MergeCursor(cursors);
		callogadapter = new CallLogAdapter(this, myCursor);
		if (callogadapter.getCount() == 0)
		{
			noCalllog_Tip.setVisibility(View.VISIBLE);
		} else if (noCalllog_Tip.getVisibility() == View.VISIBLE)
		{
			noCalllog_Tip.setVisibility(View.GONE);
		}
		callLogDialListview.setAdapter(callogadapter);
		// Both cursors are closed once the adapter is built; the item handlers read
		// callogadapter.callLogList, not the cursor.
		cursors[0].close();
		if (cursors[1] != null)
			cursors[1].close();

		// Scrolls so the last clicked row sits about three rows down; for example, position 10
		// puts row 7 at the top.
		callLogDialListview.setSelection(calllog_selectpos - 3);
		int len = numEditText.getText().toString().length();
		if (len > 1)
			numEditText.setSelection(len);
	}

	/**
	 * 查全部通话记录(本地db和系统自带)
	 */
	private void queryAll()
	{
		// The system query asks for five columns newest first; it may return null, so the count
		// and later close check for that.
		cursors[0] = calllogdb.queryAllData1();
		cursors[1] = myResolver.query(android.provider.CallLog.Calls.CONTENT_URI,
				new String[] { "name", "number", "type", "duration", "date" },
				null, null, "date DESC");
		int count = 0;
		if(cursors[1]!=null)
			count = cursors[1].getCount();
		Logger.i("calllog_dialactivity", "load system calllog count:"+count );
	}

	/**
	 * 查未接通话记录(本地db和系统自带)
	 */
	private void queryMissed()
	{
		// Opens the database just for this query and closes it again afterward.
		calllogdb.open();
		cursors[0] = calllogdb.queryAllMissed();
		calllogdb.close();
		// The system query is limited to type 3 entries, newest first.
		cursors[1] = myResolver.query(android.provider.CallLog.Calls.CONTENT_URI,
				new String[] { "name", "number", "type", "duration", "date" },
				"type=3", null, "date DESC");
	}
	/**
	 * 按当前标签刷新通话记录
	 */
	private void refresh()
	{
		// Reloads both sources for the current tab, then rebuilds the list.
		if (currentTab == 1)
		{
			queryAll();
		} else{
			queryMissed();
		}
		initList();
	}
	protected void onPause()
	{
		Logger.i("calllog_dialactivity", "onPause>>>>>>>>>>>>");
		// Closing the database here is why onResume checks whether it needs reopening.
		calllogdb.close();
		myApp.queryPartUser.ehMap.remove("Calllog_DialActivity");
		
		if(!MainActivity.dialIsDismiss1)
			OpDialPanel(false);
		
		super.onPause();
	}
	public void onBackPressed()
	{
		super.onBackPressed();
		Logger.w("onBackPressed","CallLog Dial Activity onKeyPressed!");
		
	}

	protected void onDestroy()
	{
		Logger.i("calllog_dialactivity", "onDestroy>>>>>>>>>>>>");
		calllogdb.close();
		myApp.queryPartUser.ehMap.remove("Calllog_DialActivity");
		super.onDestroy();
	}

	private class CallLogObserver extends ContentObserver
	{
		public CallLogObserver()
		{
			// The Handler is created on the thread that builds the observer, and onChange is
			// posted to it, so the refresh there touches views on that thread.
			super(new Handler());
		}

		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			refresh();
		}
	}
	
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Every touch goes to the gesture detector before normal dispatch, so a fling is seen even
		// over the list and buttons.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		// 竖直方向滑动时收起拨号面板
		Logger.e("-->MainActivity dialIsDismiss1=" + MainActivity.dialIsDismiss1);
		// Vertical travel of more than 10 pixels hides the panel unless
		// MainActivity.dialIsDismiss1 is set; the animation is then detached from the layout.
		if (Math.abs(e1.getY() - e2.getY()) > MIN_DISTANCE && !MainActivity.dialIsDismiss1)
		{
			OpDialPanel(false);
			dial_linelayout.setAnimation(null);
		}
		return true;
	}

	public void onLongPress(MotionEvent e)
	{
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{

	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		// The only menu item, id 0, opens the exit dialog.
		case 0:// "退出"
			UIToolKit.showExitDialog(this);
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void jumpToMessagedetail(String number,String name,int umid){
		Logger.O("jumpToMessagedetail number:"+number+" name:"+name+" umid:"+umid);
		// Sends number, name and umid to the message detail screen through MultiCardUtils.go as a
		// Msg card labelled with the call log path name.
		final Intent intent = new Intent(context,LXMultiMessageDetail.class);
		intent.putExtra("number", number);
		intent.putExtra("name", name);
		intent.putExtra("umid", umid);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("LXMultiCardPathName", "通话");
		MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Msg,name,number,umid,null,false);
    }

	@Override
	public void onGetPartUserStatus(int result, HashMap<String, UMer> umerMap) {
		Logger.O("calllog_dial onGetPartUserStatus result:"+result+" umermap isNull "+(umerMap==null));
		// Only a result of 0 with a non-null map is used; on any other outcome umid stays as it
		// was, usually 0.
		if(result==0 && umerMap!=null){
			Logger.i("-->umerMap not null");
			Logger.i("-->umerMap size :" + umerMap.size());
			if(umerMap.size()>0){
				Set<String> s = umerMap.keySet();
				Iterator<String> it = s.iterator();
				while(it.hasNext()){
					String key = it.next();
					UMer um = umerMap.get(key);
					Logger.O("1um.key():"+um.key());
					// A key can match sendNumber directly or after its country prefix is stripped.
					// For example, key "+8612345678901" matches sendNumber "12345678901". The
					// first match sets umid and ends the search.
					if(um.key().equals(sendNumber)){
						
						umid = um.UMId();
						return;
					}else{
						String num = key;
						if(key.indexOf("+86")==0){
							num = key.substring(3);
						}else if(key.indexOf("86")==0){
							num = key.substring(2);
						}else if(key.indexOf("0086")==0){
							num = key.substring(4);
						}
						if(num.equals(sendNumber)){
							umid = um.UMId();
							break;
						}
					}
				}
			}
		}
	}
	
	private void sendMsgDelay() {
        Message msg = handle.obtainMessage();
        msg.what = 0;
        // The one-second delay gives the server status reply time to set umid before the message
        // screen opens.
        handle.sendMessageDelayed(msg, 1000);
    }
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Logger.e("onActivityResult requestCode:"+requestCode+",resultCode"+resultCode+" data:"+data+" requestCode:"+resultCode);
        if(requestCode == addContact_requestCode){
        	// Any result for the add contact request clears the flag, so onResume does not also
        	// start a comparison.
        	isAddContactJump=false;
            if (data == null) {
                // With no data returned, a full contact comparison runs instead of saving one
                // contact.
                ContactCompareThread.ExcuteThread();
            } else {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // The last path segment of the returned contact URI is used as the contact id;
                    // if it is not numeric, parseInt throws and the catch below skips the save.
                    String contactId = uri.getLastPathSegment();// 得到联系人ID
                    Logger.O("contactId:"+contactId);
                    try {
                        String name;
                        int contact_id = 0;
                        contact_id = Integer.parseInt(contactId);
                        PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(contact_id, context);
                        String number1;
                        String number2;
                        if(pinfor!=null){
                        	name = pinfor.getName();
                        	number1 = pinfor.getMobile();
                        	number2 = pinfor.getPhone();
                        	Logger.O("name:"+name+" number1:"+number1+" number2:"+number2);
                        	// The contact is saved only when it has a non-empty mobile number; the
                        	// landline value is logged but not used.
                        	if(number1!=null && number1.length()>0)
                        		UserListTookit.saveContactRefresh(number1, name, contactId, context);
                        }else{
                        	Logger.O("Calllog_DialActivity"+" requestCode == "+addContact_requestCode+" onActivityResult>>>>>>>>>"+"pinfor null"+":");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
