/*
 * Binds a list of CircleBean objects to rows built from circle_main_list_item, reusing the
 * recycled row view when one is passed in. Each row shows the circle's type name, its name, an
 * owner flag and its place in the list. Tapping the icon opens Circle_Board_New with the whole
 * bean. Tapping "more" opens Circle_Chat with the id, name, version, type and user type as extras.
 * Both taps store the row position in Circle_Main.circleMainAct.selectPos, so that static activity
 * reference must be set before a row is clicked.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.circle.Circle_Board_New;
import cn.beldano.um3.ui.circle.Circle_Main;
import cn.beldano.um3.ui.view.CircleListViewItem;
import cn.beldano.umlxe.R;

import java.util.List;

public class CircleMainAdapter extends BaseAdapter {
	

	Context context;
	/**
	 * The caller's list is stored as is, not copied, so the caller's changes show here after
	 * notifyDataSetChanged.
	 */
	public List<CircleBean> data;
	
	
	
	public CircleMainAdapter(Context context,List<CircleBean> data){
		
		this.context=context;
		this.data=data;
		
		
	}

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
		// The id is just the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView==null){
			
			LayoutInflater lf = LayoutInflater.from(context);
		
			convertView = lf.inflate(R.layout.circle_main_list_item, null);
		}
		
		// A final copy of the position, so the click listeners below can capture it.
		final int pos=position;
		

		CircleListViewItem clvi = new CircleListViewItem(convertView);
		
		final CircleBean cb = data.get(position);
		
		int index = cb.getCircletype();
		
		String text = StringToolKit.getCircleTypeName(index);
		
		clvi.setValue(text, cb.getCircleName());
		
		int ccount = cb.getUsercount();
		
		// setCount is called only when the user count is positive.
		if(ccount>0)	
			clvi.setCount("");
		
		// A user type of exactly 1 marks the current user as owner; any other value does not.
		if(cb.getUserType()==1)
			clvi.Own(true);
		else
			clvi.Own(false);
		
		// Passes the position with the last index, e.g. 5 circles give (0..4, 4).
		clvi.setPanel(position,data.size()-1);
		
		clvi.icon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent next=new Intent(context,Circle_Board_New.class);
				next.putExtra("circleBean", cb);
				context.startActivity(next);
				// The selection is recorded after the board activity is started.
				Circle_Main.circleMainAct.selectPos = pos;
			}});
		
		clvi.more.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent circle_chat = new Intent();
				circle_chat.setClass(context, Circle_Chat.class);
				circle_chat.putExtra("circleid", cb.getCircleid());
				circle_chat.putExtra("circlename", cb.getCircleName());
				circle_chat.putExtra("circleversion", cb.getVersion());
				circle_chat.putExtra("circletype", cb.getCircletype());
				circle_chat.putExtra("usertype", cb.getUserType());
				
				context.startActivity(circle_chat);
				Circle_Main.circleMainAct.selectPos = pos;
			}});
		
		
		return convertView;
	}
	
	
	

}
