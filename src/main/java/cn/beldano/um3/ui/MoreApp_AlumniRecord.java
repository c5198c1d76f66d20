/*
 * Shows a two-page tabbed screen: page 0 is a grid of alumni apps (items stored in the local
 * FinalDb plus three fixed entries), and page 1 is a grid of system functions. On each resume the
 * activity registers itself in GetTaxInfors.ehMap. Depending on the enterprise type, it then loads
 * stored items and/or requests items from the server. Each item arriving in onGetTaxInfor is
 * merged into localList and written to the database with its icon saved as a file. A delayed
 * handler message then rebuilds leftList, which is the same list object that TaxGridAdapter shows
 * and that RecommendItemClickListener indexes by grid position. An underline image under the two
 * tab labels is animated to follow the selected page.
 */
package cn.beldano.um3.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.adapter.TaxGridAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.protocol.tax.Protocol_GetTaxInfor;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.enterprise.EnterpriseOpener;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreApp_AlumniRecord extends BaseActivity implements Protocol_GetTaxInfor.EventHandler{
	
	/**
	 * Set in onCreate and onResume, cleared in onPause and onDestroy, so it is non-null only from
	 * a create or resume until the next pause or destroy.
	 */
	public static MoreApp_AlumniRecord instance;
	private TitlePanel titleBar;
	private TabPagerAdapter pagerAdapter;
	private View recommendView;
	private View itemView;
	
	TextView tabButton1,tabButton2;
	ImageView cursorImage;
	/**
	 * Pixel width of the viewpage_line bitmap, set by initCursor and used for every underline
	 * move.
	 */
	int cursorWidth;
	List<View> pageViews = new ArrayList<View>();
	GridView moreGrid, recommendGrid;
	LinearLayout mainPanel, panelLayout;
	ViewPager viewPager;
	FinalDb db;
	
	public TaxGridAdapter adapter;
	int cursorOffset = 0;//游标的偏移位置
	int currIndex = 0;//当前页面索引
	private final boolean enabled=true;
	/**
	 * The list TaxGridAdapter is built on; the code only clears and refills it, never reassigns
	 * it, so the adapter and the click listener keep seeing the same object. Stored or server
	 * items come first, then fixedList.
	 */
	public List<UMTaxBean> leftList = new ArrayList<UMTaxBean>();
	/**
	 * Stored and server items for the current organisation; onGetTaxInfor edits it, and the
	 * handler copies it into leftList.
	 */
	public List<UMTaxBean> localList = new ArrayList<UMTaxBean>();
	/**
	 * The three fixed entries, rebuilt by every loadTaxList call.
	 */
	public List<UMTaxBean> fixedList = new ArrayList<UMTaxBean>();
	
	
	/**
	 * Decides which localItemType received beans are stamped with: -1 when true, -2 when false.
	 */
	boolean isLocalMode = false;
	SimpleAdapter gridAdapter;
	/**
	 * Stays 0 until a company is known; filters database rows and is stamped onto received beans.
	 */
	int orgId = 0;
	/**
	 * True from onCreate until the first onPause; while true, onResume skips rebinding the grids
	 * because initViews has just bound them.
	 */
	boolean isFirstLoad;
	/**
	 * With -2, loadTaxList skips the database, so leftList starts with only the fixed items;
	 * server items are added once onResume requests them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_more_viewpage); 
		instance = this;
		titleBar = new TitlePanel(this);
		db = EnterpriseDB.getDB(context);
		titleBar.setTtile("校友录");
		titleBar.doLeft(false);
		titleBar.doRight(true);
		
			if(MyApp.myApp.company!=null){
			orgId = MyApp.myApp.company.getOrgId();
			MyApp.myApp.EnterpriseType = EnterpriseDB.getEnterpriseType(orgId);
			}
			loadTaxList(-2, MyApp.myApp.EnterpriseType);
			
			// Must be built before initViews, because bindRecommendGrid attaches the adapter only
			// when it is non-null.
			adapter = new TaxGridAdapter(leftList, this);
		initCursor();
		initViews();
		isFirstLoad = true;

		Logger.print("MoreApp_AlumniRecord onCreate isfirstload:" + isFirstLoad);
	}

	/**
	 * Loading with -2 leaves localList empty, so the handler message then redraws the grid with
	 * only the three fixed entries.
	 */
	public void refresh()
	{
		loadTaxList(-2, MyApp.myApp.EnterpriseType);
		handler.sendEmptyMessage(0);
	}

	/**
	 * Each call installs a fresh listener, replacing the previous one, so the button always
	 * matches isEnterprise at the moment of the call.
	 */
	public void updateLoginButton() {
		if (MyApp.myApp.isEnterprise) {
			titleBar.setRightTitle("注销");
			titleBar.right.setOnClickListener(new LogoutClickListener2(MoreApp_AlumniRecord.this));
		}
		else {
			titleBar.setRightTitle("登录");
			titleBar.right.setOnClickListener(new LoginClickListener2(this));
		}

	}
	
	@Override
	protected void onDestroy() {
		Logger.print("MoreApp_AlumniRecord onDestroy isfirstload"+isFirstLoad);
		instance = null;
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		
		super.onPause();
		/*
		 * 首次加载标志true设置为false 
		 */
		if (isFirstLoad) {
			isFirstLoad = false;
		}
		Logger.print("MoreAppActivity_ViewPage_LX onPause isfirstload:" +isFirstLoad);
		// Undoes the registration onResume makes under the same key, so the two keys must stay
		// identical.
		instance = null;
		MyApp.myApp.GetTaxInfors.ehMap.remove("MoreApp_AlumniRecord");
	}   
 
	@Override
	protected void onResume() { 
		super.onResume();
		Logger.print("MoreApp_AlumniRecord onResume isfirstload:" +isFirstLoad + " currIndex:"+currIndex);
		// Registers before any request below is sent, so replies can reach onGetTaxInfor.
		MyApp.myApp.GetTaxInfors.ehMap.put("MoreApp_AlumniRecord", this);
		instance = this;

		// Type 1 shows stored items and, if logged in, requests with account type 3 and the user
		// name; type 2 requests with the account's own type and tax_username without loading
		// stored items; type 0 and non-enterprise users get the fixed items only.
		if (MyApp.myApp.isEnterprise) {
			orgId = MyApp.myApp.company.getOrgId();
			MyApp.myApp.EnterpriseType = EnterpriseDB.getEnterpriseType(orgId);
			Logger.print("onresume app.EnterpriseType:" + MyApp.myApp.EnterpriseType);
			
			if (MyApp.myApp.EnterpriseType == 1) {
					loadTaxList(-1, MyApp.myApp.EnterpriseType);
					adapter.notifyDataSetChanged();
					// Makes beans that arrive later get localItemType -1, the same value the
					// database query in getlocalShowData filters on, so they reappear on the next
					// type 1 load.
					isLocalMode = true;

					/* 
					 * 登录时创建长连接获取数据
					 */
					if (MyApp.myApp.getLoginFlag()) {
						String userName = MyApp.myApp.myName;
						try {
							// A failed request is only printed; the stored items already loaded
							// stay on screen.
							MyApp.myApp.GetTaxInfors.getTaxInfor(orgId, DataManager.getInstance().mySelf().UMId() ,(byte)0, 0, 0, 3 , userName);
						} catch (Exception e) {
							
							e.printStackTrace();
						}
					}
			} else 
				
			if(MyApp.myApp.EnterpriseType == 2){
				// This branch leaves isLocalMode at whatever value it already had.
				int enterpriseType = MyApp.myApp.accountType;
				String url = MyApp.myApp.tax_username;
				
				try {
					MyApp.myApp.GetTaxInfors.getTaxInfor(orgId, DataManager.getInstance().mySelf().UMId(),(byte)0, 0, 0,enterpriseType , url);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}else if(MyApp.myApp.EnterpriseType == 0){
				refresh();
				isLocalMode = false;
			}
		} else if (!MyApp.myApp.isEnterprise) {
			refresh();
			isLocalMode = false;
		}
		/*
		 * 游标正确定位
		 */
		if (!isFirstLoad) {
			/*
			 * 第一次进入不需要刷新
			 */
			
			initGridAdapter();
			bindRecommendGrid();
			initMoreGrid();
			initRecommendGrid();
			isFirstLoad = false;
			
			/*
			 * 游标初始化
			 */
			if (currIndex == 1) {
				int one = cursorOffset * 2+cursorWidth;
				Animation animation = new TranslateAnimation(cursorOffset, one, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(0);
				cursorImage.startAnimation(animation);
			}
		}
		
		// Done last, because login state may have changed while another screen was on top.
		updateLoginButton();
	}

	/**
	 * Both inflated pages contain an R.id.app_gridlist, so each grid is looked up inside its own
	 * page view rather than through the activity.
	 */
	public void initViews() {
		
		/* ViewPage */
		recommendView = getLayoutInflater().inflate(R.layout.umrecommend_grid_viewpage, null);
		itemView = getLayoutInflater().inflate(R.layout.app_more_viewpage_item, null);
		// Page order matters: index 0 is the alumni grid and index 1 the system grid, matching the
		// tab buttons and the cursor arithmetic.
		pageViews.add(recommendView);
		pageViews.add(itemView);

		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		cursorImage = (ImageView) findViewById(R.id.cursor);
		tabButton1 = (TextView) findViewById(R.id.main_btn1);
		tabButton2 = (TextView) findViewById(R.id.main_btn2);
		tabButton1.setText("校友录");
		tabButton2.setText("系统管理");
		
		pagerAdapter = new TabPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
		viewPager.setCurrentItem(0);
		
		// currIndex is 0 on the first call, so tab 1 starts highlighted; after that
		// TabPageChangeListener sets both colours.
		if (currIndex == 0) {
			tabButton1.setTextColor(Color.parseColor("#005999"));
			tabButton2.setTextColor(Color.parseColor("#333333"));
		}
		
		tabButton1.setOnClickListener(new TabOneClickListener(this));
		tabButton2.setOnClickListener(new TabTwoClickListener(this));
		recommendGrid = (GridView) recommendView.findViewById(R.id.app_gridlist);
		recommendGrid.setNumColumns(4);
		
		moreGrid = (GridView) itemView.findViewById(R.id.app_gridlist);
		moreGrid.setNumColumns(4);


		mainPanel = (LinearLayout) itemView.findViewById(R.id.main);
		panelLayout = (LinearLayout)itemView.findViewById(R.id.panel);

		// bindRecommendGrid relies on the adapter built in onCreate before this method runs.
		initMoreGrid();
		initRecommendGrid();
		initGridAdapter();
		bindRecommendGrid();
		
	}
	/*
	 * 游标初始化
	 */
	/************************游标相关代码******************************/
	private void initCursor() {
		// Looked up here as well, because initCursor runs before initViews.
		cursorImage = (ImageView) findViewById(R.id.cursor);
		//根据图片得到游标的宽度
		cursorWidth = BitmapFactory.decodeResource(getResources(), R.drawable.viewpage_line).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenW = dm.widthPixels;
		System.out.println("bmpw:"+cursorWidth + "screenW:" + screenW);
		// Centres the line inside the left half of the screen. For example, a 720 px screen and a
		// 120 px line give (360 - 120) / 2 = 120.
		cursorOffset = (screenW/2-cursorWidth) / 2;
		Matrix matrix=new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        System.out.println("offset:"+cursorOffset);
        // The matrix shifts the drawn line within the view; page changes then translate the whole
        // view by multiples of offset*2+width.
        cursorImage.setImageMatrix(matrix);//设置游标的偏移位置
	}
	
	/**
	 * @Description: 每次刷新更多页Appgrid图标项值
	 */
	private void initGridAdapter() {
		/*******************************************************************
		 * grid设置部分
		 ******************************************************************/
			gridAdapter = new SimpleAdapter(
					context,
					buildMenuItems(),
					cn.beldano.umlxe.R.layout.item_grid_enterprise_or_personal_app,
					new String[] { "icon", "text" },
					new int[] { cn.beldano.umlxe.R.id.icon,
							cn.beldano.umlxe.R.id.text });
			// A new SimpleAdapter each time, mapping the "icon" and "text" keys to the item views;
			// the "id" key is not shown but is read back by MoreItemClickListener.
			moreGrid.setAdapter(gridAdapter);
		
	}

	private void bindRecommendGrid() {

		
		// The same adapter object is reattached on every resume, and it keeps reading leftList.
		if(adapter != null){
			/*
			 * adapter初始化必须在recommendGrid.setAdapter(adapter);之前
			 */
			recommendGrid.setAdapter(adapter);
		}
	}

	/**
	 * 工具栏监听事件
	 */
	private void initMoreGrid() {
		// A colour of 0 is fully transparent, so pressing an item shows no highlight.
		moreGrid.setSelector(new ColorDrawable(0)); // 去除点击效果
		moreGrid.setOnItemClickListener(new MoreItemClickListener(this));

	}

	private void initRecommendGrid() {
		recommendGrid.setSelector(new ColorDrawable(0)); // 去除点击效果
		recommendGrid.setOnItemClickListener(new RecommendItemClickListener(MoreApp_AlumniRecord.this));

	}

	/**
	 * The button is updated immediately with whatever isEnterprise holds at that moment; any later
	 * change is picked up on the next onResume.
	 */
	public void showEnterpriseDialog() {
		new EnterpriseOpener(context).open();
		updateLoginButton();
	}

	
	/************************工具栏集合创建******************************/
	private ArrayList<HashMap<String, Object>> buildMenuItems() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item = null;

		// The text and icon arrays are parallel, and index i becomes the item's "id", which
		// MoreItemClickListener uses to index its screens array. Adding or reordering an entry
		// means changing all three arrays together.
		String[] items_text = new String[] { "创建组织",
				"我的名片", "系统设置",
				"流量统计",
				"精品推荐", "建议反馈","推荐下载", "关于" };
		int[] items_icon = new int[] {R.drawable.item_grid_appmore_create_org,
				R.drawable.item_grid_appmore_mypersonalinfor, R.drawable.item_grid_appmore_umset,
				R.drawable.item_grid_appmore_flowstatistic,
				R.drawable.item_grid_appmore_recommend, R.drawable.item_grid_appmore_feedback,R.drawable.item_grid_appmore_download_qrcode, R.drawable.item_grid_appmore_about };

		int i;
		for (i = 0; i < items_text.length; i++) {
			item = new HashMap<String, Object>();
			item.put("text", items_text[i]);
			// An icon id of 0 is stored as null rather than as a resource number.
			if (items_icon[i] != 0)
				item.put("icon", items_icon[i]);
			else
				item.put("icon", null);
			item.put("id", i);
			items.add(item);
		}

		return items;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		// Item id 0 is the value that onMenuItemSelected switches on.
		menu.add(0, 0, 0, R.string.exit); 
		return super.onCreateOptionsMenu(menu);
	}

	//菜单项选择时触发的事件
	  @Override
	    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	        switch (item.getItemId()) {
	         //具体的菜单项的功能
	         case 0: 
	        	 UIToolKit.showExitDialog(this);
	            break;
	        }
	         return super.onMenuItemSelected(featureId, item);
	  }
	  
	  @Override
	  public void onBackPressed() {
		  Logger.debug("onBackPressed", "MoreActivity onKeyPressed!");
		  // Back does not finish this activity; it only brings up the main window.
		  UIToolKit.showMainWindow();
	  }
	
	  
		/**
		 * Only result 0 with a non-null bean changes anything; any other result is just logged.
		 */
		@Override
		public void onGetTaxInfor(int result, List<Object> l_args, UMTaxBean tax, int allcount,
				int unreadcount) {
			
			Logger.log("MoreApp_UmTax", "MoreApp_AlumniRecord onGetTaxInfor result:"+result+" allcount:"+allcount+" leftlist.size:"+leftList.size());
			
			if(result==0){
				
				if(tax!=null){
					// These stamps make the saved row match the enterprise type, orgid and
					// localItemType that getlocalShowData later filters by.
					tax.setEnterpriseType(MyApp.myApp.EnterpriseType);
					tax.setOrgid(orgId);
					if(isLocalMode){
						tax.setLocalItemType(-1);
					}else if(!isLocalMode){
						tax.setLocalItemType(-2);
					}
					// A bean is matched by id and orgid. If its showState is non-zero, the match
					// is removed; if zero, the match is replaced. An unmatched bean is appended
					// only when its state is 0.
					if(localList.size() != 0){
						boolean isExist = true;
						for (int i = 0; i < localList.size(); i++) {
							UMTaxBean localTax = localList.get(i);
							if (localTax.getLocalItemType()>0) {
								continue;
							}
							
							if (tax.getId() == localTax.getId() && tax.getOrgid() == localTax.getOrgid()) {
								if (tax.getLocalShowState() != 0) {
									localList.remove(i);
								} else if(tax.getLocalShowState() == 0){
									localList.set(i, tax);
								}
								isExist = false;
								Logger.log("protocol ", "11111111111111111111111111");
								// Removing the pending message before re-posting collapses bursts
								// into one redraw: beans arriving 100 ms apart trigger a single
								// rebuild 500 ms after the last one.
								handler.removeMessages(0);
								handler.sendEmptyMessageDelayed(0, 500);
								break;
							}
							
						}
						if (isExist) {
							if (tax.getLocalShowState() == 0) {
								localList.add(tax);
							}
							
							Logger.log("protocol ", "adddddddddddddddddddddddd");
							handler.removeMessages(0);
							handler.sendEmptyMessageDelayed(0, 500);
						}
					} else {
						if (tax.getLocalShowState() == 0) {
							localList.add(tax);
						}
						Logger.log("protocol ", "000000000000000000000000");
						handler.removeMessages(0);
						handler.sendEmptyMessageDelayed(0, 500);

					}
					
					// Every accepted bean is written to the database, including ones just removed
					// from the list.
					taxSave(tax);
				}
			}
			
		}
		  
		/**
		 * 构建本地页面的组织图标GridList，-1时加载本地存储的组织图标
		 * @param localitemtype
		 * @param enterpriseType
		 */
		private void loadTaxList(int localitemtype, int enterpriseType) {
			// Both lists are emptied first. For example, two stored rows give leftList a size of
			// 5: positions 0 and 1 are stored items, and 2 to 4 are the fixed entries.
			leftList.clear();
			localList.clear();
			
			if (localitemtype == -1) {//企业
				List<UMTaxBean> tempList = getlocalShowData(localitemtype, enterpriseType, orgId);
				if (tempList != null && tempList.size()>0) {
					localList.addAll(tempList);
				}
				leftList.addAll(localList);
			}
			
			/*
			 * fixedList ITEM(固定应用)，编号为：10001，10002，10003。
			 */
			fixedList = createDefaultItems(10000);
			
			leftList.addAll(fixedList);//加入固定应用到GridList
			
		
		}
		
		/**
		 * 
		 * @param localitemtype -1为本地存储的item
		 * @param enterpriseType
		 * @param orgid 过滤从数据库中取出的值
		 * @return
		 */
		private List<UMTaxBean> getlocalShowData(int localitemtype, int enterpriseType, int orgid) {
			List<UMTaxBean> tempList = null;
			Logger.log("tax", "getlocalShowData localitemtype:"+localitemtype+" enterprisetype:"+enterpriseType+" orgid:"+orgid);
			
			// For -2 the query always uses enterpriseType 0, whatever type was passed in.
			int btype = enterpriseType;
			if(localitemtype == -2){
				btype = 0;
			}
			
			//只取LocalShowState为0的应用
			String where = "localShowState==0 And localItemType==" + localitemtype + "  And enterpriseType==" + btype + "  And orgid==" + orgid;
			tempList = db.findAllByWhere(UMTaxBean.class, where,"id");
			
			if(tempList!=null && tempList.size()>0){
				Logger.log("tax", "tempList.size():"+tempList.size());
				for (int i = 0; i < tempList.size(); i++) {
					UMTaxBean umTaxBean = tempList.get(i);
					Logger.log("tax", "id:"+umTaxBean.getId()+" title:"+umTaxBean.getSCaption()+"img[]:"+umTaxBean.getImgbyte()+" image:"+umTaxBean.getImage());
				}
				
			}
			return tempList;
		}
	
		/*
		 * 保存应用的名称和图标到本地
		 */
		private void taxSave(UMTaxBean tax){
			Logger.log("tax","tax.getId():"+tax.getId());
			
			// An existing row is found by id alone, without checking orgid.
			List<UMTaxBean> tempList =db.findAllByWhere(UMTaxBean.class, "id=="+tax.getId());
		
			UMTaxBean taxBean=null;
			if (tempList != null) {
				Logger.log("tax", "SaveTax templist.size():"+tempList.size());
				if(tempList.size()>0){
					taxBean = tempList.get(0);
				}
			}

			
			String filename = null;
			// State 2 means deletion, so no icon is written. Otherwise the bytes are decoded and
			// saved as a JPEG; filename stays null if either the decode or the write fails.
			if (tax.getLocalShowState() != 2) {//删除的不需要保存icon
				Bitmap b = BitmapFactory.decodeByteArray(tax.getImgbyte(), 0, tax.getImgbyte().length);
				filename = saveBitmapToSd(b, toFileName(tax.getSCaption()) + ".jpg");
			}
			
			Logger.log("tax", "filename:"+filename);
			if (filename != null) {
				tax.setImage(filename);
			}
			
			// For an existing row, state 2 deletes it by id0 along with its icon file. Otherwise a
			// newly written icon replaces the old file, or the old path is kept when no new file
			// was written.
			if (taxBean != null) {
					if(tax.getLocalShowState() == 2){//删除应用
					Logger.log("tax", "taxdb delete tax.getid():"+tax.getId());
					db.deleteById(UMTaxBean.class, taxBean.getId0());
					if (taxBean.getImage() != null) {
						File file = new File(taxBean.getImage());
						if (file.isFile() && file.exists()) {
							file.delete();
						}
					}
				}else{
					if (filename != null && taxBean.getImage() != null) {
						Logger.log("tax", "filename:"+filename+"taxbean.getImage():"+taxBean.getImage());
						File file = new File(taxBean.getImage());
						if (file.isFile() && file.exists()) {
							file.delete();
						}
					} else if(filename == null){
						String image = taxBean.getImage();
						Logger.log("tax", "update set  image:"+image);
						tax.setImage(image);
					}
					// Copying the row key makes db.update overwrite that row instead of adding
					// one.
					tax.setId0(taxBean.getId0());
					Logger.log("tax", "taxdb update tax.getid():"+tax.getId() + " tax.getImage():"+tax.getImage());
					db.update(tax);
				}
			} else {
				Logger.log("tax", "taxdb save tax.getid():"+tax.getId());
				db.save(tax);
			} 
		}
		
		private static String toFileName(String caption) {
			// String.valueOf turns a null caption into "null", and slashes become underscores so a
			// caption cannot add directories: "a/b" gives "a_b".
			return String.valueOf(caption).replace('/', '_').replace('\\', '_');
		}

		/**
		 * @Description: 将bitmap保存为图片。
		 * @param bitmap
		 * @param imagename
		 * @return 图片文件的绝对路径，失败时为null
		 */
		private String saveBitmapToSd(Bitmap bitmap, String imagename) {
			String filename = null;
			// Returns null for a missing bitmap, when no file can be obtained, or on any stream
			// error; otherwise returns the absolute path.
			if (bitmap == null) {
				return null;
			} else {
				// The millisecond prefix gives two saves of the same caption different file names.
				File imageFile = FileUtils.getPicFile(System.currentTimeMillis() + imagename);
				Logger.print("storeInSD imagefile " + (imageFile == null) + "  name:"+imagename);
				if (imageFile == null) {
					return null;
				}
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(imageFile);
					// Quality 100 is the highest JPEG quality.
					bitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					try {
						out.close();
					} catch (IOException e2) {
					}
					return null;
				}
				Logger.print("imageFile.getName()=="+imageFile.getAbsolutePath());
				filename = imageFile.getAbsolutePath();
			}
			return filename;
		}	
		private List<UMTaxBean> createDefaultItems(int id0){
			// With 10000 as the base, the ids are 10001 to 10003. The localItemTypes 1, 2 and 3
			// are what RecommendItemClickListener switches on to open local screens.
			List<UMTaxBean> l=new ArrayList<UMTaxBean>();
			
			UMTaxBean tax5 = new UMTaxBean();
			tax5.setId(id0 + 1);
			tax5.setSCaption("云记事本");
			//本地化模式
			tax5.setLocalItemType(1);
			l.add(tax5);
			
			UMTaxBean tax6 = new UMTaxBean();
			tax6.setId(id0 + 2);
			tax6.setSCaption("文件夹");
			//本地化模式
			tax6.setLocalItemType(2);
			l.add(tax6);
			
			
			UMTaxBean tax7 = new UMTaxBean();
			tax7.setId(id0 + 3);
			tax7.setSCaption("云通讯录");
			//本地化模式
			tax7.setLocalItemType(3);
			l.add(tax7);
			
			return l;
		}
		
		/**
		 * Any message, whatever its what value, rebuilds the adapter's list from the stored and
		 * fixed items and redraws the recommend grid.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// The order stored-then-fixed must match loadTaxList, so that grid positions line
				// up with leftList indices.
				leftList.clear();
				leftList.addAll(localList);
				leftList.addAll(fixedList);
				adapter.notifyDataSetChanged();
			};
		};
	  

	/** The pages of the view pager. */
	static class TabPagerAdapter extends PagerAdapter {
		private final MoreApp_AlumniRecord act;

		TabPagerAdapter(MoreApp_AlumniRecord act) {
			this.act = act;
		}

		@Override
		public int getCount() {
			// Pages are the two views built in initViews. instantiateItem adds the stored view
			// itself, so pages are reused rather than recreated, and identity comparison is enough
			// for isViewFromObject.
			return act.pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = act.pageViews.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** Moves the underline to the chosen page, colours its tab and keeps the page index. */
	static class TabPageChangeListener implements ViewPager.OnPageChangeListener {
		private final MoreApp_AlumniRecord act;

		TabPageChangeListener(MoreApp_AlumniRecord act) {
			this.act = act;
		}

		@Override
		public void onPageSelected(int index) {
			// Moves from the old page's position to the new one. For example, with offset 120 and
			// width 120, one is 360, so going from page 0 to page 1 animates from 0 to 360 px.
			int one = act.cursorOffset * 2 + act.cursorWidth;
			Animation animation = new TranslateAnimation(one * act.currIndex, one * index, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			act.cursorImage.startAnimation(animation);
			// Updated only after the animation is built, because the start point reads the old
			// index.
			act.currIndex = index;
			act.tabButton1.setTextColor(Color.parseColor(index == 0 ? "#005999" : "#333333"));
			act.tabButton2.setTextColor(Color.parseColor(index == 1 ? "#005999" : "#333333"));
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** Shows page 0. */
	static class TabOneClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord act;

		TabOneClickListener(MoreApp_AlumniRecord act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.viewPager.setCurrentItem(0);
		}
	}

	/** Shows page 1. */
	static class TabTwoClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord act;

		TabTwoClickListener(MoreApp_AlumniRecord act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.viewPager.setCurrentItem(1);
		}
	}

	/** "注销": after a confirmation, logs out of the organisation and starts again at activation. */
	static class LogoutClickListener2 implements View.OnClickListener {
		private final MoreApp_AlumniRecord act;

		LogoutClickListener2(MoreApp_AlumniRecord act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(act).setTitle("提示").setMessage("确定退出组织吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the last organisation and logs out, then starts activation in
							// a new task and finishes both the main screen and this one.
							MyApp.myApp.setLong(MyApp.LastOrg, 0);
							MyApp.myApp.logout.logout();
							Intent intent = new Intent(act, ActivateMainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							act.startActivity(intent);
							if (MainActivity.act != null) {
								MainActivity.act.finish();
							}
							act.finish();
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/** "登录": the organisation login. */
	static class LoginClickListener2 implements View.OnClickListener {
		private final MoreApp_AlumniRecord act;

		LoginClickListener2(MoreApp_AlumniRecord act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, LoginEnterprise.class));
		}
	}

	/** The system items, by the "id" buildMenuItems gives each. */
	static class MoreItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreApp_AlumniRecord act;

		MoreItemClickListener(MoreApp_AlumniRecord act) {
			this.act = act;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The "id" stored by buildMenuItems indexes screens; index 0 ("创建组织") has no screen
			// and opens the organisation dialog instead.
			int item = (Integer) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("id");
			Class<?>[] screens = { null, Personal_Card.class, UMSystemSetting_New.class, FlowStatActivity2.class,
					UmRecommend.class, FeedBackActivity.class, UMQRCodeDownload.class, AboutActivity.class };
			if (screens[item] == null) {
				act.showEnterpriseDialog();
				return;
			}
			Intent intent = new Intent(act, screens[item]);
			// Only the business-card screen gets an extra telling it which screen opened it.
			if (item == 1) {
				intent.putExtra(Personal_Card.TARGET, "OthersActivity");
			}
			act.startActivity(intent);
		}
	}

	/**
	 * The alumni apps: the fixed entries (1 notebook, 2 files, 3 cloud contacts) open their
	 * screens, the server's open their page in the browser.
	 */
	static class RecommendItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreApp_AlumniRecord act;

		RecommendItemClickListener(MoreApp_AlumniRecord act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes leftList directly, which works because the adapter shows that
			// same list.
			UMTaxBean tax = act.leftList.get(position);
			Intent intent;
			switch (tax.getLocalItemType()) {
			case 1:
				intent = new Intent(act, LXActivityNotePad.class);
				break;
			case 2:
				intent = new Intent(act, FileExplorerNext.class);
				intent.putExtra("filetag", 0);
				intent.putExtra("isonlycheck", true);
				break;
			case 3:
				intent = new Intent(act, AddressBook_Internet.class);
				break;
			default:
				// Any other localItemType, such as -1 or -2 for server items, opens the web screen
				// with the whole bean as an extra.
				intent = new Intent(act, UMWebBowser.class);
				intent.putExtra("bean", tax);
				break;
			}
			act.startActivity(intent);
		}
	}
}
