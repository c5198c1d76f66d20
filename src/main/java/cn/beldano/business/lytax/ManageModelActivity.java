/*
 * Builds the module-customization screen, which shows a list of visible modules and a list of
 * hidden modules. On every resume it queries database rows with localItemType -1, split by
 * localShowState 0 or 1. It then appends built-in entries whose visibility comes from shared
 * preferences. Finally it hands both lists to lazily created adapters and sizes each ListView to
 * the summed height of its rows.
 */
package cn.beldano.business.lytax;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.beldano.business.lytax.adapter.TaxModelAdapter;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MoreApp_UmTax;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class ManageModelActivity extends BaseActivity {
	TitlePanel titleBar;

	TaxModelAdapter visibleAdapter;
	TaxModelAdapter hiddenAdapter;

	/**
	 * loadItems replaces both lists on every resume, so the built-in entries that buildItems
	 * appends never pile up across resumes.
	 */
	List<UMTaxBean> visibleItems = new ArrayList<UMTaxBean>();
	List<UMTaxBean> hiddenItems = new ArrayList<UMTaxBean>();
	
	ModelListHolder listHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.activity_manamgemodel);
		titleBar = new TitlePanel(this);
		listHolder = new ModelListHolder(this, this);
		titleBar.setTtile("功能定制");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate lets visibility changes stored while another
		// activity was on top appear when this one returns.
		loadItems();
	}

	private void loadItems() {
		// A database row whose localShowState is neither 0 nor 1 appears in neither list.
		visibleItems = MyApp.db.findAllByWhere(UMTaxBean.class, "localShowState==" + 0 + "  And localItemType==" + -1);
		hiddenItems = MyApp.db.findAllByWhere(UMTaxBean.class, "localShowState==" + 1 + " And localItemType==" + -1);
		
		// Base 10000 gives the built-in entries ids 10001, 10002, 10004, 10005 and 10006, the ids
		// that saveShowState in ManageModelDetailActivity switches on.
		buildItems(10000);
		
		refreshAdapters();
		
	}

	/**
	 * Each adapter is created and attached once, then reused. Heights are refitted after the data
	 * changes because fitListViewHeight reads the adapter's count and row views.
	 */
	public void refreshAdapters() {
		if (visibleAdapter == null) {
			visibleAdapter = new TaxModelAdapter(context);
			listHolder.visibleList.setAdapter(visibleAdapter);
		}

		if (hiddenAdapter == null) {
			hiddenAdapter = new TaxModelAdapter(context);
			listHolder.hiddenList.setAdapter(hiddenAdapter);
		}

		visibleAdapter.setItems(visibleItems);
		hiddenAdapter.setItems(hiddenItems);

		visibleAdapter.notifyDataSetChanged();
		hiddenAdapter.notifyDataSetChanged();

		fitListViewHeight(listHolder.visibleList);
		fitListViewHeight(listHolder.hiddenList);
	}
	
	/**
	 * 设定Listview自适应高度
	 */
	public void fitListViewHeight(ListView listView) {
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int count = listAdapter.getCount();
		Logger.debug("getCount:" + count);
		for (int i = 0; i < count; i++) { // 循环计算所有item的高度
			// A null convertView inflates a fresh row each time, and measure(0, 0) uses
			// UNSPECIFIED specs, so each row reports its natural height.
			View listItem = listAdapter.getView(i, null, listView);
			// 计算列表项的高
			try {
				listItem.measure(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 统计所有 子项高
			totalHeight += listItem.getMeasuredHeight();

			Logger.verbose("i:" + i + ",MeasuredHeight:" + listItem.getMeasuredHeight() + ",totalHeight:" + totalHeight);
		}
		// 实际的高度要加上分割线和内边距
		ViewGroup.LayoutParams params = listView.getLayoutParams();

		// padding
		int padding = UIToolKit.dip2px(context, 18.0F);
		// diver，分割线
		int dp = listView.getDividerHeight();

		// For example, three 100 px rows, a 2 px divider and 36 px padding give 36 + 300 + 6 =
		// 342, because a divider is counted for every row.
		params.height = padding + totalHeight + (dp * listAdapter.getCount());

		Logger.debug("change listview height:>>" + params.height + ",totalHeight:" + totalHeight);
		if (params.height != 0) {
			// The cast requires the ListView's layout params to be MarginLayoutParams.
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;

			mp.setMargins(0, 0, 0, 0);
			listView.setLayoutParams(params);
		}
	}
	
	
	private void buildItems(int id) {
		
		//云记事本（-1：隐藏）
		int flag = MyApp.myApp.sp.getInt(MoreApp_UmTax.tabKeys[0], 0);
		UMTaxBean item1 = new UMTaxBean();
		item1.setId(id + 1);
		item1.setSCaption("云记事本");
		item1.setLocalItemType(1);
		if (flag >= 0) {
			item1.setLocalShowState(0);
			visibleItems.add(item1);
		} else {
			item1.setLocalShowState(1);
			hiddenItems.add(item1);
		}
		
		//文件（-1：隐藏）
		flag = MyApp.myApp.sp.getInt(MoreApp_UmTax.tabKeys[1], 0);
		UMTaxBean item2 = new UMTaxBean();
		item2.setId(id + 2);
		item2.setSCaption("文件夹");
		item2.setLocalItemType(2);
		if (flag >= 0) {
			item2.setLocalShowState(0);
			visibleItems.add(item2);
		} else {
			item2.setLocalShowState(1);
			hiddenItems.add(item2);
		}
		
		//建议反馈（-1：隐藏）
		flag = MyApp.myApp.sp.getInt(MoreApp_UmTax.tabKeys[3], 0);
		UMTaxBean item3 = new UMTaxBean();
		item3.setId(id + 4);
		item3.setSCaption("建议反馈");
		item3.setLocalItemType(4);
		if (flag >= 0) {
			item3.setLocalShowState(0);
			visibleItems.add(item3);
		} else {
			item3.setLocalShowState(1);
			hiddenItems.add(item3);
		}
		
		// 推荐下载（-1：隐藏）
		flag = MyApp.myApp.sp.getInt(MoreApp_UmTax.tabKeys[4], 0);
		UMTaxBean item4 = new UMTaxBean();
		item4.setId(id + 5);
		item4.setSCaption("推荐下载");
		item4.setLocalItemType(5);
		if (flag >= 0) {
			item4.setLocalShowState(0);
			visibleItems.add(item4);
		} else {
			item4.setLocalShowState(1);
			hiddenItems.add(item4);
		}
		
		//关于（-1：隐藏）
		flag = MyApp.myApp.sp.getInt(MoreApp_UmTax.tabKeys[5], -1);
		UMTaxBean item5 = new UMTaxBean();
		item5.setId(id + 6);
		item5.setSCaption("关于");
		item5.setLocalItemType(6);
		if (flag > 0) {
			item5.setLocalShowState(0);
			visibleItems.add(item5);
		} else {
			item5.setLocalShowState(1);
			hiddenItems.add(item5);
		}
		
		
	}

}
