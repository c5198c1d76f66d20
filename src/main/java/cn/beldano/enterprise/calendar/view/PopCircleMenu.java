/*
 * Builds a full-screen popup that holds a grid of round icon menu items, each described by a
 * MenuPopBean with a colour string, an icon resource and a title. Each constructor stores the data
 * and listeners and then calls init. init inflates the popup layout, sets up the PopupWindow and
 * binds the grid to its adapter. Callers then open the popup with one of the show methods and
 * close it with dismiss. Taps on grid items go to the item listener, and the optional plain click
 * listener goes to the outer layout.
 */
package cn.beldano.enterprise.calendar.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.umlxe.R;

import java.util.List;

public class PopCircleMenu {
	private Context context;
	private PopupWindow menu;
	private LayoutInflater mInflater;
	private AdapterView.OnItemClickListener mItemClick;
	private View.OnClickListener mClick;
	private MenuAdapter adapter;
	private List<MenuPopBean> data;
	private GridView grid;
	private PopupWindow.OnDismissListener dismiss;
	private int mHeight;

	public PopCircleMenu(Context context, List<MenuPopBean> data, AdapterView.OnItemClickListener click,
						 PopupWindow.OnDismissListener dismiss){

		this.context = context;
		this.data = data;
		this.mItemClick = click;
		this.dismiss = dismiss;
		// The inflater must be set before init, because init and the adapter's getView both use
		// it.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	public PopCircleMenu(Context context, List<MenuPopBean> data, AdapterView.OnItemClickListener itemClick,
						 PopupWindow.OnDismissListener dismiss, View.OnClickListener click){

		this.context = context;
		this.data = data;
		this.mItemClick = itemClick;
		this.mClick = click;
		this.dismiss = dismiss;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	private void init(){

		// Stores the screen height in pixels in mHeight.
		calWidthAndHeight(context);

		View v = mInflater.inflate(R.layout.popup_grid, null);
		menu = new PopupWindow(context);
		menu.setContentView(v);
		menu.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		menu.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		menu.setAnimationStyle(R.style.AnimBottom);
		// A non-null background lets the popup respond to the back key and to outside touches on
		// older platform versions.
		menu.setBackgroundDrawable(new BitmapDrawable());
		menu.setOutsideTouchable(false);
		// Because the popup is focusable, it takes key input, so the back key can dismiss it.
		// Outside touches are set not to dismiss it.
		menu.setFocusable(true);

		menu.setOnDismissListener(dismiss);



		adapter = new MenuAdapter(context,data);
		grid = (GridView) v.findViewById(R.id.menuGrid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(mItemClick);
		// Only the second constructor supplies mClick; with the first constructor the outer layout
		// gets no click listener.
		if(mClick!=null) {
			v.findViewById(R.id.menuLayout).setOnClickListener(mClick);
		}
	}

	public void showAsDropDown(View v){

		// On API 24 and above, the height is set to the space left below the anchor instead of the
		// full screen. For example, on a 1920 px screen with the anchor's bottom at 300, the
		// height is 1620. This height stays for later shows.
		if (Build.VERSION.SDK_INT >= 24) {

			Rect rect = new Rect();
			v.getGlobalVisibleRect(rect);
			int h = v.getResources().getDisplayMetrics().heightPixels - rect.bottom;
			menu.setHeight(h);
		}

		menu.showAsDropDown(v);
	}

	public void showAsDropDown(View v,int xoff,int yoff){
		menu.showAsDropDown(v,xoff,yoff);
	}


	public void showAtLocation(View v,int gravity,int xoff,int yoff){
		menu.showAtLocation(v,gravity,xoff,yoff);
	}

	public void dismiss(){
		// Calling dismiss when the popup is not showing does nothing.
		if(menu!=null && menu.isShowing()){
			menu.dismiss();
		}
	}


	/**
	 * Recycles grid cells with a holder pattern and reads the bean list shared with the popup.
	 */
	private class MenuAdapter extends BaseAdapter{

		private Context context;
		private List<MenuPopBean> mData;

		public MenuAdapter(Context con,List<MenuPopBean> data){
			this.context = context;
			this.mData = data;
		}

		@Override
		public int getCount() {
			// A null list shows an empty grid instead of throwing.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			GridHolder h;
			// The first time a cell is made, the layout is inflated and its child views are cached
			// in a GridHolder stored as the view's tag. Recycled cells reuse that holder.
			if(v==null){
				h = new GridHolder();
				v = mInflater.inflate(R.layout.popup_circle_item,null);
				h.circle = v.findViewById(R.id.circleText);
				h.img = (ImageView) v.findViewById(R.id.menuImage);
				h.txt = (TextView) v.findViewById(R.id.menuText);
				v.setTag(h);
			}else{
				h = (GridHolder) v.getTag();
			}
			MenuPopBean m = mData.get(pos);
			// A null bean leaves a recycled cell showing its previous content.
			if(m!=null){

				// Color.parseColor needs a string such as "#FF5722" and throws
				// IllegalArgumentException if it cannot parse it.
				h.circle.setBackgroundColor(Color.parseColor(m.getBackgroudColor()));
				h.img.setImageResource(m.getIcon());
				h.txt.setText(m.getTitle());
			}
			return v;
		}
	}

	private class GridHolder{

		CircleTextView circle;
		ImageView img;
		TextView txt;
	}


	// 定义一个Bean对象。
	public static class MenuPopBean{
		private String backgroudColor; // 背景颜色
		private int icon; // 图标
		private String title; // 图标标题

		/**
		 * The arguments come in the order icon, colour, title, which differs from the order of the
		 * fields.
		 */
		public MenuPopBean(int icon,String backgroudColor,String title){
			this.icon = icon;
			this.title = title;
			this.backgroudColor = backgroudColor;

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
		public String getBackgroudColor() {
			return backgroudColor;
		}
		public void setBackgroudColor(String backgroudColor) {
			this.backgroudColor = backgroudColor;
		}
	}



	private void calWidthAndHeight(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		mHeight = dm.heightPixels;

	}

}
