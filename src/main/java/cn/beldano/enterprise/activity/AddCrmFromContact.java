/*
 * Imports phone contacts as CRM members. The user ticks contacts in a list with a search header
 * and a letter sidebar, then taps the right title button. Each ticked user is then sent in turn as
 * an add request. Handler message 0 sends the next request. OnManageCrmMemberResponse either
 * stores the created member in the local CRM table or posts a failure toast, and then posts
 * message 0 again. When every user has been handled, the activity finishes with RESULT_OK.
 * Responses arrive only while the activity is registered with the protocol, which happens between
 * onResume and onPause.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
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
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmMember;
import cn.beldano.um3.adapter.CircleSelectAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class AddCrmFromContact extends BaseActivity implements
		MySideBar.OnTouchingLetterChangedListener ,Protocol_ManageCrmMember.ManageCrmMemberListener{
	/**
	 * Assigned in onCreate and onResume and cleared in onPause, so it is non-null only while this
	 * activity is between resume and pause.
	 */
	public static AddCrmFromContact act;
	private ListView list;
	private MySideBar mySideBarView;
	private ImageView no_phone;
	private TextView overlay; // 对话框首字母textview
	private ProgressDialog pd;

	public EditText searchBox;		//搜索框
	public Button searchDel;		//搜索框的"X"按钮

	private TitlePanel tp;
	private String searchStr;		//搜索框中输入的字符串
	public CircleSelectAdapter selectAdapter;
	/**
	 * Passed to userQuery so the adapter knows whether the latest text change lengthened or
	 * shortened the search string.
	 */
	private boolean strIsAdd;		//本次输入是追加字符还是删除字符
	/**
	 * Position in addedUserlist of the next user to send. It is incremented right after sending,
	 * so index-1 is the user whose response is pending.
	 */
	private int index = 0;
	/**
	 * The member whose request is in flight; the success response fills in its server id and dates
	 * before it is written to the database.
	 */
	private CrmMember currentMember;
	private OverlayThread overlayThread = new OverlayThread();
	private List<User> addedUserlist = null;
	private String clsName = null;
	/**
	 * Message 0 advances the sequential import and message 1 shows msg.obj as a toast, keeping
	 * both on the handler's thread.
	 */
	private Handler hd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://添加下一个联系人，全部添加完后结束
				// With three selected users, messages 0 send indexes 0, 1 and 2, and the fourth
				// message 0 takes the else branch and finishes.
				if (index < addedUserlist.size()) {
					pd.setMessage("正在添加"+ "“"+addedUserlist.get(index).name()+"”..."
);
					User u = addedUserlist.get(index);

					CrmMember cm = new CrmMember();
					cm.setUmname(u.name());
					cm.setPhone(u.defaultUmer().key());
					cm.setUsertype(1);
					cm.setOrgid(orgid);
					cm.setCreateumid(umid);
					cm.setIedittype(0);
					currentMember = cm;
					app.enterprise.manageCrmMember.sendManageCrmMemberRequest(umid,
							orgid, 0,
							cm);
					// Incremented after the send so that a failure response can name the user via
					// addedUserlist.get(index-1).
					index++;
				} else {
					if (pd != null) {
						pd.dismiss();
					}
					UIToolKit.showToastShort(context, "导入完成");
					setResult(RESULT_OK);
					finish();
				}
				break;
			case 1:
				String tips = msg.obj.toString();
				if(StringToolKit.notBlank(tips)){
					UIToolKit.showToastShort(context, tips);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Length of the search text at the previous change, compared with the new length to tell an
	 * append from a deletion.
	 */
	private int letterNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.activity_eadd_fromcontact);
		// Used as the key under which this activity registers with, and later unregisters from,
		// the protocol's event map.
		clsName = this.getClass().getSimpleName();
		act = this;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		addProtocol();
	}

	private void addProtocol() {
		// onPause removes the same key, so registration only spans the resumed period.
		app.enterprise.manageCrmMember.event.put(clsName, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		act = null;
		View v = getWindow().getDecorView();
		hideInputMethod(v);
		removeProtocol();
	}

	private void removeProtocol() {
		app.enterprise.manageCrmMember.event.remove(clsName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public void init() {
		tp = new TitlePanel(this);
		overlay = (TextView) findViewById(R.id.tvLetter);
		overlay.setVisibility(View.GONE);
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView); // 右方字母表
		mySideBarView.setOnTouchingLetterChangedListener(this);
		list = (ListView) findViewById(R.id.list);
		no_phone = (ImageView) findViewById(R.id.no_phone);
		list.setCacheColorHint(0);

		selectAdapter = new CircleSelectAdapter(this, 0);
		// Must run before setAdapter: the header is only added while the list has no adapter, and
		// searchBox must exist before setSearchBoxHint uses it.
		initListHeader();
		// A null or empty contact list hides the list and shows the no_phone image instead.
		if (MyApp.myApp.userList == null || MyApp.myApp.userList.size() == 0) {
			list.setVisibility(View.GONE);
			no_phone.setVisibility(View.VISIBLE);
		} else {
			list.setVisibility(View.VISIBLE);
			no_phone.setVisibility(View.GONE);
		}
		list.setAdapter(selectAdapter);
		setSearchBoxHint(selectAdapter.asu.allUserList1.size());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Position 0 is the search header, so list position pos maps to allUserList index
				// pos-1, e.g. pos 3 selects user 2.
				if (pos > 0) {
					CheckBox checkBox = (CheckBox) arg1.findViewById(R.id.data);
					checkBox.toggle();
					User user = selectAdapter.allUserList.get(pos - 1);
					if (checkBox.isChecked())
						selectAdapter.posMap.put(user.id(), true);
					else
						selectAdapter.posMap.put(user.id(), false);
				}
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideInputMethod(view);
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {

			}
		});
		tp.setTtile("通讯录添加");
		tp.setRightTitle("确定");
		tp.right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Collects every user whose posMap entry is true, in list order, as the import
				// queue.
				addedUserlist = new ArrayList<User>(8);
				int allUserSize = selectAdapter.allUserList.size();
				for (int j = 0; j < allUserSize; j++) {
					User user = selectAdapter.allUserList.get(j);
					if (selectAdapter.posMap.get(user.id())) {
						addedUserlist.add(selectAdapter.allUserList.get(j));
					}
				}
				if (addedUserlist.size() > 0) {
					pd = new ProgressDialog(context);
					pd.setTitle("提示");
					// The queue restarts at index 0; the first message 0 sends the first user.
					index = 0;
					pd.show();
					hd.sendEmptyMessage(0);
				} else {

					UIToolKit.showToastShort(context, "未选择任何联系人");
				}
			}
		});
	}

	/**
	 * Returns the index of the first user whose strToPinYin result starts with s, skipping null
	 * results, or 0 when none match.
	 */
	public int alphaIndexer(String s) {
		int position = 0;
		for (int i = 0; i < this.selectAdapter.allUserList.size(); i++) {
			User u = this.selectAdapter.allUserList.get(i);
			String name = u.name();
			String letter = new Im().strToPinYin(name);

			if(letter==null) continue;
			if (letter.startsWith(s)) {
						position = i;
						break;
					}
		}
		return position;
	}

	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Restarts the hide timer, so the letter overlay disappears 500 ms after the last letter
		// touch.
		hd.removeCallbacks(overlayThread);
		hd.postDelayed(overlayThread, 500);
		// A result of 0 means no match here, so the list is not moved.
		if (this.alphaIndexer(s) > 0) {
			int position = alphaIndexer(s);
			// Adds 1 to skip the header, e.g. user index 4 is list position 5.
			list.setSelection(position + 1);
		}
	}
	private void setSearchBoxHint(int count){
		searchBox.setHint("共有" + count + "人,可输入''UM''检索");
	}
	private void initListHeader(){
		View listHeader = LayoutInflater.from(this).inflate(R.layout.plus_circle_member_localsearch_list_header, null);
		// Checking the adapter keeps the header from being added once the adapter is set.
		if(list.getAdapter()==null) list.addHeaderView(listHeader);
		searchBox =(EditText) listHeader.findViewById(R.id.searchBox_addressBook);
		searchDel = (Button) listHeader.findViewById(R.id.btn_del);
		searchDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchBox.setText("");
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			public void afterTextChanged(Editable s) {
				try{
					if(s.toString().length()>0){
						searchDel.setVisibility(View.VISIBLE);
					}else{
						searchDel.setVisibility(View.GONE);
					}
					// Dropping the pending query debounces typing, so only the last change in a
					// quick burst runs a search.
					searchHandler.removeMessages(0);
					searchStr = s.toString();
					int newLetterNum = searchStr.length();
					if(selectAdapter.asu.userSearchtask!=null){
						// Cancels a search still running for the previous text before a new one is
						// scheduled.
						selectAdapter.asu.userSearchtask.cancel(false);
					}
					// Appended text waits 50 ms before querying; deletions query after 5 ms.
					if(newLetterNum>letterNum) {
						strIsAdd = true;
						searchHandler.sendEmptyMessageDelayed(0, 50);
					}
					else{
						// When the text is cleared, the hint is reset to the full contact count.
						if(searchStr.length()==0){
							setSearchBoxHint(selectAdapter.asu.allUserList1.size());
						}
						strIsAdd = false;
						searchHandler.sendEmptyMessageDelayed(0, 5);
					}
					letterNum = newLetterNum;
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});
	}


	private Handler searchHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					// Reads searchStr when the message is delivered, so it always searches the
					// newest text.
					selectAdapter.asu.userQuery(searchStr,strIsAdd);
					break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * A Runnable posted to hd, not a separate thread; it hides the overlay on the handler's
	 * thread.
	 */
	private class OverlayThread implements Runnable {
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	private void hideInputMethod(View v) {
		if (null != v && null != imm) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	@Override
	public void OnManageCrmMemberResponse(int reason, String id,
			long editdate, int addorde) {
		// A non-zero reason is a failure. Reason 2 reports an existing phone number, reason 3 an
		// existing member number, and any other value a generic failure.
		if (reason != 0) {
			String name="";
			if(index>0){
				User us = addedUserlist.get(index-1);
				if(us!=null)
					name = us.name();
				if(StringToolKit.notBlank(name)) name = name+"的";
			}
			String tips = "添加失败";
			if(reason == 2){
				tips = name+"手机号已存在";
			}else if(reason == 3){
				tips = name+"成员编号已存在，请选择手动添加成员";
			}

			hd.obtainMessage(1,tips).sendToTarget();
			// A failure still posts message 0, so one rejected contact does not stop the rest of
			// the import.
			hd.sendEmptyMessage(0);
		} else {
			currentMember.setUserid(id);
			// editdate is used as both the creation date and the edit date of the new member.
			currentMember.setCreatedate(editdate);
			currentMember.setEditdate(editdate);
			// Holding crmLock serializes this insert with other code that locks the same object
			// around the CRM table.
			synchronized(MyApp.myApp.crmLock) {
				OrgCrmUserDBSAdapter crmDB = new OrgCrmUserDBSAdapter(context);
				crmDB.open();
				crmDB.insertData(currentMember.getOrderid(),
						currentMember.getCreateumid(), currentMember.getUserid(),
						currentMember.getUmname(), currentMember.getJob(),
						currentMember.getCompany(), currentMember.getPhone(),
						currentMember.getTelephone(), currentMember.getEmail(),
						currentMember.getAddress(), currentMember.getRemark(),
						currentMember.getUsertype(), currentMember.getCreatedate(),
						currentMember.getEditdate(), currentMember.getIedittype(),
						1, 1);
				crmDB.close();
			}
			// After the member is stored, the next user in the queue is sent.
			hd.sendEmptyMessage(0);
		}
	}

}
