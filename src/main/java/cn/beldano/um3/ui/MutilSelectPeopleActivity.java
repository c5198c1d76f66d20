/*
 * Shows a searchable, letter-indexed list of users with a search box in the header row. Any number
 * of users can be ticked, and the right title button passes the ticked users on. init sets things
 * up in a fixed order: initListHeader adds the header before setAdapter, and initSearchHandle
 * creates searchHandler before any text can change. Each user's tick lives in adapter.hashMap,
 * keyed by user id. List rows sit one past their adapter.allUserList index because of the header.
 */
package cn.beldano.um3.ui;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.adapter.SelectionAdapter;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.util.ArrayList;

public class MutilSelectPeopleActivity extends BaseActivity implements
		MySideBar.OnTouchingLetterChangedListener {
	/**
	 * Value of the From_TAG extra that makes the done button open the message screen instead of
	 * returning a result.
	 */
	public static int AddressBook_TAG = 1;
	/**
	 * Holds this instance from onCreate/onResume until onPause; the left title button finishes the
	 * screen through it.
	 */
	public static MutilSelectPeopleActivity mspAct;
	/**
	 * A single shared Runnable, so removeCallbacks can drop the earlier pending hide before a new
	 * one is posted.
	 */
	private OverlayThread overlayThread = new OverlayThread();
	private MySideBar mySideBarView;
	private TextView overlay;
	public SelectionAdapter adapter;
	Handler searchHandler;
	TitlePanel tp;
	private String searchStr;
	private boolean strIsAdd;
	private Handler handler = new Handler() {
	};
	public VoiceEditTextForAddressbook searchBox;
	public Button searchDel;
	/**
	 * Search text length at the previous change, compared with the new length to tell growing text
	 * from shrinking text.
	 */
	private int letterNum = 0;
	ListView list;
	ArrayList<User> data;
	public int From_TAG;
	/**
	 * Used both as the result code and as the From_TAG extra sent to the message screen.
	 */
	public static final int MutilSelect_TAG = 9001;
	String title;

	/**
	 * Shows the touched letter and re-posts the hide, so the overlay disappears 500 ms after the
	 * last touch. A result of 0 from alphaIndexer leaves the list where it is. Any other index is
	 * shifted by one past the header, so index 4 selects list row 5.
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
			list.setSelection(position + 1);
		}
	}

	/**
	 * Scans allUserList in order and returns the index of the first user whose pinyin name starts
	 * with s, or 0 if none does. Names whose pinyin is null are skipped, and a new Im is built for
	 * each entry.
	 */
	public int alphaIndexer(String s) {
		int position = 0;
		for (int i = 0; i < adapter.allUserList.size(); i++) {
			User u = adapter.allUserList.get(i);
			String name = u.name();
			Im IM = new Im();
			String pinyin = IM.strToPinYin(name);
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
	 * title and From_TAG are read before init, which uses title to label the panel.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		From_TAG = getIntent().getIntExtra("From_TAG", 0);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		init();
		mspAct = this;
	}

	private void init() {
		this.layout(R.layout.mutil_select_people);
		list = (ListView) findViewById(R.id.list);
		overlay = (TextView) findViewById(R.id.tvLetter);
		overlay.setVisibility(View.GONE);
		this.mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		this.mySideBarView.setOnTouchingLetterChangedListener(this);
		adapter = new SelectionAdapter(context, 0);
		adapter.isMsg = true;
		this.initListHeader();
		this.initSearchHandle();
		list.setAdapter(adapter);
		setSearchBoxHint(adapter.asu.allUserList1.size());
		// Every id starts ticked or unticked according to the boolean type extra (default false).
		// The click handler and getSelectedData unbox hashMap values, so each id needs an entry
		// here first.
		boolean type = getIntent().getBooleanExtra("type", false);
		for (int i = 0; i < adapter.getCount(); i++) {
			int id = adapter.allUserList.get(i).id();
			adapter.hashMap.put(id, type);
		}

		tp = new TitlePanel(this);
		if (StringToolKit.notBlank(title)) {
			tp.setTtile(title);
		} else {
			tp.setTtile("选择人员");
		}
		tp.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mspAct.finish();
			}
		});
		tp.setRightTitle("完成");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same data list is cleared and refilled on each press; it becomes null if the
				// adapter has no rows.
				data = getSelectedData(data, adapter);
				// With From_TAG 1 the selection goes forward to the message screen; any other
				// value returns it to the caller under result code 9001.
				if (From_TAG == AddressBook_TAG) {
					jumpToAnotherActivity(CreateMessageActivity_New2.class,
							data);
				} else {
					Intent backIntent = new Intent();
					backIntent.putExtra("data", data);
					setResult(MutilSelect_TAG, backIntent);
					onBackPressed();
				}
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {

				// Position 0 is the search header, so row n maps to allUserList index n - 1, and a
				// click flips that user's tick.
				if (position > 0) {
					int id = adapter.allUserList.get(position - 1)
							.id();
					boolean status = adapter.hashMap.get(id);
					adapter.hashMap.put(id, !status);					
					adapter.notifyDataSetChanged();
				}
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				input(view, false);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Walks the adapter's first getCount() entries in order and keeps the ticked ones. For ids 5,
	 * 7 and 9 mapped to true, false and true, it returns users 5 and 9. Returns null on an empty
	 * adapter; otherwise it reuses mData after clearing it, or creates a new list when mData is
	 * null.
	 */
	private ArrayList<User> getSelectedData(ArrayList<User> mData,
			SelectionAdapter mSelectedAdapter) {
		int count = mSelectedAdapter.getCount();
		if (count < 1) {
			return null;
		} else {
			if (mData != null) {
				mData.clear();
			} else {
				mData = new ArrayList<User>();
			}
			int id;
			for (int i = 0; i < count; i++) {
				id = mSelectedAdapter.allUserList.get(i).id();
				if (mSelectedAdapter.hashMap.get(id)) {
					mData.add(mSelectedAdapter.allUserList.get(i));
				}
			}
		}
		return mData;
	}

	/**
	 * Opens mClass with the users and From_TAG 9001, then leaves this screen.
	 */
	private void jumpToAnotherActivity(Class<?> mClass,
			ArrayList<User> sendData) {
		Intent backIntent = new Intent(context, mClass);
		backIntent.putExtra("data", sendData);
		backIntent.putExtra("From_TAG", MutilSelect_TAG);
		startActivity(backIntent);
		onBackPressed();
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
		searchBox.setHint("共有" + size + "人,可输入''UM''检索");
	}

	/**
	 * 搜索框
	 **/
	private void initListHeader() {
		View listHeader = LayoutInflater.from(this).inflate(
				R.layout.plus_circle_member_localsearch_list_header, null);
		// init calls this before setAdapter, so the check passes and the header is added as list
		// position 0.
		if (list.getAdapter() == null) {
			list.addHeaderView(listHeader);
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

			// Shows the clear button and hides the voice tag while there is text. Each change
			// drops the queued message 0 and cancels the running search task, then queues a new
			// query. Growing text, as in 'ab' to 'abc', sets strIsAdd and waits 50 ms. Shorter or
			// equal text waits 5 ms, and an empty box restores the total-count hint.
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

					// Saved after scheduling, so the next change compares against this length.
					letterNum = newLetterNum;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 侧边栏
	private class OverlayThread implements Runnable {

		/**
		 * Hides the letter overlay; it is posted on handler after each sidebar touch.
		 */
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * 隐藏输入法.
	 */
	private void hideInputMethod(View v) {
		// Does nothing unless both a view and the input manager exist; flag 0 requests a plain
		// hide.
		if (v != null && imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Hides the keyboard through the decor view's window token and clears mspAct while the screen
	 * is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		View v = getWindow().getDecorView();
		hideInputMethod(v);
		mspAct = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mspAct = this;
	}
}
