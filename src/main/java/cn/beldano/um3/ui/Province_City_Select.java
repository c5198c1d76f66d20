/*
 * Shows an expandable list of four fixed province names through ProvinceCityAdapter, each with an
 * empty city list. initLists must run before the names are added, since it creates both lists and
 * sets up the list view's indicator and click handling.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import cn.beldano.um3.adapter.ProvinceCityAdapter;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class Province_City_Select extends Activity {
	
	ExpandableListView listView;
	List<Object> provinces = null;
	List<List<Object>> cities = null;
	
	ProvinceCityAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.province_city_select);
		listView = (ExpandableListView)findViewById(R.id.expandlistview_provincecity);
		initLists();
		provinces.add("北京");
		provinces.add("山东");
		provinces.add("上海");
		provinces.add("广州");
		// every province shares the same empty city list
		List<Object> cityList = new ArrayList<Object>();
		// Adds one city list per province, four in all, so group positions line up with the
		// provinces list.
		for (int i = 0; i < 4; i++) {
			cities.add(cityList);
		}
		adapter = new ProvinceCityAdapter(this,provinces,cities);
		listView.setAdapter(adapter);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	private void initLists(){
		provinces = new ArrayList<Object>();
		cities = new ArrayList<List<Object>>();
		// Hides the expand arrow. Child taps return true and so are consumed with no action, while
		// group taps return false, so the list still expands and collapses itself.
		listView.setGroupIndicator(null);
		listView.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				return true;
			}
		});
		
		listView.setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				
				return false;
			}
		});
		
	}
	
	

}
