/*
 * Shows saved login accounts in a PopupWindow and lets the user pick one or delete one. The
 * constructor inflates the layout, sizes the window from the list length and binds an adapter
 * whose rows are wired through the private AccountItem holder. Tapping a row's title area hands
 * its AccountBean to the IWindowClick set by setWindowClickListener. Tapping the delete icon
 * removes the stored account by title through LoginAccountUtil and tells the IRefreshWindow set by
 * setRefreshListener. Both listeners must be set before rows are tapped, and both taps end by
 * closing the window.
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
import cn.beldano.enterprise.db.dao.LoginAccountUtil;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.util.List;

public class PasswordPop {

	private PopupWindow menu;
	private Context context;
	private ListView list;
	private List<AccountBean> data;
	public boolean isShow=false;
	private IWindowClick windowClick;
	private IRefreshWindow refreshWindow;


	public PasswordPop(Context c,List<AccountBean> data,int width){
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
		// The height cap here is 240 px, half the cap used in the enterprise-type popup. With 64
		// px rows, 3 accounts give 64*4=256, which is cut to 240.
		int maxh = 240;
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
		menu.dismiss();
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


		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.popupmenu_enter_account_item, null);
			}

			// getItem returns null in this adapter, so the bean is read straight from the list by
			// position.
			AccountBean mb = data.get(position);

			AccountItem item = new AccountItem(convertView);

			// Both branches set visibility because a recycled convertView may still carry the icon
			// state of the previous row.
			if(mb.isIconshow()){
				item.setIcon(mb.getIcon());
				item.icon.setVisibility(View.VISIBLE);
			}else{
				item.icon.setVisibility(View.GONE);
			}
			/**
			 * 可删除
			 */
			item.setDelShow((mb.isDelshow?View.VISIBLE:View.GONE),mb.getTitle());
			item.setTitle(mb.getTitle());
			item.setCompany(mb.getCompany());
			// The title-area listener is rebound on every getView call, so a reused view reports
			// the bean for its current position.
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
			icon = (ImageView)v.findViewById(R.id.icon);
			title = (TextView)v.findViewById(R.id.title);
			company = (TextView)v.findViewById(R.id.company);
			img_del = (ImageView)v.findViewById(R.id.account_del);
		}

		public void setIcon(int icon){
			this.icon.setBackgroundResource(icon);
		}

		public void setTitle(String menu){
			// Wraps the account title in parentheses, so a title of name shows as (name).
			title.setText("("+menu+")");
		}

		public void setCompany(String str){
			// GONE removes the company view from layout, so a blank company leaves no empty space
			// in the row.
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

			// This listener is attached whether the icon is visible or gone. The refresh callback
			// runs only after the deletion call has returned, and the window closes even when the
			// title is blank and nothing is deleted.
			img_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if(StringToolKit.notBlank(title)){
						LoginAccountUtil.deleteOne(title);
						refreshWindow.onWindowRefresh(title);
					}

					dismiss();
				}
			});

		}


		private void setClickListener(final AccountBean b){
			titleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chosen bean goes to the caller first; after that the window closes and
					// isShow is cleared.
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
