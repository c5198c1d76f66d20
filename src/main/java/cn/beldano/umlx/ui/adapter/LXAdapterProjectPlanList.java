/*
 * Lists project plans, newest edit first, and binds each one to a reused Panel. The row shows the
 * title, an unread dot, the plan kind, content, source, edit date and a status tag. setData sorts
 * the given list in place before keeping it. Before display, getView treats a pending plan whose
 * end date passed more than a day ago as expired.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 项目计划列表
 */
public class LXAdapterProjectPlanList extends BaseAdapter{

	/**
	 * Recomputed at the start of every getView call and used only for the row being bound.
	 */
	private boolean isRead = true;
	private Context context = null;
	private List<LXProjectPlanBean> data = new ArrayList<LXProjectPlanBean>();
	public LXAdapterProjectPlanList(Context context)
	{
		this.context = context;
	}

	public void setData(List<LXProjectPlanBean> data)
	{
		// Sorts the caller's list in place, so the caller also sees the new order.
		Collections.sort(data, new LXProjectPlanComparator());
		this.data = data;
	}	
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		//忽略空的观察者
		if(observer != null)
		{
			// The base observable rejects a null observer with an exception, so a null is skipped
			// here instead.
			super.unregisterDataSetObserver(observer);
		}
	}

	public int getCount() {

		return data == null?0:data.size();
	}

	@Override
	public Object getItem(int position) {

		return data == null?null:data.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		Panel p = null;
		if(v == null)
		{
			v = LayoutInflater.from(context).inflate(R.layout.lx_item_project_plan, null);
			p = new Panel(v);
			v.setTag(p);
		}else{
			p = (Panel)v.getTag();
		}
		LXProjectPlanBean bean = data.get(position);

		isRead = true;

		//0未处理、1以接受、2已中止、3已取消、4已过期
		switch(bean.getStatus()){
		case 0:  
			// A pending plan more than 86,400,000 ms (24 h) past its end date is shown as expired.
			// For example, a plan that ended two days ago gives 172,800,000, which is over the
			// limit, so it gets status 4.
			if(System.currentTimeMillis() - bean.getEnddate()>24*60*60*1000)
				p.setStatus(4);
			else
				p.setStatus(0);
			break;
		case 1: p.setStatus(1); break;
		case 2: p.setStatus(2); break;
		case 3: p.setStatus(3); break;
		}
		String title0=StringToolKit.replaceBr(bean.getSname()); 

		// Plans created by the current user always count as read. Others count as read only when
		// referstatue is 1, and unread rows show the dot.
		if(bean.getCreateumid()==DataManager.getInstance().mySelf().UMId()){
			isRead=true;
		}
		else{
			isRead=(bean.getReferstatue()==1)?true:false;
		}

		p.setUnread(isRead, title0);
		p.setTitleStyle(ProjectPlanDataUtils.getClassItem(bean.getProjecttype()));
		p.setContent(bean.getSmsg());
		String fromString = ProjectPlanDataUtils.getFromShort(bean.getDatasource());

		p.setFrom(fromString);
		p.setDate(ProjectPlanDataUtils.formatLongTime(bean.getLasteditdate()));
		p.setDarf(false);
		
		
		return v;
	}

	public class Panel extends BasePanel{

		TextView tv_title = loadText(R.id.tv_title);
		TextView tv_title_style = loadText(R.id.tv_title_style);
		TextView tv_content = loadText(R.id.tv_content);
		TextView tv_from = loadText(R.id.tv_from);
		TextView tv_date = loadText(R.id.tv_date);
		TextView tv_type = loadText(R.id.tv_type);
		TextView tv_status = loadText(R.id.tv_status);
		ImageView iv_dot = loadImage(R.id.iv_dot);

		public Panel(View v)
		{
			super(v);
			// tv_type starts hidden. setDarf shows it only when passed true, which getView never
			// does.
			hide(tv_type);
		}

		public void setStatus(int status)
		{
			// Statuses 2 to 4 clear the plan-kind label and add a bracketed tag; statuses 0 and 1
			// clear the tag.
			switch(status){
			//0未处理、1以接受、2已中止、3已取消、4已过期
		
			case 0: text(tv_status, ""); break;//未接受
			case 1: text(tv_status, ""); break;//已接受
			case 2: setTitleStyle(""); text(tv_status, "【中止】");break;//已中止
			case 3: setTitleStyle(""); text(tv_status, "【取消】");break;//已取消
			case 4: setTitleStyle(""); text(tv_status, "【过期】");break;//已过期
			}
		}

		private void setUnread(boolean flag,String text)
		{
			if(flag)
			{
				
				text(tv_title, text);

				iv_dot.setVisibility(View.GONE);
				
			}else{
				
				text(tv_title, text);
				iv_dot.setVisibility(View.VISIBLE);
				
			}
		}

		public void setTitle(String text)
		{
			text(tv_title, text);
		}

		public void setTitleStyle(String text)
		{
			if(text!=null){
				// 本周计划、下周计划统一显示为周计划
				if (text.equals("本周计划")||text.equals("下周计划")) {
					text="周计划";
				}
			}
			text(tv_title_style, text);
		}
	
		public void setContent(String text)
		{
			text(tv_content, text);
		}
		
		public void setFrom(String text)
		{
			text(tv_from, "来源:" + text);
		}
		
		public void setDate(String text)
		{
			text(tv_date, "日期:" + text);
		}
		
		public void setDarf(boolean flag)
		{
			if(flag)
			{
				show(tv_type);
			}else{
				
				hide(tv_type);
			}
		}
	}

	/**
	 * Sorts by last edit date, newest first. For dates 200 and 100, o1 is newer, so compare
	 * returns -1 and o1 comes first; equal dates return 0.
	 */
	private class LXProjectPlanComparator implements Comparator<LXProjectPlanBean>
	{
		public int compare(LXProjectPlanBean o1, LXProjectPlanBean o2) 
		{

			if(o1.getLasteditdate() == o2.getLasteditdate())
				return 0;
			return o1.getLasteditdate() < o2.getLasteditdate()?1:-1;
		}
	}
}
