/*
 * Lets the user pick contacts from a searchable, letter-indexed list and invite them by SMS. The
 * SelectionAdapter's hashMap holds one boolean per user id. Row taps flip these flags, and the
 * confirm button shows how many are set. The invite image button texts the selected users directly
 * from a background thread, the confirm button joins their numbers into one system SMS intent, and
 * the manual button opens a dialog for a single number. Search edits are debounced through
 * searchHandler into the adapter's query helper, and the side bar scrolls to the first name whose
 * pinyin starts with the touched letter.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.adapter.SelectionAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.AddContactDialog;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteActivity extends Activity implements
		MySideBar.OnTouchingLetterChangedListener {
	/**
	 * Set from the "isFirst" extra in onCreate; while true, the back key is swallowed and the back
	 * button opens MainActivity instead of going back.
	 */
	public static boolean isFirst = true;
	/**
	 * Holds the live instance between onResume and onPause, and is null while paused.
	 */
	public static InviteActivity act;
	Context context = this;
	public ListView contactList;
	public SelectionAdapter adapter;
	TextView inviteContent;
	Button selectAll;
	Button cancelSelect;
	private boolean issended = false;
	/**
	 * Count of selected contacts shown on the confirm button; it is recounted from the whole map
	 * on each row tap.
	 */
	int pcount = 0;
	boolean isSelectAll = true;
	public Button searchDel;
	private MyApp myApp;
	private AddContactDialog acd;
	/**
	 * Latest search text and whether it grew since the previous edit; afterTextChanged writes
	 * both, and searchHandler reads them when its delayed message runs.
	 */
	private String searchStr;
	private boolean strIsAdd;
	Handler searchHandler;
	public VoiceEditTextForAddressbook searchBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		myApp = (MyApp) this.getApplication();
		myApp.isFirstIn = false;
		act = this;
		// Must be set before any list scroll calls hideInputMethod, which skips its work while imm
		// is null.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite);
		contactList = (ListView) findViewById(R.id.contactList_invite);

		TextView backButton = (TextView) findViewById(R.id.backButton_invite);
		ImageButton inviteButton = (ImageButton) findViewById(R.id.inviteButton_invite);
		inviteContent = (TextView) findViewById(R.id.inviteContent);
		selectAll = (Button) findViewById(R.id.selectAll_invite);
		cancelSelect = (Button) findViewById(R.id.cancelSelect_invite);

		adapter = new SelectionAdapter(this, 2);
		// The header is added only while the list has no adapter, so this call must come before
		// setAdapter; it also assigns searchBox, which setSearchBoxHint uses two lines later.
		initListHeader();
		initSearchHandle();
		contactList.setAdapter(adapter);
		setSearchBoxHint(adapter.asu.allUserList1.size());
		overlay = (TextView) findViewById(R.id.tvLetter);
		overlay.setVisibility(View.GONE);
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		mySideBarView.setOnTouchingLetterChangedListener(this);

		isFirst = this.getIntent().getBooleanExtra("isFirst", false);

		backButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				backButtonMethod();
			}

		});

		inviteButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				InviteSMSSender sender = new InviteSMSSender();
				sender.start();
				// The toast and the return one second later depend only on whether any flag is
				// true, not on how far the sender thread has got.
				if (adapter.hashMap.containsValue(true)) {
					UIToolKit.showToastShort(InviteActivity.this,
							getString(R.string.invite_sms_sended));
					new Handler().postDelayed(new Runnable() {
						public void run() {
							InviteActivity.this.backButtonMethod();
						}
					}, 1000);
				} else {
					UIToolKit.showToastShort(
							InviteActivity.this,
							getString(R.string.no_selected_invite_prompt));
				}

			}

		});

		selectAll.setText("手动邀请");
		selectAll.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog collects one phone number and hands it, with the invite text, to the
				// system SMS app; an empty number only shows a prompt.
				acd = new AddContactDialog(context, 3);
				AddContactDialog.ContactListener contactListener = new AddContactDialog.ContactListener() {

					@Override
					public void onApply(AddContactDialog.AddContactBean result) {
						if (result != null && result.getPhone().length() > 0) {
							UIToolKit.showToastShort(context, "正在跳转至系统短信");
							String invateStr = context
									.getString(R.string.invite_sms);
							MobileToolKit.SendSMSBySystem(context,
									result.getPhone(), invateStr);
						} else {
							UIToolKit.showToastShort(context, "请输入手机号码");
						}
					}

					@Override
					public void onCancel() {

					}
				};
				acd.setContactListener(contactListener);
				acd.show();
			}
		});

		pcount = adapter.getCount();
		// Starts at zero; the item click listener rewrites the label as flags change.
		cancelSelect.setText("确定(" + 0 + ")");
		cancelSelect.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = "";
				// Builds a semicolon-separated list of each selected user's default key, e.g. two
				// picks give "a;b;", which is trimmed to "a;b" below.
				for (int i = 0; i < adapter.getCount(); i++) {
					int id = adapter.allUserList.get(i).id();
					boolean status = adapter.hashMap.get(id);
					if (status) {
						number = number
								+ adapter.allUserList.get(i).defaultUmer()
										.key() + ";";
					}
				}
				if (number.length() > 0) {
					// Both buttons stay disabled until onResume re-enables them when the user
					// comes back from the SMS app.
					selectAll.setEnabled(false);
					cancelSelect.setEnabled(false);
					UIToolKit.showToastShort(context, "正在生成邀请短信，请稍候...");
					number = number.substring(0, number.length() - 1);
					Logger.e("发送列表为：" + number);
					String invateStr = context.getString(R.string.invite_sms);
					MobileToolKit.SendSMSBySystem(context, number, invateStr);
				} else {
					UIToolKit.showToastShort(context, "请先选择想邀请的朋友");
				}

			}
		});

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// position 0 is the search header
				if (position > 0) {
					// Subtract one to skip the header, so list position 3 maps to allUserList
					// index 2.
					int id = adapter.allUserList.get(position - 1).id();
					boolean status = adapter.hashMap.get(id);
					adapter.hashMap.put(id, !status);
					adapter.notifyDataSetChanged();

					// Recounting the whole map, rather than adding or subtracting one, keeps the
					// label equal to the number of true flags.
					pcount = 0;
					for (boolean is : adapter.hashMap.values()) {
						if (is) {
							pcount++;
						}
					}
					cancelSelect.setText("确定(" + pcount + ")");
				}

			}

		});
		contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state, including the start of a drag, hides the keyboard.
				hideInputMethod(view);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		super.onCreate(savedInstanceState);
		// Runs count on the pool, which makes hd slide inviteContent in after 500 ms and out 2 s
		// later.
		ThreadPool.runMethod(count);
	}

	@Override
	protected void onPause() {
		super.onPause();
		View v = this.getWindow().getDecorView();
		hideInputMethod(v);
		act = null;
	}

	@Override
	protected void onResume() {
		MyApp.currentActivity = this;
		act = this;
		super.onResume();
		// Re-enables the buttons that the confirm button disabled before launching the system SMS
		// app.
		selectAll.setEnabled(true);
		cancelSelect.setEnabled(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key code 4 is the back key; during a first run both its down and up events are consumed.
		if (event.getKeyCode() == 4) {
			if (isFirst)
				return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * On a first run this starts MainActivity without finishing this screen; otherwise it behaves
	 * like the back key.
	 */
	private void backButtonMethod() {
		if (isFirst) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} else
			onBackPressed();
	}

	/**
	 * Sends the invite text straight to each selected user whose default key passes the
	 * mobile-number check, one message per user, and sets issended on the first send.
	 */
	class InviteSMSSender extends Thread {
		/**
		 * The thread holds copies of the adapter's map and list taken at construction and reads
		 * them off the main thread.
		 */
		private HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>(adapter.hashMap);
		private ArrayList<User> inviteUser = new ArrayList<User>(adapter.allUserList);

		public void run() {
			for (int i = 0; i < inviteUser.size(); i++) {
				int id = inviteUser.get(i).id();
				if (map.get(id) && StringToolKit
						.isMoblieNumber(inviteUser.get(i).defaultUmer().key())) {
					issended = true;
					Logger.print("你正在发送短消息：号码："
							+ inviteUser.get(i).defaultUmer().key() + " name:"
							+ inviteUser.get(i).name());
					MobileToolKit.sendSmsDirectly(inviteUser.get(i)
							.defaultUmer().key(), getString(R.string.invite_sms));
				}
			}
		}
	}

	/**
	 * Shows the invite hint for two seconds: message 0 after half a second slides it in, and
	 * message 1 two seconds later slides it out; hd applies both on its own thread.
	 */
	Runnable count = new Runnable() {

		public void run() {
			try {
				Thread.sleep(500);
				Message msg = hd.obtainMessage();
				msg.what = 0;
				msg.sendToTarget();

				Thread.sleep(2000);

				Message msg1 = hd.obtainMessage();
				msg1.what = 1;
				msg1.sendToTarget();
			} catch (Exception e) {
			}
		}

	};
	/**
	 * Created in a field initializer, so it handles messages on the thread that constructs the
	 * activity.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {

				Animation a_in = UIToolKit.getAnimation(context,
						R.anim.sliding_in);
				inviteContent.setAnimation(a_in);
				inviteContent.setVisibility(View.VISIBLE);
			}
			if (msg.what == 1) {

				Animation a_out = UIToolKit.getAnimation(context,
						R.anim.sliding_out);
				inviteContent.setAnimation(a_out);
				inviteContent.setVisibility(View.GONE);
			}
		}
	};

	private TextView overlay; // 对话框首字母textview
	private MySideBar mySideBarView;
	private OverlayThread overlayThread = new OverlayThread(); // 显示首字母对话框
	/**
	 * Used only to post and cancel overlayThread.
	 */
	private Handler handler = new Handler() {
	};

	@Override
	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Dropping the pending hide first means rapid letter changes keep the overlay up until the
		// last change has aged.
		handler.removeCallbacks(overlayThread);
		// 延迟半秒后执行，让overlay为不可见
		handler.postDelayed(overlayThread, 500);
		int position = 0;
		// alphaIndexer returns 0 both for no match and for a match at the first contact, so
		// neither case scrolls; otherwise index 4 becomes list position 5 to account for the
		// header.
		if (alphaIndexer(s) > 0) {
			position = alphaIndexer(s);
			Log.i("coder", "position:" + position);
			contactList.setSelection(position + 1);
		}
	}

	/**
	 * Converts each name to pinyin in list order and returns the index of the first one starting
	 * with s, or 0 if none does; its cost grows with the position of the match.
	 */
	public int alphaIndexer(String s) {
		int position = 0;
		for (int i = 0; i < adapter.allUserList.size(); i++) {
			User u = adapter.allUserList.get(i);
			String name = u.name();
			Im im = new Im();
			String pinyin = im.strToPinYin(name);

			if (pinyin != null) {
				if (pinyin.startsWith(s)) {
					position = i;
					break;
				}
			}

		}
		return position;
	}

	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	/**
	 * Length of the search text at the previous edit, used to tell typing from deleting.
	 */
	private int letterNum = 0;

	/**
	 * Only message 0 is handled; it runs the adapter's query with the stored text and direction.
	 */
	private void initSearchHandle() {
		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					adapter.asu.userQuery(searchStr, strIsAdd);
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void setSearchBoxHint(int count) {
		searchBox.setHint("共有" + count + "人");
	}

	private void initListHeader() {
		View listHeader = LayoutInflater.from(this).inflate(
				R.layout.plus_circle_member_localsearch_list_header, null);
		/* ListHeader是向contactList中注入了 */
		if (contactList.getAdapter() == null) {
			contactList.addHeaderView(listHeader);
		}
		searchBox = (VoiceEditTextForAddressbook) listHeader
				.findViewById(R.id.searchBox_addressBook);
		searchDel = (Button) listHeader.findViewById(R.id.btn_del);
		searchDel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchBox.setText("");

			}

		});
		searchBox.addTextChangedListener(new TextWatcher() {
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
				try {
					String str = s.toString();
					if (str.length() > 0) {
						searchDel.setVisibility(View.VISIBLE);
						searchBox.setVoiceTagInvisible();
					} else {
						searchDel.setVisibility(View.GONE);
						searchBox.setVoiceTagVisible();
					}
					int what = 0;
					// Removing the pending message means that only the last edit within the delay
					// reaches the query.
					searchHandler.removeMessages(what);
					searchStr = s.toString();
					int newLetterNum = searchStr.length();
					// A running search task is cancelled without interrupting it before the next
					// query is queued.
					if (adapter.asu.userSearchtask != null) {
						adapter.asu.userSearchtask.cancel(false);
					}
					// Growing text waits 50 ms with strIsAdd true, and shorter or equal text waits
					// 5 ms with it false; e.g. "ab" to "abc" is an add, and "abc" to "ab" is not.
					// Clearing the text also restores the total-count hint.
					if (newLetterNum > letterNum) {
						strIsAdd = true;
						searchHandler.sendEmptyMessageDelayed(what, 50);
					} else {
						if (searchStr.length() == 0) {
							setSearchBoxHint(adapter.asu.allUserList1.size());
						}
						strIsAdd = false;
						searchHandler.sendEmptyMessageDelayed(what, 5);
					}
					letterNum = newLetterNum;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	InputMethodManager imm;

	/**
	 * Hides the keyboard for the window that v belongs to; a null view, or no manager yet, does
	 * nothing.
	 */
	private void hideInputMethod(View v) {
		if (v != null && imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

}
