/*
 * Shows a searchable, letter-indexed contact list in which one row can be chosen at a time. The
 * right title button returns that contact's card details to the caller with result code 2. The
 * choice is kept in the static currentselectedlocation as an index into
 * adapter.personalcarduserlist, where -1 means none. List rows sit one past that index because of
 * the search header. The tag extra changes the title, and with tag 1 index 0 returns the current
 * user's own UMId and key.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.adapter.PersonalCardAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.VoiceEditTextForAddressbook;

/**
 * @description 共享名片选择
 **/
public class PersonalCardSelectActivity extends Activity implements
		MySideBar.OnTouchingLetterChangedListener {
	public PersonalCardAdapter adapter;
	private ListView contactList;
	private Im myIm;
	public Button searchDel;
	public VoiceEditTextForAddressbook searchBox;
	/**
	 * Set in onCreate and onResume, and cleared in onPause.
	 */
	public static PersonalCardSelectActivity cardselectAct = null;
	private MySideBar mySideBarView;
	private TextView overlay;
	private OverlayThread overlayThread = new OverlayThread();
	private User user;
	/**
	 * Static, so all instances share it; onPause resets it to -1.
	 */
	public static int currentselectedlocation = -1;
	/**
	 * Comes from the tag extra: 1 changes the title and the meaning of index 0, and 2 changes the
	 * prompt shown when nothing is chosen.
	 */
	private int tag = 0;
	Handler searchHandler;
	private String searchStr;
	private boolean strIsAdd;
	private Context context = PersonalCardSelectActivity.this;
	private InputMethodManager imm;
	/**
	 * Used only to post and cancel the delayed overlay hide.
	 */
	private Handler handler = new Handler() {
	};
	public static final int SELECT_PERSON_CARD = 1;
	private TitlePanel tp;
	private int letterNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, as the window requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.personcardselected);
		tp = new TitlePanel(this);
		tp.setTtile(getResources().getString(R.string.choose_personalcard_sender));
		tp.setRightTitle("确定");
		contactList = (ListView) this
				.findViewById(R.id.personalcardselcted_listview);
		tag = getIntent().getIntExtra("tag", 0);
		adapter = new PersonalCardAdapter(PersonalCardSelectActivity.this, tag);
		adapter.isMsg = true;
		cardselectAct = this;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// initListHeader runs before setAdapter, so its getAdapter() == null check adds the
		// header. It also runs before setSearchBoxHint, which needs searchBox.
		this.initListHeader();
		this.initSearchHandle();
		contactList.setAdapter(adapter);
		setSearchBoxHint(adapter.asu.allUserList1.size());
		if (tag == 1) {
			tp.setTtile(getResources().getString(R.string.choose_personalcard));
		}
		overlay = (TextView) findViewById(R.id.tvLetter);
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		contactList.setTextFilterEnabled(true);
		overlay.setVisibility(View.INVISIBLE);
		mySideBarView.setOnTouchingLetterChangedListener(this);
		myIm = new Im();
		tp.right.setOnClickListener(new View.OnClickListener() {

			// The checks run in order. Any connNotificationState other than 2 only shows the
			// no-network toast. Otherwise a chosen index sends its details, and with nothing
			// chosen a prompt appears, with its own text for tag 2.
			@Override
			public void onClick(View v) {
				// 若网络未连接则提示
				if (MyApp.myApp.connNotificationState != 2) {
					String tStr = getString(R.string.no_net_contect);
					UIToolKit.showToastShort(PersonalCardSelectActivity.this.context,
							tStr);
				} else if (currentselectedlocation != -1) {
					PersonalCardSelectActivity.this.user = adapter.personalcarduserlist
							.get(currentselectedlocation);

					if (user != null) {
						Intent data = new Intent();
						// With tag 1, index 0 returns the signed-in user's UMId and key from
						// DataManager. Every other case sends the entry's id under peronalInfor,
						// its name, and its default umer's UMId, status and key.
						if (tag == 1
								&& currentselectedlocation == 0) {
							data.putExtra("umid",
									DataManager.getInstance().mySelf().UMId());
							data.putExtra("number",
									DataManager.getInstance().mySelf().key());
						} else {
							data.putExtra("peronalInfor",
									PersonalCardSelectActivity.this.user.id());
							data.putExtra("umid", user.defaultUmer().UMId());
							data.putExtra("umerstate", user.defaultUmer()
									.status());
							data.putExtra("number", PersonalCardSelectActivity.this.user
									.defaultUmer().key());
							data.putExtra("name", PersonalCardSelectActivity.this.user
									.name());
						}

						// The caller receives these extras with result code 2, and user is reset
						// to null afterwards.
						setResult(2, data);
						PersonalCardSelectActivity.this.finish();
						PersonalCardSelectActivity.this.user = null;
					}
				} else {
					if (tag == 2) {
						UIToolKit.showToastShort(PersonalCardSelectActivity.this.context,
								"您未选择任何联系人");
						return;
					}
					String tStr = getString(R.string.no_selected_personalcard_prompt);
					UIToolKit.showToastShort(PersonalCardSelectActivity.this.context,
							tStr);
				}

			}
		});

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Toggles the row's own checkbox, and its new state decides the outcome. Checked
				// stores position - 1, which skips the header at position 0; unchecked clears the
				// choice to -1. Checking a different row replaces the earlier index, while a
				// checked position 0 leaves the index unchanged.
				CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.checkBox_selection);
				checkBox.toggle();
				if (checkBox.isChecked()) {
					if (position > 0)
						currentselectedlocation = position - 1;
				}

				else {
					currentselectedlocation = -1;
				}
				adapter.notifyDataSetChanged();
			}
		});

		contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Any change of scroll state closes the keyboard.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideInputMethod(view);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		cardselectAct = this;
		super.onResume();
	}

	/**
	 * Clears the static selection and activity reference and hides the keyboard before the screen
	 * leaves.
	 */
	@Override
	protected void onPause() {
		currentselectedlocation = -1;
		cardselectAct = null;
		View v = getWindow().getDecorView();
		hideInputMethod(v);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns the index of the first entry in personalcarduserlist whose pinyin starts with s,
	 * reusing myIm. Entries with null pinyin are skipped, and no match gives 0.
	 */
	public int alphaIndexer(String s) {
		int position = 0;
		for (int i = 0; i < adapter.personalcarduserlist.size(); i++) {

			String name = adapter.personalcarduserlist.get(i).name();
			String pinyin = myIm.strToPinYin(name);
			if (pinyin != null) { // pinyin can be null
				if (pinyin.startsWith(s)) {
					position = i;
					break;
				} else {
					continue;
				}
			}
		}
		return position;

	}

	/**
	 * Shows the letter and reschedules its hide for 500 ms after the latest touch. A non-zero
	 * index is shifted one past the header, so index 3 selects row 4; a 0 result leaves the list
	 * unmoved.
	 */
	@Override
	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		handler.removeCallbacks(overlayThread);
		handler.postDelayed(overlayThread, 500); // 延迟500 ms再隐藏
		if (alphaIndexer(s) > 0) {
			int position = alphaIndexer(s);
			Log.i("coder", "position:" + position);
			contactList.setSelection(position + 1);
		}
	}

	// 侧边栏
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化handle
	 **/
	private void initSearchHandle() {
		// Message 0 runs adapter.asu.userQuery with the latest searchStr and strIsAdd; other codes
		// are ignored.
		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					adapter.asu.userQuery(searchStr, strIsAdd);
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * 设置搜索框提示头
	 **/
	private void setSearchBoxHint(int size) {
		searchBox.setHint("共有" + size + "人,可输入姓名、手机号检索");
	}

	/**
	 * 搜索框
	 **/
	private void initListHeader() {
		View listHeader = LayoutInflater.from(this).inflate(
				R.layout.plus_circle_member_localsearch_list_header, null);
		// The header is added only while the list has no adapter, which holds because onCreate
		// calls this before setAdapter.
		if (contactList.getAdapter() == null) {
			contactList.addHeaderView(listHeader);
		}

		searchBox = (VoiceEditTextForAddressbook) listHeader
				.findViewById(R.id.searchBox_addressBook);
		searchDel = (Button) listHeader.findViewById(R.id.btn_del);
		searchDel.setOnClickListener(new View.OnClickListener() {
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

			// Each edit removes the queued message 0 and cancels the running search task before
			// queuing another, so a burst of quick edits queues only its last query. Longer text,
			// as in 'li' to 'lin', sets strIsAdd and waits 50 ms. Shorter or equal text waits 5
			// ms, and an empty box restores the hint with the total count.
			@Override
			public void afterTextChanged(Editable s) {
				try {
					String source = s.toString();
					if (source.length() > 0) {
						searchDel.setVisibility(View.VISIBLE);
						searchBox.setVoiceTagInvisible();
					} else {
						searchDel.setVisibility(View.GONE);
						searchBox.setVoiceTagVisible();
					}
					searchHandler.removeMessages(0);
					searchStr = s.toString();
					int newLetterNum = searchStr.length();
					if (adapter.asu.userSearchtask != null)
						adapter.asu.userSearchtask.cancel(false);
					if (newLetterNum > letterNum) {
						strIsAdd = true;
						searchHandler.sendEmptyMessageDelayed(0, 50);
					} else {
						if (searchStr.length() == 0)
							setSearchBoxHint(adapter.asu.allUserList1.size());
						strIsAdd = false;
						searchHandler.sendEmptyMessageDelayed(0, 5);
					}

					// Saved for comparison on the next edit.
					letterNum = newLetterNum;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 隐藏输入法.
	 */
	private void hideInputMethod(View v) {
		// Skips the call when no view or input manager exists; flag 0 requests a plain hide.
		if (v != null && imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
