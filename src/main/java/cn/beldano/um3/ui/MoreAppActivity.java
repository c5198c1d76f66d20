/*
 * Shows a four-column grid of ten shortcuts; a tap starts the screen at the same position in
 * AppItemClickListener's class array. The adapter is rebuilt from buildAppItems on every onResume,
 * and both back and the menu's only item open the exit dialog.
 */
package cn.beldano.um3.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UM3应用大集合
 * 
 */
public class MoreAppActivity extends BaseActivity {

	SimpleAdapter adapter;
	LinearLayout mainLayout;
	LinearLayout panelLayout;
	private TitlePanel titleBar;
	GridView appGrid;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_more);	
		
		titleBar = new TitlePanel(MoreAppActivity.this);
		
		//获取GridView视图
		appGrid = (GridView) load(R.id.app_gridlist);
		// Four columns lay the ten items out in rows of 4, 4 and 2.
		appGrid.setNumColumns(4);
		mainLayout = (LinearLayout) load(R.id.main);
		panelLayout = (LinearLayout) load(R.id.panel);
		// 设置 视图
		titleBar.setTtile("更多");
		titleBar.doLeft(false);
		// 设置选择条为透明
		appGrid.setSelector(new ColorDrawable(0));
		// 设置事件监听	
		appGrid.setOnItemClickListener(new AppItemClickListener(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		int bgColor = Color.parseColor("#f8f8f8");
		mainLayout.setBackgroundColor(bgColor);
		appGrid.setBackgroundColor(bgColor);
		
		bindAdapter();
	}
	
	@Override
	public void onBackPressed() {
		Logger.log("onBackPressed", "MoreActivity onKeyPressed!");
		// Back opens the exit dialog instead of finishing.
		UIToolKit.showExitDialog(context);
	}
	

	private ArrayList<HashMap<String, Object>> buildAppItems(boolean isEnterpriseVersion) {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		//应用名集合
		String[] appText = new String[] {
			"创建组织", "我的名片", "我的文件夹", "云通讯录","系统设置", "流量统计",
			"精品推荐", "建议反馈", "推荐下载", "关于"
		};
		
		//应用图标集合
		int[] appIcon = new int[] {
			R.drawable.x_bg_icon_appmore_create_org,
			R.drawable.x_bg_icon_appmore_mypersonalinfor,
			R.drawable.x_bg_icon_appmore_myfile,
			R.drawable.x_bg_icon_appmore_addressbook_internet,
			R.drawable.x_bg_icon_appmore_umset, 
			R.drawable.x_bg_icon_appmore_flowstatistic,
			R.drawable.x_bg_icon_appmore_recommend,
			R.drawable.x_bg_icon_appmore_feedback,
			R.drawable.x_bg_icon_appmore_download_qrcode,
			R.drawable.x_bg_icon_appmore_about
		};
		//插入成对的应用名及应用图标
		int i = 0;
		// appText and appIcon have ten entries each in the same order, so index i pairs a name
		// with its icon; a name without an icon entry would throw ArrayIndexOutOfBoundsException.
		for (String item : appText) {
			HashMap<String, Object> app = new HashMap<String, Object>();
			app.put("text", item);
			// A zero resource id stores a null icon.
			if(appIcon[i] != 0){
				app.put("icon", appIcon[i]);
			}else{
				app.put("icon", null);
			}
			// The id equals the position, which AppItemClickListener uses as the index into its
			// screens array.
			app.put("id", i);
			//应用集合
			items.add(app);
			i++;
		}

		return items;
	}
	
	private void bindAdapter(){
		// The grid is bound on each resume with the login flag as argument; the keys icon and text
		// go to the item layout's icon and text views.
		adapter = new SimpleAdapter(context, buildAppItems(app.isLoginSuccess),
				R.layout.item_grid_moreapp,
				new String[] { "icon", "text" },
				new int[] { R.id.icon, R.id.text });
		appGrid.setAdapter(adapter);
	}
	

	
	/*===============================================事件监听==========================================================*/
	/** 创建menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one matched in onMenuItemSelected.
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	/** menu事件监听 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:// 退出应用
			UIToolKit.showExitDialog(this);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/** The grid: each item opens its screen, in the order of buildAppItems. */
	static class AppItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreAppActivity act;

		AppItemClickListener(MoreAppActivity act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// screens must stay in the order of appText, since the clicked position indexes both.
			Class<?>[] screens = { cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1.class, Personal_Card.class,
					FileExplorerNext.class, AddressBook_Internet.class, UMSystemSetting_New.class, FlowStatActivity2.class,
					UmRecommend.class, FeedBackActivity.class, UMQRCodeDownload.class, AboutActivity.class };
			Intent intent = new Intent(act, screens[position]);
			// Position 1 gets the TARGET extra, and position 2 gets filetag 0 and isonlycheck
			// true; the other screens start without extras.
			if (position == 1) {
				intent.putExtra(Personal_Card.TARGET, "OthersActivity");
			} else if (position == 2) {
				intent.putExtra("filetag", 0);
				intent.putExtra("isonlycheck", true);
			}
			act.startActivity(intent);
		}
	}
}
