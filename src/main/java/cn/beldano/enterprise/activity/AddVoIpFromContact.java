/*
 * Lets the user pick address-book contacts for a meeting whose current members arrive as a list in
 * the "list" extra. Members are shown in a horizontal strip. Contacts are shown in a checkbox list
 * from CircleSelectAdapter, whose posMap maps user id to checked state. Contacts matching an
 * existing member's number start checked, and removing a member from the strip unchecks the
 * matching contact. A header search box runs debounced queries through the adapter, and the side
 * letter bar jumps the list to the first name whose pinyin starts with the touched letter.
 * Confirming requires at least one checked contact and returns the member list as the result.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.HorizontalListViewMeetAdapter;
import cn.beldano.enterprise.db.bean.MeetMemberBean;
import cn.beldano.enterprise.view.HorizontalListView;
import cn.beldano.um3.adapter.CircleSelectAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class AddVoIpFromContact extends BaseActivity implements
    MySideBar.OnTouchingLetterChangedListener{

	/**
	 * Static reference set in onCreate and onResume and cleared in onPause; init passes it to the
	 * strip adapter, so onCreate must set it before calling init.
	 */
	public static AddVoIpFromContact act;
	
	public HorizontalListViewMeetAdapter adapter;

	
	private HorizontalListView horizon_listview;

	public CircleSelectAdapter selectAdapter;
	
	public EditText searchBox;
	
	public Button searchDel;
	
	private RelativeLayout btn_bar;
	
	private TextView tv_sure;
	
	private TextView tv_line_top,tv_line_down;
	
	private ListView list;
	private ImageView no_phone;

	private TextView overlay;

	private MySideBar mySideBarView;

	/**
	 * Runnable posted on hd to hide the letter overlay; it runs on hd's thread, not on a thread of
	 * its own.
	 */
	private OverlayThread overlayThread = new OverlayThread();

	private List<User> addedUserlist = null;
	public ArrayList<MeetMemberBean> meetlist = null;

	private String clsName = null;
	private TitlePanel tp;
	
	/**
	 * Has no message cases; it is used only to post and cancel overlayThread.
	 */
	private Handler hd = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
		
	};
	
	private String searchStr;
	/**
	 * True when the last edit made the search text longer; passed to userQuery.
	 */
	private boolean strIsAdd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.activity_eadd_fromcontact);
		clsName = this.getClass().getSimpleName();
		act = this;
		// Must not be null, because init iterates it without a check.
		meetlist = (ArrayList<MeetMemberBean>) getIntent().getSerializableExtra("list");
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AddVoIpFromContact.act = this;
	}
	@Override
	protected void onPause() {
		super.onPause();
		AddVoIpFromContact.act = null;
		// Hide the soft keyboard when leaving the screen.
		View v = getWindow().getDecorView();
		hideInputMethod(v);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void init(){
		
		tp = new TitlePanel(this);
		overlay = (TextView) findViewById(R.id.tvLetter);
		overlay.setVisibility(View.GONE);
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		mySideBarView.setOnTouchingLetterChangedListener(this);

		list = (ListView) findViewById(R.id.list);
		no_phone = (ImageView) findViewById(R.id.no_phone);
		list.setCacheColorHint(0);
		// selectAdapter holds allUserList (the rows below the header) and posMap (checked state by
		// user id).
		selectAdapter = new CircleSelectAdapter(this,0);
		tv_line_top = (TextView) findViewById(R.id.tv_line_top);
		tv_line_down = (TextView) findViewById(R.id.tv_line_down);
		tv_sure = (TextView) findViewById(R.id.tv_sure);
		btn_bar = (RelativeLayout) findViewById(R.id.btn_bar);
		horizon_listview = (HorizontalListView) findViewById(R.id.horizon_listview);
		
		tv_line_top.setVisibility(View.VISIBLE);
		tv_line_down.setVisibility(View.VISIBLE);
		btn_bar.setVisibility(View.VISIBLE);
		
		tv_sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The bottom confirm bar delegates to the title bar button, so both run the same
				// selection check.
				tp.right.performClick();
			}
		});
		
		// The header has to be added before setAdapter below, because initListHeader adds it only
		// while the list has no adapter.
		initListHeader();
		
		if(MyApp.myApp.userList == null || MyApp.myApp.userList.size() == 0){
			list.setVisibility(View.GONE);
			no_phone.setVisibility(View.VISIBLE);
		}else{
			list.setVisibility(View.VISIBLE);
			no_phone.setVisibility(View.GONE);
		}
		
		// 已在会议列表中的通讯录联系人默认选中
		for(int i = 0;i<meetlist.size(); i++){
			// A member with umid 0 and a non-empty name is matched to contacts by comparing its
			// number with each contact's default key, and every matching contact is checked.
			if(meetlist.get(i).getUmid() ==0 && !meetlist.get(i).getName().equals("")){
				for(int j= 0;j<selectAdapter.allUserList.size(); j++){
					if(meetlist.get(i).getNumber().equals(selectAdapter.allUserList.get(j).defaultUmer().key())){
						selectAdapter.posMap.put(selectAdapter.allUserList.get(j).id(), true);
						}
				}
			}
			
		}
		
		adapter = new HorizontalListViewMeetAdapter(AddVoIpFromContact.act,meetlist);
		horizon_listview.setAdapter(adapter);
		list.setAdapter(selectAdapter);
		setSearchBoxHint(selectAdapter.asu.allUserList1.size());

		horizon_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// Remove the tapped member, refresh the count label (size out of 10), and uncheck
				// any contact with the same number, mirroring the pre-check above.
				MeetMemberBean bean=meetlist.get(arg2);
				meetlist.remove(arg2);
				tv_sure.setText("\u786e\u5b9a"+meetlist.size()+"/10");
				adapter.notifyDataSetChanged();
				
				if(bean.getUmid() ==0 && !bean.getName().equals("")){
					for(int j= 0;j<selectAdapter.allUserList.size(); j++){
					
						if(bean.getNumber().equals(selectAdapter.allUserList.get(j).defaultUmer().key())){
							selectAdapter.posMap.put(selectAdapter.allUserList.get(j).id(), false);	
						}
						

					}
					
				}
				
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
									long arg3) {
				
				// 位置0是搜索栏表头
				if(pos>0){
					// Row pos maps to allUserList index pos-1; for example, tapping row 3 toggles
					// contact 2. Checking only updates posMap, so the label still counts meetlist.
					CheckBox checkBox = (CheckBox) arg1.findViewById(R.id.data);
					checkBox.toggle();

					User user = selectAdapter.allUserList.get(pos-1);
					
					if (checkBox.isChecked()) {
						selectAdapter.posMap.put(user.id(), true);
					}else{
						selectAdapter.posMap.put(user.id(), false);
						}
					tv_sure.setText("\u786e\u5b9a"+meetlist.size()+"/10");

					}
				}
			});
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Any change of scroll state hides the soft keyboard.
				hideInputMethod(arg0);
			}
			
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				
			}
		});


		tp.setTtile("通讯录添加");
		tp.setRightTitle("确定");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collects every contact whose posMap entry is true; if there are none, a toast is
				// shown and the screen stays open.
				addedUserlist = new ArrayList<User>(8);

				int allUserSize = selectAdapter.allUserList.size();
				for (int j = 0; j < allUserSize; j++) {
					User user = selectAdapter.allUserList.get(j);
					
					if (selectAdapter.posMap.get(user.id())) {
						addedUserlist.add(selectAdapter.allUserList.get(j));
					}
				}
				if (addedUserlist.size() <= 0) {
					UIToolKit.showToastShort(context, "未选择任何联系人");
				} else {
					
					// Returns meetlist, not the collected contacts, under "list" with RESULT_OK.
					Intent i = new Intent(context,AddVoIpMainActivity.class);
					i.putExtra("list", meetlist);
					setResult(RESULT_OK, i);
					finish();
					}
				}
		});
		
		
	}
	
	/**
	 * Returns the index of the first contact whose name's pinyin starts with s, or 0 when none
	 * does.
	 */
	public int alphaIndexer(String s) {
		int position = 0;
		for (int i = 0; i < selectAdapter.allUserList.size(); i++) {
			
			User u = selectAdapter.allUserList.get(i);
			String name = u.name();
			
			// Pinyin is recomputed for each contact on every call.
			Im im = new Im();
			String pinyin = im.strToPinYin(name);
			
			if (pinyin != null && pinyin.startsWith(s)) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	@Override
	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Restart the 500 ms hide timer so the overlay stays visible while letters keep changing.
		hd.removeCallbacks(overlayThread);
		hd.postDelayed(overlayThread, 500);

		// Because 0 stands for both no match and a match on the first contact, the list jumps only
		// for later matches; +1 skips the search header. Example: a first match at index 4 selects
		// row 5.
		if (alphaIndexer(s) > 0) {
			int position = alphaIndexer(s);
			list.setSelection(position + 1);
		}
	}
	
	private void setSearchBoxHint(int count) {
		searchBox.setHint("共有" + count +"人,可输入''UM''检索");
	}
	
	/**
	 * Length of the search text at the previous edit, used to tell typing from deleting.
	 */
	private int letterNum = 0;
	private Handler searchHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					// Runs the deferred query with the latest text and direction.
					selectAdapter.asu.userQuery(searchStr, strIsAdd);
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void initListHeader() {
		// Inflated without a parent; this header supplies searchBox and searchDel.
		View listHeader = LayoutInflater.from(AddVoIpFromContact.this).inflate(R.layout.plus_circle_member_localsearch_list_header, null);
		if(list.getAdapter()==null)
			list.addHeaderView(listHeader);

		searchBox = (EditText) listHeader.findViewById(R.id.searchBox_addressBook);

		searchDel = (Button) listHeader.findViewById(R.id.btn_del);
		searchDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which hides this button and restores
				// the total-count hint.
				searchBox.setText("");
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				try {
					String source = s.toString();
					// The delete button is visible only while there is text.
					if (source.length() > 0) {
						searchDel.setVisibility(View.VISIBLE);
					} else {
						searchDel.setVisibility(View.GONE);
					}
					int what = 0;
					// Drop any queued query and cancel a running search task so that only the
					// latest text is searched.
					searchHandler.removeMessages(what);
					searchStr = s.toString();

					int newLetterNum = searchStr.length();
					if (selectAdapter.asu.userSearchtask != null) {
						selectAdapter.asu.userSearchtask.cancel(false);
					}

					// When the text grew, the query runs after 50 ms with strIsAdd true. Otherwise
					// it runs after 5 ms with strIsAdd false, and an empty box restores the
					// total-count hint. Example: "ab" to "abc" gives 3 > 2, so 50 ms; "abc" to
					// "ab" gives 5 ms.
					if (newLetterNum > letterNum) {
						strIsAdd = true;
						searchHandler.sendEmptyMessageDelayed(what, 50);
					} else {
						if (searchStr.length() == 0)
							setSearchBoxHint(selectAdapter.asu.allUserList1.size());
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
	
	/**
	 * Hides the soft keyboard for v's window and does nothing when v or imm is null.
	 */
	private void hideInputMethod(View v){
		if(v != null){
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
	
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}
	
}
