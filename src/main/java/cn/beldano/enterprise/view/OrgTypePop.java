/*
 * Shows a list of enterprise types in a PopupWindow whose height follows the list length, and
 * reports which type was tapped. The constructor builds the window and its adapter at once, so the
 * list passed in must be non-null, and its size at that moment fixes the height. A caller
 * registers an IPopClick through setClickListener before showing. Tapping a row's text hands that
 * row's bean to the callback and then closes the window through dismiss, which also clears isShow.
 */
package cn.beldano.enterprise.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.EnterpriseTypeBean;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.util.List;

public class OrgTypePop {


	private PopupWindow pop;
	private Context mContext;
	private ListView list;
	private List<EnterpriseTypeBean> data;
	/**
	 * Only the three show methods set this to true and only dismiss sets it to false.
	 */
	public boolean isShow=false;
	private IPopClick popClick;


	public OrgTypePop(Context c,List<EnterpriseTypeBean> data,int width){
		this.mContext=c;
		this.data=data;
		init(width);
	}
	private void init(int w ){
		// Width is in dp; zero or negative input falls back to 200 dp before the dip2px conversion
		// below.
		int width = 200;
		if(w>0){
			width = w;
		}

		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.register_pop_list, null);

		pop = new PopupWindow(mContext);
		pop.setContentView(v);


		width = UIToolKit.dip2px(mContext, width);

		pop.setWidth(width);
		 float h = UIToolKit.dip2px(mContext, 32);
		int maxh = 480;
		// Height is one 32 dp row per item plus one extra row, capped at 480 px. If 32 dp converts
		// to 64 px, 5 items give 64*6=384 and 10 items give 704, which is cut to 480.
		int realheight =(int) ((h)*(data.size()+1));
		if(realheight>maxh){
			realheight = maxh;
		}
		pop.setHeight(realheight);
		// A non-null background is what lets the outside-touch setting below close the window on
		// older Android releases. An animation style of -1 selects the platform default.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setAnimationStyle(-1);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);

		list=(ListView)v.findViewById(R.id.list);
		UserNameAdapter adapter = new UserNameAdapter(mContext, data);
		list.setAdapter(adapter);

	}

	public void setMenuWidth(int width){
		pop.setWidth(width);
	}

	public void showAsDropDown(View v){
		pop.showAsDropDown(v);
		isShow=true;
	}

	public void showAsDropDown(View v,int x,int y){
		pop.showAsDropDown(v,x,y);
		isShow=true;
	}

	public void showAtLocation(View v,int g,int x,int y){
		pop.showAtLocation(v, g, x, y);
		isShow=true;
	}


	public void setOnItemClickListener(AdapterView.OnItemClickListener oicl){
		list.setOnItemClickListener(oicl);
	}

	public void dismiss(){

		isShow=false;
		pop.dismiss();
	}



	public interface IPopClick{
		public void onWindowClick(EnterpriseTypeBean b);

	}

	public void setClickListener(IPopClick windowClick) {
		popClick=windowClick;

	}

	//适配器
	private class UserNameAdapter extends BaseAdapter{
		private Context context;
		private List<EnterpriseTypeBean> data;

		public UserNameAdapter(Context con,List<EnterpriseTypeBean> data){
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
				convertView = LayoutInflater.from(context).inflate(R.layout.register_type_item, null);
			}

			final EnterpriseTypeBean t=data.get(position);

			TextView typeTxt = (TextView)convertView.findViewById(R.id.typeText);
			typeTxt.setText(t.getEnterpriseName());
			// The click is bound to the text view rather than the list's item listener, so the
			// callback gets this row's bean directly. setClickListener must be called before any
			// row is tapped.
			typeTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popClick.onWindowClick(t);
					dismiss();
				}
			});


			return convertView;
		}

	}

}
