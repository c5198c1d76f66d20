/*
 * Shows one colleague's work logs, identified by the "phone" extra, with that person's card above
 * the list. Logs are read first from the local database and then requested page by page, 50 at a
 * time, from the log bus. Replies reach the listener callbacks, which post messages to hd so that
 * changes to data and the adapter run on the handler. Thumbnails for visible rows load when
 * scrolling stops, and downloads report progress through TransFileEventHandler into dlHandler. The
 * listeners are registered in addProtocol under getMyName() and removed with the same key in
 * onDestroy.
 */
package cn.beldano.umlx.ui.notepad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.imager.NewImgPagerActivity;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.LXLogComparator;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.TransFileEventHandler;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.circle.ECircleList;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogGetOneList;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogReView;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.adapter.LXAdapterReview;
import cn.beldano.umlx.ui.adapter.PicDownloadListener;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LXActivityReview extends BaseActivity implements LXProtocol_LogReView.LogReViewListener,TransFileEventHandler.EventHandler,
		LXProtocol_LogGetOneList.GetOneListListener {

	/**
	 * Assigned the current instance only at the end of onCreate's non-blank-phone path.
	 */
	public static LXActivityReview act = null;
	
	/**
	 * Phone number from the intent; used as the userId in every log query and in each page
	 * request.
	 */
	public String phone = "";
	/**
	 * Backing list for the review adapter; loadData, update and delete mutate it, and buildData
	 * re-sorts it after each change.
	 */
	public List<LXLogBean> data;
	
	Panel p;
	
	TitlePanel tp;
	
	LXAdapterReview adapter;

	StaffInfoBean staff;
	
	GroupInfoBean group;
	
	/**
	 * Value of the "show_tag" extra, 0 when absent; 3 forces the fixed title in init.
	 */
	int showtag;
	
	private ClipboardManager clipboard;
	
	 /**当前显示的第一个列表项位置*/  
    private  int mFirstVisibleItem;  
    /**当前屏幕显示的列表项个数*/  
    private  int mVisibleItemCount;  
    /**
     * Set true by each buildData, so the next onScroll with visible rows starts thumbnail loading
     * once, because a data refresh alone does not fire onScrollStateChanged.
     */
    private  boolean  mBIsUpdateList = true;
    
    /**
     * Page index for getOnePerson: 0 after a header refresh, incremented by each footer refresh;
     * hd also reads it to pick which refresh indicator to complete.
     */
    private int pageNum = 0;
    
    /**
     * Organisation filter for staff, group and log queries; stays -1 until onCreate reads it.
     */
    int orgId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		phone = getIntent().getStringExtra("phone");
		showtag=getIntent().getIntExtra("show_tag", 0);
		
		if(StringToolKit.notBlank(phone)){
			clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			
			data = new ArrayList<LXLogBean>();
			orgId = this.getCurOrgid_Base();
			
			layout(R.layout.lx_activity_review);
			
			tp = new TitlePanel(this);
			p = new Panel(this);
			
			loadData();
			buildData();
			
			// Requests the first page of this person's logs.
			app.logBus.one.getOnePerson(phone,pageNum,50);
			
			this.init();
			
			act = this;
			
			this.addProtocol();
			
		}else{
			UIToolKit.showToastShort(context, "数据异常！");
			this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.logBus.one.getOnePerson(phone,pageNum,50);
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy so no bus or download callback reaches this activity
		// afterwards.
		this.removeProtocol();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Each map is keyed by getMyName(), so registering again under the same name replaces the
	 * earlier entry.
	 */
	public void addProtocol(){
		app.logBus.review.event.put(this.getMyName(), this);
		app.logBus.one.event.put(this.getMyName(), this);
		TransFileEventHandler.getInstance().event.put(this.getMyName(), this);
	}
	
	public void removeProtocol(){
		app.logBus.review.event.remove(this.getMyName());
		app.logBus.one.event.remove(this.getMyName());
		TransFileEventHandler.getInstance().event.remove(this.getMyName());
	}
	
	/**
	 * Binds the staff card, pull-to-refresh container and list views of lx_activity_review.
	 */
	public class Panel extends BasePanel{
		
		PullToRefreshView mPullToRefreshView = null;
		
		/**
		 * Field initializers run after super(act), so this lookup happens once BasePanel's
		 * constructor has finished.
		 */
		LinearLayout mLLayoutStaffInfo = (LinearLayout)load(R.id.staff_info_llayout_lx_activity_review);
		IconPanel mIconPanel;
		TextView mTextCurName;
		TextView mTextCurPosition;
		TextView mTextCurOrgName;
		
		ListView list;

		public Panel(Activity act) {
			super(act);
			mIconPanel = new IconPanel(act);
			
			mTextCurName = loadText(R.id.name_text_lx_activity_review);
			mTextCurPosition = loadText(R.id.position_text_lx_activity_review);
			mTextCurOrgName = loadText(R.id.org_text_lx_activity_review);
			
			mPullToRefreshView = (PullToRefreshView)load(R.id.pull_refresh_lx_activity_review);
			mPullToRefreshView.setOnHeaderRefreshListener(new MyOnHeaderRefreshListener());
			mPullToRefreshView.setOnFooterRefreshListener(new MyOnOnFooterRefreshListener());
			// Enables the footer pull that triggers MyOnOnFooterRefreshListener.
			mPullToRefreshView.setEnablePullLoadMoreDataStatus(true);
			
			list = this.loadList(R.id.list);
			list.setOnScrollListener(new AbsListView.OnScrollListener()  
	        {  
	              
	            @Override  
	            public void onScrollStateChanged(AbsListView absListView, int scrollState) 
	            {  
	                // 仅当列表静止时才去加载图片  
	                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)  
	                {  
	                	LXActivityReview.this.showImage(mFirstVisibleItem,mVisibleItemCount,list);  
	                }  	                  
	            }  
	              
	            @Override  
	            public void onScroll(AbsListView absListView, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
	            {  
	            	// Stores the visible window so showImage can use it when scrolling later
	            	// settles.
	            	LXActivityReview.this.mFirstVisibleItem = firstVisibleItem;  
	            	LXActivityReview.this.mVisibleItemCount = visibleItemCount; 
	            	
	                // 加载的任务应该由onScrollStateChanged里调用，但列表数据刷新后onScrollStateChanged并不会调用，  
	                // 因此在这里为刷新后的列表开启加载任务。  
	            	if(mBIsUpdateList && visibleItemCount > 0)
	            	{
	            		LXActivityReview.this.showImage(mFirstVisibleItem,mVisibleItemCount,list);
	            		mBIsUpdateList = false;
	            	}
	            }  
	        });
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The click position is used directly as an index into data, so the list rows
					// must follow data's order.
					LXLogBean bean = data.get(arg2);
					Intent detail = new Intent(LXActivityReview.this.context,LXActivityLogDetail.class);
					detail.putExtra("LXActivityLogEdit_TYPE", 2);
					detail.putExtra("data", bean);
					LXActivityReview.this.context.startActivity(detail);
					// Marks the log as reviewed locally; update finds it by key, copies it in and
					// rebuilds the list.
					bean.setMyReviewIt(true);
					update(bean);
				}
				
			});
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> arg0,
						View arg1, final int arg2, long arg3) {
					final LXLogBean bean = data.get(arg2);
					String[] items = {
							LXActivityReview.this.getString(R.string.relaycircle),
							LXActivityReview.this.getString(R.string.copy_content)
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(LXActivityReview.this.context,R.style.Theme_AppCompat_Light_Dialog);
					builder.setTitle(R.string.prompt);
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 forwards the log to ECircleList as a new post; item 1 copies
							// its text content to the clipboard.
							switch (which) {
							case 0:
								Intent i = new Intent(LXActivityReview.this.context, ECircleList.class);
								i.putExtra("mode", false);
								i.putExtra("isnew", true);
								i.putExtra("logbean", bean);
								LXActivityReview.this.startActivity(i);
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
		
		/**
		 * Uses the cached icon bitmap for the umid when one exists, otherwise draws the name at
		 * the given font size.
		 */
		public void setIcon(IconPanel view, int umid, String name, int fontSize){
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
			if(bm != null)
				view.setIcon(bm);
			else
				view.setIcon(name, fontSize);
		}
		
		/**
		 * Opens the staff member's personal card in the multi-card container under the address
		 * book tab name.
		 */
		public void clickStaff(StaffInfoBean u){
			Intent pcard = new Intent(LXActivityReview.this, Personal_Card.class);
			pcard.putExtra(Personal_Card.TARGET, "enterprise");
			pcard.putExtra("phone", u.getPhone());
			pcard.putExtra("clickgroupno", u.getGroupNo());
			pcard.putExtra("staff", u);
			pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
			MultiCardUtils.go(LXActivityReview.this, pcard, LXMultiCard.MultiCardType.Card, u.getName(), u.getPhone(), u.getUmid(), "enterprise", false);
		}
	}
	
	private class MyOnHeaderRefreshListener implements PullToRefreshView.OnHeaderRefreshListener {
		@Override
		public void onHeaderRefresh(PullToRefreshView view) {
			// Restarts paging from the first page.
			pageNum = 0;
			app.logBus.one.getOnePerson(phone,pageNum,50);
			// A timeout message (3) is posted 10 seconds after every request. A log in the reply
			// removes it.
			hd.sendEmptyMessageDelayed(3, 10 * 1000);
		}
	}
	
	private class MyOnOnFooterRefreshListener implements PullToRefreshView.OnFooterRefreshListener {

		@Override
		public void onFooterRefresh(PullToRefreshView view) {
			// Moves to the next page; a timeout does not step pageNum back.
			pageNum++;
			app.logBus.one.getOnePerson(phone,pageNum,50);
			hd.sendEmptyMessageDelayed(3, 10 * 1000);
		}
	}
	
	/**
	 * Looks up the staff record by phone and org, then that staff member's group by group number.
	 * It then loads the locally stored logs with isOwn==2 for this phone. It returns true only
	 * when both staff and group were found. Values are quoted by doubling single quotes, so O'Neil
	 * becomes O''Neil.
	 */
	public boolean loadData(){
		staff = StaffInforBeanDao.queryOneByPhone(phone, orgId);
		
		if(staff !=null){
			List<GroupInfoBean> gblist = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId == "+orgId+" and no == '"+quoteValue(staff.getGroupNo())+"'");
			if(gblist.size() > 0){
				group = gblist.get(0);
			}
		}

		// 转义单引号，防止拼接的查询条件被篡改
		List<LXLogBean> tempData = MyApp.db.findAllByWhere(LXLogBean.class, "orgId=="+orgId+" and userId == '"+phone.replace("'", "''")+"' and isOwn==2");
		// Skips the add when the query returns nothing.
		if(tempData!=null && tempData.size()>0)
		{
			data.addAll(tempData);
		}
		
		return staff != null && group != null;
	}
	
	/**
	 * Title precedence: show_tag 3 wins, then the bare phone if staff or group is missing;
	 * otherwise the staff card is shown with icon, name, job and the login organisation name.
	 */
	private void init(){
		if(showtag==3){
			tp.setTtile("工作日志");
		}
		else if(group == null || staff == null){
			tp.setTtile(phone+"");
		}else{
			//显示用户信息区域
			p.mLLayoutStaffInfo.setVisibility(View.VISIBLE);
			
			if (staff != null) {
				tp.setTtile(staff.getName()+"的日志");
				//设置用户名称
				String name = staff.getName();
				p.setIcon(p.mIconPanel, staff.getUmid(), name, Common.dp2px(12, this.context));
				// Tapping the avatar opens the staff member's personal card.
				p.mIconPanel.icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						p.clickStaff(staff);
					}
				});
				
				p.mTextCurName.setText(name);
				
				//设置岗位
				p.mTextCurPosition.setText(staff.getJob());
				
				//设置组织
				p.mTextCurOrgName.setText(MConfiguration.getInstance().getLoginOrgName());
			} else {
				tp.setTtile(phone);
			}
				
		}
	}
	
	/**
	 * Sorts data in place with LXLogComparator, then notifies the existing adapter or creates it
	 * on first call. Creating the adapter wires picture clicks to exeBigPicLoad.
	 */
	public void buildData(){
		LXLogComparator lc = new LXLogComparator();
		Collections.sort(data,lc);
		
		mBIsUpdateList = true;
		
		if(adapter !=null){
			adapter.notifyDataSetChanged();
		}else{
			adapter = new LXAdapterReview(this);
			adapter.setDownloadListener(new PicDownloadListener() {

				@Override
				public void myOnClick(View v,
						LXLogEnclosureBean enclosureBean,
						ArrayList<LXLogEnclosureBean> listEnclosure,
						ArrayList<String> listPicUrl, int position,int iOwner) {
					//大图预览 处理
					exeBigPicLoad(enclosureBean,listEnclosure,listPicUrl,position,iOwner);
				}
			});
			p.list.setAdapter(adapter);
		}
	}
	
	/**
	 * Message codes: 0 delete, 1 add or update, -1 review succeeded, 3 request timeout. Codes 0
	 * and 1 cancel any pending timeout and complete the header indicator when pageNum is 0, else
	 * the footer one.
	 */
	public Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					removeMessages(3);
					delete((LXLogBean)msg.obj);
					if (pageNum == 0) {
						p.mPullToRefreshView.onHeaderRefreshComplete();
					} else {
						p.mPullToRefreshView.onFooterRefreshComplete();
					}
					break;
				case 1:
					removeMessages(3);
					update((LXLogBean)msg.obj);
					if (pageNum == 0) {
						p.mPullToRefreshView.onHeaderRefreshComplete();
					} else {
						p.mPullToRefreshView.onFooterRefreshComplete();
					}
					break;
				case -1:
					UIToolKit.showToastShort(context, "签阅成功");
					update((LXLogBean)msg.obj);
					break;
				case 3:
					// 超时
					UIToolKit.showToastShort(context, "获取日志超时");
					if (pageNum == 0) {
						p.mPullToRefreshView.onHeaderRefreshTimeout();
					} else {
						p.mPullToRefreshView.onFooterRefreshTimeOut();
					}
					break;
			}
		}
	};
	
	/**
	 * Matches on userId, orgId and msgId together. For example, a bean with the same userId and
	 * orgId and msgId 7 is copied into the existing item with msgId 7; with no match it is
	 * appended. Either way buildData then re-sorts and refreshes the list.
	 */
	public void update(LXLogBean bean){
		boolean isExist = false;
		LXLogBean subItem;
		int len = data.size();
		for(int i = 0 ; i< len;i++){
			subItem = data.get(i);
			if(subItem.getUserId().equals(bean.getUserId())){
				Logger.i("userid eq");
				if(subItem.getOrgId() == bean.getOrgId()){
					Logger.i("orgid eq");
					if(subItem.getMsgId() == bean.getMsgId()){
						Logger.i("msgid eq");
						Logger.w("source:->"+bean.toString());
						Logger.w("item:->"+subItem.toString());
						isExist = true;
						subItem.copyIn(bean);//找到修改
						Logger.w("item:->"+subItem.toString());
						break;
					}
				}
			}
		}
						
		if(!isExist){
			data.add(bean);//新增
		}
		
		this.buildData();
	}
	
	/**
	 * Removes only the first item matching userId, orgId and msgId; with no match data is
	 * unchanged but the list is still rebuilt.
	 */
	public void delete(LXLogBean bean){
		LXLogBean subItem;
		int len = data.size();
		for(int i = 0 ; i< len;i++){
			subItem = data.get(i);
			if(subItem.getUserId().equals(bean.getUserId())){
				if(subItem.getOrgId() == bean.getOrgId()){
					if(subItem.getMsgId() == bean.getMsgId()){
						data.remove(i);//移除
						break;
					}
				}
			}
		}
		
		this.buildData();
	}

	/**
	 * A page of the colleague's logs: each is stored as UMService stores logs, then shown through
	 * hd (0 delete, 1 add/update).
	 */
	@Override
	public void onGetOnList(int type, LXLogBean bean, List<LXLogEnclosureBean> enclosureList) {
		// saveLog's result decides the message: true posts 1 (update), false posts 0 (delete),
		// each carrying the bean.
		hd.obtainMessage(UMService.saveLog(type, bean, enclosureList) ? 1 : 0, bean).sendToTarget();
	}

	@Override
	public void onLogReView(int result, LXLogReViewBean reviewBean) {
		if(result == 0)
        {
            //签阅成功
			List<LXLogBean> blist = MyApp.db.findAllByWhere(LXLogBean.class, "dailylogid = '"+quoteValue(reviewBean.getDailylogId())+"' and orgId=="+this.getCurOrgid_Base()+" and isOwn==2 and userId=='"+quoteValue(phone)+"'");
			Logger.w("onLogReView", "get size:"+blist.size());
			if(blist.size()>0){
				LXLogBean bean = blist.get(0);
				bean.setMyReView("");
				bean.setMyReviewIt(true);
				MyApp.db.update(bean);
				hd.obtainMessage(-1,bean).sendToTarget();
			}
        }
	}
	
	/**
	 * 转义单引号，用于拼接的查询条件中的字符串值
	 */
	private static String quoteValue(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	 
	/** 
	 * 加载当前视窗内的图片，本地不存在时下载 
	 */  
	private void showImage(int firstVisibleItem, int visibleItemCount,ListView listView) 
	{  
		if(adapter != null)
		{
			List<LXLogBean> commonData = this.data;
			LruCache<String, Bitmap> commonLruCache = adapter.getmLruCacheThumbnail();
			for(int i = firstVisibleItem;i < firstVisibleItem + visibleItemCount;i++)
			{
				LXLogBean bean = commonData.get(i);
				
				List<LXLogEnclosureBean> listDataEnclosurePic = MyApp.db.findAllByWhere(LXLogEnclosureBean.class, "dailylogid = '"+quoteValue(bean.getDailylogid())+"' and enclosuretype = 0");
				for(int j=0; listDataEnclosurePic != null && j<listDataEnclosurePic.size(); j++)
				{
					LXLogEnclosureBean data = listDataEnclosurePic.get(j);
					data.getEnclosurename();
					String strFilePath = data.getEnclosurepath();
					String strMd5 = data.getEnclosuremd5();
					if(data.getLocalstatus() == 1)	//本地文件
					{
						// Local enclosures use the "min_" prefixed file in the download folder as
						// their thumbnail path.
						strFilePath = FileUtils.getDownFilePath("min_"+data.getEnclosurename());
					}
					
					// Example: path /x/a.jpg and md5 abc give "/x/a.jpgabc_thumb"; the same string
					// tags the ImageView and becomes the download packid that dlHandler and
					// picDownloadSuccess look up.
					String key = (strFilePath + strMd5 + "_thumb");
					// No view with this tag means the thumbnail is not currently displayed, so
					// nothing is loaded for it.
					ImageView tempImg = (ImageView)listView.findViewWithTag(key);
					if(tempImg != null)
					{
						Bitmap bitmap = commonLruCache.get(key);
						if(bitmap == null)
						{
				        	 File file = null;
				             
				             if(strFilePath != null && strFilePath.length() > 0)
				             {
				            	 file = new File(strFilePath);            	 
				             }
				             
				             try
				             {
						    	 if(file != null && file.exists() && file.isFile())
						    	 {
									bitmap = FileUtils.getImage(strFilePath, 240, 320);								
						    	 }
						    	 else
						    	 {
						    		 // The download is keyed by the thumbnail key, and its
						    		 // completion is delivered through TransFileEventHandler to
						    		 // onSuccess.
						    		 MyApp.myApp.fileLoader.downloadFile(key, strFilePath, strMd5+"_min",TransFileEventHandler.getInstance());
				            	 } 
				             }
				             catch (Exception e) 
				             {
								e.printStackTrace();
							 }					             
			             }

						if(bitmap != null)
						{
							// Caches only when absent, so an existing entry for the key is never
							// replaced.
							if(commonLruCache.get(key) == null)
							{
								commonLruCache.put(key, bitmap);
							}	
							tempImg.setImageBitmap(bitmap);
						}
					}

				}


			}
		}              
    }  
	
	
	/**
	 * Handles download events posted by the TransFileEventHandler callbacks: 1 success, 2 failure
	 * or abort, 3 progress. Thumbnail downloads, whose packid ends in "_thumb", are handled only
	 * on success, so their failures and progress show nothing. Full files toast on success or
	 * failure and hide their progress view.
	 */
	private Handler dlHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			try
			{
				TransFile transFile = (TransFile)msg.obj;
				View view = p.list.findViewWithTag(transFile.getPackid());
				
				if(msg.what == 1 || !transFile.getPackid().endsWith("_thumb"))
				{
					switch(msg.what)
					{
					case 1:
						if(transFile.getPackid().endsWith("_thumb"))
						{
							picDownloadSuccess((TransFile)msg.obj);
						}
						else
						{
							UIToolKit.showToastShort(context, "下载成功");
							if(view != null)
							{
								view.setVisibility(View.GONE);
							}
						}
						break;
					case 2:
						UIToolKit.showToastShort(context, "下载失败");
						if(view != null)
						{
							view.setVisibility(View.GONE);
						}
						break;
					case 3:
						if(view != null)
						{
							if(view instanceof TextView)
							{
								view.setVisibility(View.VISIBLE);
								// arg1 and arg2 carry the transferred and total counts set in
								// onTransData.
								String level = FileUtils.getXYPercent(msg.arg1, msg.arg2);
								TextView text = (TextView)view;
								text.setText(level + "%");
							}							
						}
						break;
					}
				}								
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
		}
	};	
	

	@Override
	public void onTransData(long transfered, long total, TransFile obj) {
		// The transferred and total counts travel as int message arguments.
		dlHandler.obtainMessage(3, (int)transfered, (int)total ,obj).sendToTarget();
	}

	@Override
	public void onStart(TransFile obj) {
		// Code 0 matches no case in dlHandler, so a download start has no visible effect.
		dlHandler.obtainMessage(0, obj).sendToTarget();
	}

	@Override
	public void onFailed(TransFile file) {
		dlHandler.obtainMessage(2, file).sendToTarget();
	}
	
	@Override
	public void onAborted(TransFile file, String errorInfo) {
		// An abort is reported exactly like a failure.
		dlHandler.obtainMessage(2, file).sendToTarget();
	}
	
	@Override
	public void onSuccess(TransFile file) {
		dlHandler.obtainMessage(1, file).sendToTarget();
	}
	
	//图片下载成功
	private void picDownloadSuccess(TransFile obj)
	{	 
	    Bitmap bitmap = null;
	    if(adapter != null)
	    {
	    	 LruCache<String, Bitmap> commonLruCache = adapter.getmLruCacheThumbnail();	          
	         ImageView tempImg = (ImageView)p.list.findViewWithTag(obj.getPackid());
	         if(tempImg != null)
	         {	
	        	 File file = new File(obj.getFilePath());

				 if(file != null)
				 {
					try 
					{
						if(file.exists() && file.isFile())
						{
							bitmap = FileUtils.getImage(obj.getFilePath(), 240, 320);					
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				 }	             
				 
				 if(bitmap != null)
				 {
					if(commonLruCache.get(obj.getPackid()) == null)
					{
						commonLruCache.put(obj.getPackid(), bitmap);
					}	
					tempImg.setImageBitmap(bitmap);
				 }
	         }	          
	   }	   
	}
	
	/**
	 * A local enclosure (status 1) uses its file in the download folder without the "min_" prefix.
	 * An existing image file opens the pager at the given position, and any other existing file is
	 * handed to FileUtils.openFile. A missing file is downloaded under path plus md5, with no
	 * "_thumb" suffix, so dlHandler treats it as a full file and shows progress in the TextView
	 * with that tag.
	 */
	private void exeBigPicLoad(LXLogEnclosureBean bean,ArrayList<LXLogEnclosureBean> listEnclosure,ArrayList<String> listPicUrl,int position,int iOwner)
	{
		String path = bean.getEnclosurepath();
		if(bean.getLocalstatus() == 1)	//本地文件
		{
			path = FileUtils.getDownFilePath(bean.getEnclosurename());
		}
		
		//通过文件检测大图是否存在
		if(path != null && path.length() > 0)
     	{
     		File file = new File(path);            	 
     		
     		try
     		{
     			if(file != null && file.exists() && file.isFile())
     			{
     				String fileName = file.getName();
     				if(FileUtils.isImageFile(fileName))//检测是格式是否是图片
     				{         
     					//大图预览
     					Intent intent = new Intent(context,NewImgPagerActivity.class);
     					
     					intent.putExtra("image_enclosurelist", listEnclosure);
     			        intent.putExtra("image_index", position);
     			        startActivity(intent);
     				}   							
     				else
     				{
     					//下载后, 非图片文件操作
     					FileUtils.openFile(file,context);
     				}
     			}	
     			else //应该下载	
     			{
     				String keyVal = path + bean.getEnclosuremd5();
     				TextView textTitle = (TextView)p.list.findViewWithTag(keyVal);
     				if(textTitle != null)
     				{
     					textTitle.setVisibility(View.VISIBLE);
     					textTitle.setText("0%");
     				}
     				try
     		 		{
     		 			MyApp.myApp.fileLoader.downloadFile(keyVal, path, bean.getEnclosuremd5(),TransFileEventHandler.getInstance());	
     		 		}
     		 	    catch (Exception e) 
     		 		{
     		 			e.printStackTrace();
     		 			if(textTitle != null)
         				{
         					textTitle.setVisibility(View.GONE);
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
}
