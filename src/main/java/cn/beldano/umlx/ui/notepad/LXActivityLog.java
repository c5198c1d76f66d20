/*
 * Shows the signed-in user's work logs and colleagues' logs on two ViewPager pages, each backed by
 * an in-memory list (ownData, clgData) that a background LogQueryRunable refills from the local
 * database. Server requests go out through app.logBus. Replies come back through the listener
 * methods registered in addProtocol, and those methods only post messages to hd. hd then reloads
 * the lists, manages the ten-second fetch and fifteen-second delete timeouts, the progress dialog
 * and the pull-footer state, and rebuilds the adapters. Owner code 0 means own logs and 2 means
 * colleague logs, matching the isOwn column used in every query. Row thumbnails are loaded lazily
 * for visible rows through a shared LruCache, and file transfer progress reaches the row views
 * through dlHandler by view tag.
 */
package cn.beldano.umlx.ui.notepad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.imager.NewImgPagerActivity;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.TransFileEventHandler;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.circle.ECircleList;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogEdit;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogGetColleague;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogGetOwn;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.adapter.LXAdapterLogOthers;
import cn.beldano.umlx.ui.adapter.LXAdapterLogOwns;
import cn.beldano.umlx.ui.adapter.PicDownloadListener;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.SearchEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The three listener callbacks never touch views directly; each one posts a message to hd, so list
 * and view changes run on the thread that built the activity.
 */
public class LXActivityLog extends BaseActivity implements LXProtocol_LogEdit.LXLogDeleteListener
, LXProtocol_LogGetOwn.GetOwnListener, LXProtocol_LogGetColleague.GetColleagueListener
{
	Panel p;
	TitlePanel tp;
	private ViewPager vp;
	private MyPagerAdapter myAdapter;
	/**
	 * Holds the two page views in page order: index 0 is the own-log page and index 1 the
	 * colleague page. MyPagerAdapter reads this list by position.
	 */
	private List<View> vessel = new ArrayList<View>();
	View view1,view2;
	ListView list_left,list_right;
	private TextView leftTips,rightTips;
	
	/**
	 * True while the colleague page shows every colleague log and false while it shows name-search
	 * results. LogQueryRunable checks it so that a background reload does not overwrite or redraw
	 * search results.
	 */
	private boolean mIsSearchAll = true;
	
	public PullToRefreshView mPullToRefreshViewOwns = null;
	public PullToRefreshView mPullToRefreshViewOthers = null;
	// 我的日志集合
	public List<LXLogBean> ownData = new ArrayList<LXLogBean>();
	public List<LXLogBean> clgData = new ArrayList<LXLogBean>();
	LXAdapterLogOwns adapterOwns = null;
	LXAdapterLogOthers adapterOthers = null;
	/**
	 * One runnable per list. The constructor argument is the owner code, which is also written
	 * straight into the isOwn filter of its query.
	 */
	private LogQueryRunable mLogQueryRunableOwns = new LogQueryRunable(0);
	private LogQueryRunable mLogQueryRunableOthers = new LogQueryRunable(2);
	/**
	 * buildData sets these flags. The next onScroll that reports visible rows loads thumbnails
	 * once and clears the flag, so new data gets images before the user scrolls.
	 */
	private boolean mBIsUpdateListOwns = true;
	private boolean mBIsUpdateListOthers = true;

	/**
	 * The own log that was last long-pressed. The action dialog, the delete confirmation and
	 * onLXLogDelete all read it after the press has returned.
	 */
	LXLogBean delBean = null;
	
	private ProgressDialog progressDialog;
	public static LXActivityLog act;

	/**搜索*/
	private SearchEditText mEditSearchOthers;
	private ImageView mBtnSearchOthers;

	private StaffInfoBean mStaffInfoSelf;
	private IconPanel mIconPanel;
	private TextView mTextCurName, mTextCurPosition, mTextCurOrgName;
	
	// 剪贴板管理工具
	private ClipboardManager clipboard;
	
	//列表当前可见的起始位置与数量
	private int mFirstVisibleItemOwns;
	private int mVisibleItemCountOwns;
	private int mFirstVisibleItemOthers;
	private int mVisibleItemCountOthers;
	
	/**
	 * Both adapters share this cache with showImage and picDownloadSuccess. Keys are either a path
	 * plus md5 plus "_thumb", or a transfer packid.
	 */
	private LruCache<String, Bitmap> mLruCacheThumbnail;
	
	private PopupMenu popupMenu;
	
	public final int DISMISS_PROGRESS = 5;
	
	/**
	 * Read from the intent extra "category". 0 opens the own-log page and any other value opens
	 * the colleague page.
	 */
	private int mICategory = 0;
	
	int orgId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an enterprise login the activity shows a toast and finishes. Everything else,
		// including the views and listener registration, is set up only in the else branch.
		if(!app.isEnterprise){
			UIToolKit.showToastShort(context, "使用此功能必须先登录企业");
			finish();
		}else{
			clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			layout(R.layout.lx_activity_log);
			mICategory = this.getIntent().getIntExtra("category", 0);
			//初始化缩略图缓存
			int maxMemory = (int) Runtime.getRuntime().maxMemory();
			mLruCacheThumbnail = new LruCache<String, Bitmap>(maxMemory/6)
			{
			
				@Override protected int sizeOf(String key, Bitmap value)
				{
					return value.getRowBytes() * value.getHeight();
				}
			
			};
			
			// init builds the views and starts the first database loads and server request.
			// addProtocol then registers this instance so later replies reach it.
			init();
			//关联协议
			orgId = getCurOrgid_Base();
			act = this;
			addProtocol();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Keeps the search box from taking focus, and so the keyboard, when the screen comes back.
		// Its click listener makes it focusable again.
		mEditSearchOthers.setFocusable(false);
	    //和服务器同步
	    if (vp.getCurrentItem() == 0)
	    {
	    	app.logBus.own.getOwnLog(0, 50, false);
	    }
	    else
	    {
	        if (mIsSearchAll)
	        {
	        	app.logBus.colleage.getColleagueLogList(0, 50, false);
	        }
	        else
	        {
	        	queryLogByStr();
	        }
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		// Listeners are removed before fields are nulled, so no reply is routed to this instance
		// while it is being torn down.
		remvoeProtocol();
		
		super.onDestroy();
		p = null;
		tp = null;
		vp = null;
		myAdapter = null;
		vessel = null;
		view1 = null;
		view2 = null;
		list_left = null;
		list_right = null;
		ownData = null;
		clgData = null;
		adapterOwns = null;
		adapterOthers = null;
		delBean = null;
		// Drops pending timeouts and queued refreshes before hd is cleared. Several hd branches
		// and dismissProgress check hd for null for the same reason.
		hd.removeCallbacksAndMessages(null);
		hd = null;
		act = null;
	}

	/**
	 * Every registration uses getMyName() as its key, and remvoeProtocol removes the same keys.
	 * The UMService map is used only if the service exists at the time of the call.
	 */
	public void addProtocol() {
		app.logBus.edit.delEvent.put(getMyName(), this);
		app.logBus.colleage.event.put(getMyName(), this);

		if (UMService.umService != null) {
			UMService.umService.mOwnLogEvent.put(getMyName(), this);
		}

		// The owner code 0 travels as arg1 of each dlHandler message. dlHandler still searches
		// both lists by tag, so downloads started from either page are shown.
		TransFileEventHandler.getInstance().event.put(this.getMyName(), new TransEventHandler(0));
	}

	public void remvoeProtocol() {
		this.app.logBus.edit.delEvent.remove(getMyName());
		this.app.logBus.colleage.event.remove(getMyName());

		if (UMService.umService != null) {
			UMService.umService.mOwnLogEvent.remove(getMyName());
		}

		TransFileEventHandler.getInstance().event.remove(this.getMyName());
	}
	
	public List<PopupMenu.MenuBean> getMenuData(int flag)
	{
		// Positions 0, 1 and 2 of this list are the daily, weekly and monthly report entries that
		// the item listener in init switches on.
		List<PopupMenu.MenuBean> dataList = new ArrayList<PopupMenu.MenuBean>(7);
		//菜单图片
		PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_dayreport, "写日报");
		PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_weekreport, "写周报");
		PopupMenu.MenuBean mb3 = new PopupMenu.MenuBean(R.drawable.pop_monthreport, "写月报");
		if (dataList.size() > 0)
		{
			dataList.clear();
		}
		dataList.add(mb1);
		dataList.add(mb2);
		dataList.add(mb3);
		
		return dataList;
	}
	
	private void init() {
		// The user's own staff record for the current org. It may be null, and setMyNameCard
		// handles that case.
		mStaffInfoSelf = StaffInforBeanDao.queryOneByUmid(umid, orgid);

		tp = new TitlePanel(this);
		tp.doRight(false);
		// The right-hand title image opens the popup report menu as a drop-down anchored to
		// itself.
		tp.setRightImg(R.drawable.title_add);
		popupMenu = new PopupMenu(context,this.getMenuData(7));
		p = new Panel(this);
		initView();
		setListInit();

		// 监听
		tp.rightImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenu.showAsDropDown(v);
			}
		});
		
		popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				popupMenu.dismiss();
				// Each menu position opens the editor with LXActivityLogEdit_TYPE 1 and a
				// dailylogtype of 0, 1 or 2 for a daily, weekly or monthly report.
				switch (position)
				{// 日报
					case 0:
						Intent day = new Intent(context, LXActivityLogEdit.class);
						day.putExtra("LXActivityLogEdit_TYPE", 1);
						day.putExtra("dailylogtype", 0);
			    	    context.startActivity(day);
						break;
					case 1:// 周报
						Intent week = new Intent(context, LXActivityLogEdit.class);
						week.putExtra("LXActivityLogEdit_TYPE", 1);
						week.putExtra("dailylogtype", 1);
			    	    context.startActivity(week);
						break;
					case 2:// 月报
						Intent month = new Intent(context, LXActivityLogEdit.class);
						month.putExtra("LXActivityLogEdit_TYPE", 1);
						month.putExtra("dailylogtype", 2);
			    	    context.startActivity(month);
						break;
					default:
						break;
				}
			}
		});

	}

	public void setListInit() 
	{
		list_left.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Own rows open the detail screen with type 1; colleague rows below use type 2.
				LXLogBean bean = ownData.get(position);
				Intent edit = new Intent(context, LXActivityLogDetail.class);
				edit.putExtra("LXActivityLogEdit_TYPE", 1);
				edit.putExtra("data", bean);
	    	    context.startActivity(edit);
			}
		});

		list_left.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				LXLogBean bean = ownData.get(position);
				// Stored in the field because the dialog callbacks, and later the delete reply,
				// run after this method has returned.
				delBean = bean;
				final String title_1;
				String title = bean.getTitle();
				// Unsent drafts (localStatus false) get " 草稿" appended, so the delete confirmation
				// names the entry as a draft. title_1 is a final copy for the inner listener.
				if(!bean.getLocalStatus())
				{
					title += " 草稿";
				}

				title_1 = title;
				// The item order fixes the index handled below: 0 forwards to the circle, 1 copies
				// the content, 2 deletes.
				String[] items = { getString(R.string.relaycircle),getString(R.string.copy_content), getString(R.string.chat_del_one) };
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
				builder.setTitle(R.string.prompt);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
							{
								//转发至朋友圈
							    Intent i = new Intent(context, ECircleList.class);
							    i.putExtra("mode", false);
							    i.putExtra("isnew", true);
							    i.putExtra("logbean", delBean);
							    startActivity(i);
							}
								break;
							case 1:
								clipboard.setText(delBean.getContent());
								break;
							case 2:
								showDeleteLeftItem(title_1);
								break;
						}
					}
				});
				builder.show();
				return true;
			}
		});

		list_right.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				LXLogBean bean = clgData.get(position);
				Intent detail = new Intent(context, LXActivityLogDetail.class);
				detail.putExtra("LXActivityLogEdit_TYPE", 2);
				detail.putExtra("data", bean);
				context.startActivity(detail);
			}
		});

		list_right.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Colleague logs offer only forward and copy. The bean is captured as a final
				// local, and delBean is left unchanged.
				final LXLogBean bean = clgData.get(position);
				String[] items = { getString(R.string.relaycircle),getString(R.string.copy_content) };
				AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
				builder.setTitle(R.string.prompt);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
							{
								//转发至朋友圈
							    Intent i = new Intent(context, ECircleList.class);
							    i.putExtra("mode", false);
							    i.putExtra("isnew", true);
							    i.putExtra("logbean", bean);
							    startActivity(i);
							}
								break;
							case 1:
								clipboard.setText(bean.getContent());
								break;
						}
					}
				});
				builder.show();
				return true;
			}
		});
	}

	public void loadData() 
	{
		// In the current org, own rows are isOwn 0 and colleague rows isOwn 2. Finding any rows
		// closes the progress dialog and removes that list's timeout.
		ownData = MyApp.db.findAllByWhere(LXLogBean.class, "isOwn==0 and orgId=="+getCurOrgid_Base());
		Logger.i("get own data size:"+ownData.size());
		if(ownData.size()>0)
		{
			dismissProgress(0);
        }
        
		clgData = MyApp.db.findAllByWhere(LXLogBean.class, "isOwn==2 and orgId=="+getCurOrgid_Base());
		if(clgData.size()>0)
		{
			dismissProgress(2);
		}
	}

	public void buildData() 
	{
		// 标识数据改变
		mBIsUpdateListOwns = true;
		mBIsUpdateListOthers = true;
		//左列表视图刷新
		if (adapterOwns != null) 
		{
			adapterOwns.notifyDataSetChanged();
		}
		else
		{
			adapterOwns = new LXAdapterLogOwns(this);
			adapterOwns.setmLruCacheThumbnail(mLruCacheThumbnail);
			adapterOwns.setDownloadListener(new PicDownloadListener() {
				@Override
				public void myOnClick(View v, LXLogEnclosureBean enclosureBean, ArrayList<LXLogEnclosureBean> listEnclosure, ArrayList<String> listPicUrl, int position, int iOwner) {
					exeBigPicLoad(enclosureBean, listEnclosure, listPicUrl, position, iOwner);
				}
			});
			list_left.setAdapter(adapterOwns);
		}
		//右列表视图刷新
		if (adapterOthers != null) 
		{
			adapterOthers.notifyDataSetChanged();
			Log.e("列表视图2", "数据改变");
		}
		else
		{
			adapterOthers = new LXAdapterLogOthers(this);
			adapterOthers.setmLruCacheThumbnail(mLruCacheThumbnail);
			adapterOthers.setDownloadListener(new PicDownloadListener() {
				@Override
				public void myOnClick(View v, LXLogEnclosureBean enclosureBean, ArrayList<LXLogEnclosureBean> listEnclosure, ArrayList<String> listPicUrl, int position, int iOwner) {
					exeBigPicLoad(enclosureBean, listEnclosure, listPicUrl, position, iOwner);
				}
			});
			list_right.setAdapter(adapterOthers);
			Log.e("列表视图2", "构建数据");
		}

		if(ownData==null||ownData.size()==0)
		{
			leftTips.setVisibility(View.VISIBLE);
		}else{
			leftTips.setVisibility(View.GONE);
		}
		
		if(clgData==null||clgData.size()==0)
		{
			rightTips.setVisibility(View.VISIBLE);
		}else{
			rightTips.setVisibility(View.GONE);
		}
	}

	public void delete(boolean isOwn, LXLogBean bean) 
	{
		// Removes at most one matching entry from memory only; the database is not touched here.
		// The break right after remove keeps the loop from reading past the shortened list.
		if(!isOwn)
		{//同事删除
			int len = clgData.size();
			for(int i=0;i<len;i++)
			{
				LXLogBean subItem = clgData.get(i);
				// A colleague log matches when its user id, org id and message id are all equal.
				if(subItem.getUserId().equals(bean.getUserId()) && subItem.getOrgId() == bean.getOrgId()&&subItem.getMsgId()==bean.getMsgId())
				{
					clgData.remove(i);
					break;
				}
			}
		}
		else
		{
			//我的删除
			Logger.w("B >>"+bean.toString());
			// A log counts as known to the server if it was sent (localStatus true) or carries
			// both ids. For example, orgId 12 with msgId 0 gives false, so an unsent draft is
			// matched by its database id instead.
			boolean havaId = bean.getOrgId()>0&& bean.getMsgId()>0;

			int len = ownData.size();
			for(int i=0;i<len;i++)
			{
				LXLogBean subItem = ownData.get(i);

				if(bean.getLocalStatus()||havaId)
				{
					if(subItem.getOrgId() == bean.getOrgId())
					{
						Logger.w("非草稿元素对比>>"+subItem.toString());
						if(subItem.getMsgId()==bean.getMsgId()){
							ownData.remove(i);
							break;
						}
					}
				}
				else
				{//单机草稿
					if(subItem.getOrgId() == bean.getOrgId())
					{
						Logger.w("草稿元素对比>>"+subItem.toString());
						if(subItem.getId()==bean.getId()){
							ownData.remove(i);
							break;
						}
					}
				}
			}
		}
	}

	public void update(boolean isOwn, LXLogBean bean)
	{
		// Reloads both lists from the database first, then merges bean into the fresh list. The
		// match found receives copyIn(bean); if nothing matches, bean is appended.
		loadData();
		if(isOwn)
		{
			//查看是否有本地草稿
			boolean isExist = false;

			int len = ownData.size();
			Logger.i("own data len:"+len);
			for(int i=0;i<len;i++)
			{
				LXLogBean subItem = ownData.get(i);
				// A non-empty dailylogid that matches is checked first. getDailylogid() must not
				// be null here, because length() is called on it.
				if(bean.getDailylogid().length() > 0 && bean.getDailylogid().equals(subItem.getDailylogid()))
				{
					isExist = true ;
					subItem.copyIn(bean);
					break ;
				}
				// Without a dailylogid match, sent logs (msgId > 0) match on org plus message id,
				// and local drafts match on org plus database id.
				if(bean.getMsgId() > 0)
				{
					if(subItem.getOrgId() == bean.getOrgId())
					{
						Logger.i(" msgid > 0 log darf orgId eqlus.");
						if(subItem.getMsgId()==bean.getMsgId())
						{
							Logger.i("log darf msgId eqlus.");
							isExist=true;
							subItem.copyIn(bean);
							break;
						}
					}
				}
				else
				{//单机草稿
					if(subItem.getOrgId() == bean.getOrgId())
					{
						Logger.i("log darf orgId eqlus.");
						if(subItem.getId()==bean.getId())
						{
							Logger.i("log darf id eqlus.");
							isExist=true;
							subItem.copyIn(bean);
							break;
						}
					}
				}
			}
			if(!isExist)
			{
				Logger.i("own data can't find in mem,add new");
				ownData.add(bean);
			}
		}
		else
		{
			boolean isExist = false;
			int len = clgData.size();

			for(int i=0;i<len;i++)
			{
				LXLogBean subItem = clgData.get(i);
				// Colleague entries match on user and org only. The first entry from that
				// colleague in that org receives copyIn.
				if(subItem.getUserId().equals(bean.getUserId()))
				{
					Logger.i("userid eq");
					if(subItem.getOrgId() == bean.getOrgId())
					{
						Logger.i("orgid eq");
						isExist = true;
						subItem.copyIn(bean);
						break;
					}
				}
			}

			if(!isExist)
			{
				clgData.add(bean);
			}
		}
	}

	public void initView()
	{
		// Both pages are inflated with no parent; MyPagerAdapter attaches them when the pager
		// asks.
		view1 = getLayoutInflater().inflate(R.layout.lx_activity_log_owns, null);
		view2 = getLayoutInflater().inflate(R.layout.lx_plus_log_others, null);
		
		mIconPanel = new IconPanel(view1);
		mTextCurName = (TextView)view1.findViewById(R.id.name_text_lx_activity_log_owns);
		mTextCurPosition = (TextView)view1.findViewById(R.id.position_text_lx_activity_log_owns);
		mTextCurOrgName = (TextView)view1.findViewById(R.id.org_text_lx_activity_log_owns);
		
		// This must run after mIconPanel and the three text views above have been found.
		setMyNameCard();
		
		mPullToRefreshViewOwns = (PullToRefreshView)view1.findViewById(R.id.pull_refresh_list_log_owns);
		mPullToRefreshViewOthers = (PullToRefreshView)view2.findViewById(R.id.pull_refresh_list_log_others);
		mEditSearchOthers = (SearchEditText)view2.findViewById(R.id.search_edit_log_others);
		// Tapping makes the box focusable and requests focus. The focus listener then calls
		// input(v, true).
		mEditSearchOthers.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mEditSearchOthers.setFocusable(true);
				mEditSearchOthers.setFocusableInTouchMode(true);
				mEditSearchOthers.requestFocus();
			}
		});
		
		mEditSearchOthers.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					input(v, true);
				}
				
			}
		});
		
		mEditSearchOthers.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Clearing the box, or leaving only spaces, returns to the full colleague list,
				// turns load-more back on and reloads from the database. Non-blank text starts
				// nothing until the search button is pressed.
				String str = mEditSearchOthers.getText().toString().trim();
				if (StringToolKit.isBlank(str))
				{
					mIsSearchAll = true;
					mPullToRefreshViewOthers.setEnablePullLoadMoreDataStatus(true);
					exeQueryOperate(2, false);
				}
			}
		});
		
		mBtnSearchOthers = (ImageView)view2.findViewById(R.id.search_btn_log_others);
		mBtnSearchOthers.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				input(view, false);
				queryLogByStr();
			}
		});
		
		list_left = (ListView)load(view1, R.id.list);
		list_left.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState)
			{
				// Thumbnails load only once scrolling has settled, for the range the last onScroll
				// recorded.
				if (scrollState == SCROLL_STATE_IDLE)
				{
					showImage(mFirstVisibleItemOwns, mVisibleItemCountOwns, list_left, true);
				}
			}
			
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				mFirstVisibleItemOwns = firstVisibleItem;
				mVisibleItemCountOwns = visibleItemCount;
				
				// 数据改变且为可见第一次更新
				if (mBIsUpdateListOwns && visibleItemCount > 0)
				{
					showImage(mFirstVisibleItemOwns, mVisibleItemCountOwns, list_left, true);
					mBIsUpdateListOwns = false;
				}
				
			}
		});
		
		list_right = (ListView)load(view2, R.id.list);
		list_right.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState)
			{
				if (scrollState == SCROLL_STATE_IDLE)
				{
					Log.e("列表视图2", "滚动停止");
					showImage(mFirstVisibleItemOthers, mVisibleItemCountOthers, list_right, false);

				}
				else
				{
					Log.e("列表视图2", "滚动开始");
				};
			}
			
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				Log.e("列表视图2", "滚动当前位置-》"+firstVisibleItem+"count:"+visibleItemCount+"total:"+totalItemCount);
				mFirstVisibleItemOthers = firstVisibleItem;
				mVisibleItemCountOthers = visibleItemCount;
				
				// 数据改变且为可见第一次更新
				if (mBIsUpdateListOthers && visibleItemCount > 0)
				{
					showImage(mFirstVisibleItemOthers, mVisibleItemCountOthers, list_right, false);
					mBIsUpdateListOthers = false;
				}
			}
		});
		
		leftTips = (TextView) load(view1, R.id.left_tip);
		rightTips = (TextView) load(view2, R.id.right_tips);
		
		leftTips.setBackgroundResource(R.drawable.worklog_tips);
		rightTips.setBackgroundResource(R.drawable.worklog_tips);
		
		vessel.add(view1);
		vessel.add(view2);
		
		vp = (ViewPager)findViewById(R.id.viewpagerLayout);
		myAdapter = new MyPagerAdapter();
		vp.setAdapter(myAdapter);
		vp.setOnPageChangeListener(new MyOnPageChangeListener());
		
		// Both lists are first filled from the database, so stored logs show while the server
		// request is outstanding.
		exeQueryOperate(0, false);
		exeQueryOperate(2, false);
		 
		// pageNum is still 0 here, so either branch asks for the first 50 logs. Each branch also
		// starts the matching ten-second timeout through showProgressDialog.
		if (mICategory == 0)
		{
			tp.setTtile("我提交的");
			showProgressDialog(0);
			//和服务器同步
			app.logBus.own.getOwnLog(0, 50, false);
			vp.setCurrentItem(0);
		}
		else
		{
			tp.setTtile("我收到的");
			showProgressDialog(2);
			app.logBus.colleage.getColleagueLogList(pageNum, 50, false);
			vp.setCurrentItem(1);
		}
		
		// Pull-down is disabled on both pages; only the footer load-more is wired.
		setPullRefresh();
	}
	
	private void queryLogByStr()
	{
		// An empty query returns to the full list. Otherwise load-more is turned off and the
		// database is searched synchronously on the calling thread.
		String strQuery = mEditSearchOthers.getText().toString().trim();
		if (strQuery.length() == 0)
		{
			mIsSearchAll = true;
			mPullToRefreshViewOthers.setEnablePullLoadMoreDataStatus(true);
			exeQueryOperate(2, false);
		}
		else
		{
			mIsSearchAll = false;
			mPullToRefreshViewOthers.setEnablePullLoadMoreDataStatus(false);

			StringBuilder strSql = new StringBuilder();
			// 单引号转义，避免拼接进SQL
			strSql.append("isOwn = ").append(2).append(" and orgId = ").append(this.getCurOrgid_Base())
					.append(" and userId in (select phone from cn_beldano_um3_data_enterprise_StaffInfoBean where name like '%")
					.append(strQuery.replace("'", "''")).append("%') order by createDate desc ");
			List<LXLogBean> listTempData = MyApp.db.findAllByWhere(LXLogBean.class, strSql.toString());

			// The clgData lock is the same one LogQueryRunable takes when it refills this list, so
			// the two refills do not interleave.
			if (listTempData != null && listTempData.size() > 0)
			{
				synchronized (clgData)
				{
					clgData.clear();
					clgData.addAll(listTempData);
				}
            
			}
			else
			{
				clgData.clear();
				synchronized (clgData)
				{
					clgData.clear();
				}
			}
			// arg1 2 tells the MSG_LOG_QUERY handler to finish the colleague pull footer before it
			// rebuilds the adapters.
			hd.obtainMessage(MSG_LOG_QUERY, 2, 0).sendToTarget();
		}
	}
	
	private static String escapeSqlLiteral(String value)
	{
		// String.valueOf turns null into the text "null" instead of throwing. Each single quote is
		// doubled, so ab'c becomes ab''c.
		return String.valueOf(value).replace("'", "''");
	}
	
	private void setMyNameCard()
	{
		// Without a staff record, the user's umid is shown as the name, the position is left empty
		// and no click listener is set on the icon.
		String name = String.valueOf(umid);
		String strPosition = "";
		if (mStaffInfoSelf != null)
		{
			name = mStaffInfoSelf.getName();
			strPosition = mStaffInfoSelf.getJob();
			
			mIconPanel.icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickStaff(mStaffInfoSelf);
				}
			});
		}
		
		setIcon(mIconPanel, umid, name, Common.dp2px(12, context));
		mTextCurName.setText(name);
		mTextCurPosition.setText(strPosition);
		mTextCurOrgName.setText(MConfiguration.getInstance().getLoginOrgName());
	}
	
	private void setIcon(IconPanel view, int umid, String name, int fontSize)
	{
		// Uses the icon loader's bitmap when it has one; otherwise the panel draws the name as
		// text at fontSize, which is 12dp converted to pixels by the caller.
		Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
		if (bm != null)
		{
			view.setIcon(bm);
		}
		else
		{
			view.setIcon(name, fontSize);
		}
	}
	
	private void clickStaff(StaffInfoBean u)
	{
		// Opens the personal card for the given staff entry through MultiCardUtils, as an
		// enterprise card under the address-book tab name.
		Intent pcard = new Intent(this, Personal_Card.class);
		pcard.putExtra(Personal_Card.TARGET, "enterprise");
		pcard.putExtra("phone", u.getPhone());
		pcard.putExtra("clickgroupno", u.getGroupNo());
		pcard.putExtra("staff", u);
		pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
		MultiCardUtils.go(this, pcard,
				LXMultiCard.MultiCardType.Card, u.getName(), u.getPhone(), u.getUmid(), "enterprise", false);
	}
	
	/**
	 * Runs every list and view change for this screen. Where arg1 is set, it is the owner code: 0
	 * for own logs and 2 for colleague logs.
	 */
	public Handler hd = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_LOG_DETELETE_TIMEOUT://删除超时
                {
                    // A delete timeout only shows a toast. delBean and both lists are left as they
                    // were.
                    hd.removeMessages(MSG_LOG_DETELETE_TIMEOUT);
                    UIToolKit.showToastShort(context, "删除日志超时");
                }
                break;
                case MSG_LOG_DETELETE_FAIL://删除失败
                {
                	hd.removeMessages(MSG_LOG_DETELETE_TIMEOUT);
                	// obj is the reason text from onLXLogDelete. For result 1, or any code not
                	// listed there, it is empty, so the generic failure toast is shown.
                	String str = msg.obj.toString();
                	if (StringToolKit.notBlank(str))
                	{
                		UIToolKit.showToastShort(context, str);
                	}
                	else
                	{
                		UIToolKit.showToastShort(context, "删除失败");                		
                	}
				}
                break;
                case MSG_LOG_QUERY://刷新列表
                {
                	// showDeleteLeftItem sends this message with no arg1, which defaults to 0, so
                	// the own pull view is the one finished.
                	pullToRefreshComolete(msg.arg1, false);
                	buildData();
                }
                break;
                case MSG_LOG_DETELETE_SUCCESS://删除成功
                {
                	if (hd != null)
                	{
                		hd.removeMessages(MSG_LOG_DETELETE_TIMEOUT);
                	}
                	// onLXLogDelete has already deleted the rows from the database, so reloading
                	// the own list from the database drops the entry.
                	exeQueryOperate(0, false);
				}
                break;
                case MSG_LOG_QUERY_SUCCESS://加载数据
                {
                	// Cancels the own-log timeout and closes the dialog before reloading own logs
                	// from the database.
                	dismissProgress(0);
                	
                	exeQueryOperate(0, false);
                }
                break;
                case MSG_LOG_COLLEAGUE_DELETE://同事日志删除
                {
                	// Removes the entry from memory, then reloads the colleague list from the
                	// database.
                	delete(false, (LXLogBean)msg.obj);
                	exeQueryOperate(2, false);
                }
                break;
                case MSG_LOG_QUERY_COLLEAGUE://加载同事日志
                {
                	exeQueryOperate(2, false);
                }
                break;
                case MSG_LOG_QUERY_OWN_TIMEOUT://获取我的日志超时
                {
                	// The timeout has already fired. dismissProgress closes the dialog, and the
                	// footer shows its timeout state.
                	dismissProgress(0);

                    UIToolKit.showToastShort(context, "获取我的日志超时");
                    
                    pullToRefreshComolete(0, true);
				}
                break;
                case MSG_LOG_QUERY_COLLEAGUE_SUCCESS://
                {
                	// Both onGetOwnLog (arg1 0) and onGetColleager (arg1 2) post this on a
                	// non-empty reply with arg2 0, so their messages reach the else branch. That
                	// branch reloads list arg1 from the database.
                	if (hd != null && hd.hasMessages(MSG_LOG_QUERY_OWN_TIMEOUT)
                			&& msg.arg2 == 1)
                	{
                		;//超时,原始数据无数据
                	}
                	else
                	{
                		exeQueryOperate(msg.arg1, false);
                	}
                }
                break;
                case MSG_LOG_QUERY_COLLEAGUE_TIMEOUT://获取同事日志超时
                {
                	dismissProgress(2);
                	UIToolKit.showToastShort(context, "获取同事日志超时");
                	
                	pullToRefreshComolete(2, true);
                }
                break;
                case MSG_LOG_QUERY_ERROR://获取日志出错
                {
					// arg1 0 reports the own-log error; any other value reports the colleague
					// error. The matching footer is put in its timeout state.
					dismissProgress(msg.arg1);
                	
					if (msg.arg1 == 0)
                    {
						UIToolKit.showToastShort(context, "获取我的日志出错");
                    }
                    else
                    {
                        UIToolKit.showToastShort(context, "获取同事日志出错");
                    }
                				
                	pullToRefreshComolete(msg.arg1, true);
				}
                break;
                case MSG_LOG_QUERY_NULL://没有更多日志
                {
					// A successful reply with an empty list means there are no more pages. arg1
					// again picks the message and the footer.
					dismissProgress(msg.arg1);
                	
					if (msg.arg1 == 0)
                    {
                    	UIToolKit.showToastShort(context, "没有更多我的日志了");                    	
                    }
                    else
                    {
                    	 UIToolKit.showToastShort(context, "没有更多同事日志了");
                    }
                	
                	pullToRefreshComolete(msg.arg1, true);
				}
                break;
                default:
                    break;
            }
        }
    };

    /**删除协议返回*/
	@Override
	public void onLXLogDelete(int result, int orgId, int msgId, String dailylogid)
	{
		// result 0 is success. The published own row with this org and message id is deleted from
		// the database, along with delBean's attachments by dailylogid, and hd then reloads the
		// own list. If delBean is null, the success reply changes nothing and the pending delete
		// timeout stays queued.
		Logger.w(getMyName(), "onLXLogDelete result="+result+",orgId:"+orgId+",msgId:"+msgId);
	    if(result == 0)
	    {//success
	    	if(delBean != null)
	    	{
				MyApp.db.deleteByWhere(LXLogBean.class, "orgId=="+orgId+" and msgId=="+msgId+" and isOwn==0 and localStatus==1");
				MyApp.db.deleteByWhere(LXLogEnclosureBean.class, "dailylogid = '"+escapeSqlLiteral(delBean.getDailylogid())+"'");
	    		hd.obtainMessage(MSG_LOG_DETELETE_SUCCESS, delBean).sendToTarget();
	    	}
	    }else{//fail
	    	String submitStr = "";
	    	// Codes 2 and 3 carry a reason for the toast. Code 1 and any other code leave an empty
	    	// string, so hd shows the generic failure.
	    	switch(result){
	    	case 1:
	    		submitStr = "";
	    		break;
	    	case 2:
	    		submitStr = "删除失败，原因：日志已过编辑期";
	    		break;
	    	case 3:
	    		submitStr = "删除失败，原因：日志已被点评";
	    		break;
	    	}
	    	hd.obtainMessage(MSG_LOG_DETELETE_FAIL, submitStr).sendToTarget();
	    }
	}

    /**
     * Published logs are deleted on the server, with a fifteen-second timeout, and onLXLogDelete
     * handles the reply. Local drafts are removed at once from the database and memory, and the
     * lists are then rebuilt.
     */
    private void showDeleteLeftItem(String title)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
		builder.setTitle("提示");
		builder.setMessage("确定要删除“"+title+"”?");
		builder.setNegativeButton("取消", null);
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if(delBean.getLocalStatus())
				{//成功发表的日志：发送删除协议
					Logger.w("send del protocol");
					hd.sendEmptyMessageDelayed(MSG_LOG_DETELETE_TIMEOUT, 15000);
					app.logBus.edit.DeleteLog(delBean);
				}else
				{//本地草稿：直接删除
					Logger.w("del local:"+delBean.toString());
					int orgId = getCurOrgid_Base();
					// A draft has message id 0 and localStatus 0, so its lastDate value is the
					// field that picks the row within the org.
					String delSql = "orgId=="+orgId+" and msgId=="+0+" and isOwn==0 and localStatus==0 and lastDate=="+delBean.getLastDate();
					Logger.d("sql:"+delSql);
					Logger.w("lastDate>>"+StringToolKit.Long2Word(delBean.getLastDate()));

					MyApp.db.deleteByWhere(LXLogBean.class,delSql);
					MyApp.db.deleteByWhere(LXLogEnclosureBean.class, "dailylogid = '"+escapeSqlLiteral(delBean.getDailylogid())+"'");
					delete(true,delBean);
					hd.sendEmptyMessage(MSG_LOG_QUERY);
				}
			}
		});
		builder.show();
	}

	private void initProgress(String title, String message)
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
	}

	private void showProgressDialog(int iOwner)
	{
		// The dialog is created once and reused. Each call also schedules a ten-second timeout:
		// the own timeout for owner 0, and the colleague timeout for any other value.
		if (progressDialog == null)
		{
			initProgress("提示", "正在获取数据...");
		}

		if (progressDialog != null && !progressDialog.isShowing())
		{
			progressDialog.show();
		}
        if (iOwner == 0)
        {
			hd.sendEmptyMessageDelayed(MSG_LOG_QUERY_OWN_TIMEOUT, 10000);
            
        }
        else
        {
			hd.sendEmptyMessageDelayed(MSG_LOG_QUERY_COLLEAGUE_TIMEOUT, 10000);
        }
	}

	private void dismissProgress(int iOwner)
    {
        // Cancels only the given owner's timeout. The dialog is then closed even if the other
        // list's request is still pending. LogQueryRunable also calls this from its worker thread.
        if (iOwner == 0)
        {
            if (hd != null && hd.hasMessages(MSG_LOG_QUERY_OWN_TIMEOUT))
            {
                hd.removeMessages(MSG_LOG_QUERY_OWN_TIMEOUT);//获取我的日志超时
            }
        }
        else
        {
        	if (hd != null && hd.hasMessages(MSG_LOG_QUERY_COLLEAGUE_TIMEOUT))
        	{
        		hd.removeMessages(MSG_LOG_QUERY_COLLEAGUE_TIMEOUT);//获取同事日志超时
        	}
        }
        
		if(hd != null && progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onGetOwnLog(int exeResultFlag, List<Object> logBeanList)
	{
		// The timeout is cancelled first so it cannot fire after a reply. Flag 1 is success: a
		// non-empty list reloads own logs through message 6 with arg1 0, an empty list shows "no
		// more", and any other flag shows the error.
		hd.removeMessages(MSG_LOG_QUERY_OWN_TIMEOUT);
		
		if (exeResultFlag == 1)
		{
			if (logBeanList != null && !logBeanList.isEmpty())
			{
				hd.obtainMessage(MSG_LOG_QUERY_COLLEAGUE_SUCCESS, 0, 0).sendToTarget();
			}
			else
			{
				hd.obtainMessage(MSG_LOG_QUERY_NULL, 0, 0).sendToTarget();
			}
		}
		else
		{
			hd.obtainMessage(MSG_LOG_QUERY_ERROR, 0, 0).sendToTarget();
		}
	}
	
	/**
	 * The page index sent with the next load-more request. Each footer listener overwrites it just
	 * before its request.
	 */
	private int pageNum = 0;
	
	private void setPullRefresh()
	{
		mPullToRefreshViewOwns.setEnablePullTorefresh(false);
		mPullToRefreshViewOthers.setEnablePullTorefresh(false);
		
		mPullToRefreshViewOwns.setOnFooterRefreshListener(new MyOnOnFooterRefreshListener(0));
		
		mPullToRefreshViewOthers.setOnFooterRefreshListener(new MyOnOnFooterRefreshListener(2));
	}
	
	//下拉刷新、上拉加载下头的动画
	private void pullToRefreshComolete(int iOwner, boolean isTimeOut)
	{
		// Owner 0 finishes the own view, and any other value finishes the colleague view. The
		// timeout variants show a timeout state instead of completion.
		if (iOwner == 0)
		{
			if (mPullToRefreshViewOwns != null)
			{
				if (isTimeOut)
				{
					mPullToRefreshViewOwns.onHeaderRefreshTimeout();
		            mPullToRefreshViewOwns.onFooterRefreshTimeOut();
				}
				else
				{
					mPullToRefreshViewOwns.onHeaderRefreshComplete();
		            mPullToRefreshViewOwns.onFooterRefreshComplete();
				}
			}
		}
		else
		{
			if (mPullToRefreshViewOthers != null)
			{
				if (isTimeOut)
				{
					mPullToRefreshViewOthers.onHeaderRefreshTimeout();
		            mPullToRefreshViewOthers.onFooterRefreshTimeOut();
				}
				else
				{
					mPullToRefreshViewOthers.onHeaderRefreshComplete();
		            mPullToRefreshViewOthers.onFooterRefreshComplete();
				}
			}
		}
    }
	
	private class MyOnHeaderRefreshListener implements PullToRefreshView.OnHeaderRefreshListener
	{
		@Override
		public void onHeaderRefresh(PullToRefreshView view)
		{
		}
	}
	
	/**
	 * Each instance keeps its own counter starting at 0, so the first load-more on either page
	 * asks for page 1.
	 */
	private class MyOnOnFooterRefreshListener implements PullToRefreshView.OnFooterRefreshListener
	{
		private int mIOwner = 0;
		private int mIPageNum = 0;
		public MyOnOnFooterRefreshListener(int mIOwner)
		{
			this.mIOwner = mIOwner;
		}

		@Override
		public void onFooterRefresh(PullToRefreshView view)
		{
			// Each list keeps its own page count, copied into pageNum before the request.
			pageNum = ++mIPageNum;
			// With isIncrease true, this widens the row limit to the next multiple of 50 and asks
			// the server for pageNum, but only while that list's runnable is idle. The list is
			// reloaded later, when the reply message arrives.
			exeQueryOperate(mIOwner, true);
		}
	}
	
	/**
	 * The pages are the two prebuilt views in vessel. instantiateItem attaches the view and
	 * returns the view itself, which is why isViewFromObject can compare by identity.
	 */
	class MyPagerAdapter extends PagerAdapter
	{
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(vessel.get(position));
		}
			
		@Override
		public void finishUpdate(View container)
		{
		}
				
		@Override
		public int getCount()
		{
			return vessel.size();
		}
				
		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(vessel.get(position), 0);
			return vessel.get(position);
		}
			
		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view==object;
		}
	
		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}
	}
	
	public class Panel extends BasePanel
	{
		/**
		 * Wraps BasePanel around this activity and adds no members of its own.
		 */
		public Panel(Activity action)
		{
			super(action);
		}
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
		/**
		 * Changing the page sets the title and asks the server for the first 50 logs of that page.
		 * This path shows no progress dialog and schedules no timeout.
		 */
		public void onPageSelected(int position)
		{
				switch (position)
				{
					case 0:
						tp.setTtile("我提交的");
						app.logBus.own.getOwnLog(0, 50, false);
						break;
					case 1:
						tp.setTtile("我收到的");
						app.logBus.colleage.getColleagueLogList(0, 50, false);
						
						break;
				}
		}
			
		public void onPageScrollStateChanged(int arg0)
		{
		}
		
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}
	}
	
	/**
	 * Forwards each transfer event to dlHandler, with the event code in what, the owner in arg1
	 * and the TransFile in obj. An abort is reported the same way as a failure.
	 */
	class TransEventHandler implements TransFileEventHandler.EventHandler
    {
        private int mIOwner = 0;

        public TransEventHandler(int iOwner)
        {
            mIOwner = iOwner;
        }

        @Override
        public void onStart(TransFile obj)
        {
            dlHandler.obtainMessage(DLHD_START, mIOwner, 0, obj).sendToTarget();
        }
        
        @Override
        public void onFailed(TransFile file)
        {
            dlHandler.obtainMessage(DLHD_FAIL, mIOwner, 0, file).sendToTarget();
        }
        
        @Override
        public void onAborted(TransFile file, String errorInfo)
        {
            dlHandler.obtainMessage(DLHD_FAIL, mIOwner, 0, file).sendToTarget();
        }
        
        @Override
        public void onSuccess(TransFile file)
        {
            dlHandler.obtainMessage(DLHD_SUCCESS, mIOwner, 0, file).sendToTarget();
        }
        
        @Override
        public void onTransData(long transfered, long total, TransFile obj)
        {
        	// arg2 is the parsed percent string, which must be a plain integer or parseInt throws.
        	// For example, "42" becomes a label reading 42%.
        	String level = FileUtils.getXYPercent(transfered, total);
        	dlHandler.obtainMessage(DLHD_DOING, mIOwner, Integer.parseInt(level), obj).sendToTarget();
        }
    };
    
    
    /**
     * Event codes for dlHandler messages, each sent by TransEventHandler.
     */
    private static final int DLHD_START = 0;
    private static final int DLHD_SUCCESS = 1;
    private static final int DLHD_FAIL = 2;
    private static final int DLHD_DOING = 3;
    
    /**
     * Finds the view tagged with the transfer's packid in each list. A packid ending in "_thumb"
     * marks a thumbnail. Thumbnails are handled only on success, through picDownloadSuccess. Other
     * transfers drive a percent label that is shown during progress and hidden, with a toast, on
     * success or failure.
     */
    private Handler dlHandler = new Handler() { 
        public void handleMessage(Message msg) 
        { 
            TransFile transFile = (TransFile)msg.obj;
            View view = null;
            View viewRight = null;
            if (list_left != null)
    		{
    	        view = list_left.findViewWithTag(transFile.getPackid());
    		}
            if (list_right != null)
    		{
    	        viewRight = list_right.findViewWithTag(transFile.getPackid());
    		}
            
            //哪一方图像下载，通知其界面刷新
            if (msg.what == DLHD_SUCCESS || ! transFile.getPackid().endsWith("_thumb"))
            {
	            switch (msg.what)
	            {
	                case DLHD_START:
	                    break;
	                case DLHD_SUCCESS:
	                	if (transFile.getPackid().endsWith("_thumb"))
	                	{
	                		picDownloadSuccess(msg.arg1, transFile);
	                	}
	                	else
	                	{
		                    UIToolKit.showToastShort(context, "下载成功");
	                    if (view != null)
	                    {
		                    view.setVisibility(View.GONE);
	                    }
	                    if (viewRight != null)
	                    {
		                    viewRight.setVisibility(View.GONE);
	                    }
	                	}
	                	break;
	                case DLHD_FAIL:
	                	UIToolKit.showToastShort(context, "下载失败");
	                    if (view != null)
	                    {
		                    view.setVisibility(View.GONE);
	                    }
	                    if (viewRight != null)
	                    {
		                    viewRight.setVisibility(View.GONE);
	                    }
	                    
	                    break;
	                case DLHD_DOING:
	                	if (view != null && view instanceof TextView)
	                	{
		                	view.setVisibility(View.VISIBLE);
		                	TextView text = (TextView)view;
		                	text.setText(msg.arg2+"%");
	                	}
	                	if (viewRight != null && viewRight instanceof TextView)
	                	{
		                	viewRight.setVisibility(View.VISIBLE);
		                	TextView text = (TextView)viewRight;
		                	text.setText(msg.arg2+"%");
	                	}
	                	break;
	            }
            }
        }
    };
    
    /**
     * Message codes for hd. Each value is distinct, since handleMessage switches on what.
     */
    private static final int MSG_LOG_DETELETE_TIMEOUT = -11;
    private static final int MSG_LOG_DETELETE_FAIL = -1;
    private static final int MSG_LOG_QUERY = 0;
    private static final int MSG_LOG_DETELETE_SUCCESS = 1;
    private static final int MSG_LOG_QUERY_SUCCESS = 2;
    private static final int MSG_LOG_COLLEAGUE_DELETE = 3;
    private static final int MSG_LOG_QUERY_COLLEAGUE = 4;
    private static final int MSG_LOG_QUERY_OWN_TIMEOUT = 5;
    private static final int MSG_LOG_QUERY_COLLEAGUE_SUCCESS = 6;
    private static final int MSG_LOG_QUERY_COLLEAGUE_TIMEOUT = 7;
    private static final int MSG_LOG_QUERY_NULL = 8;
    private static final int MSG_LOG_QUERY_ERROR = 9;
	
	@Override
	public void onGetColleager(int exeResultFlag, List<Object> logBeanList)
	{
		// Mirrors onGetOwnLog, with owner code 2 in arg1 and the colleague timeout cancelled.
		hd.removeMessages(MSG_LOG_QUERY_COLLEAGUE_TIMEOUT);
		
		if (exeResultFlag == 1)
		{
			if (logBeanList != null && !logBeanList.isEmpty())
			{
				hd.obtainMessage(MSG_LOG_QUERY_COLLEAGUE_SUCCESS, 2, 0).sendToTarget();
			}
			else
			{
				hd.obtainMessage(MSG_LOG_QUERY_NULL, 2, 0).sendToTarget();
			}
		}
		else
		{
			hd.obtainMessage(MSG_LOG_QUERY_ERROR, 2, 0).sendToTarget();
		}
		
	}
	
	/**
	 * Loads the newest mILoadedRows logs for one owner from the database on a fresh thread, then
	 * puts them into ownData (through the main thread) or into clgData (under its lock), and posts
	 * MSG_LOG_QUERY.
	 */
	private class LogQueryRunable implements Runnable
	{
		private Thread mThread = null;
		private boolean mBIsRunning = false;
		private int mIOwner = 0;
		//记载增量
		private int mIIncrement = 50;
		/**
		 * The row limit for the next query. It starts at 50. After each query it becomes the
		 * number of rows returned, or 1 when none were returned, and setLastLoadedRows rounds it
		 * up to a multiple of 50.
		 */
		private int mILoadedRows = 50;
		
		private List<LXLogBean> mListTempData = new ArrayList<LXLogBean>();
		
		public LogQueryRunable(int iOwner)
		{
			mIOwner = iOwner;
		}
		
		public boolean isBIsRunning()
		{
			return mBIsRunning;
		}
		
		public void setBIsRunning(boolean bIsRunning)
		{
			this.mBIsRunning = bIsRunning;
		}

		public int getIOwner()
		{
			return mIOwner;
		}

		public void setIOwner(int iOwner)
		{
			this.mIOwner = iOwner;
		}

		public void start()
		{
			// Each start makes a new thread and replaces mThread. A superseded thread's finally
			// block then sees that mThread is not itself and leaves the running flag alone.
			mThread = new Thread(this);
			mThread.start();
			setBIsRunning(true);
		}
		
		public void interrupt()
		{
			if (mThread != null)
			{
				// This only sets the thread's interrupt flag; run checks that flag after queryData
				// returns.
				mThread.interrupt();
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				queryData();
				
				// A superseded run has already written its data but skips the refresh message.
				if (Thread.currentThread().isInterrupted())
				{
					return;
				}
				
				// During a name search the colleague refresh is skipped, so search results stay on
				// screen.
				if (mIOwner == 2 && !mIsSearchAll)
				{//搜索条件下的查询
					return;
				}
				
				hd.obtainMessage(MSG_LOG_QUERY, mIOwner, 0).sendToTarget();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Only the current thread clears the state, so an older thread that finishes late
				// cannot mark a newer query as stopped.
				if (mThread == Thread.currentThread())
				{
					mThread = null;
					setBIsRunning(false);
				}
			}
			
		}
		
		// One query of a list at a time: a replaced (interrupted) query still runs to its end, and
		// two refilling the list together would list each log twice.
		public synchronized void queryData()
		{
			StringBuilder strSql = new StringBuilder();
			// For owner 0, org 7 and a limit of 50, the condition reads "isOwn = 0 and orgId = 7
			// order by createDate desc limit 50".
			strSql.append("isOwn = ").append(mIOwner).append(" and orgId = ").append(getCurOrgid_Base())
				.append(" order by createDate desc limit ").append(mILoadedRows);
			mListTempData = MyApp.db.findAllByWhere(LXLogBean.class, strSql.toString());
			
			if (mListTempData != null && mListTempData.size() > 0)
			{
				if (mIOwner == 0)
				{
						replaceOwnData(mListTempData);
				}
				else
				{
					synchronized (clgData)
					{
						if (mIsSearchAll)
						{
							clgData.clear();
							clgData.addAll(mListTempData);
						}
					}
				}
				// For example, 37 rows returned sets the limit to 37; the next setLastLoadedRows
				// call rounds it to 50 on either path. 50 rows stays 50 on a reload and becomes
				// 100 on load-more.
				mILoadedRows = mListTempData.size();//重新赋值
			}
			else
			{
				if (mIOwner == 0)
				{
					replaceOwnData(new ArrayList<LXLogBean>());
				}
				else
				{
					clgData.clear();
					synchronized (clgData)
					{
						if (mIsSearchAll)
						{
							clgData.clear();
						}
					}
				}
				// Uses 1 rather than 0 because 0 % 50 is 0, which would leave a reload at limit 0.
				// 1 rounds up to 50.
				mILoadedRows = 1;
			}
			// Runs on the worker thread and closes the dialog after either branch.
			dismissProgress(mIOwner);
		}
		
		/**
		 * 设置上次加载记录数
		 * @param isIncrease 是否增量 
		 */
		public void setLastLoadedRows(boolean isIncrease)
		{
			// The increase path grows the limit and sends the server request with pageNum and a
			// ten-second timeout; it starts no database query itself. The other path only rounds
			// the limit up.
			if (isIncrease)
			{//网络请求，非第1次请求（首次请求为全加载）
					if (mILoadedRows % mIIncrement != 0)
					{
						// For example, 120 rows: 120 % 50 is 20, so the limit becomes (2 + 1) × 50
						// = 150. At exactly 100 rows, adding 50 also gives 150.
						mILoadedRows = (mILoadedRows/mIIncrement + 1)*mIIncrement;
					}
					else
					{
						mILoadedRows += mIIncrement;
					}
					
					if (mIOwner == 0)
					{
						app.logBus.own.getOwnLog(pageNum, mIIncrement, false);
						hd.sendEmptyMessageDelayed(MSG_LOG_QUERY_OWN_TIMEOUT, 10000);
					}
					else
					{
						app.logBus.colleage.getColleagueLogList(pageNum, mIIncrement, false);
						hd.sendEmptyMessageDelayed(MSG_LOG_QUERY_COLLEAGUE_TIMEOUT, 10000);
					}
			}
			else
			{
				if (mILoadedRows % mIIncrement != 0)
				{
					mILoadedRows = (mILoadedRows/mIIncrement + 1)*mIIncrement;
				}
			}
		}
	}

	/** Refills ownData on the main thread and tells its adapter. */
	private void replaceOwnData(final List<LXLogBean> listNew)
	{
		// The post moves the refill to hd's thread. ownData is checked when the runnable runs,
		// because onDestroy may have cleared it after the post.
		hd.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (ownData != null)
				{
					ownData.clear();
					ownData.addAll(listNew);
					if (adapterOwns != null)
					{
						adapterOwns.notifyDataSetChanged();
					}
				}
			}
		});
	}

	private void exeQueryOperate(int iOwner, boolean isIncrease)
	{
		// A reload (isIncrease false) interrupts any running query, rounds the limit and starts a
		// fresh thread. A load-more is acted on only while the runnable is idle, and it only asks
		// the server, as setLastLoadedRows does.
		if (iOwner == 0)
		{
			if (!isIncrease)
			{
				if (mLogQueryRunableOwns.isBIsRunning())
				{
					mLogQueryRunableOwns.interrupt();
				}
				mLogQueryRunableOwns.setLastLoadedRows(isIncrease);
				mLogQueryRunableOwns.start();
			}
			else if (!mLogQueryRunableOwns.isBIsRunning())
			{
				mLogQueryRunableOwns.setLastLoadedRows(isIncrease);
			}
		}
		else if (!isIncrease)
		{
			if (mLogQueryRunableOthers.isBIsRunning())
			{
				mLogQueryRunableOthers.interrupt();
			}
			mLogQueryRunableOthers.setLastLoadedRows(isIncrease);
			mLogQueryRunableOthers.start();
		}
		else if (!mLogQueryRunableOthers.isBIsRunning())
		{
			mLogQueryRunableOthers.setLastLoadedRows(isIncrease);
		}
	}

	private void showImage(int firstVisibleItem, int visibleItemCount, ListView listView, boolean isOwner)
	{
		// For each visible row, looks up its image attachments (enclosuretype 0) and fills every
		// matching ImageView tagged with the thumbnail key. The bitmap comes from the cache, from
		// the file on disk, or, when neither has it, a download is started.
		List<LXLogBean> commonData;
		if (isOwner)
		{
			if (null == adapterOwns)
			{
				return;
			}
			
			commonData = ownData;
		}
		else
		{
			if (null == adapterOthers)
			{
				return;
			}
			
			commonData = clgData;
		}
		
		// Row positions from the list view index commonData directly, so the list must hold at
		// least firstVisibleItem + visibleItemCount entries.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++)
		{
			LXLogBean bean = commonData.get(i);
			List<LXLogEnclosureBean> listDataEnclosurePic = MyApp.db.findAllByWhere(LXLogEnclosureBean.class,
					"dailylogid = '"+escapeSqlLiteral(bean.getDailylogid())+"' and enclosuretype = 0");

			for (int j = 0; listDataEnclosurePic != null && j < listDataEnclosurePic.size(); j++)
			{
				LXLogEnclosureBean data = listDataEnclosurePic.get(j);
				String enclosureName = data.getEnclosurename();
				String strFilePath = data.getEnclosurepath();
				String strMd5 = data.getEnclosuremd5();
				
				// Downloaded attachments (localstatus 1) use the thumbnail name. For example,
				// a.jpg is looked up as min_a.jpg in the download folder.
				if (data.getLocalstatus() == 1)
				{
					enclosureName = "min_"+enclosureName;
					strFilePath = FileUtils.getDownFilePath(enclosureName);
				}
				
				// The same key tags the ImageView, names the cache entry and identifies the
				// download, so the success event can find the view again.
				String key = strFilePath+ strMd5 + "_thumb";
				ImageView tempImg = (ImageView) listView.findViewWithTag(key);
				if (tempImg != null)
				{
					Bitmap bitmap = mLruCacheThumbnail.get(key);
					
					if (bitmap == null)
					{
						File file = null;
						
						if (strFilePath != null && strFilePath.length() > 0)
						{
							file = new File(strFilePath);
						}
						
						try
						{
							if (file != null && file.exists() && file.isFile())// 文件存在立即刷新显示
							{
								// 缩略图
								bitmap = FileUtils.getImage(strFilePath, 240, 320);
							}
							else
							{
								// The download is requested with md5 plus "_min". Its result
								// arrives later through dlHandler and picDownloadSuccess.
								MyApp.myApp.fileLoader.downloadFile(key, strFilePath, strMd5 + "_min",
										TransFileEventHandler.getInstance());
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					if (bitmap != null)
					{
						// An existing cache entry is never overwritten.
						if (mLruCacheThumbnail.get(key) == null)
						{
							mLruCacheThumbnail.put(key, bitmap);
						}
						tempImg.setImageBitmap(bitmap);
					}
				}
			}
		}
	}
	
	private void exeBigPicLoad(LXLogEnclosureBean bean, ArrayList<LXLogEnclosureBean> listEnclosure,
			ArrayList<String> listPicUrl, int position, int iOwner)
	{
		String path = bean.getEnclosurepath();
		// Downloaded attachments are opened from the download folder under their full name,
		// without the "min_" prefix used for thumbnails.
		if (bean.getLocalstatus() == 1)
		{
			path = FileUtils.getDownFilePath(bean.getEnclosurename());
		}

		if (path != null && path.length() > 0)
		{
			File file = new File(path);

			try
			{
				// An image file opens the image pager with the whole attachment list and the
				// clicked index. Any other file is handed to FileUtils.openFile, and the
				// ActivityNotFoundException catch below turns a missing viewer into a toast.
				if (file != null && file.exists() && file.isFile())// 文件存在立即刷新显示
				{
					String name = file.getName();
					if (FileUtils.isImageFile(name))
					{
						Intent intent = new Intent(context, NewImgPagerActivity.class);
						intent.putExtra("image_enclosurelist", listEnclosure);
                        intent.putExtra("image_index", position);
						startActivity(intent);
					}
					else
					// 打开其他类型文件
					{
						FileUtils.openFile(file, context);
					}
				}
				else
				{
					// A missing file is downloaded under the key path plus md5, which is also the
					// tag of the percent label in either list. The label starts at 0%, and
					// dlHandler then updates it.
					String keyVal = path + bean.getEnclosuremd5();
					TextView textTitle = (TextView)list_left.findViewWithTag(keyVal);
					TextView textTitleRight = (TextView)list_right.findViewWithTag(keyVal);
					if (textTitle != null)
					{
						textTitle.setVisibility(View.VISIBLE);
						textTitle.setText("0%");
					}
					if (textTitleRight != null)
					{
						textTitleRight.setVisibility(View.VISIBLE);
						textTitleRight.setText("0%");
					}
					try
					{
						MyApp.myApp.fileLoader.downloadFile(keyVal, path,
								bean.getEnclosuremd5(), TransFileEventHandler.getInstance());
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (textTitle != null)
						{
							textTitle.setVisibility(View.GONE);
						}
						if (textTitleRight != null)
						{
							textTitleRight.setVisibility(View.GONE);
						}
					}
				}
			}
			catch (ActivityNotFoundException e)
			{
				UIToolKit.showToastShort(context, "找不到应用程序打开此文件,请安装相关应用！");
			}
			catch (Exception e)
			{
				UIToolKit.showToastShort(context, "文件不存在, 或没有权限");
				e.printStackTrace();
			}
		}
	}

	private void picDownloadSuccess(int iOwner, TransFile obj)
	{
		try
		{
			Bitmap bitmap = null;
			// Returns early until buildData has created both adapters.
			if (null == adapterOwns || null == adapterOthers)
			{
				return;
			}
			
			View tempImg = list_left.findViewWithTag(obj.getPackid());
			View tempImgRight = list_right.findViewWithTag(obj.getPackid());
			
			// Decodes the finished file to a thumbnail of at most 240 by 320 when it exists. A
			// decode failure only leaves bitmap null.
			File file = new File(obj.getFilePath());
			
			if (file != null)
			{
				try
				{
					if (file.exists() && file.isFile())
					{
						// 缩略图
						bitmap = FileUtils.getImage(obj.getFilePath(), 240, 320);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if (bitmap != null)
			{
				// Caches the thumbnail under the transfer's packid, then sets it on the ImageView
				// tagged with that packid in either list.
				if (mLruCacheThumbnail.get(obj.getPackid()) == null)
				{
					mLruCacheThumbnail.put(obj.getPackid(), bitmap);
				}
				
				if (tempImg != null && tempImg instanceof ImageView)
				{
					((ImageView)tempImg).setImageBitmap(bitmap);
				}
				
				if (tempImgRight != null && tempImgRight instanceof ImageView)
				{
					((ImageView)tempImgRight).setImageBitmap(bitmap);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
}
