/*
 * Shows the address book as an ActivityGroup that runs AddressbookEMultiLevel through its
 * LocalActivityManager and puts that activity's window into a ViewPager as a page. onCreate builds
 * the views, starts a background contact load on ThreadPool, sets up the embedded page and
 * attaches the title, search and tip listeners. A search text switches between the pager and the
 * search panels, and Back clears it before offering to exit. The buildPersonalIndex and
 * buildStaffIndex methods each fill a new ContactSearch from a list. Each resume redraws the
 * network status icon and the tip bar.
 */
package cn.beldano.enterprise.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.TabInfoUtil.TabTAG;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.adapter.EnterpriseMemberAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AddressbookVPMain extends ActivityGroup
{
	/**
	 * resumedInstance is set in onCreate and onResume and cleared in onPause and onDestroy.
	 * createdInstance is cleared only in onDestroy, so it stays set while the activity is paused.
	 */
	public static AddressbookVPMain resumedInstance;
	public static AddressbookVPMain createdInstance;
	
	private TitlePanel titleBar;
	public ViewPager viewPager;
	AddressbookPagerAdapter pagerAdapter;
	PagerAdapter tabAdapter;
	
	LinearLayout searchPanel1;
	LinearLayout searchPanel2;
	ListView enterpriseSearchList;
	EnterpriseMemberAdapter listAdapter;
	ListView personalSearchList;
	TextView personalTab;
	TextView enterpriseTab;
	EditText searchEdit;
	private ImageView searchButton;
	
	MyApp app = MyApp.myApp;
	/**
	 * These are volatile so a reference assigned on one thread is seen by others. Each build
	 * method replaces the whole index object rather than changing the current one.
	 */
	volatile ContactSearch enterpriseSearch = null;
	volatile ContactSearch personalSearch = null;

	List<View> pageViews = new ArrayList<View>();  //页面集合
	List<StaffInfoBean> staffList = new ArrayList<StaffInfoBean>();
	List<User> userList = new ArrayList<User>();
	
	private LocalActivityManager localActivityManager = null;
	
	private TextView experRegisterText;
	private TextView closeExperTip;
	private TextView openExperTip;
	LinearLayout experAccountLayout;
	
	/**
	 * This is only a fallback: refreshNetStatus prefers MyApp.myApp.netstatue whenever MyApp.myApp
	 * is non-null.
	 */
	public int netStatus = 0;
	
	boolean offline = false;
	
	public Handler handler = new AddressbookHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enterprise_addressbook_vp);
		resumedInstance = this;
		createdInstance = this;
		
		initViews();
		
		// titleBar and the search views are created in initViews, so these listeners can only be
		// attached after it returns.
		titleBar.right.setOnClickListener(new AddressbookRightButtonListener(this));
		
		searchButton.setOnClickListener(new AddressbookSearchClickListener(this));
		
		searchEdit.addTextChangedListener(new AddressbookSearchWatcher(this));
		
		searchEdit.setOnClickListener(new AddressbookSearchEditClickListener(this));
		
	}
	
	@Override
	protected void onPause() 
	{
		resumedInstance = null;
		super.onPause();
	}
	
	public void initViewPager()
	{
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
	}
	
	@Override
	protected void onResume() 
	{
		resumedInstance = this;
		createdInstance = this;
		MyApp.currentActivity=this;
		
		//更新顶部电话线图标
		refreshNetStatus();
		
		//需要刷新时，手动刷新TAB的Title
		if(MoreApp_EnterpriseVersion.isCompanyChange)
		{
			// The flag is cleared after the title is redrawn, so one company change triggers one
			// redraw.
			updateTitleBar(false);
			MoreApp_EnterpriseVersion.isCompanyChange = false;
		}
		
		//体验登陆，显示顶部注册信息条
		if (getSharedPreferences("restartlogin.txt", MODE_PRIVATE).getBoolean("isExperAccount", false))
		{
			experAccountLayout.setVisibility(View.VISIBLE);
		}
		super.onResume();
		
		// This runs after the tip bar may have been shown above, so a pending search text always
		// hides it again.
		if(searchEdit.getText().length()!=0)
		{
			experAccountLayout.setVisibility(View.GONE);
		}
		searchEdit.setFocusable(false);
	}
	
	@Override
	protected void onDestroy() 
	{
		resumedInstance = null;
		createdInstance = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
		{
			Logger.debug("addressbookVpMain","onKeyDown KeyEvent.KEYCODE_BACK");
			// With search text, Back clears the search, restores the pager and hides both search
			// panels. With an empty box it opens the exit dialog instead. Both branches return
			// true, so Back never reaches the default handling.
			if (searchEdit.getText().toString().trim().length() > 0) 
			{
				searchEdit.setText("");
				if (getSharedPreferences("restartlogin.txt", MODE_PRIVATE).getBoolean("isExperAccount", false))
				{
					experAccountLayout.setVisibility(View.VISIBLE);
				}
				viewPager.setVisibility(View.VISIBLE);
				searchPanel1.setVisibility(View.GONE);
				searchPanel2.setVisibility(View.GONE);
			}else{
				UIToolKit.showExitDialog(this);
			}
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	//初始化界面
	private void initViews()
	{
		// This must be assigned before setupAddressbookTabs, because addTabActivity starts the
		// embedded activity through it.
		localActivityManager = getLocalActivityManager();
		titleBar = new TitlePanel(this);
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		searchPanel1 = (LinearLayout)findViewById(R.id.ln_search1);
		searchPanel2 = (LinearLayout)findViewById(R.id.ln_search2);
		enterpriseSearchList = (ListView)findViewById(R.id.lv_enterprisel_search);
		personalSearchList = (ListView)findViewById(R.id.lv_personal_search);
		personalTab = (TextView)findViewById(R.id.tv_personal);
		enterpriseTab = (TextView)findViewById(R.id.tv_enterprise);
		searchEdit = (EditText)findViewById(R.id.et_search);
		searchButton = (ImageView)findViewById(R.id.btn_search);
		experRegisterText = (TextView)findViewById(R.id.exper_regeister);
		closeExperTip = (TextView)findViewById(R.id.close_exper_tip);
		openExperTip = (TextView)findViewById(R.id.open_exper_tip);
		experAccountLayout = (LinearLayout)findViewById(R.id.exper_account_layout);
		
		// The contact load runs on the pool while the rest of setup continues on this thread.
		ThreadPool.runMethod(new AddressbookContactLoader(this));
		
		// The embedded page is added to viewPager and pageViews before the adapter is set.
		setupAddressbookTabs();
		pagerAdapter = new AddressbookPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new AddressbookPageChangeListener(this));
		
		experRegisterText.setOnClickListener(new AddressbookExperTipListener(this));
		closeExperTip.setOnClickListener(new AddressbookExperTipListener(this));
		openExperTip.setOnClickListener(new AddressbookExperTipListener(this));
		
		updateTitleBar(false);
		
		
	}
	
	//构建个人通讯录搜索索引
	@SuppressWarnings("unused")
	private void buildPersonalIndex(ArrayList<User> userlist)
	{
		// gid is the position in userlist, so a hit's gid indexes back into the same list.
		// ""+value turns a null field into the text "null".
		personalSearch = new ContactSearch(0);
		try 
		{
			int count = userlist.size();
			for(int i=0;i<count;i++)
			{
				User user = userlist.get(i);
				ContactSearch.Contact item = personalSearch.new Contact();
				item.gid = i;
				item.infos.add(""+user.name());
				item.infos.add(""+user.umer1());
				item.infos.add(""+user.umer2());
				item.infos.add(""+user.umer3());
				item.user_data = user;
				personalSearch.add(item);
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
	}
	
	//构建企业通讯录搜索索引
	void buildStaffIndex(List<StaffInfoBean> staffs)
	{
		// Each staff member gets name, phone, company, job and address. The extra token "um" is
		// added only when umid is positive, so a staff member with umid 5 gets six entries and one
		// with umid 0 gets five.
		enterpriseSearch = new ContactSearch(3);
		try 
		{
			int count = staffs.size();
			for(int i=0;i<count;i++)
			{
				StaffInfoBean staff = staffs.get(i);
				ContactSearch.Contact item = enterpriseSearch.new Contact();
				item.gid = i;
				item.infos.add(""+staff.getName());
				item.infos.add(""+staff.getPhone());
				item.infos.add(""+staff.getScompany());
				item.infos.add(""+staff.getJob());
				item.infos.add(""+staff.getAddress());
				if(staff.getUmid()>0)
				{
					item.infos.add("um");
				}
				item.user_data = staff;
				enterpriseSearch.add(item);
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
	}
	
	//刷新右上角状态
	public void refreshNetStatus()
	{
		// 设置顶部信号图标
		Logger.debug("addressbookVPMain", "setTitleStatus netStatus:"
				+ netStatus + " MyApp.myApp.netstatue:" + MyApp.myApp.netstatue);
		
		// The local copy shadows the field; for example, with the field at 0 and
		// MyApp.myApp.netstatue at 2, the offline branch runs.
		int netStatus = this.netStatus;
		
		// 以MyApp中的网络状态为准
		if (MyApp.myApp != null)
			netStatus = MyApp.myApp.netstatue;

		String networkStatus = MobileToolKit.getCurrrentConnectionName(MyApp.myApp);
		// An empty connection name always means offline. With a connection, only statuses 1 and 2
		// change the title bar, and any other value leaves it as it was.
		if (!networkStatus.equals(""))
		{
			switch (netStatus) 
			{
			case 1:
				titleBar.showLink();
				offline = false;
				if (experAccountLayout != null)
				{
					experAccountLayout.setVisibility(View.GONE);	
				}
				break;
			case 2:
				titleBar.showOffline();
				offline = true;
				showConnectionError();
				break;
			}
		} else {
			titleBar.showOffline();
			offline = true;
			showConnectionError();
		}
	}


	// 显示网络错误信息
	private void showConnectionError()
	{
		// Missing views are looked up here, so the error text can be shown even if initViews has
		// not bound them yet.
		if (experAccountLayout == null)
		{
			experAccountLayout = (LinearLayout)findViewById(R.id.exper_account_layout);
		}
		if (experRegisterText == null)
		{
			experRegisterText = (TextView)findViewById(R.id.exper_regeister);
		}
		experRegisterText.setText("与服务器断开连接，请检查网络设置");
		experAccountLayout.setVisibility(View.VISIBLE);
	}
	
	
	//设置tab和ViewPager
	public void setupAddressbookTabs()
	{
		// The next two lines dereference AddressbookEMultiLevel.instance, so they require it to be
		// set once addTabActivity returns.
		addTabActivity(AddressbookEMultiLevel.class);
		
		//为内部显示的部门Activity设置TitleBar
		AddressbookEMultiLevel.instance.bindTitleBar(titleBar);
		AddressbookEMultiLevel.instance.parentActivity=this;
	}
	
	//为Tab添加显示内容视图Activity
	public void addTabActivity(Class<?> cls)
	{
		// setClass changes this activity's own intent object, so the child receives the same
		// extras. The class's simple name is the id under the LocalActivityManager.
		Intent intent = getIntent();
		intent.setClass(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window windows = localActivityManager.startActivity(cls.getSimpleName(), intent);
		View edrm = windows.getDecorView();
		viewPager.addView(edrm);
		pageViews.add(edrm);
		
	}
	
	//更新标题栏显示
	public void updateTitleBar(boolean resume) 
	{
		// The title comes from TabInfoUtil for the addressbook tag, whatever value resume has.
		titleBar.setTtile(TabInfoUtil.getTabNameByTag(TabTAG.addressbook));
	}
	
}
