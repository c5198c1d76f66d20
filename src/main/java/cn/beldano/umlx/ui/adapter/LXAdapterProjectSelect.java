/*
 * Shows a checkable list of project plans and tracks which ones the user has ticked. The select
 * map, keyed by plan id, holds the checked state. getView reads the map to pick each row's check
 * image, and a row click adds or removes that plan and then rebinds every row. After each change,
 * doActivity pushes the checked count and an all-selected flag to the attached activity's p, so
 * nothing is reported until setActivity has been called.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectSelect;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LXAdapterProjectSelect extends BaseAdapter{

	public LXAdapterProjectSelect(Context context){
		this.context = context;
	}

	LXActivityProjectSelect act = null;

	public void setActivity(LXActivityProjectSelect act){
		this.act = act;
	}

	Context context;

	List<LXProjectPlanBean> data = new ArrayList<LXProjectPlanBean>();

	public void setData(List<LXProjectPlanBean> data){
		this.data = data;
	}

	/**
	 * Keyed by plan id, so plans sharing an id share one entry, and the count reported is the
	 * number of distinct ids.
	 */
	public HashMap<Integer, LXProjectPlanBean> select = new HashMap<Integer, LXProjectPlanBean>();

	/**
	 * Only selectAll sets this; row clicks leave it unchanged.
	 */
	public boolean isSelectAll = false;

	public int getCount() {
		// Null data gives an empty list rather than an exception.
		return data==null?0:data.size();
	}

	public Object getItem(int position) {
		return data==null?null:data.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Panel panel = null;
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.lx_item_project_check, null);
			panel = new Panel(convertView);
			convertView.setTag(panel);
		}else{
			panel = (Panel)convertView.getTag();
		}
		final LXProjectPlanBean bean = data.get(position);
		final boolean isSelect;
		panel.setTitle(bean.getSname());
		// Checked state depends on map membership by id, not on position, so it follows a plan if
		// the data list is reordered.
		if(select.get(bean.getId())!=null){
			isSelect = true;
		}else{
			isSelect = false;
		}
		panel.setStatus(isSelect);
		panel.rl_main.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// isSelect is the state captured when the row was bound; notifyDataSetChanged
				// rebinds the rows after each click, so the next click sees the new state.
				if(isSelect){
					select.remove(bean.getId());
				}else{
					select.put(bean.getId(), bean);
				}
				doActivity();
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	public void doActivity(){
		if(act !=null){
			// All-selected is true exactly when the map size equals the data size, for example 3
			// checked of 3 plans; the count itself is passed on as text.
			act.p.setSelect(select.size()==data.size());
			act.p.setTips(""+select.size());
		}
	}

	/**
	 * This does not call notifyDataSetChanged, so the caller has to redraw the rows afterwards to
	 * update the check images.
	 */
	public void selectAll(boolean flag){
		for(LXProjectPlanBean b : data){
			if(flag){
				select.put(b.getId(),b);
			}else{
				select.remove(b.getId());
			}
		}
		isSelectAll = flag;
		doActivity();
	}

	public class Panel extends BasePanel{

		RelativeLayout  rl_main = loadRelative(R.id.rl_main);

		TextView tv_key = loadText(R.id.tv_key);

		ImageView iv_status = loadImage(R.id.iv_status);

		public Panel(View v) {
			super(v);
		}

		public void setTitle(String text){
			text(tv_key, text);
		}

		public void setStatus(boolean flag){
			if(flag){
				iv_status.setBackgroundResource(R.drawable.invite_check_checked_bg);
			}else{
				iv_status.setBackgroundResource(R.drawable.invite_check_bg);
			}
		}

	}

}
