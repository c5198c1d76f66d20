/*
 * Lets the user tick phone contacts and either add them straight to a circle (when the isAdmin
 * extra is true) or recommend up to five of them to the circle. onCreate reads the circle from the
 * intent extras and registers the activity in the handler maps of three circle protocols, while
 * onPause removes it and onResume puts it back. The title's right button calls sendDataToServer or
 * SendRecommendUsersToserver; the protocol callbacks then post numbered messages to myhandler,
 * which shows toasts, reloads the member table and closes the screen. A list header search box
 * filters contacts through searchHandler, and the side letter bar scrolls the list.
 */
package cn.beldano.um3.ui.circle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.adapter.CircleSelectAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.circle.Protocol_ApplyAddedInCircle;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.circle.Protocol_RepairCircleMember;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives repair, member-fetch and apply callbacks, and sidebar letter touches.
 */
public class Cirlce_AddFromContact extends Activity implements Protocol_RepairCircleMember.EventHandler, Protocol_GetOneCircleAllMember.EventHandler, Protocol_ApplyAddedInCircle.EventHandler, MySideBar.OnTouchingLetterChangedListener{
	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is null while the screen is
	 * paused.
	 */
	public static Cirlce_AddFromContact addContactAct;
	Context context = this;
	MyApp myApp;
	TitlePanel tp;
	ListView list;  
	int version;
	CircleMemberDB cmdb;
	boolean isAdmin = false;
	/**
	 * Number of recommendations actually sent; replies are counted in returncount, and the screen
	 * closes when the two are equal.
	 */
	int selectCount = 0;
	int returncount = 0;


	int circleid;
	int circletype;
	String circlename;
	private MySideBar mySideBarView;

	private TextView overlay;
	private OverlayThread overlayThread = new OverlayThread();
	private ApplyMessageDetailDB applyMsgDB;


	public CircleSelectAdapter circleSelectAdapter;
	String fromTag = "";
	InputMethodManager imm;
	ProgressDialog progressDialog;
	/**
	 * Dispatches on msg.arg1, not msg.what. Codes 0 and 1 come from onRepairCircleMember, 2 from
	 * onGetAllCircleMember, 3 to 7 from onApplyAddedInCircleResult, and 9 from the delayed submit
	 * timeout.
	 */
	Handler myhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
			//0 添加成员成功
			case 0:
				// Repair succeeded: repair callbacks are no longer needed, and the member list is
				// fetched again. Its result comes back through onGetAllCircleMember as code 2.
				myApp.repaircirclemember.ehMap.remove("Cirlce_AddFromContact");
				try {
					myApp.getcirclemember.getAllCircleMember(0, circleid, version);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				UIToolKit.showToastShort(context, "添加成员失败");
				break;
			// The local member table now holds the new members, so the caller's list is flagged
			// for refresh before the screen closes.
			case 2:
				myApp.getcirclemember.ehMap.remove("Cirlce_AddFromContact");
				UIToolKit.showToastShort(context, "添加成员成功");
				if(fromTag != null && fromTag.equals("circle_member_list")){
					Circle_Member_List.isneedRefresh = true;
				}
				onBackPressed();
				break;
			// Each successful recommendation counts as a reply. For example, with three sent, the
			// third reply makes returncount 3 and finishes the activity.
			case 3:
				//返回消息
				returncount++;
				String reocommendName = "";
				if(msg.obj != null){
					reocommendName = (String) msg.obj;
				}
				UIToolKit.showToastShort(context, reocommendName +"被推荐成功");
				if(returncount == selectCount){
					Cirlce_AddFromContact.this.finish();
				}
				
				break;
			// Codes 4 to 6 finish the activity at once, even if other recommendations are still
			// waiting for replies.
			case 4:
				Toast.makeText(Cirlce_AddFromContact.this, "推荐发送失败", Toast.LENGTH_SHORT).show();
				Cirlce_AddFromContact.this.finish();
				break;
			case 5:
				Toast.makeText(Cirlce_AddFromContact.this, "umid不存在", Toast.LENGTH_SHORT).show();
				Cirlce_AddFromContact.this.finish();
				break;
			case 6:
				Toast.makeText(Cirlce_AddFromContact.this, "圈子ID不存在", Toast.LENGTH_SHORT).show();
				Cirlce_AddFromContact.this.finish();
				break;
			case 7:
				returncount ++;
				reocommendName = "";
				if(msg.obj != null){
					reocommendName = (String) msg.obj;
				}
				Toast.makeText(Cirlce_AddFromContact.this, "推荐 "+ reocommendName +" 已发送,请等待审核", Toast.LENGTH_SHORT).show();
				if(returncount == selectCount){
					Cirlce_AddFromContact.this.finish();
				}
				break;
				//推荐超时
			case 8:
				UIToolKit.showToastShort(context, getString(R.string.net_contect_timeout));
				break;
			// Posted 10000 ms after a submit, so a request with no reply does not leave the
			// spinner showing forever.
			case 9://弹出进度条超时
				dismissProgress();
				UIToolKit.showToastShort(context, "提交超时");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_addformcontact);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		circleSelectAdapter = new CircleSelectAdapter(this, 0);
		// The dialog must exist before setProgressDialogData configures it.
		progressDialog = new ProgressDialog(context);
		setProgressDialogData("正在提交...");
		myApp = (MyApp) this.getApplication();
		cmdb = new CircleMemberDB(this);
		addContactAct = this;
		applyMsgDB = new ApplyMessageDetailDB(context);
		myApp.repaircirclemember.ehMap.put("Cirlce_AddFromContact", this);
		myApp.getcirclemember.ehMap.put("Cirlce_AddFromContact", this);
		myApp.applyaddesincircle.ehMap.put("Cirlce_AddFromContact", this);
		circleid = this.getIntent().getIntExtra("circleid", 0);
		version = this.getIntent().getIntExtra("version", 0);
		circletype = getIntent().getIntExtra("circletype", 0);
		circlename = getIntent().getStringExtra("circlename");
		fromTag = getIntent().getStringExtra("fromTag");
		isAdmin = this.getIntent().getBooleanExtra("isAdmin", false);
		// A missing circleid extra defaults to 0 and closes the screen, but init still runs, so
		// the views are built anyway.
		if(circleid == 0) {
			this.onBackPressed();
		}
		init();
	}

	private void init() {
		tp = new TitlePanel(this);
		tp.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Acts only when connNotificationState is 2; otherwise it shows the no-network toast.
		// Non-admins are limited to five ticked contacts, counted from the true values in posMap.
		// The len check looks at the adapter's item count, not at the selection.
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(myApp.connNotificationState != 2){
					UIToolKit.showToastShort(context, getString( R.string.no_net_contect));
					return;
				}
				if(isAdmin){
					sendDataToServer(context);
				}else{
					int len = circleSelectAdapter.getCount();
					if(len <= 0){
						UIToolKit.showToastShort(context, "未选择联系人");
					}else{
						selectCount = 0;
						int posLen = circleSelectAdapter.posMap.size();
						for(int i = 0; i< posLen; i++){
							if(circleSelectAdapter.posMap.valueAt(i)){
								selectCount ++; 
							}
						}
						if(selectCount > 5){
							UIToolKit.showToastShort(context, "通讯录推荐圈子联系人一次最多五人！");
						}else{
							SendRecommendUsersToserver();
						}
					}
				}

			}
		});
		if(isAdmin){
			tp.setTtile("通讯录添加");
			tp.setRightTitle("完成");
		}else{
			tp.setTtile("通讯录推荐");
			tp.setRightTitle("确定");
		}
		


		list = (ListView) findViewById(R.id.list);
		// 00000000 is an octal zero, which gives a transparent cache colour hint.
		list.setCacheColorHint(00000000);
		// Must run before setAdapter: initListHeader adds the header only while no adapter is set,
		// and it assigns searchBox, which setSearchBoxHint uses.
		initListHeader();
		initSearchHandle();
		list.setAdapter(circleSelectAdapter);
		setSearchBoxHint(circleSelectAdapter.asu.allUserList1.size());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Position 0 is the search header, so the user index is arg2 - 1. For example, a
				// tap on row 3 toggles allUserList entry 2. The checked state is stored in posMap
				// under the contact id.
				if(arg2>0){
					CheckBox cBox = (CheckBox) arg1.findViewById(R.id.data);
					cBox.toggle(); 
					User user = circleSelectAdapter.allUserList.get(arg2 - 1);	
					Logger.log("onItemClick:"+user.name() + " id:"+ user.id() + " arg2:" + arg2);
					if(cBox.isChecked()) {
						circleSelectAdapter.posMap.put(user.id(), true);
					}else {
						circleSelectAdapter.posMap.put(user.id(), false);
					}
				}
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideInputMethod(view);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		overlay = (TextView) findViewById(R.id.tvLetter);
		overlay.setVisibility(View.GONE);
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		mySideBarView.setOnTouchingLetterChangedListener(this);
	}

	@Override
	public void onRepairCircleMember(int result, int circleid, int type) {
		// Type 4 results are only logged; for every other type, result 0 maps to code 0 and
		// anything else to code 1.
		if(type != 4){
			if(result == 0)
			{
				Logger.log("result:"+ result+ " circleid:" + circleid + " type:" + type);
				Message msg = myhandler.obtainMessage();
				msg.arg1 = 0;
				msg.sendToTarget();
			}else
			{
				Message msg = myhandler.obtainMessage();
				msg.arg1 = 1;
				msg.sendToTarget();
			}
		}else{
			Logger.log("result:"+ result+ " circleid:" + circleid + " type:" + type);
		}

	}

	@Override
	protected void onDestroy() {
		// Drops a pending timeout so that it cannot show a toast after the activity is destroyed.
		myhandler.removeMessages(9);
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		Logger.log("onPause===================");
		// Unregisters so that callbacks do not reach a paused screen; onResume registers again
		// under the same key, replacing the entry.
		myApp.repaircirclemember.ehMap.remove("Cirlce_AddFromContact");
		myApp.getcirclemember.ehMap.remove("Cirlce_AddFromContact");
		myApp.applyaddesincircle.ehMap.remove("Cirlce_AddFromContact");
		addContactAct = null;
		View v = getWindow().getDecorView();
		hideInputMethod(v);
		dismissProgress();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApp.repaircirclemember.ehMap.put("Cirlce_AddFromContact", this);
		myApp.getcirclemember.ehMap.put("Cirlce_AddFromContact", this);
		myApp.applyaddesincircle.ehMap.put("Cirlce_AddFromContact", this);
		addContactAct = this;
	}

	@Override
	public void onBackPressed() {
		Logger.log("onBackPressed===================");
		super.onBackPressed();
	}


	/**
	 * Collects the checked contacts from the full list asu.allUserList1 rather than the filtered
	 * one, so contacts hidden by a search are still sent.
	 */
	private void sendDataToServer(Context context){
		List<User> addedUserlist=new ArrayList<User>();
		for(int j = 0 ;j < circleSelectAdapter.asu.allUserList1.size();j++){
			User user = circleSelectAdapter.asu.allUserList1.get(j);
			Logger.log("name :" + user.name() + " id:" + user.id() + " posMap:" + circleSelectAdapter.posMap.get(user.id()));
			if(circleSelectAdapter.posMap.get(user.id())) {
				addedUserlist.add(user);
			}
		}


		if(addedUserlist.size()>0){
			List<String> contentlist = new ArrayList();
			List<Integer> umidlist = new ArrayList();
			for(int i = 0;i<addedUserlist.size();i++){
				User user = addedUserlist.get(i);
				// Only contacts with a positive id, readable contact data and a non-empty card are
				// sent. contentlist and umidlist gain one entry each per contact, so they stay
				// aligned by index.
				if(user.id() > 0){
					PersonalInfor personalInfor = SysContactToolkit.QueryDataTableInforByContactId(user.id(), context);
					if(personalInfor != null){
						String content = PersonalCardToolKit.getPersonalInforEntity(personalInfor, context);
						Logger.log("circle add contact sendDataToServer content:"+ content);
						if(content != null && content.length()>0){
							contentlist.add(content);
							umidlist.add(user.defaultUmer().UMId());
						}
					}
				}


			}
			// If every ticked contact was skipped, no request is sent and no message is shown.
			if(!contentlist.isEmpty()){
				myApp.repaircirclemember.RepairCircleMember(0, circleid, contentlist, umidlist, 0);
				showProgress();
				myhandler.sendMessageDelayed(myhandler.obtainMessage(9, 9, 0), 10000);
			}
			System.out.println("circleId:"+circleid);
		}else{
			UIToolKit.showToastShort(context, "未选择任何联系人");
		}
	}

	@Override
	public void onGetAllCircleMember(int result, List<Object> memberlist, int circleId, int version) {
		// A non-zero result is ignored, so no code 2 is posted and the screen stays open. On
		// success the circle's rows are deleted and then reinserted, so an empty list leaves the
		// circle with no stored members.
		if(result == 0)
		{
			Logger.log("cirlce Cirlce_AddFromContact onGetAllCircleMember result:" + result + " memberlist.size:" + memberlist.size());
			cmdb.open();
			cmdb.deleteOneCircleData(circleId);
			if(memberlist.size() > 0){
				cmdb.insertMoreData(memberlist);
			}
			cmdb.close();
			Message msg = myhandler.obtainMessage();
			msg.arg1 = 2;
			msg.sendToTarget();
		}
	}

	@Override
	public  void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Removing the pending hide first restarts the 500 ms timer on each touch, so the overlay
		// stays up while the user slides along the bar.
		handler.removeCallbacks(overlayThread);
		handler.postDelayed(overlayThread, 500);
		// alphaIndexer returns -1 for no match, and the list is then not moved.
		int position = alphaIndexer(s);
		if(position >= 0) {
			Log.i("coder","position:" + position);
			// Adds 1 to skip the header row.
			list.setSelection(position + 1);
		}
	}
	
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Used only to hide the letter overlay.
	 */
	private Handler handler = new Handler(){};
	
	/**
	 * This returns the index in allUserList of the first user whose pinyin name starts with s, or
	 * -1 if there is none.
	 */
	public int alphaIndexer(String s){
		int position = -1;
		for(int i=0 ; i< circleSelectAdapter.allUserList.size(); i++){
			User u = circleSelectAdapter.allUserList.get(i);
			String name = u.name();
			// Converts every name on each call, so a lookup is a linear scan. startsWith is
			// case-sensitive, so s must match the case of the pinyin.
			String pinyin = new Im().strToPinYin(name);
			if(pinyin != null && pinyin.startsWith(s)){
				position = i;
				break;
			}
		}
		return position;
	}

	@Override
	public void onApplyAddedInCircleResult(int result, int circleid, CircleApply ca,
			int type, int applyUmid, String circename, String recommendname, int circletype, int recommendumid) {
		Logger.log("Cirlce_AddFromContact onApplyAddedInCircleResult type:"+ type + " content:"+ ca.getApplytxt());
		dismissProgress();
		try{
			// Only type 5 is handled. The apply text uses the colon format built in
			// sendRecommendToserver, so field 1 is the name. For example, "123:Li:555:Co" gives
			// "Li". An unlisted result keeps arg1 3 without a name and is counted as a success.
			if(type == 5){
				Message msg = myhandler.obtainMessage();
				msg.arg1= 3;
				switch(result){
				// 0推荐发送成功
				case 0:
					msg.arg1= 3;
					String content = ca.getApplytxt();
					if(content.split(":").length >= 2){
						String name =content.split(":")[1];
						msg.obj = name;
					}
					break;
					// 1推荐发送失败
				case 1:
					msg.arg1 = 4;
					break;
					// 2umid不存在
				case 2:
					msg.arg1= 5;
					break;
					// 3圈子ID不存在
				case 3:
					msg.arg1= 6;
					break;
					//推荐消息已发送，请等待回应
				case 4:
					msg.arg1= 7;
					String content1 = ca.getApplytxt();
					if(content1.split(":").length >= 2){
						String name =content1.split(":")[1];
						msg.obj = name;
					}
					break;
				}
				msg.sendToTarget();

			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*向服务器推荐的list
	 *
	 */
	private void SendRecommendUsersToserver(){
		// selectCount is reset here and counted again, so that only recommendations actually sent
		// are counted. Each send shows the dialog and queues its own code-9 timeout, so sending
		// two contacts queues two timeouts.
		List<User> addedUserlist=new ArrayList<User>();
		for(int j = 0 ;j < circleSelectAdapter.asu.allUserList1.size();j++){
			User user = circleSelectAdapter.asu.allUserList1.get(j);
			if(circleSelectAdapter.posMap.get(user.id())) {
				addedUserlist.add(user);
			}
		}
		if(addedUserlist.size()>0){
			selectCount = 0;
			for(int i = 0;i<addedUserlist.size();i++){
				User user = addedUserlist.get(i);
				if(user.id() > 0){
					PersonalInfor personalInfor = SysContactToolkit.QueryDataTableInforByContactId(user.id(), context);
					if(personalInfor != null){
						selectCount ++;
						sendRecommendToserver(circleid, user.defaultUmer().UMId(),personalInfor.getName(), personalInfor.getMobile(), personalInfor.getCompany());
						showProgress();
						myhandler.sendMessageDelayed(myhandler.obtainMessage(9, 9, 0), 10000);
					}
				}
			}
		}else{
			UIToolKit.showToastShort(context, "未选择联系人");
		}
	}
	
	private void sendRecommendToserver(int circleid, int umid, String name, String number, String company){
		// With no umid on the contact, it is taken from the first non-null umer1, umer2 or umer3
		// of the app user that matches the phone number; otherwise it stays 0.
		if(umid == 0){
			User user=myApp.getUserByTel(number);
			if(user != null){
				if(user.umer1() != null && umid == 0){
					umid = user.umer1().UMId();
				}else if(user.umer2() != null && umid == 0){
					umid = user.umer2().UMId();
				}else if(user.umer3() != null && umid == 0){
					umid = user.umer3().UMId();
				}
			}
		}
		// Builds umid:name:number:company. onApplyAddedInCircleResult reads the name back from
		// field 1.
		String content = umid + ":";
		content += name + ":";
		content += number + ":";
		content += company;
		Logger.log("addfromcontact sendRecommendToserver content:" + content);
		myApp.applyaddesincircle.ApplyAddedInCircle(4, circleid, content , 0, 0);
		
		int myumid = DataManager.getInstance().mySelf().UMId();
		applyMsgDB.open();
		// A value of -1 means no earlier recommendation of this number to this circle by the
		// current user, so a row is inserted; otherwise the existing row is updated with the new
		// time and content.
		int key = applyMsgDB.isExistRecommendApplyNumber(myumid, circleid, number);
		if(key == -1){
			Logger.log("key:" + key);
			applyMsgDB.insertData(System.currentTimeMillis(), content, number, myumid, "", 1, 4, circletype, circleid, "0", 0, "", 3, 0, circlename, "");
		}else{
			applyMsgDB.UpdateCircleRecApplyInfor(circleid, myumid, 4, System.currentTimeMillis(), content, "", number);
		}
		applyMsgDB.close();
	}

	private void dialogshow(){
	}
	/*
	 * 初始化搜索监听
	 */
	Handler searchHandler;
	private boolean strIsAdd;
	private int letterNum = 0;
	private void initSearchHandle(){
		// Message 0 runs the query with the latest searchStr and strIsAdd, so only the last
		// keystroke in a burst reaches userQuery.
		searchHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					circleSelectAdapter.asu.userQuery(searchStr, strIsAdd);
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	private void setSearchBoxHint(int count) {
		// Shows the total number of contacts, and is restored when the search text is cleared.
		searchBox.setHint("共有"+count+"人,可输入''UM''检索");
	}

	/*
	 * UI
	 */
	public VoiceEditTextForAddressbook searchBox;
	public Button searchDel;
	private  String searchStr;
	private void initListHeader() {
		View listHeader = LayoutInflater.from(this).inflate(R.layout.plus_circle_member_localsearch_list_header, null);
		// A header is only allowed here while no adapter is set, which init guarantees by calling
		// this before setAdapter.
		if(list.getAdapter() == null) {
			list.addHeaderView(listHeader);
		}
		searchBox = (VoiceEditTextForAddressbook) listHeader.findViewById(R.id.searchBox_addressBook);
		searchDel = (Button) listHeader.findViewById(R.id.btn_del);
		searchDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBox.setText("");
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				try{
					String source = s.toString();
					if(source.length() > 0){
						searchDel.setVisibility(View.VISIBLE);
						searchBox.setVoiceTagInvisible();
					}else{
						searchDel.setVisibility(View.GONE);
						searchBox.setVoiceTagVisible();
					}
					// Debounces the search. The queued query is removed and any running search
					// task is cancelled. Longer text sets strIsAdd and waits 50 ms, while shorter
					// or equal text waits 5 ms. For example, "ab" to "abc" moves letterNum from 2
					// to 3 with strIsAdd true.
					int what = 0;
					searchHandler.removeMessages(what);
					searchStr = s.toString();
					int newLetterNum = searchStr.length();
					if(circleSelectAdapter.asu.userSearchtask != null) {
						circleSelectAdapter.asu.userSearchtask.cancel(false);
					}
					if(newLetterNum > letterNum) {
						strIsAdd = true;
						searchHandler.sendEmptyMessageDelayed(what,50);
					}else {
						if(searchStr.length() == 0) {
							setSearchBoxHint(circleSelectAdapter.asu.allUserList1.size());
						}
						strIsAdd = false;
						searchHandler.sendEmptyMessageDelayed(what,5);
					}
					letterNum = newLetterNum;
				}catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
	}

	private void hideInputMethod(View v) {
		// The null checks guard calls made before onCreate has fetched the input manager.
		if(v != null && imm != null){
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public void setProgressDialogData(String message){
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);

	}
	private void showProgress(){
		// Recommendations call this once per contact, so the isShowing check stops the dialog
		// being shown again.
		if(progressDialog != null && !progressDialog.isShowing()){
			progressDialog.show();
		}
	}
	private void dismissProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
}
