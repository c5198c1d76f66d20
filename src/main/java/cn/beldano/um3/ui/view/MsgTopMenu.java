/*
 * Shows a popup list of message categories and reports the chosen row index to a ChangeListener.
 * The context-only constructor and show() use init(), which fills rows from getData() and reports
 * through the popup's OnDismissListener. The list constructor uses init(data_temp), which attaches
 * neither a dismiss nor an item-click listener, so there only dissmiss() reports. The index field
 * holds the reported row, while adapter.index only controls which row is highlighted.
 */
package cn.beldano.um3.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class MsgTopMenu {
	public PopupWindow menu;
	public ListView list;
	public ArrayList<String> data;
	MenuAdapter adapter;
	Context context;
	/**
	 * Last clicked row, -1 until the first click. A dismiss without any click reports this stored
	 * value.
	 */
	int index=-1;
	/**
	 * True only for popups built by init(), whose OnDismissListener already reports. dissmiss()
	 * checks it so the listener is not called twice.
	 */
	boolean reportOnDismiss;
	
	public interface ChangeListener{
		public void onIndexChange(int index);
	}
	ChangeListener listener;
	public void setChangeListener(ChangeListener cl){
		listener = cl;
	}
	
	int dipWidth,dipHeight,itemHeight;
	public MsgTopMenu(Context context_temp){
		context = context_temp;
		dipWidth = UIToolKit.dip2px(context, 200);
		dipHeight = UIToolKit.dip2px(context, 42);
		itemHeight = UIToolKit.dip2px(context, 32);
		init();
	}
	
	public MsgTopMenu(Context context_temp,ArrayList<String> data_temp){
		context = context_temp;
		dipWidth = UIToolKit.dip2px(context, 200);
		dipHeight = UIToolKit.dip2px(context, 42);
		itemHeight = UIToolKit.dip2px(context, 32);
		init(data_temp);
	}
	
	/**
	 * Rebuilds the popup and adapter on every call, so getData() is read again and the previous
	 * popup object is dropped. index_temp only sets the highlight, not the index that gets
	 * reported.
	 */
	public void show(View v,int index_temp){
		init();
		adapter.index = index_temp;
		
		int yOffset=UIToolKit.dip2px(context, 72);
		menu.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
		
	}
	
	/**
	 * Unlike show(), this keeps the existing popup and adapter and refreshes the list so the new
	 * highlight is drawn.
	 */
	public void showFileSelect(View v,int index_temp){
		adapter.index = index_temp;
		adapter.notifyDataSetChanged();
		int yOffset=UIToolKit.dip2px(context, 72);
		menu.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
	}
	
	/**
	 * A popup built by init() reports index from its OnDismissListener when it closes while showing,
	 * so this only reports in the other cases.
	 */
	public void dissmiss(){
		boolean wasShowing = menu.isShowing();
		menu.dismiss();
		if(listener!=null && !(reportOnDismiss && wasShowing)){
			Logger.v("dissmiss onIndexChange:"+index);
			listener.onIndexChange(index);
		}
	}
	
	
	private void init(){
		data = getData();
		reportOnDismiss = true;
		LayoutInflater li =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.msg_popup, null);
		
		menu = new PopupWindow(context);	
		menu.setContentView(view);
		menu.setWidth(dipWidth);
		// Reserves one row more than the entries, plus 20 pixels. With three entries and 32dp rows
		// this is 4 × 32dp + 20px.
		menu.setHeight((data.size()+1)*itemHeight+20);
		menu.setBackgroundDrawable(new BitmapDrawable());
		menu.setAnimationStyle(-1);
		menu.setFocusable(true);
		menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(listener!=null){
					Logger.v("onDismiss onIndexChange:"+index);
					listener.onIndexChange(index);
				}
			}
		});

		list = (ListView)view.findViewById(R.id.menu_list);
		adapter = new MenuAdapter(); 
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Logs the index before it changes. The popup is still showing when dissmiss()
				// runs, so dissmiss() skips its own report and onDismiss calls the listener
				// exactly once with the new position.
				Logger.v("onItemClick:"+index);
				adapter.index = position;
				index = position;
				dissmiss();
			}
		});
		
	}
	
	private void init(ArrayList<String> data_temp){
		data = data_temp;
		reportOnDismiss = false;
		LayoutInflater li =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.msg_popup, null);
		
		menu = new PopupWindow(context);	
		menu.setContentView(view);
		menu.setWidth(dipWidth);
		menu.setHeight((data.size()+1)*itemHeight+20);
		menu.setBackgroundDrawable(new BitmapDrawable());
		menu.setAnimationStyle(-1);
		menu.setFocusable(true);

		list = (ListView)view.findViewById(R.id.menu_list);
		adapter = new MenuAdapter(); 
		list.setAdapter(adapter);

	}
	
	/**
	 * Returns three fixed categories, plus a fourth named after the company's short name only in
	 * enterprise mode. Before reading the flag it creates the MyApp singleton if it is null and
	 * loads company data if that is null.
	 */
	public ArrayList<String> getData(){
		ArrayList<String> d = new ArrayList<String>();
		d.add("全部消息");
		d.add("系统消息");
		d.add("会话消息");
		if (MyApp.myApp==null) {
			Logger.i("ju", "1");
			MyApp.myApp = new MyApp();
		}
		if(MyApp.myApp.company==null){
			Logger.i("ju", "2");
			MyApp.myApp.getAppCompany();//如果点击时，企业信息为空，进行初始化
		}
		if(MyApp.myApp.isEnterprise){
			d.add(MyApp.myApp.company.getShortname()+"消息");
		}
		return d;
	}
	
	class MenuAdapter extends BaseAdapter{

		public int index = 0;
		@Override
		public int getCount() {
			
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@SuppressLint("ResourceType")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row on every call and never uses convertView, so no row view is
			// recycled.
			LinearLayout layout = new LinearLayout(context);
			layout.setPadding(5, 5, 5, 5);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			TextView tv = new TextView(context);
			tv.setText(data.get(position));
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(5, 0, 0, 0);
			tv.setHeight(itemHeight);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setBackgroundResource(0);
			tv.setTextSize(16);
			tv.setWidth(dipWidth);
			// Only the row equal to adapter.index gets the selected background; every other row is
			// given no background.
			if(index==position){
				tv.setBackgroundResource(R.drawable.bg_popupmenu_s);
			}
			layout.addView(tv);
			return layout;
		}
	
		
	}
	
}
