/*
 * Shows MenuBean rows in a PopupWindow as either a drop-down or a full-screen overlay. In
 * drop-down mode the last bean is not a list row but a separate button that opens the RegInfo
 * activity. init() inflates the layout for the mode, wires that button, sizes the window and
 * limits the list height. MenuAdapter leaves the last bean out of the list to match. Full-screen
 * mode lists every bean, and the show, dismiss and listener methods forward to the PopupWindow or
 * the list.
 */
package cn.beldano.um3.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.enterprise.activity.RegInfo;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.util.List;

public class PopupMenu1 {

	private PopupWindow menu;
	private ListView list;
	private MenuAdapter ma;
	private boolean isFullScreen  = false;
	private View v = null;
	private Context context;
	public List<MenuBean> data;
	
	public PopupMenu1(Context context,List<MenuBean> data){
		this.context = context;
		this.data = data;
		init();
	}
	
	public PopupMenu1(Context context,List<MenuBean> data,boolean isFullScreen){
		this.context = context;
		this.data = data;
		this.isFullScreen = isFullScreen;
		init();
	}
	
	private void init(){ 
		menu = new PopupWindow(context);
		Log.i("init", "init: "+ isFullScreen);
		if(isFullScreen){
			v = LayoutInflater.from(context).inflate(R.layout.popup_notice, null); 
			menu.setContentView(v);
			menu.setWidth(LayoutParams.MATCH_PARENT);
			menu.setHeight(LayoutParams.MATCH_PARENT);
			menu.setBackgroundDrawable(new ColorDrawable(0xb0000000)); 
			menu.setOutsideTouchable(true);
			menu.setFocusable(true);
		}else{
			v = LayoutInflater.from(context).inflate(R.layout.popupmenu1, null);
			// Drop-down mode needs at least one bean, because an empty list makes data.get(-1)
			// throw IndexOutOfBoundsException.
			TextView create_org = (TextView) v.findViewById(R.id.create_org);
			// the last entry is shown as a separate button instead of a list row
			create_org.setText(data.get(data.size()-1).getTitle());
			// The click starts RegInfo from the stored context and leaves the popup open.
			// Listeners set through setOnItemClickListener never receive this button.
			create_org.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context,RegInfo.class));
				}
			});
			menu.setContentView(v);
			int w = UIToolKit.dip2px(context, 165);
			menu.setWidth(w);
			int d = UIToolKit.dip2px(context, 42);
			// The height counts the button's bean too. With 4 beans and 42dp rows the window is 5
			// × 42 = 210dp tall, though the list draws only three rows.
			menu.setHeight((data.size()+1) * d);
			menu.setBackgroundDrawable(new BitmapDrawable());
			menu.setAnimationStyle(-1);
			menu.setFocusable(true);
		}
		
		ma = new MenuAdapter(context, data);
		
		list = (ListView) v.findViewById(R.id.list);
		// From one to four beans the list wraps its rows; otherwise its height is fixed at 152dp.
		// The test counts all beans, so in drop-down mode 4 beans give 3 wrapped rows and 5 beans
		// give 4 rows in 152dp. An empty full-screen list also gets 152dp.
		if (data.size() > 0 && data.size()<5) {
			list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		}else {
			list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UIToolKit.dip2px(context, 152)));
		}
		list.setAdapter(ma);
	}
	
	public void showAsDropDown(View v){
		// XOFF and YOFF place the menu 8 pixels below the anchor.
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
	
	/**
	 * The listener goes on the root content view; in full-screen mode that root covers the whole
	 * window.
	 */
	public void setOnClickListener(View.OnClickListener click){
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
	 * h is a per-row height in dp. The window becomes (beans + 1) × h, which includes the button's
	 * bean in drop-down mode.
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
			// Leaves out the last bean only in drop-down mode, where the button shows it.
			// A null list gives 0.
			return data==null?0:(isFullScreen?data.size():data.size()-1);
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
			if(convertView==null){
				if(isFullScreen)
					convertView = LayoutInflater.from(context).inflate(R.layout.popup_notice_item, null);
				else
					convertView = LayoutInflater.from(context).inflate(R.layout.popupmenu_item, null);
			}
			
			// In drop-down mode position never reaches the last bean, because getCount stops one
			// short.
			MenuBean mb = data.get(position);
			// Creates a new holder on each call, which repeats the id lookups on the row.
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
		 * Defaults to true. A bean from the title-only constructor has icon 0, which clears the
		 * background and leaves an empty but visible icon slot.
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
