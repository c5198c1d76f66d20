/*
 * Shows a list of MenuBean rows in a PopupWindow, either as a drop-down of fixed width or as a
 * full-screen overlay, with the mode chosen at construction. init() inflates the layout for that
 * mode, sizes the window and binds a MenuAdapter to its list. Callers then attach item-click,
 * click or dismiss listeners and call a show method. The menu does not close itself on item clicks
 * or track the selection.
 */
package cn.beldano.um3.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.util.List;

public class PopupMenu {

	private PopupWindow menu;
	private ListView list;
	private MenuAdapter ma;
	/**
	 * Set only by the three-argument constructor before init(). It picks both the window layout
	 * and the row layout in MenuAdapter.
	 */
	private boolean isFullScreen  = false;
	private View v = null;
	private Context context;
	public List<MenuBean> data;
	
	public PopupMenu(Context context,List<MenuBean> data){
		this.context = context;
		this.data = data;
		init();
	}
	
	public PopupMenu(Context context,List<MenuBean> data,boolean isFullScreen){
		this.context = context;
		this.data = data;
		this.isFullScreen = isFullScreen;
		init();
	}
	
	private void init(){
		menu = new PopupWindow(context);
		if(isFullScreen){
			v = LayoutInflater.from(context).inflate(R.layout.popup_notice, null);
			menu.setContentView(v);
			menu.setWidth(LayoutParams.MATCH_PARENT);
			menu.setHeight(LayoutParams.MATCH_PARENT);
			// A semi-transparent black background fills the screen behind the list, and outside
			// touches are enabled for the window.
			menu.setBackgroundDrawable(new ColorDrawable(0xb0000000)); 
			menu.setOutsideTouchable(true);
			menu.setFocusable(true);
		}else{
			v = LayoutInflater.from(context).inflate(R.layout.popupmenu, null);
			menu.setContentView(v);
			int w = UIToolKit.dip2px(context, 165);
			menu.setWidth(w);
			int d = UIToolKit.dip2px(context, 42);
			// Reserves one row more than there are beans. With 3 beans and 42dp rows the window is
			// 4 × 42 = 168dp tall.
			menu.setHeight((data.size()+1)*d);
			menu.setBackgroundDrawable(new BitmapDrawable());
			menu.setAnimationStyle(-1);
			menu.setFocusable(true);
		}
		
		ma = new MenuAdapter(context, data);
		
		list = (ListView) v.findViewById(R.id.list);
		list.setAdapter(ma);
	}
	
	public void showAsDropDown(View v){
		// Uses XOFF and YOFF, which place the menu 8 pixels below the anchor with no horizontal
		// shift.
		menu.showAsDropDown(v, XOFF, YOFF);
	}
	
	public void showAsDropDown(View v,int xoff,int yoff){
		menu.showAsDropDown(v, xoff, yoff);
	}
	
	public void showAtLocation(View v,int gravity,int xoff,int yoff){
		menu.showAtLocation(v, gravity, xoff, yoff);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener oicl){
		list.setOnItemClickListener(oicl);
	}
	
	public void setOnClickListener(View.OnClickListener click){
		// The listener goes on the root content view; in full-screen mode that root covers the
		// whole window.
		if(v != null){
			v.setOnClickListener(click);
		}
	}
	
	/**
	 * Checks isShowing, so calling this on a closed menu does nothing.
	 */
	public void dismiss(){
		if(menu != null){
			if(menu.isShowing())
				menu.dismiss();
		}
	}
	
	public void setWidth(int w){
		int width = UIToolKit.dip2px(context, w);
		menu.setWidth(width);
	}
	
	/**
	 * h is a per-row height in dp, not a total. The window becomes (beans + 1) × h, so
	 * setHeight(40) with 3 beans gives 160dp.
	 */
	public void setHeight(int h){
		int height = UIToolKit.dip2px(context, h);
		menu.setHeight((data.size()+1)*height);
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener){
		menu.setOnDismissListener(dismissListener);
	}
	
	public static final int XOFF = 0;
	public static final int YOFF = 8;
	
	private class MenuAdapter extends BaseAdapter{

		private Context context;
		private List<MenuBean> data;
		public MenuAdapter(Context context,List<MenuBean> data){
			this.context = context;
			this.data = data;
		}
		
		@Override
		public int getCount() {
			return data==null?0:data.size();
		}

		@Override
		public Object getItem(int pos) {
			return data==null?null:data.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given. The layout depends only on the fixed mode,
			// so recycled rows always match.
			if(convertView==null){
				if(isFullScreen)
					convertView = LayoutInflater.from(context).inflate(R.layout.popup_notice_item, null);
				else
					convertView = LayoutInflater.from(context).inflate(R.layout.popupmenu_item, null);
			}
			
			MenuBean mb = data.get(position);
			// Creates a new holder on each call, which repeats both id lookups. It keeps no state
			// beyond the row it wraps.
			MenuItem mi = new MenuItem(convertView);
			if(mb.isIconshow()){
				mi.setIcon(mb.getIcon());
				mi.icon.setVisibility(View.VISIBLE);
			}else{
				mi.icon.setVisibility(View.GONE);
			}
			mi.setTitle(mb.getTitle());
			return convertView;
		}
		
	}
	
	private class MenuItem{
		
		private TextView icon;
		private TextView title;
		
		public MenuItem(View v){
			icon = (TextView) v.findViewById(R.id.icon);
			title = (TextView) v.findViewById(R.id.title);
		}
		
		public void setIcon(int icon){
			this.icon.setBackgroundResource(icon);
		}
		
		public void setTitle(String menu){
			this.title.setText(menu);
		}
	}
	
	public static class MenuBean{
		
		private int icon;
		private String title;
		/**
		 * Defaults to true. The title-only constructor leaves icon at 0, and
		 * setBackgroundResource(0) clears the background, so such a row shows an empty icon slot
		 * unless setIconshow(false) is called.
		 */
		private boolean isIconshow = true;
		private int type;
		
		public MenuBean(int icon,String title){
			this.setIcon(icon);
			this.setTitle(title);
		}
		
		public MenuBean(int icon,String title,int type){
			this.setIcon(icon);
			this.setTitle(title);
			this.setType(type);
		}
		
		public MenuBean(String title){
			this.title = title;
		}

		public int getIcon() {
			return icon;
		}

		public void setIcon(int icon) {
			this.icon = icon;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
		
		public boolean isIconshow() {
			return isIconshow;
		}

		public void setIconshow(boolean isIconshow) {
			this.isIconshow = isIconshow;
		}

		public void setType(int type) {
			this.type = type;
		}
		
		public int getType() {
			return type;
		}
	}
}
