/*
 * Shows a dial pad above a call-history list that becomes a live contact search once digits are
 * typed, and starts calls or messages for the entered number. Digit buttons edit numEditText,
 * whose TextWatcher copies the text into the static inputnumber, swaps the list between the
 * CallLog_E_Adapter history and the CallLogContactAdapter search, and schedules a delayed query.
 * History rows come from a MergeCursor over the local CallLogDBAdapter and, when isAddLocalCallLog
 * is set, the system call log; refresh() rebuilds it after deletions. The local database is opened
 * in onCreate, closed in onPause and reopened in onResume, and the activity registers itself for
 * part-user status replies in onCreate and onResume.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.beldano.enterprise.adapter.CallLog_E_Adapter;
import cn.beldano.um3.adapter.CallLogContactAdapter;
import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus.EventHandler;
import cn.beldano.um3.toolKits.ContactCompareThread;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Acts as its own gesture listener, so a vertical fling anywhere on screen can hide the dial
 * panel. It is also the status callback that the message button's number lookup waits on.
 */
public class Calllog_E extends Activity implements OnGestureListener,
		EventHandler, OnTouchListener {

	/**
	 * Selects what the list shows: 0 is the call history and 1 is the contact search for the typed
	 * digits. Item clicks, long clicks and onResume all branch on it.
	 */
	private int currentListviewContentTag;

	/**
	 * Static handle to the live instance, set in onCreate and again in onResume.
	 */
	public static Calllog_E act;

	private Context context = this;

	private ListView callLogDialListview;
	private CallLog_E_Adapter callLogAdapter;
	public CallLogContactAdapter contactadapter;

	private Button allTab;

	/**
	 * A value of 1 makes refresh() query all call records; any other value queries missed calls
	 * only.
	 */
	private int currentTab = 1;

	/**
	 * Static, so the typed digits outlive the activity and are restored into numEditText in
	 * onCreate. The TextWatcher keeps it equal to the field after every edit.
	 */
	private static String inputnumber = "";
	public static EditText numEditText;
	private Cursor myCursor;
	private Cursor[] cursors;
	static Button delNum, addContact;

	/**
	 * Identity chosen for the current number. Each digit edit resets umid to 0 and name to "", so
	 * a match found for an earlier number is not reused.
	 */
	private int umid = 0;
	private String name = "";

	private GestureDetector mGestureDetector;
	private LinearLayout dial_layout;

	private MyApp myApp;
	/**
	 * Minimum vertical travel, in pixels, for a fling to hide the dial panel.
	 */
	private int MIN_DISTANCE = 10;

	private CallLogObserver myObserver;
	private ContentResolver myResolver;
	private RelativeLayout calllogTop;
	private InputMethodManager imm;

	private TitlePanel tp;

	public int calllog_selectpos;
	private CallLogDBAdapter callLogDB;
	private ImageView noCalllog_Tip;

	private final int addContact_requestCode = 0;
	/**
	 * Set when the contact editor is launched. It is cleared both in onActivityResult and in
	 * onResume, and onResume runs the local-contact comparison only if the flag is still set.
	 */
	private boolean isAddContactJump = false;
	/**
	 * While true, opDialPanel just hides the dial layout and never reaches the animated show or
	 * hide path.
	 */
	private boolean isHideDialPanel = true;
	/**
	 * Controls whether the system call log is queried into cursors[1]. While false that slot is
	 * never assigned, and initList does not close it.
	 */
	private boolean isAddLocalCallLog = false;

	protected void onCreate(Bundle savedInstanceState) {

		myApp = (MyApp) getApplication();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.calllog_dial_e);

		act = this;
		MyApp.currentActivity = act;
		myApp.queryPartUser.ehMap.put("Calllog_DialActivity", this);

		tp = new TitlePanel(this);
		tp.setTtile("通话记录");
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mGestureDetector = new GestureDetector(this);// 获得上滑监听

		calllogTop = (RelativeLayout) findViewById(R.id.calllog_dial_relative_topbar);
		dial_layout = (LinearLayout) findViewById(R.id.calllog_dialLL_dial);
		allTab = (Button) findViewById(R.id.allTab_callLog);

		numEditText = (EditText) findViewById(R.id.numEditText_dial);

		// TYPE_NULL keeps the soft keyboard from opening for this field. The visible cursor still
		// lets the user place the insertion point that addDigital and delNum work from.
		numEditText.setInputType(InputType.TYPE_NULL);
		numEditText.setCursorVisible(true);

		numEditText.setText(inputnumber);

		callLogDialListview = (ListView) findViewById(R.id.calllog_dial_listview);
		noCalllog_Tip = (ImageView) findViewById(R.id.callognone_tip);
		delNum = (Button) findViewById(R.id.delNum_dial);
		addContact = (Button) findViewById(R.id.addContact_dial);

		ImageButton num1 = (ImageButton) findViewById(R.id.num1_dial);
		ImageButton num2 = (ImageButton) findViewById(R.id.num2_dial);
		ImageButton num3 = (ImageButton) findViewById(R.id.num3_dial);
		ImageButton num4 = (ImageButton) findViewById(R.id.num4_dial);
		ImageButton num5 = (ImageButton) findViewById(R.id.num5_dial);
		ImageButton num6 = (ImageButton) findViewById(R.id.num6_dial);
		ImageButton num7 = (ImageButton) findViewById(R.id.num7_dial);
		ImageButton num8 = (ImageButton) findViewById(R.id.num8_dial);
		ImageButton num9 = (ImageButton) findViewById(R.id.num9_dial);
		ImageButton num0 = (ImageButton) findViewById(R.id.num0_dial);
		ImageButton message = (ImageButton) findViewById(R.id.message_dial);
		ImageButton call = (ImageButton) findViewById(R.id.call_dial);

		// Runs the contact search for the latest text. afterTextChanged removes any pending
		// message 0 and posts a new one 200 ms later, so fast typing produces a single query for
		// the final digits.
		searchHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				contactadapter.query(inputnumber, strIsAdd);
				super.handleMessage(msg);
			};
		};

		numEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Drops the search pending from the previous keystroke and cancels the adapter's
				// running task before a new search is scheduled.
				searchHandler.removeMessages(0);
				inputnumber = s.toString();
				contactadapter.queryTask.cancel(true);
				// The list switches only at the edges. The first digit in an empty field moves to
				// the contact search with larger text, and deleting the last digit returns to the
				// history through refresh().
				if (currentListviewContentTag == 0) {
					if (inputnumber.length() > 0) {
						currentListviewContentTag = 1;
						numEditText.setTextSize(22);
						if (noCalllog_Tip.getVisibility() == View.VISIBLE) {
							noCalllog_Tip.setVisibility(View.GONE);
						}
						callLogDialListview.setAdapter(contactadapter);
					}
				} else if (currentListviewContentTag == 1) {
					if (inputnumber.length() == 0) {
						addContact.setBackgroundResource(R.drawable.x_addlinkmans);
						currentListviewContentTag = 0;
						numEditText.setTextSize(18);
						refresh();
					}
				}
				// strIsAdd tells the query whether the text grew or shrank. Going from "13"
				// (letterNum 2) to "138" passes true; deleting back to "13" passes false.
				int newLetterNum = inputnumber.length();
				if (newLetterNum > letterNum) {
					strIsAdd = true;
					searchHandler.sendEmptyMessageDelayed(0, 200);
				} else {
					strIsAdd = false;
					searchHandler.sendEmptyMessageDelayed(0, 200);
				}
				letterNum = newLetterNum;
			}
		});

		// Hides any open keyboard and sets the window to keep it hidden, since digits are entered
		// only through the on-screen buttons.
		imm.hideSoftInputFromWindow(numEditText.getWindowToken(), 0);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		numEditText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(numEditText.getWindowToken(),

				InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		numEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				imm.hideSoftInputFromWindow(numEditText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		// Returns false so the touch still reaches the EditText and moves the cursor after the
		// keyboard is hidden.
		numEditText.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				imm.hideSoftInputFromWindow(numEditText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(numEditText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});

		addContact.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Opens the system insert-contact screen, prefilled with the typed number when
				// there is one. The result comes back in onActivityResult under
				// addContact_requestCode.
				Intent intent = new Intent(Intent.ACTION_INSERT,
						ContactsContract.Contacts.CONTENT_URI);
				if (inputnumber.length() > 0) {
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, inputnumber);
				}
				startActivityForResult(intent, addContact_requestCode);
				isAddContactJump = true;
			}
		});

		delNum.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Deletes the character before the cursor. With text "1234", cursor 2 gives "134",
				// cursor 4 gives "123" and cursor 1 gives "234". Cursor 0 gives substring(0), the
				// full text unchanged, and leaves the cursor where it was.
				int length = inputnumber.length();
				int index = numEditText.getSelectionStart();
				if (length > 0) {
					if (index > 1 && index < length) {
						numEditText.setText(inputnumber.substring(0, index - 1)
								+ inputnumber.substring(index, length));
					} else if (index <= 1 && index < length) {
						numEditText.setText(inputnumber.substring(index, length));
					} else if (index > 1 && index == length) {
						numEditText.setText(inputnumber.substring(0, index - 1));
					} else if (index == 1 && index == length) {
						numEditText.setText("");
					}
				} else {
					numEditText.setText("");
				}
				if (index > 0) {
					// setText has already updated inputnumber through the TextWatcher, so moving
					// the cursor back one keeps it after the same character.
					numEditText.setSelection(index - 1);
				}
				name = "";
				umid = 0;
			}
		});

		// Long press clears the whole number and the chosen identity.
		delNum.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				int index = numEditText.getSelectionStart();
				numEditText.setText("");
				if (index > 0) {
					numEditText.setSelection(0);
				}
				name = "";
				umid = 0;
				return true;
			}
		});

		// Each key inserts its digit at the cursor through addDigital.
		num1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				addDigital("1");
			}
		});
		num2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				addDigital("2");
			}
		});
		num3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				addDigital("3");
			}
		});
		num4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				addDigital("4");
			}
		});
		num5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				addDigital("5");
			}
		});
		num6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				addDigital("6");
			}
		});
		num7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				addDigital("7");
			}
		});
		num8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				addDigital("8");
			}
		});
		num9.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				addDigital("9");
			}
		});
		num0.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addDigital("0");
			}
		});
		// Long pressing 0 prepends "+" to the whole number rather than inserting at the cursor.
		// The cursor then moves one place right so it stays after the same digit.
		num0.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				int index = numEditText.getSelectionStart();
				numEditText.setText("+" + inputnumber);
				numEditText.setSelection(index + 1);
				name = "";
				umid = 0;
				return true;
			}
		});
		// With no number, opens the message screen empty. Otherwise the number is stripped of a
		// country prefix and checked against the user's own key or UMId, a contact found by phone
		// number and, for strings shorter than 11 characters, a user found by numeric UMId. A
		// found umid opens message detail at once.
		message.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (inputnumber.length() == 0) {
					myApp.jumpToMessageAct(Calllog_E.this, inputnumber, "", 0,
							0, "通话");
				} else {
					String number = inputnumber;

					// Strips one prefix: "+86123" becomes "123" and "86123" becomes "123".
					// "0086123" fails the "86" test because it starts with 0, so it reaches the
					// last branch and loses four characters.
					if (number.indexOf("+86") == 0) {
						number = number.substring(3);
					} else if (number.indexOf("86") == 0) {
						number = number.substring(2);
					} else if (number.indexOf("0086") == 0) {
						number = number.substring(4);
					}

					if (number.equals(DataManager.getInstance().mySelf().key())
							|| number.equals(""
									+ DataManager.getInstance().mySelf()
											.UMId())) {
						umid = DataManager.getInstance().mySelf().UMId();
						number = DataManager.getInstance().mySelf().key();
						name = MyApp.myApp.myName;
					}

					if (name.equals("")) {
						User user = myApp.getUserByTel(number);
						if (user != null) {
							name = user.name();
							umid = user.defaultUmer().UMId();
						} else {
							User u = myApp.getUserByTel(number);
							if (u != null) {
								name = u.name();
								umid = u.defaultUmer().UMId();
							}
						}
					}

					// A short string may be a numeric UMId. parseInt throws on non-digits or
					// overflow; the exception is caught and printed, and the flow continues with
					// the earlier lookup results.
					if (number.length() < 11) {
						try {
							User u = myApp.getUserByUmid(Integer
									.parseInt(number));
							if (u != null) {
								name = u.name();
								umid = u.defaultUmer().UMId();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (umid > 0) {
						if (name.equals("")) {
							name = number;
						}
						jumpToMessagedetail(number, name, umid);
					} else {
						// No umid yet, so the number's user status is requested and the message
						// screen opens 1 s later. That delay gives onGetPartUserStatus time to
						// fill umid; without a reply, the screen opens with umid still 0.
						myApp.queryPartUser.queryPartUserStatus(2, number);
						sendNumber = number;
						sendMsgDelay();
					}

				}

			}
		});
		call.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				callMethod();

			}
		});
		// Long press offers a choice between the app's call screen and a system ACTION_CALL to the
		// raw typed number.
		call.setOnLongClickListener(new OnLongClickListener() {
			private String[] items = null;

			@Override
			public boolean onLongClick(View v) {
				if (inputnumber.length() == 0) {
					UIToolKit.showToastShort(Calllog_E.this,
							getString(R.string.number_is_null_prompt));
				} else {
					items = new String[] {
							getString(R.string.free_phone_call),
							getString(R.string.ordinary_phone_call) };
					Builder builder = new AlertDialog.Builder(Calllog_E.this);
					builder.setTitle(getString(R.string.please_choose_call_method));
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										// Option 0 proceeds only when connNotificationState is 2;
										// otherwise it shows the no-connection toast.
										if (myApp.connNotificationState != 2) {
											myApp.showNoConnectToast(Calllog_E.this);
										} else {
											myApp.jumpToCallAct(Calllog_E.this,
													inputnumber, name, umid, 0);
										}
										break;

									case 1:
										Intent intent = new Intent(
												Intent.ACTION_CALL, Uri
														.parse("tel:"
																+ inputnumber));
										startActivity(intent);
										break;
									}

								}
							});
					builder.setPositiveButton(R.string.cancel, null);
					builder.show();
				}
				return true;
			}
		});

		// The search adapter starts with an empty list and is filled through searchHandler as
		// digits arrive.
		contactadapter = new CallLogContactAdapter(this,
				R.layout.contactitem, new ArrayList<User>());

		callLogDB = new CallLogDBAdapter(this);

		myResolver = getContentResolver();
		cursors = new Cursor[2];
		myObserver = new CallLogObserver();

		callLogDB.open();

		// Tapping a row calls its number. A history row uses the record's name, or its number when
		// the name is null. A search row uses the user's default UMer key. Both pass umid 0, then
		// refocus the field and move the cursor to its end.
		callLogDialListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> pars, View v, int position,
					long id) {
				if (currentListviewContentTag == 0) {
					CallLog myCalllog = callLogAdapter.callLogList
							.get(position);
					calllog_selectpos = position;
					if (myCalllog != null && myCalllog.num() != null) {
						if (myCalllog.name() != null) {
							myApp.jumpToCallAct(context, myCalllog.num(),
									myCalllog.name(), 0, 0);
						} else {
							myApp.jumpToCallAct(context, myCalllog.num(),
									myCalllog.num(), 0, 0);
						}
					}
				} else if (currentListviewContentTag == 1) {
					User user = contactadapter.userList.get(position);
					if (user != null) {
						if (user.name() != null) {
							myApp.jumpToCallAct(Calllog_E.this.context, user
									.defaultUmer().key(), user.name(), 0, 0);
						} else {
							myApp.jumpToCallAct(Calllog_E.this.context, user
									.defaultUmer().key(), user.defaultUmer().key(),
									0, 0);
						}
					}
				}
				numEditText.requestFocus();
				toLast();
			}
		});

		callLogDialListview
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> pars, View v,
							int position, long id) {
						// Only history rows can be deleted. In search mode the long press does
						// nothing but is still consumed, since the method returns true.
						if (currentListviewContentTag == 0) {
							final CallLog myCalllog = callLogAdapter.callLogList
									.get(position);
							Builder builder = new AlertDialog.Builder(
									Calllog_E.this);
							builder.setTitle(R.string.prompt);
							// Records with type below 4 are deleted from the system call log,
							// matched on number, type and date. A type 2 record with zero duration
							// also removes the local records for that number. Records of other
							// types are deleted from the local database by number.
							if (myCalllog.type() < 4) {
								builder.setMessage(R.string.delete_system_calllog_prompt);
								builder.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												myResolver
														.delete(Calls.CONTENT_URI,
																"number=? and type=? and date=?",
																new String[] {
																		myCalllog
																				.num(),
																		String.valueOf(myCalllog
																				.type()),
																		String.valueOf(myCalllog
																				.date()) });
												if (myCalllog.type() == 2
														&& myCalllog.duration() == 0) {
													callLogDB
															.deletePartLogByNumber(myCalllog
																	.num());
												}
												refresh();
											}
										});
							} else {
								builder.setMessage(R.string.delete_number_calllog_prompt);
								builder.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												callLogDB
														.deletePartLogByNumber(myCalllog
																.num());
												refresh();
											}
										});
							}
							builder.setNegativeButton(R.string.cancel, null);
							builder.show();
						}
						numEditText.requestFocus();
						toLast();
						return true;
					}
				});
		opDialPanel(true);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Puts the cursor after the last character so the next keys append.
	 */
	private void toLast() {
		int n = numEditText.getText().toString().length();
		numEditText.setSelection(n);
	}

	private int letterNum;
	private Handler searchHandler;
	private boolean strIsAdd;

	/**
	 * Re-registers for status replies and reopens the database closed by onPause. The history is
	 * reloaded only while it is the visible list, so a search in progress is kept.
	 */
	protected void onResume() {
		act = this;

		myApp.callLogOrMessageDetailActivityFlag = 1;
		myApp.queryPartUser.ehMap.put("Calllog_DialActivity", this);

		if (callLogDB.getMySQLiteDB() != null
				&& !callLogDB.getMySQLiteDB().isOpen()) {
			callLogDB.open();
		}
		if (MainActivity.dialIsDismiss1) {
			opDialPanel(true);
		}
		if (currentListviewContentTag == 0) {
			queryAll();
			initList();
		}
		// Clears the missed-call count, stores 0 under "missedCallNum" in the "UM2config"
		// preferences, and has MainActivity redraw its unread counts.
		if (myApp.missedCallNum > 0) {
			myApp.missedCallNum = 0;
			SharedPreferences sp = getSharedPreferences("UM2config",
					Context.MODE_PRIVATE);
			Editor et = sp.edit();
			et.putInt("missedCallNum", myApp.missedCallNum);
			et.commit();
			if (MainActivity.act != null) {
				MainActivity.act.setUnreadCallAndMsgNum();
			}
		}
		if (isAddContactJump) {
			isAddContactJump = false;
			myApp.compareLocalConAndSendData(false);
		}
		MyApp.currentActivity = this;
		super.onResume();
	}

	/**
	 * With an empty field, the first history record's number is copied into the field instead of
	 * dialling, so a second press calls it; an empty history shows a prompt instead. Otherwise
	 * myApp.defaultWay picks the route: 0 is the app's call screen, 1 is useVoIPCall with a new
	 * CallLog of type 4 stamped with the current time, and 2 is the system dialer.
	 */
	private void callMethod() {

		if (inputnumber.length() == 0) {
			if (callLogAdapter.callLogList.size() > 0) {
				CallLog cl = callLogAdapter.callLogList.get(0);
				if (cl.num().length() > 0) {
					inputnumber = cl.num();
				}
				numEditText.setText(inputnumber);
				toLast();
			} else {
				UIToolKit.showToastShort(context, "请先输入对方电话号码");
			}
		} else {

			switch (myApp.defaultWay) {
			case 0:

				// When connNotificationState is not 2, a non-empty number falls back to a system
				// ACTION_CALL after a long toast.
				if (myApp.connNotificationState != 2) {
					if (inputnumber != null && inputnumber.length() > 0) {
						UIToolKit.showToastLong(this, "网络连接失败，自动转为普通电话");
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + inputnumber));
						startActivity(intent);
					} else {
						myApp.showNoConnectToast(this);
					}
				} else {
					String number = inputnumber;

					if (number.indexOf("+86") == 0) {
						number = number.substring(3);
					} else if (number.indexOf("86") == 0) {
						number = number.substring(2);
					} else if (number.indexOf("0086") == 0) {
						number = number.substring(4);
					}

					// The same country-prefix strip as the message button runs first. A missing
					// name is then taken from a phone-number lookup, or set to the number itself.
					if (name.equals("")) {
						User user = myApp.getUserByTel(number);
						if (user == null) {
							name = number;
						} else {
							name = user.name();
							umid = user.defaultUmer().UMId();
						}
					}

					// Calling the user's own key or UMId shows a toast instead of opening the call
					// screen.
					if (number.equals(DataManager.getInstance().mySelf().key())
							|| umid == DataManager.getInstance().mySelf()
									.UMId()
							|| number.equals("" + DataManager.getInstance().mySelf().UMId())) {
						UIToolKit.showToastShort(context,
								R.string.circle_search_phone);
					} else {
						myApp.jumpToCallAct(this, number, name, umid, 0);
					}
				}
				break;
			case 1:
				CallLog calllog;
				// When no identity was picked, the record's name comes from a phone-number lookup
				// or the unknown-contact string.
				if ((name == null) || (name.equals(""))) {
					User u = myApp.getUserByTel(inputnumber);
					String tempName;
					if (u == null) {
						tempName = getString(R.string.unknown_contact);
					} else {
						tempName = u.name();
					}
					calllog = new CallLog(tempName, inputnumber, 4, 0L,
							System.currentTimeMillis());
				} else {
					calllog = new CallLog(name, inputnumber, 4, 0L,
							System.currentTimeMillis());
				}
				try {
					myApp.useVoIPCall(
							DataManager.getInstance().mySelf().key(), calllog);
				} catch (Exception e) {
					e.printStackTrace();
					UIToolKit.showToastShort(context, "回拨请求失败");
				}
				break;

			case 2:
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + inputnumber));
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Inserts at the cursor: "135" with cursor 1 and digit "8" becomes "1835" with the cursor at
	 * 2. setText updates inputnumber through the TextWatcher before setSelection runs, so index +
	 * 1 lies within the new text.
	 */
	private void addDigital(String str) {

		int length = inputnumber.length();
		int index = numEditText.getSelectionStart();
		if (index == 0) {
			numEditText.setText(str + inputnumber);
		} else if (index == length) {
			numEditText.setText(inputnumber + str);
		} else {
			numEditText.setText(inputnumber.substring(0, index) + str
					+ inputnumber.substring(index, length));
		}
		numEditText.setSelection(index + 1);
		name = "";
		umid = 0;
	}

	/**
	 * Shows or hides the panel with a slide animation and tells MainActivity, acting only when the
	 * visibility actually changes. It returns early when there is no current activity or no
	 * application context.
	 */
	public void opDialPanel(boolean isShow) {
		if (isHideDialPanel) {
			dial_layout.setVisibility(View.GONE);
		} else {
			int status = dial_layout.getVisibility();
			if (MyApp.currentActivity == null)
				return;
			Context con = MyApp.myApp.getApplicationContext();
			if (con == null)
				return;
			if (isShow) {
				if (status == View.GONE) {
					Animation a_in = UIToolKit.getAnimation(con,
							R.anim.down_in);
					dial_layout.startAnimation(a_in);
					dial_layout.setVisibility(View.VISIBLE);
					MainActivity.setDialogPanel(true);
				}
			} else {
				if (status == View.VISIBLE) {
					Animation a_out = UIToolKit.getAnimation(con, R.anim.down_out);
					dial_layout.startAnimation(a_out);
					MainActivity.setDialogPanel(false);
					dial_layout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Builds a fresh adapter over a MergeCursor of both slots and toggles the empty-list tip. The
	 * source cursors are closed only after the adapter has been built from them.
	 */
	private void initList() {
		myCursor = new MergeCursor(cursors);
		callLogAdapter = new CallLog_E_Adapter(this, myCursor);
		if (callLogAdapter.getCount() == 0) {
			noCalllog_Tip.setVisibility(View.VISIBLE);
		} else {
			if (noCalllog_Tip.getVisibility() == View.VISIBLE) {
				noCalllog_Tip.setVisibility(View.GONE);
			}
		}
		callLogDialListview.setAdapter(callLogAdapter);
		cursors[0].close();
		if (isAddLocalCallLog) {
			cursors[1].close();
		}
		// Scrolls to three rows above the last tapped history row, so that row appears with some
		// context above it.
		callLogDialListview.setSelection(calllog_selectpos - 3);
		// Moves the cursor to the end when the field holds at least two characters.
		int len = numEditText.getText().toString().length();
		if (len > 1) {
			numEditText.setSelection(len);
		}
	}

	/**
	 * Reloads the list on the main thread whenever the observed content reports a change.
	 */
	private class CallLogObserver extends ContentObserver {
		public CallLogObserver() {
			super(
			new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refresh();
		}
	}

	/**
	 * Local records from queryAllData1 go into slot 0. With isAddLocalCallLog set, the system call
	 * log goes into slot 1, newest first, with the five columns listed.
	 */
	private void queryAll() {
		cursors[0] = callLogDB.queryAllData1();
		if (isAddLocalCallLog) {
			cursors[1] = myResolver.query(Calls.CONTENT_URI, new String[] {
					"name", "number", "type", "duration", "date" }, null,
					null, "date DESC");
		}
	}

	/**
	 * Opens and closes the local database around its own query. The system half is filtered to
	 * type=3.
	 */
	private void queryMissed() {
		callLogDB.open();
		cursors[0] = callLogDB.queryAllMissed();
		callLogDB.close();
		if (isAddLocalCallLog) {
			cursors[1] = myResolver.query(Calls.CONTENT_URI, new String[] {
					"name", "number", "type", "duration", "date" }, "type=3",
					null, "date DESC");
		}
	}

	/**
	 * Chooses the query from currentTab, then rebuilds the list. Called after deletions, when the
	 * number is cleared and on content changes.
	 */
	private void refresh() {
		if (currentTab == 1) {
			queryAll();
		} else {
			queryMissed();
		}
		initList();
	}

	/**
	 * Closes the database and stops status replies. The panel is hidden unless
	 * MainActivity.dialIsDismiss1 is set.
	 */
	protected void onPause() {
		callLogDB.close();
		myApp.queryPartUser.ehMap.remove("Calllog_DialActivity");
		if (!MainActivity.dialIsDismiss1) {
			opDialPanel(false);
		}
		super.onPause();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Repeats the close and unregister, in case the destroy path follows without a matching pause.
	 */
	protected void onDestroy() {
		callLogDB.close();
		myApp.queryPartUser.ehMap.remove("Calllog_DialActivity");
		super.onDestroy();
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	/**
	 * Feeds every touch to the gesture detector before normal dispatch, so onFling also sees
	 * swipes that start on buttons or the list.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		this.mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Message 0, posted by sendMsgDelay, opens the message screen for sendNumber with whatever
	 * name and umid the status reply has set by then.
	 */
	private Handler handle = new Handler() {
   
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 0:
				myApp.jumpToMessageAct(Calllog_E.this, sendNumber, name, umid,
						0, "通话");

				break;

			default:
				break;
			}
		};
	};

	/**
	 * Vertical travel above MIN_DISTANCE hides the dial panel unless MainActivity.dialIsDismiss1
	 * is set; the animation is then cleared. The fling is always reported as handled.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		if (Math.abs(e1.getY() - e2.getY()) > MIN_DISTANCE
				&& !MainActivity.dialIsDismiss1) {

			opDialPanel(false);
			dial_layout.setAnimation(null);

		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item is added with id Menu.NONE, which is the id onMenuItemSelected matches
		// to show the exit dialog.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case Menu.NONE:
			UIToolKit.showExitDialog(this);
			break;

		default:
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Puts number, name and umid into an intent for LXMultiMessageDetail and passes it to
	 * MultiCardUtils.go as a Msg card.
	 */
	private void jumpToMessagedetail(String number, String name, int umid) {

		Logger.O("jumpToMessagedetail" + " number:" + number + " name:" + name
				+ " umid:" + umid);

		Intent it = new Intent(context, LXMultiMessageDetail.class);
		it.putExtra("number", number);
		it.putExtra("name", name);
		it.putExtra("umid", umid);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("LXMultiCardPathName", "通话");
		MultiCardUtils.go(context, it, LXMultiCard.MultiCardType.Msg, name,
				number, umid, null, false);
	}

	@Override
	public void onGetPartUserStatus(int UMId, HashMap<String, UMer> UMerMap) {

		// Only replies with UMId 0 and a non-empty map are used. The first entry whose UMer key
		// equals sendNumber, or whose map key equals it after the country-prefix strip, supplies
		// umid for the delayed message.
		if (UMId == 0 && UMerMap != null && UMerMap.size() > 0) {

			Iterator<String> keys = UMerMap.keySet().iterator();
			while (keys.hasNext()) {

				String key = keys.next();
				UMer u = UMerMap.get(key);

				if (u.key().equals(sendNumber)) {
					this.umid = u.UMId();
					return;
				} else {

					String number = key;
					if (number.indexOf("+86") == 0) {
						number = number.substring(3);
					} else if (number.indexOf("86") == 0) {
						number = number.substring(2);
					} else if (number.indexOf("0086") == 0) {
						number = number.substring(4);
					}
					if (number.equals(sendNumber)) {
						this.umid = u.UMId();
						return;
					}
				}

			}

		}

	}

	/**
	 * The stripped number waiting on a status reply; read both by onGetPartUserStatus and by the
	 * delayed handler message.
	 */
	private String sendNumber;

	/**
	 * Opens the message screen after a 1000 ms delay instead of at once, leaving the status reply
	 * time to arrive.
	 */
	private void sendMsgDelay() {
		Message msg = handle.obtainMessage();
		msg.what = 0;
		handle.sendMessageDelayed(msg, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == addContact_requestCode) {
			// Clearing the flag here means the following onResume skips compareLocalConAndSendData
			// for this return.
			isAddContactJump = false;
			// With no result data, a contact-comparison thread runs instead. On RESULT_OK, the
			// last path segment of the returned URI is parsed as the contact id, and the contact
			// is saved only when its mobile number is non-empty. A parse or lookup failure is
			// caught and printed.
			if (data == null) {
				ContactCompareThread.ExcuteThread();
			} else {
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					String contactId = uri.getLastPathSegment();
					Logger.O("contactId:" + contactId);
					try {
						int contactID = Integer.parseInt(contactId);
						PersonalInfor info = SysContactToolkit
								.QueryDataTableInforByContactId(contactID,
										context);
						if (info != null) {
							String name = info.getName();
							String num1 = info.getMobile();
							info.getPhone();
							if (num1 != null && num1.length() > 0) {
								UserListTookit.saveContactRefresh(num1, name,
										contactId, context);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
