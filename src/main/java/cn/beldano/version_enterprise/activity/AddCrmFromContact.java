/*
 * Shows the phone contact list with a pinyin letter side bar and a search header, and turns a
 * picked contact into a CRM customer on the server. While the screen is resumed it is registered
 * under its simple class name as a listener for CRM add results, so replies reach onAddResult only
 * between onResume and onPause. A successful reply fills in the pending crmMember, stores it
 * locally and closes the screen. A failed reply shows a message naming the contact. Both outcomes
 * go through the handler so that finish and toasts run on the main thread.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.CrmMemberDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.OnTouchingLetterChangedListener;
import cn.beldano.um3.toolKits.PinyinConverter;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.CrmMember;
import cn.beldano.version_enterprise.protocol.crm.OnCrmAddListener;

import java.util.List;

public class AddCrmFromContact extends BaseActivity implements OnTouchingLetterChangedListener, OnCrmAddListener {
	
    /**
     * Static handle to the live screen; set in onCreate and onResume, cleared in onPause.
     */
    public static AddCrmFromContact instance = null;   

    private TitleBar titleBar;

	TextView letterOverlay;
	private ListView listView;
	public EditText searchBox;
	public Button deleteButton;
	public ContactAdapter adapter;
	private ImageView noPhoneImage;
	private MySideBar sideBar;
	
	ProgressDialog progressDialog;
	
	CrmMember crmMember;
	
	private String className = null;
	
	int addCount = 0;
	/**
	 * Created here during construction, so it is bound to the main thread's looper.
	 */
	Handler addHandler = new ContactAddHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setLayout(R.layout.activity_eadd_fromcontact);
		className = this.getClass().getSimpleName();
		instance = this;
		initViews();

	}

	@Override
	protected void onResume() {
    	super.onResume();
    	instance = this; 
    	// Re-registering on every resume replaces any earlier entry under the same class-name key.
    	register();
	}


	@Override
	protected void onPause() {
    	super.onPause();
    	instance = null;   
    	hideKeyboard(getWindow().getDecorView());
        unregister();
    }
	
	
	private void register() {
		app.protocolManager.crmAdd.listeners.put(className, this);
	}

	private void unregister() {
		app.protocolManager.crmAdd.listeners.remove(className);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}


	
	public void initViews() {
		
		titleBar = new TitleBar(this);

		letterOverlay = (TextView) findViewById(R.id.tvLetter);
		letterOverlay.setVisibility(View.GONE);
		sideBar = (MySideBar) this.findViewById(R.id.mySideBarView);
		sideBar.setOnTouchingLetterChangedListener(this);

		listView = (ListView) findViewById(R.id.list);
		noPhoneImage = (ImageView) findViewById(R.id.no_phone);

		listView.setCacheColorHint(0);

		adapter = new ContactAdapter(this,0);
		// Must run before setAdapter, because initHeader only adds the header while the list has
		// no adapter yet. It must also run before setHintCount, since searchBox is assigned inside
		// initHeader.
		initHeader();
		// With no contacts loaded (null or empty), the placeholder image is shown in place of the
		// list.
		if(MyApp.instance.contactList==null||MyApp.instance.contactList.size()==0){              
            listView.setVisibility(View.GONE);
            noPhoneImage.setVisibility(View.VISIBLE);
        }
		else{
			listView.setVisibility(View.VISIBLE);
			noPhoneImage.setVisibility(View.GONE);
		}
		listView.setAdapter(adapter);
		setHintCount(adapter.data.contacts.size());

		listView.setOnItemClickListener(new ContactItemClickListener(this));
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {

				// Any scroll hides the letter overlay at once rather than waiting for the 500 ms
				// hide task.
				if (letterOverlay.getVisibility() == View.VISIBLE) {
					letterOverlay.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});
		titleBar.setTitle("通讯录添加");
		titleBar.setRightText("确定");
		
		titleBar.rightButton.setOnClickListener(new ConfirmClickListener(this));

	}

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// what 0 closes the screen after a successful add; what 1 shows the String in obj as a
			// toast.
			if (msg.what == 0)
			{
				finish();
			}
			else if(msg.what==1) {
				ToastUtils.show(context, (String)msg.obj);
			}
			super.handleMessage(msg);
		}
	};


	@Override
	public void onLetterChanged(String letter) {

		letterOverlay.setText(letter);
		letterOverlay.setVisibility(View.VISIBLE);
		// Removing the pending hide task first restarts the 500 ms timer, so the overlay stays up
		// while the finger keeps moving over the side bar.
		handler.removeCallbacks(hideLetterTask);
		handler.postDelayed(hideLetterTask, 500);

		// findPosition returns 0 both for no match and for a match on the first user, so the list
		// only jumps when the match is at index 1 or later. The header count is added because
		// ListView positions include header views.
		if (findPosition(letter) > 0) {
			int position = findPosition(letter);
			listView.setSelection(position + listView.getHeaderViewsCount());
		}

	}

	String text;

	/* 更改搜索框的hint */
	private void setHintCount(int count) {
		// For example, count 42 gives the hint "共有42人,可输入''UM''检索".
		searchBox.setHint("共有" + count + "人,可输入''UM''检索");
	}

	/* 获得匹配指定拼音的第一个位置，未找到返回0 */
	public int findPosition(String str) {
		// Each user's name is converted to pinyin on every call and prefix-matched against the
		// letter. For example, with converted names "ALI" and "BAO", the letter "B" returns 1.
		PinyinConverter chart = new PinyinConverter();
		for (int i = 0; i < adapter.users.size(); i++) {
			String samePY = adapter.users.get(i).getName();
            String sb = chart.convert(samePY);
            if (sb!=null &&sb.startsWith(str)) return i;
		}
		return 0;
	}

	private HideLetterRunnable hideLetterTask = new HideLetterRunnable(this);
	List<User> users = null;

	boolean flag;

	private void initHeader() {
		//searchcontainer
		LayoutInflater inflater = LayoutInflater.from(this);
		View citymap = inflater.inflate(R.layout.plus_circle_member_localsearch_list_header, null);

		if (listView.getAdapter() == null) {
			listView.addHeaderView(citymap);
		}

		searchBox = (EditText) citymap.findViewById(R.id.searchBox_addressBook);
		deleteButton = (Button) citymap.findViewById(R.id.btn_del);
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchBox.setText("");
			}
		});
		searchBox.addTextChangedListener(new SearchTextWatcher(this));

	}

	/**
	 * 隐藏键盘
	*/
	private void hideKeyboard(View view) {
		if(view!=null&&imm!=null){
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	int selectedPosition = 0;
	@Override
	public void onAddResult(int result, String umid, long updatetime, int version)
	{
		// result 0 means success: the server-assigned umid and update time complete the crmMember
		// prepared before the request.
		if(result==0)//OK
		{
			
			crmMember.setUserid(umid);
			crmMember.setCreatedate(updatetime);
			crmMember.setEditdate(updatetime);
			// Every DAO access in the app uses the shared dbLock, so this insert cannot interleave
			// with other database writes.
			synchronized (MyApp.instance.dbLock) {
				CrmMemberDao dao = new CrmMemberDao(context);
				dao.open();
				dao.insert(crmMember.getOrderid(), crmMember.getCreateumid(), crmMember.getUserid(), crmMember.getUmname(),
						crmMember.getJob(), crmMember.getCompany(), crmMember.getPhone(), crmMember.getTelephone(),
						crmMember.getEmail(), crmMember.getAddress(), crmMember.getRemark(), crmMember.getUsertype(),
						crmMember.getCreatedate(), crmMember.getEditdate(), crmMember.getIedittype(), 1, 1);
				dao.close();
			}
			handler.sendEmptyMessage(0);
			
		}else
		{
			
			// selectedPosition counts the header row, so 1 is subtracted to index users. Position
			// 0, the header, gives no user and therefore no name prefix.
			User user = selectedPosition >0 ? users.get(selectedPosition-1) : null;
			String name = user != null ? user.getName() : "";
			if (DateRangeUtils.isNotEmpty(name))
				name =name+ "的";
			
			
			String msg = "添加失败";
			// Codes 2 and 3 get specific texts; any other non-zero code falls back to the generic
			// failure text.
			if(result==2)
				msg = name+"手机号已存在";
			else if(result==3)
				msg = name+"成员编号已存在，请选择手动添加成员";
			handler.obtainMessage(1, msg).sendToTarget();
		}
	}
	
}
