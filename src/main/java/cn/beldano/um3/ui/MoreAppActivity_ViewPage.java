/*
 * Shows a two-page pager: a grid of recommended apps and a grid of menu entries, with a tab row
 * and an animated underline that follow the current page. Recommendations first load from the
 * local FinalDb table, then are requested through the shared recommend service in MyApp. Each
 * answer reaches onGetRecommendApp, where it is merged into the cached list by title and version
 * and stored with its image written to a file. A handler message then refreshes the grid and ends
 * the loading dialog, and a delayed message ends it after 8 seconds if nothing arrives. While the
 * activity is resumed it is registered in the service's handler map under its class name, and the
 * menu grid is rebuilt on every resume.
 */
package cn.beldano.um3.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.adapter.RecommendAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Protocol_Recommend;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EnterpriseOpener;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreAppActivity_ViewPage extends BaseActivity implements Protocol_Recommend.EventHandler{

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static MoreAppActivity_ViewPage instance = null;
	GridView recommendGrid;
	RecommendAdapter recommendAdapter;
	
	/**
	 * When set, onResume skips the refetch once and then clears the flag.
	 */
	boolean fromWebBrowser;
	boolean recommendDone;
	/**
	 * True only between onCreate and the first onResume, so the fetch that initViews already
	 * started is not repeated on that resume.
	 */
	boolean firstLaunch;
	
	FinalDb db;
	
	GridView moreGrid;
	SimpleAdapter moreAdapter;
	LinearLayout mainLayout;
	LinearLayout panelLayout;

	private TitlePanel titleBar;

	ViewPager viewPager;

	private RecommendPagerAdapter pagerAdapter;
	List<View> pageViews = new ArrayList<View>();
	private View recommendPage;
	private View menuPage;
	TextView tab1, tab2;
	ImageView cursor;
	int cursorWidth;
	/**
	 * Pixels from the left edge of a half-screen slot to the underline, computed in initCursor and
	 * also used by PageChangeListener to size each step.
	 */
	int cursorOffset = 0;
	
	Dialog loadingDialog;

	/**
	 * Becomes 1 after the first handler message, whether timeout or update, so later resumes close
	 * the loading dialog at once.
	 */
	int loadStatus = 0;
	List<Recommend> recommendList = new ArrayList<Recommend>();
	/**
	 * Cached recommendations from the database merged with network answers, and the list given to
	 * the recommend grid's adapter.
	 */
	List<Recommend> cachedRecommends = new ArrayList<Recommend>();

	private Handler handler = new MessageHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_more_viewpage);

		instance = this;
		titleBar = new TitlePanel(this);

		db = EnterpriseDB.getDB(context);

		titleBar.setTtile("税务门户");
		titleBar.doLeft(false);

		initCursor();
		// initCursor runs first because initViews reads the cursor view again and
		// PageChangeListener needs cursorWidth and cursorOffset.
		initViews();

		firstLaunch = true;
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here means answers that arrive while paused are not delivered to this
		// activity.
		MyApp.myApp.getRecommendApp.ehMap.remove("MoreAppActivity_ViewPage");
	}

	@Override
	protected void onResume() {
		super.onResume();

		MyApp.myApp.getRecommendApp.ehMap.put("MoreAppActivity_ViewPage", this);
		Logger.info("isfromWebBrowser:" + fromWebBrowser);

		if (!fromWebBrowser && !firstLaunch) {
			fetchRecommend();
		}
		// Closes a dialog that fetchRecommend has just shown when there is already something to
		// display or a load already finished once.
		if (cachedRecommends.size() > 0 || loadStatus == 1) {
			loadingDialog.dismiss();
		}
		fromWebBrowser = false;

		firstLaunch = false;

		// firstLaunch was just set to false, so the menu is rebuilt on every resume and picks up
		// any change in MyApp.myApp.isEnterprise.
		if (!firstLaunch) {
			initMenuGrid();
		}
	}

	public void initViews() {
		LayoutInflater inflater = getLayoutInflater();
		recommendPage = inflater.inflate(R.layout.umrecommend_grid_viewpage,
				null);
		menuPage = inflater.inflate(R.layout.app_more_viewpage_item, null);

		pageViews.add(recommendPage);
		pageViews.add(menuPage);

		// The two pages are inflated with no parent; RecommendPagerAdapter attaches and detaches
		// them.
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);

		// Must come before fetchRecommend, which shows this dialog.
		createLoadingDialog();

		pagerAdapter = new RecommendPagerAdapter(this);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeListener(this));

		cursor = (ImageView) findViewById(R.id.cursor);

		tab1 = (TextView) findViewById(R.id.main_btn1);
		tab2 = (TextView) findViewById(R.id.main_btn2);

		tab1.setOnClickListener(new TabOneClickListener(this));
		tab2.setOnClickListener(new TabTwoClickListener(this));
		
		// Registered before the first fetch so that an early answer already finds this handler.
		MyApp.myApp.getRecommendApp.ehMap.put("MoreAppActivity_ViewPage", this);

		recommendGrid = (GridView) recommendPage.findViewById(R.id.app_gridlist);
		recommendGrid.setNumColumns(4);

		// Each stored entry becomes the starting list, so the grid shows old data while the
		// network request is pending; with no rows the empty list from the field stays.
		List<Recommend> tmpList = db.findAll(Recommend.class);
		if (tmpList.size() > 0) {
			for (int i = 0; i < tmpList.size(); i++) {
				Recommend recommend = tmpList.get(i);
				Logger.info("init rec.getDetail():" + recommend.getDetail());
				Logger.info("init rec.getImage():" + recommend.getImage());
				Logger.info("init rec.getTitle():" + recommend.getTitle());
			}

			cachedRecommends = tmpList;
		}

		recommendAdapter= new RecommendAdapter(this, (ArrayList) cachedRecommends);

		recommendGrid.setAdapter(recommendAdapter);

		// The dialog is shown here and stays open only when the cache is empty; otherwise the next
		// step closes it and new data arrives quietly.
		fetchRecommend();

		if (cachedRecommends.size() > 0) {
			loadingDialog.dismiss();
		}

		moreGrid = (GridView) menuPage.findViewById(R.id.app_gridlist);
		moreGrid.setNumColumns(4);
		mainLayout = (LinearLayout) menuPage.findViewById(R.id.main);
		panelLayout = (LinearLayout) menuPage.findViewById(R.id.panel);

		initMenuGrid();

		initMenuListener();
	}

	private void initCursor() {
		cursor = (ImageView) findViewById(R.id.cursor);
		Bitmap mBm = BitmapFactory.decodeResource(getResources(),
				R.drawable.viewpage_line);
		cursorWidth = mBm.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenW = dm.widthPixels;
		System.out.println("bmpw:" + cursorWidth + "screenW:" + screenW);

		// Centres the underline in the left half of the screen; for a 720-pixel screen and a
		// 100-pixel image, (360 - 100) / 2 = 130.
		cursorOffset = (screenW / 2 - cursorWidth) / 2;

		Matrix matrix = new Matrix();
		matrix.postTranslate(cursorOffset, 0);
		// 根据分辨率将view的Animation对象matrix移到指定位置
		System.out.println("offset:" + cursorOffset);
		cursor.setImageMatrix(matrix);
	}

	@Override
	public void onGetRecommendApp(int state, List<Object> errors,
			Recommend rec) {
		Logger.info("onGetRecommendApp result:" + state + " rec.getversion:" + rec.getVersion());
		if (state == 0) {
			// Cancels the 8-second timeout posted by fetchRecommend, since an answer arrived.
			handler.removeMessages(1);
			boolean isFound = false;
			boolean isNeedUpdate = false;

			// Entries are matched by title; a cached entry is replaced when the new one has a
			// higher version, or when the device is offline and the cached entry has no image
			// bytes.
			if (!recommendDone) {
				for (int i = 0; i < cachedRecommends.size(); i++) {
					Recommend cRec = cachedRecommends.get(i);
					if (cRec.getTitle().equals(rec.getTitle())) {
						isFound = true;
						if (!MobileToolKit.isNetworkConnected(MyApp.myApp)) {
							if (cachedRecommends.get(i).getImgbyte() == null) {
								cachedRecommends.set(i, rec);
								isNeedUpdate = true;
							}
						}
						if (cRec.getVersion() < rec.getVersion()) {
							cachedRecommends.set(i, rec);
							isNeedUpdate = true;
						}
					}
				}
				// A title not yet cached is appended, so the grid grows by one entry.
				if (!isFound) {
					cachedRecommends.add(rec);
					isNeedUpdate = true;
				}
				// Saved whether or not the list changed, so the stored row and its image file
				// follow every successful answer.
				saveRecommend(rec);
				
				// The change is posted through the handler so that notifyDataSetChanged runs on
				// the thread that created the handler, which is the one that built the views.
				if (isNeedUpdate) {
					Message currentMsg = handler.obtainMessage();
					currentMsg.arg1 = 2;
					currentMsg.obj = rec;
					currentMsg.sendToTarget();
				}
			}
		} 
	}
	
	public void fetchRecommend() {
		String netType = MobileToolKit.getCurrrentConnectionName(context);
		// An empty connection name means no network; only a toast is shown, and no dialog or
		// timeout is set.
		if (!netType.equals("")) {
			// A failing request is only printed; the dialog still opens and the timeout below
			// still closes it.
			try {
				MyApp.myApp.getRecommendApp.getRecommendApp(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadingDialog.show();

			// give up waiting for the recommend list after 8 seconds
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			msg.what = 1;
			// Tagged with what 1 so onGetRecommendApp can cancel it with removeMessages(1); arg1 1
			// tells MessageHandler not to refresh the grid.
			handler.sendMessageDelayed(msg, 8000L);
		} else {

			UIToolKit.showToastShort(context, getString(R.string.no_network_prompt));
		}
	}

	private void initMenuGrid() {
		// A new adapter each time, because the first entry depends on MyApp.myApp.isEnterprise.
		moreAdapter = new SimpleAdapter(context,
				buildMenuItems(MyApp.myApp.isEnterprise), R.layout.item_grid_moreapp,
				new String[] { "icon", "text" },
				new int[] { R.id.icon, R.id.text });
		moreGrid.setAdapter(moreAdapter);
	}

	private void initMenuListener() {
		moreGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		moreGrid.setOnItemClickListener(new MenuItemClickListener(this));
	}

	private ArrayList<HashMap<String, Object>> buildMenuItems(boolean isEnterprise) {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> item;

		// Names and icons are matched by index, so both arrays must keep the same length and
		// order; the "id" put below is that index, and MenuItemClickListener switches on it.
		String[] itemNames = new String[] { "维护组织", "我的名片", "我的文件夹", "云通讯录", "系统设置", 
				 "流量统计", "精品推荐", "建议反馈", "关于" };

		int[] itemIconIds = new int[] { R.drawable.x_bg_icon_appmore_repair_org,
				R.drawable.x_bg_icon_appmore_mypersonalinfor,
				R.drawable.x_bg_icon_appmore_myfile,
				R.drawable.x_bg_icon_appmore_addressbook_internet,
				R.drawable.x_bg_icon_appmore_umset,
				R.drawable.x_bg_icon_appmore_flowstatistic,
				R.drawable.x_bg_icon_appmore_recommend, 
				R.drawable.x_bg_icon_appmore_feedback,
				R.drawable.x_bg_icon_appmore_about };

		int numItems = itemNames.length;

		for (int i = 0; i < numItems; i++) {
			item = new HashMap<String, Object>();
			
			
				// Without an enterprise the first entry is replaced by another label and icon, but
				// keeps id 0.
				if (!isEnterprise && i == 0) {
					item.put("text", "创建组织");
					item.put("icon", R.drawable.x_bg_icon_appmore_create_org);
				} else {
					item.put("text", itemNames[i]);
					// An icon id of 0 is stored as null.
					if (itemIconIds[i] != 0) {
						item.put("icon", itemIconIds[i]);

					} else {
						item.put("icon", null);
					}
				}
			

			item.put("id", i);
			items.add(item);
		}

		return items;
	}

	final void openEnterpriseControl() {
		// Looks up the current user's staff row by phone key and the current company's orgId;
		// single quotes in the key are doubled for the SQL literal.
		String mobile = DataManager.getInstance().mySelf().key();
		List<StaffInfoBean> beans = EnterpriseDB.getDB(context)
				.findAllByWhere(
						StaffInfoBean.class,
						"phone=='" + String.valueOf(mobile).replace("'", "''") + "' and enterpriseId=="
								+ MyApp.myApp.company.getOrgId());
		Logger.debug("bean size:" + beans.size());
		if (beans.size() > 0) {
			StaffInfoBean bean1 = beans.get(0);
			// Type 0 opens the configuration screen, any other type the create screen; both get
			// "type" false.
			if (bean1.getType() == 0) {
				Logger.verbose("admin in to control");
				Intent intent = new Intent(context, ConfigEnterpriseActivity1.class);
				intent.putExtra("type", false);
				startActivity(intent);
			} else {
				Logger.verbose("user in to control");
				Intent intent = new Intent(context, CreateEnterPriseActivity1.class);
				intent.putExtra("type", false);
				startActivity(intent);
			}
		} else {
			// With no matching staff row the user is told and this activity is closed.
			UIToolKit.showToastShort(context, "数据异常");
			finish();
		}
	}

	private String saveBitmapToSd(Bitmap bitmap, String name) {
		// Both separator characters and the platform separator become underscores, so a title
		// cannot name a subfolder.
		name = name.replace('/', '_').replace('\\', '_')
				.replace(File.separatorChar, '_');
		File imageFile = FileUtils.getPicFile(name);
		Logger.info("storeInSD imagefile " + (imageFile == null) + "  name:"
				+ name);
		// Null from getPicFile or from any write error tells saveRecommend to keep the existing
		// image path.
		if (imageFile == null) {
			return null;
		} else {
			try {
				FileOutputStream fileOutputStream = null;
				fileOutputStream = new FileOutputStream(imageFile);
				// Written as JPEG at quality 100, whatever format the downloaded bytes had.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
						fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			Logger.info("imageFile.getName()==" + imageFile.getAbsolutePath());
			return imageFile.getAbsolutePath();

		}

	}

	private void saveRecommend(Recommend rec) {
		if (rec != null) {
			// The title decides whether this is an insert or an update; quotes are doubled as in
			// openEnterpriseControl.
			List<Recommend> listTmp = db.findAllByWhere(Recommend.class,
					"title=='" + String.valueOf(rec.getTitle()).replace("'", "''") + "'");
			Logger.info("case 2 rec.getDetail():" + rec.getDetail());
			Logger.info("case 2 rec.getImgbyte():" + rec.getImgbyte());
			Logger.info("case 2 rec.getTitle():" + rec.getTitle());
			Logger.info("case 2 rec.getUrlStr():" + rec.getUrlStr());
			if (listTmp.size() == 0) {
				Logger.info("size==0==========>>>>>>>>>>");
				String _fileName;
				Bitmap bitmap = BitmapFactory.decodeByteArray(rec.getImgbyte(), 0,
						rec.getImgbyte().length);
				_fileName = saveBitmapToSd(bitmap, rec.getTitle() + ".jpg");
				Logger.info("filename:" + _fileName);
				// The image path is set only when the file was written; otherwise the record keeps
				// its current path.
				if (_fileName != null) {
					rec.setImage(_fileName);
				}
				db.save(rec);

			} else {
				Logger.info("size>>>>0==========>>>>>>>>>>");
				String _fileName;
				Bitmap bitmap = BitmapFactory.decodeByteArray(rec.getImgbyte(), 0,
						rec.getImgbyte().length);
				_fileName = saveBitmapToSd(bitmap, rec.getTitle() + ".jpg");
				Logger.info("filename:" + _fileName);
				if (_fileName != null) {
					rec.setImage(_fileName);
				}
				// Updates every stored row with this title, matching the lookup above.
				db.update(rec, "title=='" + String.valueOf(rec.getTitle()).replace("'", "''") + "'");

			}

		}

	}

	private void createLoadingDialog() {
		loadingDialog = new Dialog(context, R.style.Dialog_Fullscreen);
		loadingDialog.setContentView(R.layout.fullscreenprogressbar);
	}
	
	// 创建选项菜单Options Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu entry has id 0, which onMenuItemSelected handles.
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	// 当MENU选项菜单被选择时调用此方法
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// 当id为0时, 即当按下“退出”项时,退出应用程序
		case 0:
			UIToolKit.showExitDialog(this);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		Logger.logTagged("onBackPressed", "MoreActivity onKeyPressed!");
		// super is not called, so back does not finish the activity by default;
		// UIToolKit.showExitDialog decides.
		UIToolKit.showExitDialog(context);
	}

	/** The two pages: the recommended apps and the menu. */
	static class RecommendPagerAdapter extends PagerAdapter {
		/**
		 * The two page views are created once in initViews and reused; this adapter only attaches
		 * and detaches them.
		 */
		private final MoreAppActivity_ViewPage act;

		RecommendPagerAdapter(MoreAppActivity_ViewPage act) {
			this.act = act;
		}

		@Override
		public int getCount() {
			return act.pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity works because instantiateItem returns the page view itself as the key.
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

	/** Moves the underline to the chosen page and colours its tab. */
	static class PageChangeListener implements ViewPager.OnPageChangeListener {
		private final MoreAppActivity_ViewPage act;
		private int current = 0;

		PageChangeListener(MoreAppActivity_ViewPage act) {
			this.act = act;
		}

		@Override
		public void onPageSelected(int index) {
			// One step is a full half-screen slot: 2 × 130 + 100 = 360 pixels on the 720-pixel
			// example, so page 1 moves the underline from 0 to 360.
			int one = act.cursorOffset * 2 + act.cursorWidth;
			Animation animation = new TranslateAnimation(one * current, one * index, 0, 0);
			// Keeps the underline at its end position; the animation starts from the previous page
			// held in current.
			animation.setFillAfter(true);
			animation.setDuration(300);
			act.cursor.startAnimation(animation);
			// Remembered so the next animation starts where this one ended.
			current = index;
			act.tab1.setTextColor(Color.parseColor(index == 0 ? "#005999" : "#333333"));
			act.tab2.setTextColor(Color.parseColor(index == 1 ? "#005999" : "#333333"));
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	static class TabOneClickListener implements View.OnClickListener {
		private final MoreAppActivity_ViewPage act;

		TabOneClickListener(MoreAppActivity_ViewPage act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Tab taps only change the page; onPageSelected then moves the underline and recolours
			// both tabs.
			act.viewPager.setCurrentItem(0);
		}
	}

	static class TabTwoClickListener implements View.OnClickListener {
		private final MoreAppActivity_ViewPage act;

		TabTwoClickListener(MoreAppActivity_ViewPage act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.viewPager.setCurrentItem(1);
		}
	}

	/**
	 * arg1 1: no answer within 8 s; arg1 2: a new or newer entry was put in the cached list. Both
	 * end the loading state.
	 */
	static class MessageHandler extends Handler {
		private final MoreAppActivity_ViewPage act;

		MessageHandler(MoreAppActivity_ViewPage act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// Set on either message, so even a timeout counts as a finished load for onResume.
			act.loadStatus = 1;
			act.loadingDialog.dismiss();
			if (msg.arg1 == 2) {
				act.recommendAdapter.notifyDataSetChanged();
			}
		}
	}

	/** The menu grid, by the "id" buildMenuItems gives each entry. */
	static class MenuItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreAppActivity_ViewPage act;

		MenuItemClickListener(MoreAppActivity_ViewPage act) {
			this.act = act;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads the "id" stored by buildMenuItems, not the grid position, so the ids stay the
			// key whatever order the grid shows.
			int item = (Integer) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("id");
			Intent intent = null;
			switch (item) {
			case 0:
				// Entry 0 opens its own screens and returns, since no intent is built for the
				// common startActivity below.
				if (MyApp.myApp.isEnterprise) {
					act.openEnterpriseControl();
				} else {
					new EnterpriseOpener(act).open();
				}
				return;
			case 1:
				intent = new Intent(act, Personal_Card.class);
				intent.putExtra(Personal_Card.TARGET, "OthersActivity");
				break;
			case 2:
				intent = new Intent(act, FileExplorerNext.class);
				intent.putExtra("filetag", 0);
				intent.putExtra("isonlycheck", true);
				break;
			case 3:
				intent = new Intent(act, AddressBook_Internet.class);
				break;
			case 4:
				intent = new Intent(act, UMSystemSetting_New.class);
				break;
			case 5:
				intent = new Intent(act, FlowStatActivity2.class);
				break;
			case 6:
				intent = new Intent(act, UmRecommend.class);
				break;
			case 7:
				intent = new Intent(act, FeedBackActivity.class);
				break;
			// Id 8, the last of the nine entries, and any id not listed above open the about
			// screen.
			default:
				intent = new Intent(act, AboutActivity.class);
				break;
			}
			act.startActivity(intent);
		}
	}
}
