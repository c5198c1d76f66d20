/*
 * Shows one person's card, loaded in onCreate from the source picked by the "tag" extra: a system
 * contact, a received card message, a fixed service entry, the user's own stored record, or circle
 * data. onCreate also sets what the share button does, then draws the record with
 * showPersonalInfor. Protocol callbacks are registered in the app's ehMap under the simple class
 * name from onResume to onPause. They store their result in a field and post a message whose arg1
 * tells uiHandler what to redraw or toast on the main thread. A card picked in
 * PersonalCardSelectActivity returns through onActivityResult and is sent with
 * app.sendPersonalCardMessage.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.StrangerCardBean;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

/**
 * 个人信息界面
 */
@Deprecated
public class PersonalInformationActivity extends Activity implements
		OnViewChangeListener, Protocol_GetStrangerCarte.EventHandler, Protocol_SMSReply.EventHandler,
		Protocol_getPersonalInforFromServer.EventHandler, Protocol_PersonalCard_Message.EventHandler {

	/**
	 * Read from the "tag" extra, with -1 when it is absent. A value with no branch in onCreate
	 * leaves personalInfor null, so showPersonalInfor draws nothing and the UM id falls back to
	 * userId.
	 */
	int sourceType; // 0: linkman, 1: user id, 2: message, 3: UM service, 5: myself, 6-10: circle

	/**
	 * Sender number and date of a source 2 card message; together they pick the message row that
	 * localStore marks as saved.
	 */
	String phoneNumber;
	int userId;
	long messageDate;
	/**
	 * Each store is opened just before a single call and closed right after, so no connection
	 * stays open across the screen's life.
	 */
	PersonalInforDB contactStore;
	ApplyMessageDetailDB messageStore;
	MessageDetailDBAdapter localStore;

	private User user;
	PersonalInfor personalInfor;
	InputMethodManager inputMethodManager;

	TextView nameView;
	TextView jobView;
	TextView companyView;
	TextView companyAddressView;
	TextView umidView;

	private ImageView photoView;
	private ImageView sexView;
	private ImageButton editButton;

	TextView mobileView;
	private TextView phoneView;
	TextView mailboxView;

	private TextView siteView;

	private Button exchangeButton;
	private Button shareButton;

	/**
	 * Despite the name, this is set to true only when the card's mobile number has no matching
	 * system contact. The share button then saves the card to contacts instead of opening the card
	 * share.
	 */
	boolean hasLocalCopy;

	/**
	 * Written by onStrangerCartInfoReponsed and read later in uiHandler case 6.
	 */
	StrangerCardBean cardData;

	private Handler uiHandler;

	/**
	 * Only source 5 sets this. It switches the screen to own-profile mode: an editable card, a
	 * verify link on the mobile number, and a server refresh on each resume.
	 */
	boolean isSelf;
	/**
	 * Copied from the stored record's version when it is above zero, and passed to
	 * getPersonalInfor on every resume.
	 */
	int unreadCount = 0;

	Context context = this;
	MyApp app;

	CircleApply circleApply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.others_personalinfor);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		ImageButton backButton = (ImageButton) this
				.findViewById(R.id.personalInfor_imgbtn_back);

		app = (MyApp) getApplication();
		// Must run before the source branches, since several of them change shareButton and the
		// other views.
		findViews();
		contactStore = new PersonalInforDB(context);
		messageStore = new ApplyMessageDetailDB(context);
		localStore = new MessageDetailDBAdapter(context);

		sourceType = getIntent().getIntExtra("tag", -1);
		Logger.log("personalinfor", "tag:" + sourceType);
		if (sourceType == 0) {
			// other' personal information
			int index = getIntent().getIntExtra("linkmanIndex", 0);
			// The index points into ContactAdapter's static userList, so that list must still hold
			// the tapped contact; a missing extra picks entry 0.
			user = ContactAdapter.userList.get(index);
			personalInfor = SysContactToolkit
					.QueryDataTableInforByContactId(user.id(), this);
			userId = user.defaultUmer().UMId();
		} else if (sourceType == 1) { // others'
			int id = getIntent().getIntExtra("userid", -1);
			if (id != -1) {
				// When the "userid" extra is missing, personalInfor stays null and nothing is
				// drawn.
				personalInfor = SysContactToolkit.QueryDataTableInforByContactId(id,
						this);
			}
		} else if (sourceType == 2) {
			// message

			String personalContent = getIntent()
					.getStringExtra("content");
			phoneNumber = getIntent().getStringExtra("number");
			messageDate = getIntent().getLongExtra("msgdate", 0L);

			// The message body is parsed into a card. If its mobile already belongs to a contact,
			// the message row is marked saved right away with updateSaveState(1, number, date).
			personalInfor = PersonalCardToolKit
					.spilitToPersonalInfor(personalContent);

			if (SysContactToolkit.getContactId(context,
					personalInfor.getMobile()) == null) {
				hasLocalCopy = true;
				shareButton.setText("保存到通讯录");
				shareButton
						.setBackgroundResource(R.drawable.personalinfor_savetolocal);
			} else {
				localStore.open();
				localStore.updateSaveState(1, phoneNumber,
						messageDate);
				localStore.close();
			}

		} else if (sourceType == 3) {
			personalInfor = new PersonalInfor();
			// A built-in entry with a fixed name, a mobile number taken from a string resource and
			// userId 800, with no lookup.
			personalInfor.setName("UM\u5c0f\u79d8\u4e66");
			personalInfor.setMobile(getString(R.string.UMService_number)
					.toString());
			userId = 800;
		} else if (sourceType == 5) {// myself
			isSelf = true;
			contactStore.open();
			// Record "0" is the user's own card in the local store; it may be null when nothing
			// was stored.
			personalInfor = contactStore.queryAllPersonalInfor("0");
			contactStore.close();

			if (personalInfor != null)
				if (personalInfor.getVersion() > 0) {
					unreadCount = personalInfor.getVersion();
				}

			// A stored mobile that still holds the pending-verification marker asks the user to
			// verify before going on.
			if (personalInfor != null
					&& personalInfor.getMobile().contains("待验证")) {
				showVerifyPhoneDialog();
			}

		} else if (sourceType == 6) {// circlemember
			// personalinfor
			isSelf = false;
			CircleMember mem = (CircleMember) getIntent()
					.getSerializableExtra("info");
			// When no member is passed, the card stays empty rather than null, so the screen draws
			// blank fields.
			personalInfor = new PersonalInfor();
			if (mem != null) {
				userId = mem.getUserumid();
				personalInfor = PersonalCardToolKit.spilitToPersonalInfor(mem
						.getContent());

				if (SysContactToolkit
						.getContactId(context, personalInfor.getMobile()) == null) {
					hasLocalCopy = true;
					shareButton.setText("保存到通讯录");
					shareButton
							.setBackgroundResource(R.drawable.personalinfor_savetolocal);
				}
			}
		} else if (sourceType == 7) {
			// circle apply
			circleApply = (CircleApply) getIntent()
					.getSerializableExtra("personalcardexchange");

			if (circleApply != null) {
				userId = circleApply.getApplyumid();
				personalInfor = PersonalCardToolKit.spilitToPersonalInfor(circleApply
						.getApplytxt());
				// With no mobile number there is nothing to save, so the share button is hidden.
				// When the contact already exists, a positive msgkeyid updates the matching apply
				// message row.
				if (personalInfor.getMobile() != null && personalInfor.getMobile().length() > 0) {
					if (SysContactToolkit
							.getContactId(context, personalInfor.getMobile()) == null) {
						hasLocalCopy = true;
						shareButton.setText("保存到通讯录");
						shareButton
								.setBackgroundResource(R.drawable.personalinfor_savetolocal);
					} else {
						CircleApply ca = circleApply;
						if (ca.getMsgkeyid() > 0) {
							messageStore.open();
							messageStore.updateDataByKeyID(
									0, 4, ca.getMsgkeyid());
							messageStore.close();
						}
					}
				} else {
					shareButton.setVisibility(View.GONE);
				}

			}
		} else if (sourceType == 8) {
			// 圈组成员查询
			app.getStatangerCarte.ehMap.put(PersonalInformationActivity.class
					.getSimpleName(), this);

			exchangeButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.GONE);
			CircleMember mem = (CircleMember) getIntent()
					.getSerializableExtra("circlequeryuser");
			this.personalInfor = new PersonalInfor();
			if (mem != null) {
				this.userId = mem.getUserumid();
				// No request goes out for a member id of zero or less, so the screen keeps only
				// the member's name and number.
				if (userId > 0)
					app.getStatangerCarte.StrangerCarteRequestSubmit(userId, 0);
				nameView.setText(mem.getName());
				mobileView.setText(mem.getNumber());
				umidView.setText(userId + "");
			}

		} else if (sourceType == 9) {
			// 圈组管理员
			CircleMember mem = (CircleMember) getIntent()
					.getSerializableExtra("circlemembermanager");

			if (mem != null) {

				personalInfor = new PersonalInfor();
				this.userId = mem.getUserumid();
				personalInfor = PersonalCardToolKit.spilitToPersonalInfor(mem
						.getContent());

				if (SysContactToolkit
						.getContactId(context, personalInfor.getMobile()) == null) {
					hasLocalCopy = true;
					shareButton.setBackgroundResource(R.drawable.personalinfor_savetolocal);
					shareButton.setText("保存到通讯录");
				}
			}

		} else if (sourceType == 10) {
			// 圈组创建人
			CircleMember mem = (CircleMember) getIntent()
					.getSerializableExtra("circlecreater");
			if (mem != null) {

				personalInfor = new PersonalInfor();
				this.userId = mem.getUserumid();
				personalInfor = PersonalCardToolKit.spilitToPersonalInfor(mem
						.getContent());

				if (SysContactToolkit
						.getContactId(context, personalInfor.getMobile()) == null) {
					hasLocalCopy = true;
					shareButton.setBackgroundResource(R.drawable.personalinfor_savetolocal);
					shareButton.setText("保存到通讯录");
				}
			}
		}

		// Sends the shown card to the selection screen. The result comes back to onActivityResult,
		// which sends this card to the chosen recipient.
		exchangeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(PersonalInformationActivity.this,
						PersonalCardSelectActivity.class);

				i.putExtra("personalInfor", personalInfor);
				// Request code 1 is shared with the card share. onActivityResult only acts on result
				// code 2.
				startActivityForResult(i, 1);
			}
		});

		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Circle sources 7 to 10 only save the card or report that it is already saved.
				// They never open the card share.
				if (sourceType == 8 || sourceType == 10
						|| sourceType == 9 || sourceType == 7) {
					if (hasLocalCopy) {
						SysContactToolkit.InsertContacts(context, personalInfor);
						UIToolKit.showToastShort(context, getString(R.string.saved_prompt));
					} else {
						Toast toast = Toast.makeText(context, "已保存在通讯录中",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					return;
				}

				// For sources 0 to 6, an unmatched mobile saves the card to contacts. Otherwise
				// the selection screen opens in card-share mode, marked by the action, the MIME
				// type and a clientid extra.
				if (hasLocalCopy) {
					SysContactToolkit.InsertContacts(context, personalInfor);
					UIToolKit.showToastShort(context, getString(R.string.saved_prompt));
				} else {

					Intent i = new Intent();
					i.setAction("umexchange.mycard");
					i.setType("text/user_mycard");
					String clientid = "personalinformationactivity";
					i.putExtra("clientid", clientid);
					i.setClass(PersonalInformationActivity.this,
							PersonalCardSelectActivity.class);
					startActivityForResult(i, 1);
				}

			}
		});

		if (isSelf) {

			// In own-profile mode the id and number come from DataManager's own user, not from the
			// loaded record.
			umidView.setText(Integer.toString(DataManager.getInstance()
					.mySelf().UMId()));

			// An empty app.myName shows the not-set text; showPersonalInfor can later replace it
			// with the stored name.
			if (app.myName.equals("")) {
				nameView.setText(getResources().getString(
						R.string.not_set));
			} else {
				nameView.setText(app.myName);
			}

			String myNumber = DataManager.getInstance()
					.mySelf().key();
			Logger.print("myphone:" + myNumber);
			// The number is underlined and followed by a coloured hint: green with the re-verify
			// wording when app.isActivated is true, red with the tap-to-verify wording when it is
			// false.
			if (!StringToolKit.isBlank(myNumber)) {
				boolean verfy = app.isActivated;
				String action = verfy ? "重新" : "点击";
				String color = verfy ? "#00ff00" : "#ff0000";
				mobileView.setText(Html.fromHtml("<u>" + myNumber
						+ "</u><font color=\"" + color + "\" size=\"9\">&nbsp;("
						+ action + "验证)</font>"));
			} else {
				mobileView.setText(getString(R.string.rebind_phonenum));
			}

			// In own-profile mode, tapping the number opens the rebind or verify flow instead of
			// copying it.
			mobileView.setOnClickListener(clickListener);

		} else {

			// For other people, tapping the mailbox or mobile line copies the shown text to the
			// clipboard. This includes the not-set placeholder when that is what is shown.
			mailboxView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					@SuppressWarnings("deprecation")
					ClipboardManager clipboardManager = (ClipboardManager) PersonalInformationActivity.this
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText(((TextView) v).getText());
					UIToolKit.showToastShort(PersonalInformationActivity.this,
							getString(R.string.copied_prompt));
				}
			});

			editButton.setVisibility(View.INVISIBLE);

			mobileView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					@SuppressWarnings("deprecation")
					ClipboardManager clipboardManager = (ClipboardManager) PersonalInformationActivity.this
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText(((TextView) v).getText());
					UIToolKit.showToastShort(PersonalInformationActivity.this,
							getString(R.string.copied_prompt));
					return;
				}
			});

			// The UM id comes first from the picked contact, then from a non-zero "umid" extra,
			// and last from userId; for example, source 3 with no extra shows 800.
			if (user != null) {
				umidView.setText(user.defaultUmer().UMId() + "");
			} else {
				int umid = getIntent().getIntExtra("umid", 0);
				if (umid != 0) {
					umidView.setText(umid + "");
				} else {
					umidView.setText(userId + "");
				}
			}

			// An id that resolved to 0 is hidden together with its label.
			if ("0".equals(umidView.getText().toString())) {
				umidView.setVisibility(View.GONE);
				findViewById(R.id.umtips)
						.setVisibility(View.GONE);
			}

		}

		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent(PersonalInformationActivity.this,
						PersonalInfor_Edit_New2.class);
				// The edit screen gets the current card and whether it is the user's own.
				intent.putExtra("personalInfor", personalInfor);
				intent.putExtra("isMain", isSelf);
				startActivity(intent);
			}
		});

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Source 8 is skipped because its card is still empty; drawing it would overwrite the
		// member name and number set above with placeholders.
		if (sourceType != 8)
			showPersonalInfor(personalInfor);

		// A Handler built with no Looper argument binds to the thread running onCreate, so
		// handleMessage runs on the UI thread even when callbacks post from other threads.
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Messages are told apart by arg1, not by what: 3 and 4 are edit-result toasts, 5
				// redraws the server copy, and 6 turns stranger-card data into the shown card.
				int what = msg.arg1;
				if (what == 1) {// share card result
				} else if (what == 2) {// swiped
				} else if (what == 3) {// personalInfor edit result
					UIToolKit.showToastShort(PersonalInformationActivity.this,
							getString(R.string.updatePersonalInforSuccess));
				} else if (what == 4) {
					UIToolKit.showToastShort(PersonalInformationActivity.this,
							getString(R.string.getPersonalCardFailed));
				} else if (what == 5) {
					showPersonalInfor(personalInfor);
				} else if (what == 6) {// card data received
					// The stranger card's fields replace the shown profile.
					if (cardData != null) {
						PersonalInfor readPersonalInfo = new PersonalInfor();
						readPersonalInfo.setName(cardData.getName());
						// The sex code arrives as a number and is turned into text, so
						// setSexBackground can match "1" or "0".
						readPersonalInfo.setSex(String.valueOf(cardData.getSex()));
						readPersonalInfo.setJob(cardData.getPost());
						readPersonalInfo.setCompany(cardData.getCompany());
						readPersonalInfo.setAddress(cardData.getAddress());
						readPersonalInfo.setMobile(cardData.getCellphone());
						if (readPersonalInfo != null) {
							personalInfor = readPersonalInfo;
							showPersonalInfor(personalInfor);
						}
					}
				}
				super.handleMessage(msg);
			}
		};
		super.onCreate(savedInstanceState);
	}

	// show call or send sms dialog
	public void showCallSmsDialog() {
		String[] items = new String[] { "打电话", "发短信" };
		new AlertDialog.Builder(this).setTitle(R.string.prompt)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {
						String callNumberString = personalInfor
								.getMobile();

						if (!callNumberString.equals("")) {
							switch (position) {
							case 0:
								if (callNumberString != null)
									app.jumpToCallAct(
											PersonalInformationActivity.this,
											callNumberString, personalInfor.getName(), userId, 0);
								break;
							case 1:
								if (callNumberString != null)
									MobileToolKit.SendSMSBySystem(
											PersonalInformationActivity.this,
											callNumberString, "");
								break;
							}
						}

					}
				}).setPositiveButton(R.string.cancel, null).show();
	}

	@Override
	protected void onDestroy() {
		// Removes this screen from every protocol map, so late replies no longer reach a destroyed
		// activity.
		app.personalCardMessage.ehMap
				.remove(this.getClass().getSimpleName());
		app.getPersonalInfor.ehMap
				.remove(this.getClass().getSimpleName());
		app.getStatangerCarte.ehMap
				.remove(this.getClass().getSimpleName());
		app.getStatangerCarte.ehMap
				.remove(this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// Unregisters while paused; onResume puts the same key back, so replies are only handled
		// while the screen is in front.
		app.personalCardMessage.ehMap
				.remove(this.getClass().getSimpleName());
		app.getPersonalInfor.ehMap
				.remove(this.getClass().getSimpleName());
		app.getStatangerCarte.ehMap
				.remove(this.getClass().getSimpleName());
		app.getStatangerCarte.ehMap
				.remove(this.getClass().getSimpleName());
		super.onPause();
	}

	/**
	 * All four protocols key this screen by its simple class name.
	 */
	@Override
	protected void onResume() {

		app.personalCardMessage.ehMap.put(
				this.getClass().getSimpleName(), this);
		app.getPersonalInfor.ehMap.put(
				this.getClass().getSimpleName(), this);
		app.getStatangerCarte.ehMap.put(
				this.getClass().getSimpleName(), this);
		app.getStatangerCarte.ehMap.put(
				this.getClass().getSimpleName(), this);

		try {
			if (isSelf) {
				// Only the own profile is refreshed, on every resume, including the first one. A
				// status 0 reply replaces personalInfor and is redrawn through uiHandler case 5.
				// Any exception is printed and the stored copy stays on screen.
				app.getPersonalInfor.getPersonalInfor(0, unreadCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	@Override
	public void OnViewChange(int pageIndex) {
		Message message;
		switch (pageIndex) {
		// Only page 0 posts a message, with arg1 2.
		case 0:// this page will be shown
			message = Message.obtain(uiHandler);
			message.arg1 = 2;
			message.sendToTarget();
			break;
		}
	}

	@Override
	public void onGetSMSReply(int tag, String tipMessage, int status) {
		// Replies with a non-zero tag belong to another screen and are dropped; tag 0 is passed to
		// uiHandler as arg1 1, with the tip and the status.
		if (tag != 0) {
			return;
		}
		Message msg = Message.obtain(uiHandler);
		msg.arg1 = 1;
		msg.obj = tipMessage;
		msg.arg2 = status;
		msg.sendToTarget();
	}

	/**
	 * Yes opens the verification screen with needSetContanct set and closes this one. No leaves
	 * the unverified profile shown.
	 */
	private void showVerifyPhoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("当前号码未验证，是否验证？");
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(PersonalInformationActivity.this,
						Activate_VerificationcodeActivity.class);
				i.putExtra("needSetContanct", true);
				startActivity(i);

				finish();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onFail(int status) {
	}

	/**
	 * Created as a field, so it exists before onCreate attaches it to the own mobile line.
	 */
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			showRebindDialog();

		}

	};

	/**
	 * The two branches are exact opposites, so one always runs. If the user is not activated and
	 * the country code is 86, verification opens directly. Otherwise the user confirms first and
	 * then goes to ActivateActivity.
	 */
	final void showRebindDialog() {

		boolean verfy = app.isActivated;
		if (!verfy && ActivateActivity.country.getCode() == 86) { // re-verfication
			startActivity(new Intent(PersonalInformationActivity.this,
					Activate_VerificationcodeActivity.class));
		} else if (verfy || ActivateActivity.country.getCode() != 86) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PersonalInformationActivity.this);
			builder.setMessage(R.string.rebind_phonenum_prompt);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(
									PersonalInformationActivity.this,
									ActivateActivity.class));
						}
					});
			builder.setNegativeButton(R.string.no, null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only dialog id 0 builds a dialog; any other id returns null, so Android shows nothing.
		switch (id) {
		case 0:
			dialog = createEditDialog(this);
			break;
		default:
			break;
		}
		return dialog;
	}

	private Dialog createEditDialog(Context context) {
		View layout = LayoutInflater.from(
				PersonalInformationActivity.this).inflate(
				R.layout.edituserinfo, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setView(layout);
		dialogBuilder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText userNameEditText = (EditText) layout
								.findViewById(R.id.user_name_edit_view);
						String userName = userNameEditText.getText().toString();

						EditText userSexEditText = (EditText) layout
								.findViewById(R.id.user_sex_edit_view);
						String userSex = userSexEditText.getText().toString();

						EditText userMailAddressEditText = (EditText) layout
								.findViewById(R.id.user_mail_edit_view);
						String userMailAddress = userMailAddressEditText
								.getText().toString();

					}
				});

		dialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		Dialog dialog = dialogBuilder.create();
		return dialog;
	}

	@Override
	public void onGetPersonalIcon(int tag, int faceID, Bitmap photo) {
	}

	@Override
	public void onStrangerCartIconReponsed(Bitmap bitmap, int faceId) {
	}

	@Override
	public void onGetPersonalInforFromServer(int tag, int statusCode,
			PersonalInfor personalInformation) {
		Message msg;
		// Status 0 with a non-null card replaces the shown card and posts 5; status 1 posts 3
		// (update toast), 2 posts 4 (failure toast). Other codes, and status 0 with null, change
		// nothing.
		switch (statusCode) {
		case 0:
			if (personalInformation != null) {
				// Assigned on the callback's thread; the redraw itself waits for uiHandler, so
				// views are touched only on the UI thread.
				this.personalInfor = personalInformation;
				msg = uiHandler.obtainMessage();
				msg.arg1 = 5;
				msg.sendToTarget();

				System.out.println("name:" + personalInformation.getName()
						+ " sex:" + personalInformation.getSex() + "\n job:"
						+ personalInformation.getJob() + " company:"
						+ personalInformation.getCompany() + "\n address:"
						+ personalInformation.getAddress() + " mobile:"
						+ personalInformation.getMobile() + "\n phone:"
						+ personalInformation.getPhone() + " email:"
						+ personalInformation.getEmail() + "\n remark:"
						+ personalInformation.getRemark() + " personalSite:"
						+ personalInformation.getPersonalSite()
						+ "\n two_dimension_code:"
						+ personalInformation.getTwo_dimension_code() + " fax:"
						+ personalInformation.getFax() + "\n age:"
						+ personalInformation.getAge() + " nickname:"
						+ personalInformation.getNickname() + " location:"
						+ personalInformation.getLocation() + " version:"
						+ personalInformation.getVersion());
			}
			break;
		case 1:
			msg = uiHandler.obtainMessage();
			msg.arg1 = 3;
			msg.sendToTarget();
			break;
		case 2:
			msg = uiHandler.obtainMessage();
			msg.arg1 = 4;
			msg.sendToTarget();
			break;
		}
	}

	private void showPersonalInfor(PersonalInfor personalInfor) {

		if (personalInfor != null) {

			// A blank name keeps whatever name the view already shows; for the own profile a real
			// name is also copied to app.myName.
			if (personalInfor.getName() != null && personalInfor.getName().length() > 0) {
				nameView.setText(personalInfor.getName());
				if (isSelf)
					app.myName = personalInfor.getName();
			}
			// address and job
			companyAddressView.setText(personalInfor.getAddress());
			jobView.setText(personalInfor.getJob());

			// company
			companyView.setText(personalInfor.getCompany());

			String email = personalInfor.getEmail();
			mailboxView.setText(valueOrUnset(email));

			if (!isSelf) {
				// For other people the mobile field packs two numbers split by "@#". For example,
				// "111@#222" shows mobile 111 and phone 222, while plain "111" shows phone as not
				// set. The own profile reads its phone from getPhone instead.
				String mobilenumber = personalInfor.getMobile()
						.split("@#")[0];
				mobileView.setText(valueOrUnset(mobilenumber));

				String[] n = personalInfor.getMobile().split(
						"@#");
				if (n.length > 1) {
					phoneView.setText(valueOrUnset(n[1]));
				} else {
					phoneView.setText(valueOrUnset(""));
				}
			} else
				phoneView.setText(valueOrUnset(personalInfor
						.getPhone()));

			String site = personalInfor.getPersonalSite();
			// A blank personal site falls back to the remark, and then to the not-set text.
			if (StringToolKit.isBlank(site)) {
				String remark = personalInfor.getRemark();
				siteView.setText(valueOrUnset(remark));
			} else {
				siteView.setText(site);
			}

			// A null sex keeps the default background.
			if (personalInfor.getSex() != null) {
				setSexBackground(personalInfor.getSex());
			}

		}
	}

	/**
	 * Maps a blank value to the fixed not-set placeholder, so empty fields never show up as empty
	 * lines.
	 */
	private String valueOrUnset(String note) {
		if (StringToolKit.isBlank(note)) {
			return "未设置";
		} else {
			return note;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with result code 2 carries a recipient, from either the exchange screen
		// or the card share.
		if (requestCode == 1 && resultCode == 2) {

			int pInfor = data.getIntExtra("peronalInfor", 0);
			int umerstate = data.getIntExtra("umerstate", -1);
			int umId = data.getIntExtra("umid", 0);
			String name = data.getStringExtra("name");
			String number = data.getStringExtra("number");

			// Only a recipient with pInfor above zero and umerstate other than 2 gets the card. A
			// blank name is replaced by the card's own name, and the screen then closes. Any other
			// recipient only gets a toast.
			if (pInfor > 0 && umerstate != 2) {
				String proName = name;
				if (name.length() == 0)
					proName = personalInfor.getName();

				app.sendPersonalCardMessage(umId, 0, personalInfor, number,
						proName);
				Toast.makeText(this, "正在发送名片...", Toast.LENGTH_SHORT).show();
				finish();
			} else {

				Toast.makeText(this, "非UM用户发送普通短信未完成", Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	public void onGetSendPersonalCardMessage(int tag, int cmdType, int status,
			String result, PersonalInfor personalInfor, int code) {
	}

	/**
	 * Binds every view field; each view must exist in others_personalinfor, or its field stays
	 * null.
	 */
	private void findViews() {
		nameView = (TextView) this
				.findViewById(R.id.personalInfor_tv_name);
		jobView = (TextView) this
				.findViewById(R.id.personalInfor_tv_Job);

		companyView = (TextView) this
				.findViewById(R.id.personalinfor_tv_company_name);
		companyAddressView = (TextView) this
				.findViewById(R.id.personalinfor_tv_company_address);
		umidView = (TextView) this
				.findViewById(R.id.personalInfor_tv_umid);

		photoView = (ImageView) this
				.findViewById(R.id.personalInfor_imgview_photo);
		sexView = (ImageView) this
				.findViewById(R.id.personalInfor_imgview_photo_sex);

		editButton = (ImageButton) this
				.findViewById(R.id.personalinfor_edit);

		mobileView = (TextView) this
				.findViewById(R.id.personalinfor_tv_mobilephone_line1);
		phoneView = (TextView) this
				.findViewById(R.id.personalinfor_tv_phone_line2);
		mailboxView = (TextView) this
				.findViewById(R.id.personalinfor_tv_mailbox_line3);

		siteView = (TextView) this
				.findViewById(R.id.personalinfor_tv_site_line4);

		exchangeButton = (Button) this
				.findViewById(R.id.personalInfor_btn_exchange);
		shareButton = (Button) this
				.findViewById(R.id.personalInfor_btn_share);

	}

	@Override
	public void onStrangerCartInfoReponsed(StrangerCardBean data) {
		// Stored first, so uiHandler case 6 finds the data once it runs.
		this.cardData = data;
		Message msg = uiHandler.obtainMessage();
		msg.arg1 = 6;
		msg.sendToTarget();
	}

	private void setSexBackground(String sex) {
		// Only "1" and "0" change the badge; any other code leaves the layout's default.
		if (sex.equals("1")) {
			sexView.setBackgroundResource(R.drawable.bg_personnalinfor_top_photo_girl);
		} else if (sex.equals("0")) {
			sexView.setBackgroundResource(R.drawable.bg_personnalinfor_top_photo_boy);
		}
	}

}
