/*
 * Shows the user's CRM customers, read from a local database under the app's crmLock, in a
 * one-page ViewPager that holds a name-sorted list with a letter side bar and a unit-sorted list,
 * switched from a title popup menu. onCreate builds the views, listeners and a ContactSearch
 * index. onResume clears the search box and reloads the list, which is shown through message 2 on
 * the hd handler. Typing in the search box swaps the name list's adapter between the full list and
 * search results, and SearchIsHave tells the click handlers which list their positions index.
 * Pull-to-refresh sends query requests and posts a 15-second timeout message that message 5
 * cancels.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.CrmPartSortAdapter;
import cn.beldano.enterprise.adapter.CustomerAdapter;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *  主activity
 */
public class CrmActivity extends BaseActivity implements MySideBar.OnTouchingLetterChangedListener, PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener {
	
	/**
	 * Filled from the app when the nearby entry is tapped, and started there if it is not already
	 * running.
	 */
	public LocationClient mLocationClient;
	
	private ViewPager vp;
	private MyPagerAdapter myAdapter;
	private List<View> viewList = new ArrayList<View>(); // ViewPager的页面
	
	private TextView overlay; // 对话框首字母textview 
	private MySideBar mySideBarView; // 自定义View对象
	/**
	 * Set in onCreate and onResume and cleared in onPause and onDestroy; initView uses it, so
	 * onCreate assigns it before calling initView.
	 */
	public static CrmActivity act; // 上下文引用
	private MyApp app;
	private ListView lv_part;
	private FrameLayout fl_namesort;
	/**
	 * Whatever adapter lv_crm currently shows, for the full list or for search results;
	 * alphaIndexer reads its index, and a new one is made on every refresh of the list.
	 */
	public static CustomerAdapter adapter;
	
	private LayoutInflater mLayoutInflater; // 视图填充器
	// 标准标题栏对象
	private TitlePanel tp;
	private TextView tv_search;
	private EditText et_search;
	private ImageView iv_magnifier; 
	private FrameLayout fl_partsort;
	private RelativeLayout rl_passcard; // 名片录入
	private RelativeLayout rl_searchcrm; // 搜索
	private RelativeLayout rl_nearby; // 附近客户
	private RelativeLayout rl_recommend; // 推荐客户
	
	private View v; // my crm view
	private ListView lv_crm;
	private PopupMenu popupMenu;
	private ImageView iv_no_crm;// 无客户显示图片
	
	private CrmPartSortAdapter crmpartsortadapter;
	/**
	 * True while the search box has text; the lv_crm click handlers then take positions from
	 * searchlist instead of list.
	 */
	private boolean SearchIsHave ; // 搜索框是否有值的标志
	
	/**
	 * A single instance, so removeCallbacks can cancel a pending hide before a new one is posted.
	 */
	private OverlayThread overlayThread = new OverlayThread(); // 首字母弹出框线程
	private String clsName = null;
	public PullToRefreshView mPullToRefreshView = null;	
	/**
	 * Set by onHeaderRefresh and cleared by pullToRefreshComolete, so the header is finished once,
	 * by whichever of the timeout or the success message comes first.
	 */
	private boolean isPullToRefreshing = false;
	/**
	 * Replaced by initcContactSearch in onCreate and again after a delete (message 3).
	 */
	private volatile ContactSearch cContactSearch = null;
	
	// 客户数据集
	private ArrayList<CrmMember> list ;
	private ArrayList<CrmMember> searchlist ; // 用于存储搜索的数据集
	
	/**
	 * Has no handleMessage of its own; it is used only to post and cancel overlayThread.
	 */
	private Handler handler = new Handler(){
		
	};
	/**
	 * msg.what carries the row before the target, so it adds 1 back: an index of 5 arrives as 4
	 * and selects row 5.
	 */
	private Handler mhandler = new Handler(){
		public void handleMessage(Message msg) {
			int pos = msg.what;
			lv_crm.setSelection(pos+1);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_enterprise);// 呈现该view
		app = MyApp.myApp;
		act = this;
		clsName = this.getClass().getSimpleName();// 返回这个对象所属的类的名称
		// Created before setAction, because the text watcher and click handlers read and fill it.
		searchlist = new ArrayList<CrmMember>();
	
		initView();
		setPullRefresh();	// 刷新
		// Must follow initView: the listeners attach to views and to the popupMenu created there.
		setAction();	// 设置点击事件监听
		
		initcContactSearch();
		
	}
	
	/**
	 * Reads all customers under crmLock, then builds a new ContactSearch index. Each Contact's gid
	 * is its position in the query result, its infos hold name, phone, company and address, and
	 * user_data keeps the CrmMember so hits map back to customers. Any exception is printed and
	 * swallowed.
	 */
	private void initcContactSearch(){
		List<CrmMember> data = new ArrayList<CrmMember>();
		try{
			synchronized (MyApp.myApp.crmLock)
			{
				OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(
						context);
				userDB.open();
				data = userDB.queryAll();
				userDB.close();
			}
			cContactSearch = new ContactSearch(7);
			int dataSize = data.size();
			for (int i = 0; i < dataSize; i++)
			{
				CrmMember user = data.get(i);
				
				ContactSearch.Contact c = cContactSearch.new Contact();
				c.gid = i;
				// The "" + prefix turns a null field into the text "null" instead of throwing.
				c.infos.add("" + user.getUmname());
				c.infos.add("" + user.getPhone());
				c.infos.add(""+user.getCompany());
				c.infos.add(""+user.getAddress());
				c.user_data = user;
				cContactSearch.add(c);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void setAction() {
		// 第二种:列表和搜索框标签
		lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The position indexes the unit-sorted list, which stays bound to this list view
			// while the search box has text.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CrmMember crmber;
				crmber = crmpartsortadapter.list.get(position);
				// The member itself travels to CrmCardActivity as a serializable extra under
				// "CrmMember"; these three requests only go out beforehand.
				app.enterprise.getCrmAndLable.sendGetCrmAndLableRequest(umid, orgid, crmber.getUserid(), 0.0);
				app.enterprise.getCrmShareUM.sendGetCrmShareUMRequest(umid, orgid, crmber.getUserid(), 0.0);
				app.enterprise.getAllCrmMessageDetail.sendGetAllCrmMessageDetailRequest( umid, orgid, 0, "", crmber.getUserid());
				
				Intent intent = new Intent(context, CrmCardActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("CrmMember", crmber);
				intent.putExtras(bd);
				startActivity(intent);
				
				
			}
			
		});
		
		// 第一种情况：默认状态（字母分类的升序状态）
		lv_crm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CrmMember crmber;
				// Positions follow whichever list the adapter was built from: searchlist in search
				// mode, list otherwise.
				if(SearchIsHave){
					crmber = searchlist.get(position);
				}else {
					crmber = list.get(position);
				}
				app.enterprise.getCrmAndLable.sendGetCrmAndLableRequest(umid, orgid, crmber.getUserid(), 0.0);
				app.enterprise.getCrmShareUM.sendGetCrmShareUMRequest(umid, orgid, crmber.getUserid(), 0.0);
				app.enterprise.getAllCrmMessageDetail.sendGetAllCrmMessageDetailRequest( umid, orgid, 0, "", crmber.getUserid());
				
				Intent intent = new Intent(context, CrmCardActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("CrmMember", crmber);
				intent.putExtras(bd);
				startActivity(intent);
				
			}
		});
		
		// 第二种:列表和搜索框标签长按状态弹出窗口
		lv_part.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Final copy so the dialog callback, which runs later, can still read the pressed
				// position.
				final int p = position;
				
				final String[] items = { "编辑客户", "删除客户"};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						CrmMember crmber;
					
						// The member is looked up when a dialog item is chosen, not when the
						// dialog opens.
						crmber = crmpartsortadapter.list.get(p);
						
						final String userid = crmber.getUserid();					
						// pos follows the order of items: 0 edits, 1 deletes.
						switch (pos) {
							case 0:
							{
								// 刚进来请求一下客户备注和共享人
								app.enterprise.getCrmAndLable.sendGetCrmAndLableRequest(umid, orgid, crmber.getUserid(), 0.0);
								app.enterprise.getCrmShareUM.sendGetCrmShareUMRequest(umid, orgid, crmber.getUserid(), 0.0);		     
								
								Intent intent = new Intent(context, EditCrmMemberActivity.class);
								Bundle bd = new Bundle();
								bd.putSerializable("CrmMember", crmber);
								intent.putExtras(bd);
								startActivity(intent);
								return;
							}
							case 1:
							{
								// Deletion is offered only when the current umid equals the
								// member's creator id; otherwise a toast says the user has no
								// permission.
								if (umid==crmber.getCreateumid())
									SysDialogToolKit.ShowInfoBuilder(context, "提示",
											"是否要删除本客户?", "是", "", "否", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											sendDeleteProtocol(userid);
										}
									}, null, null);
								else
									UIToolKit.showToastShort(context, "非创建者，没有权限");
								return;
							}
						}						
					}
				});
				
				builder.setNegativeButton("取消", null);
				builder.show();

				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
		
		// 第一种情况：默认状态（字母分类的升序状态）
		lv_crm.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				final int p = position;
				
				final String[] items = { "编辑客户", "删除客户"};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						CrmMember crmber;
						// SearchIsHave is read at the moment of choosing, which matches the list
						// on screen while the dialog is open.
						if(SearchIsHave){
							crmber = searchlist.get(p);
						}else {
							 crmber = list.get(p);
						}
						
						final String userid = crmber.getUserid();					
						switch (pos) {
							case 0:
							{
								// 刚进来请求一下客户备注和共享人
								app.enterprise.getCrmAndLable.sendGetCrmAndLableRequest(umid, orgid, crmber.getUserid(), 0.0);
								app.enterprise.getCrmShareUM.sendGetCrmShareUMRequest(umid, orgid, crmber.getUserid(), 0.0);		     
								
								Intent intent = new Intent(context, EditCrmMemberActivity.class);
								Bundle bd = new Bundle();
								bd.putSerializable("CrmMember", crmber);
								intent.putExtras(bd);
								startActivity(intent);
								return;
							}
							case 1:
							{
								// The same creator check as the unit-sorted list; only the "是"
								// button of the confirm dialog sends the delete.
								if (umid==crmber.getCreateumid())
									SysDialogToolKit.ShowInfoBuilder(context, "提示",
											"是否要删除本客户?", "是", "", "否", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											sendDeleteProtocol(userid);
										}
									}, null, null);
								else
									UIToolKit.showToastShort(context, "非创建者，没有权限");
								return;
							}
						}						
					}
				});
				
				builder.setNegativeButton("取消", null);
				builder.show();

				return true;
			}
		});
		
		
		// 编辑框输入监听事件
		et_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The magnifier and hint show only while the box is empty.
				if (s.length() == 0) {
					SearchIsHave = false;
					setCanSeeSearchBar(true);
				} else {
					SearchIsHave = true;
					setCanSeeSearchBar(false);
				}
				// Default mode rebuilds the adapter from list; a null or empty list shows the
				// iv_no_crm placeholder and hides the refresh view.
				if(s.length() == 0){ // 默认模式
					   if(list!=null && list.size()!=0){
							iv_no_crm.setVisibility(View.GONE);
							mPullToRefreshView.setVisibility(View.VISIBLE);
							adapter = new CustomerAdapter(context, list);
							lv_crm.setAdapter(adapter);
						}else {
							iv_no_crm.setVisibility(View.VISIBLE);
							mPullToRefreshView.setVisibility(View.GONE);
						}
				}else { // 搜索状态
					// Cleared first so each keystroke shows only the hits for the current text.
					searchlist.clear();

					ArrayList<ContactSearch.Contact> cContacts = null; 
					try{ 
						String keyword = s.toString();
						cContacts = cContactSearch.search(keyword, 0);
					}catch(UnsupportedEncodingException e){ 
						e.printStackTrace();
					} 
					
					int cContactSize = cContacts.size();
					for ( int i = 0; i < cContactSize; i++ ) {
						// user_data is the CrmMember stored by initcContactSearch, so the cast
						// holds for every hit.
						CrmMember c = ( CrmMember ) cContacts.get( i ).user_data; 
						searchlist.add(c);
					}
					// In search mode the list view stays visible even when there are no hits; the
					// placeholder is not used.
					iv_no_crm.setVisibility(View.GONE);
					mPullToRefreshView.setVisibility(View.VISIBLE); 
					adapter = new CustomerAdapter(context, searchlist);
					lv_crm.setAdapter(adapter);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}
			
			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
		
		
		// 弹出框监听事件
		popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match getMenuList: 0 is name sort, 1 is unit sort.
				switch (position) {
					case 0:
					{
						fl_namesort.setVisibility(View.VISIBLE);
						fl_partsort.setVisibility(View.GONE);
					}	
						break;
					case 1:
					{
						// The unit-sort adapter is created with the list at that moment. Later
						// choices refresh it while it still holds the current list.
						if(crmpartsortadapter!=null && crmpartsortadapter.templist == list){
							crmpartsortadapter.notifyDataSetChanged();
						}else {
							crmpartsortadapter = new CrmPartSortAdapter(context, list);
							lv_part.setAdapter(crmpartsortadapter);
						}
						
						fl_namesort.setVisibility(View.GONE);
						fl_partsort.setVisibility(View.VISIBLE);
					}
						break;
					default:
						break;
				}
				// The menu closes for any position, including unknown ones.
				popupMenu.dismiss();
			}
		});
		
		//标题栏
		tp.right.setOnClickListener(this);
		// 顶部搜索监听事件
		rl_searchcrm.setOnClickListener(this);
		rl_passcard.setOnClickListener(this);
		rl_nearby.setOnClickListener(this);
		rl_recommend.setOnClickListener(this);
		tp.title.setOnClickListener(this);
		
	}
	
	//客户编辑：删除客户协议	
	private void sendDeleteProtocol(String userid) {
		// Only the userid is set on the member sent with operation code 2.
		CrmMember crmMember = new CrmMember();  
		crmMember.setUserid(userid); 
		app.enterprise.manageCrmMember.sendManageCrmMemberRequest(umid, orgid, 2, crmMember);
	}

	private void setCanSeeSearchBar(boolean isShow) {
		if (isShow) {
			iv_magnifier.setVisibility(View.VISIBLE);
			tv_search.setVisibility(View.VISIBLE);
		} else {
			iv_magnifier.setVisibility(View.GONE);
			tv_search.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the box held text, clearing it fires the watcher, which leaves search mode before
		// the reload.
		et_search.setText("");// 置空
		act = this;
		// Moves focus to the title so the search box does not hold it after resuming.
		tp.title.setFocusableInTouchMode(true);
		tp.title.setFocusable(true);
		tp.title.requestFocus();
		// Reloads from the database on every resume, so edits made in other screens appear on
		// return.
		buildData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}

	private void removeProtocol() {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		act = null;
		// The static adapter is dropped so it does not outlive the activity.
		adapter = null;
	}

	private void addProtocol() {
		
	}

	/**
	 * Reads on the calling thread under crmLock, then leaves display to message 2 on hd.
	 */
	private void buildData() {
		
		synchronized (app.crmLock) {
			OrgCrmUserDBSAdapter CrmUserDB = new OrgCrmUserDBSAdapter(context);
			CrmUserDB.open();
			list = null;
			list = CrmUserDB.queryAll();
			CrmUserDB.close();
		}
		
		hd.sendEmptyMessage(2);
	}

	private void initView() {
		// 标题栏
		tp = new TitlePanel(act);
		Drawable drawable= getResources().getDrawable(R.drawable.crm_sort);
        // setCompoundDrawables draws using the drawable's bounds, so they are set to its minimum
        // size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tp.title.setCompoundDrawables(null,null,drawable,null);
		iv_magnifier = (ImageView) findViewById(R.id.iv_magnifier);
		et_search = (EditText) findViewById(R.id.et_search);
		tv_search = (TextView) findViewById(R.id.tv_search);
		
		
		rl_passcard = (RelativeLayout) findViewById(R.id.rl_passcard);
		rl_searchcrm = (RelativeLayout) findViewById(R.id.rl_searchcrm);
		rl_nearby = (RelativeLayout) findViewById(R.id.rl_nearby);
		rl_recommend = (RelativeLayout) findViewById(R.id.rl_recommend);
		tp.setTtile("我的客户");
		tp.setRight(R.drawable.msg_right_title_onclick);
		vp = (ViewPager) findViewById(R.id.viewpagerLayout);
		if (mLayoutInflater == null) { // 视图填充器
			mLayoutInflater = LayoutInflater.from(act);
		}
		// The single ViewPager page; lv_crm, the refresh view and the placeholder are looked up in
		// it, the other views in the activity layout.
		v = mLayoutInflater.inflate(R.layout.viewpager_crm_activity, null);
		viewList.add(v);
		myAdapter = new MyPagerAdapter();
		vp.setAdapter(myAdapter);
		overlay = (TextView) findViewById(R.id.tvLetter);
		// Hidden until the side bar reports a letter.
		overlay.setVisibility(View.GONE);
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		mySideBarView.setOnTouchingLetterChangedListener( this);
		mySideBarView.showSearch = false;
		lv_crm = (ListView) v.findViewById(R.id.lv_crm);
		mPullToRefreshView = (PullToRefreshView) v
				.findViewById(R.id.pull_refresh_content);
		iv_no_crm = (ImageView) v.findViewById(R.id.iv_no_crm);
		// 弹出框
		popupMenu = new PopupMenu(context, getMenuList());
		
		fl_namesort = (FrameLayout) findViewById(R.id.fl_namesort);
		
		//按单位排序
		fl_partsort = (FrameLayout) findViewById(R.id.fl_partsort);
		lv_part = (ListView) findViewById(R.id.lv_part);
		
	}
	
	/**
	 * The order of entries sets the positions that the popup listener switches on.
	 */
	private List<PopupMenu.MenuBean> getMenuList(){
		
		List<PopupMenu.MenuBean> menulist = new ArrayList<PopupMenu.MenuBean>(6);
		PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_sortname, "姓名排序");
		PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_sortpart, "单位排序");
		menulist.add(mb1);
		menulist.add(mb2);
		return menulist;
	}
	

	private void setPullRefresh() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		/**
		 * 是否需要加载更多数据的功能，ture表示需要，false表示不需要。
		 */
		mPullToRefreshView.setEnablePullLoadMoreDataStatus(false);

	}

	private void pullToRefreshComolete(boolean isTimeOut) {
		// A second call after the flag is cleared does nothing. Example: a success message 5
		// arriving at 3 s removes the pending message 4; if 5 never comes, message 4 at 15 s ends
		// the refresh as a timeout.
		if (isPullToRefreshing && mPullToRefreshView != null) {
			isPullToRefreshing = false;

			if (isTimeOut)
				mPullToRefreshView.onHeaderRefreshTimeout();
			else
				mPullToRefreshView.onHeaderRefreshComplete();
		}

	}

	

	/**
	 * 显示首字母对话框的TextView的线程类
	 */
	private class OverlayThread implements Runnable {
		
			/**
			 * Runs through handler's postDelayed, not as a thread of its own.
			 */
			public void run() {	
		
					overlay.setVisibility( View.GONE);
			
		}
	}
	
	
	/**
	 * Serves the views in viewList as pages.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			View v = viewList.get(arg1);

			// A view that still has a parent is detached first, because a view can belong to only
			// one parent.
			if (v.getParent() != null) {
				((ViewPager) arg0).removeView(v);
			}

			((ViewPager) arg0).addView(viewList.get(arg1), 0);
			return viewList.get(arg1);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(viewList.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so no pager state is saved.
			return null;
		}

	}
	
	
	
	
	// 只能是customeradapter中的alphaindexer
	@Override
	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		input(overlay, false);
		// Cancelling and reposting keeps the letter visible until 500 ms after the last letter
		// change.
		handler.removeCallbacks(overlayThread);
		handler.postDelayed(overlayThread, 500);
		if( "#".equals(s)) {
			// "#" jumps straight to the top row.
			lv_crm.setSelectionFromTop(0,0);
		}
		else 
			// 该字母首次出现的位置
			if (alphaIndexer(s) >= 0) { 
				// Sent as one less than the index, which mhandler adds back; an index of 0 goes as
				// -1 and selects row 0.
				int position = alphaIndexer(s)-1;
				mhandler.obtainMessage(position).sendToTarget();
			}
		}
	
	 // 没有适配器或索引时返回0
	 public int alphaIndexer(String s){  
		int i = 0;
		int position = -1;
		if(adapter != null && adapter.alphaIndexer != null){
			position = adapter.alphaIndexer.get(s) == null? -1:adapter.alphaIndexer.get(s);
			i = position;
		}
		 return i;
    }

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Set before the requests so a later message 4 or 5 can finish the header.
		isPullToRefreshing = true; 
		// The empty strings leave the query unfiltered, as the trailing note says.
		app.enterprise.queryAllCrm.sendQueryAllCrmRequest(umid, orgid,
				"", "", "");// 全部
		// 重新请求客户分组
		MyApp.myApp.enterprise.getAllCrmLable.sendGetAllCrmLableRequest(umid, orgid, 0.0);
		// 重新请求客户备注和共享人
		MyApp.myApp.enterprise.getCrmAndLable.sendGetCrmAndLableRequest(umid, orgid,"", 0.0);
		hd.sendEmptyMessageDelayed(4, 15000);// 15秒后超时
		
	}
	
	
	/**
	 * Message codes: 1 reloads through thread, 2 shows list or the placeholder, 3 follows a
	 * delete, 4 is the refresh timeout, 5 is refresh success.
	 */
	public Handler hd = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {		
			
			case 1: {
				// Dropping queued copies of the same code collapses a burst into one reload.
				hd.removeMessages(1);
				ThreadPool.runMethod(thread);
			}
				break;

			case 2: {
				hd.removeMessages(2);
				
				if (list != null && list.size() != 0) {
					iv_no_crm.setVisibility(View.GONE);
					mPullToRefreshView.setVisibility(View.VISIBLE);
					// A new adapter each time, so alphaIndexer works from the current list.
					adapter = new CustomerAdapter(context, list);
					lv_crm.setAdapter(adapter);
				}else {
					iv_no_crm.setVisibility(View.VISIBLE);
					mPullToRefreshView.setVisibility(View.GONE);
				}
				
			}
				break;
			case 3: {
				hd.removeMessages(3);
				
				// Reloads the list, which then posts message 2 to show it.
				ThreadPool.runMethod(thread);
				
				UIToolKit.showToastShort(context, "删除成功");
				// The search index is rebuilt too, so deleted customers stop appearing in search
				// results.
				initcContactSearch();// 重新初始化一下搜索本地库的数据集
			}
				break;
			case 4: {
				pullToRefreshComolete(true);	
			}
				break;
			case 5: {
				// Removing the pending timeout keeps it from firing after a successful refresh.
				this.removeMessages(4);
				pullToRefreshComolete(false);
			}
				break;
				
			}

		};
	};
	
	/**
	 * Its run method is what ThreadPool.runMethod receives for messages 1 and 3; the same object
	 * is handed over each time.
	 */
	Thread thread = new Thread(){
		public void run() 
		{
			synchronized (MyApp.myApp.crmLock)
			{
				OrgCrmUserDBSAdapter CrmUserDB = new OrgCrmUserDBSAdapter(context);
				CrmUserDB.open();
				// Assigned under crmLock like buildData, then shown through message 2.
				list = CrmUserDB.queryAll();
				CrmUserDB.close();
			}
			hd.sendEmptyMessage(2);
		}	
	};
	
	
	@Override
	public void onClick(View v) {
		
		// Each entry button opens its own screen; the title opens the sort menu.
		int i = v.getId();
		// 按钮监听事件集
		if (i == R.id.titlebar_title) {	
			// 列表分类
			popupMenu.showAsDropDown(tp.title, -50, 0);
		} else if (i == R.id.titlebar_right_button) {
			
			Intent right = new Intent(context,
					AddCrmMain.class);
			startActivity(right);
		
		}else if (i == R.id.rl_passcard) {
			Intent passcard = new Intent(context,
					PassCardActivity.class);
			startActivity(passcard);
		}
		else if (i == R.id.rl_searchcrm) {
			Intent searchcrm = new Intent(context,
					CrmSearchActivity.class);
			startActivity(searchcrm);
		
		}else if (i == R.id.rl_nearby) {
			// The location client is started only if it is not running yet; the nearby screen
			// opens in either case.
			mLocationClient = MyApp.myApp.getLocationClient();
			MyApp.myApp.setMove(true);
			boolean isStarted = mLocationClient.isStarted();
			if (!isStarted) {
				app.showLocationInvokeToast("对话界面发送地图,跳转到地图");
				mLocationClient.start();
			}
			
			Intent crmnearby = new Intent(context,
					CrmNearbyActivity.class);
			startActivity(crmnearby);
		
		}else if (i == R.id.rl_recommend) {
			Intent crmrecommend = new Intent(context,
					CrmRecommendActivity.class);
			startActivity(crmrecommend);
		
		}
		
	}
	

}
