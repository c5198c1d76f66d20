/*
 * Shows saved accounts in a PopupWindow with the same sizing and listener wiring as
 * UserNamePopWindow, but draws each row differently. Rows show the title without parentheses,
 * always hide the company line and make the icon invisible. Tapping a title area hands the
 * AccountBean to the IWindowClick and closes the window. Tapping a visible delete icon passes the
 * title to the IRefreshWindow and leaves the window open. Both listeners must be set through their
 * setters before rows are tapped.
 */
package cn.beldano.enterprise.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.util.List;

public class UserNamePopWindow1 {

	private PopupWindow menu;
	private Context context;
	private ListView list;
	private List<AccountBean> data;
	public boolean isShow=false;
	private IWindowClick windowClick;
	private IRefreshWindow refreshWindow;


	public UserNamePopWindow1(Context c,List<AccountBean> data,int width){
		this.context=c;
		this.data=data;
		init(width);
	}
	private void init(int w ){
		int width = 200;
		if(w>0){
			width = w;
		}

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.popmenu_enter_version, null);

		menu = new PopupWindow(context);
		menu.setContentView(v);


		width = UIToolKit.dip2px(context, width);

		menu.setWidth(width);
		 float h = UIToolKit.dip2px(context, 32);
		int maxh = 240;
		// For n accounts the height is 32 dp times n+1, in pixels, at most 240. With 64 px rows, 2
		// accounts give 192, and 4 give 320, which is cut to 240.
		int realheight =(int) ((h)*(data.size()+1));
		if(realheight>maxh){
			realheight = maxh;
		}
		menu.setHeight(realheight);
		menu.setBackgroundDrawable(new BitmapDrawable());
		menu.setAnimationStyle(-1);
		menu.setTouchable(true);
		menu.setOutsideTouchable(true);

		list=(ListView)v.findViewById(R.id.list);
		UserNameAdapter adapter = new UserNameAdapter(context, data);
		list.setAdapter(adapter);


	}

	public void setMenuWidth(int width){
		menu.setWidth(width);
	}

	public void showAsDropDown(View v){
		menu.showAsDropDown(v);
		isShow=true;
	}

	public void showAsDropDown(View v,int x,int y){
		menu.showAsDropDown(v,x,y);
		isShow=true;
	}

	public void showAtLocation(View v,int g,int x,int y){
		menu.showAtLocation(v, g, x, y);
		isShow=true;
	}


	public void setOnItemClickListener(AdapterView.OnItemClickListener oicl){
		list.setOnItemClickListener(oicl);
	}

	public void dismiss(){

		isShow=false;
		// These guards mean that dismissing twice, or after an outside touch has closed the
		// window, leaves the flag false and makes no second dismiss call.
		if(menu!=null){
			if(menu.isShowing()){
				menu.dismiss();
			}
		}


	}

	public interface IWindowClick{
		public void onWindowClick(AccountBean b);

	}
	//适配器
	private class UserNameAdapter extends BaseAdapter{
		private Context context;
		private List<AccountBean> data;

		public UserNameAdapter(Context con,List<AccountBean> data){
			context=con;
			this.data=data;
		}

		//数量
		@Override
		public int getCount() {
			// Count and item lookup both allow a null list, and ids are positions. getView still
			// reads data directly, so it is reached only when the count is non-zero.
			return (data==null?0:data.size());
		}

		//内容data
		@Override
		public Object getItem(int pos) {
			return data==null?null:data.get(pos);
		}
		//每个ids
		@Override
		public long getItemId(int pos) {
			return pos;
		}

		//每个view
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.popupmenu_enter_account_item, null);
			}

			AccountBean mb = data.get(position);

			AccountItem item = new AccountItem(convertView);

			if(mb.isIconshow()){
				item.setIcon(mb.getIcon());
			}
			/**
			 * 可删除
			 */

			if(mb.isDelshow){
				// Unlike UserNamePopWindow, the hidden case still passes the title. A GONE icon
				// cannot be tapped, so only visible icons ever report it.
				item.setDelShow(View.VISIBLE,mb.getTitle());
			}else{
				item.setDelShow(View.GONE,mb.getTitle());
			}

			//内部呼出显示
			String[]tArray=mb.getTitle().split("@");
			if(tArray!=null&&tArray.length>1){
				// "user@host" shows as "user". A title with no '@' is shown whole.
				item.setTitle(tArray[0]);
			}else{
				item.setTitle(mb.getTitle());
			}
			// This runs after setTitle on every row, so company text is never shown; setCompany is
			// not called in this adapter. INVISIBLE keeps the icon's space, so the title stays in
			// the same position on every row.
			item.setINVISIBLE();
			item.setClickListener(mb);


			return convertView;
		}

	}

	private class AccountItem{
		private LinearLayout titleLayout;
		private ImageView icon;
		private TextView title;
		private TextView company;
		private ImageView img_del;

		public AccountItem(View v){
			titleLayout=(LinearLayout)v.findViewById(R.id.titleLayout);
			title = (TextView)v.findViewById(R.id.title);
			company = (TextView)v.findViewById(R.id.company);
			img_del = (ImageView)v.findViewById(R.id.account_del);
			// The icon view is looked up because setINVISIBLE hides it; setIcon leaves it
			// untouched.
			icon=(ImageView) v.findViewById(R.id.icon);
		}

		public void setIcon(int icon){
		}
		public void setINVISIBLE(){
			company.setVisibility(View.GONE);
			this.icon.setVisibility(View.INVISIBLE);
		}

		public void setTitle(String menu){
			// Unlike the other account popups, this sets the title as given, without parentheses.
			title.setText(menu);
		}

		public void setCompany(String str){
			if(StringToolKit.notBlank(str)){
				company.setText(str);
				company.setVisibility(View.VISIBLE);
			}else{
				company.setVisibility(View.GONE);
			}
		}

		/**
		 * 删除标识 显示
		 * @param visibility
		 */
		private void setDelShow(int visibility,final String title){
			img_del.setVisibility(visibility);
			img_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title is only reported here; deleting the account and refreshing the
					// list are left to the listener.
					if(StringToolKit.notBlank(title)){
						refreshWindow.onWindowRefresh(title);
					}
				}
			});

		}


		private void setClickListener(final AccountBean b){
			titleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The callback runs before the window closes and isShow is cleared.
					windowClick.onWindowClick(b);
					dismiss();
				}
			});

		}

	}

	public void setWindowClickListener(IWindowClick windowClick) {
		this.windowClick=windowClick;

	}

	public interface IRefreshWindow{
		public void onWindowRefresh(String title);
	}

	public void setRefreshListener(IRefreshWindow refresh){
		this.refreshWindow=refresh;
	}

}
